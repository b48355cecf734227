/*
 * Stand-in for Tauri's Android runtime class of the same name, which no registry serves here:
 * the base of a plug-in on the host's activity. startActivityForResult starts the intent and
 * hands the result that comes back for it to the @ActivityCallback method of the given name.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Plugin {

    private static final int FIRST_REQUEST_CODE = 0x7A00;

    private final Activity activity;
    private final Map<Integer, Object[]> pending = new HashMap<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Object[]{invoke, callbackName});
        activity.startActivityForResult(intent, requestCode);
    }

    /** Called with each activity result; hands the one for a started intent to its callback. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] call = pending.remove(requestCode);
        if (call == null) {
            return;
        }
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(ActivityCallback.class) && method.getName().equals(call[1])) {
                try {
                    method.invoke(this, call[0], new ActivityResult(resultCode, data));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}
