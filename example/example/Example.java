/*
 * The start of this plug-in: does the part of the Tauri host app and of Android that no registry
 * serves here, under Robolectric, and no more. It makes the host's activity and VpnPlugin on it,
 * reads the script named by -Dexample.script and prints each line, then what came of it:
 *   <command> [JSON args]      calls the @Command method of that name and prints
 *                              "resolve <JSON>" or "reject <message> <code>"
 *   consent allow|deny         the system holds consent or not, and answers an open consent dialog
 *   install <package> <label>  adds a launcher app
 *   revoke                     the system takes the VPN away (onRevoke)
 * Like Android, it creates and starts the service when startForegroundService is seen and
 * destroys it after stopSelf. It is the start, not a test, and asserts nothing.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;

import com.galrenia.vpn.GalreNiaVpnService;
import com.galrenia.vpn.VpnPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The host app's activity, which hands activity results to the plug-in as Tauri's does. */
    public static class HostActivity extends Activity {
        public VpnPlugin plugin;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            plugin.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public HostActivity activity;
    private ServiceController<GalreNiaVpnService> service;

    /**
     * Makes the host's activity and VpnPlugin on it, on a device that gives the app a native
     * library folder, with the host's launcher activity that the service's notification opens.
     */
    public void start() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.plugin = new VpnPlugin(activity);
        Context ctx = activity.getApplicationContext();
        ctx.getApplicationInfo().nativeLibraryDir = new File(ctx.getApplicationInfo().dataDir, "lib").getPath();
        install(ctx.getPackageName(), "MainActivity", "GalreNia");
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.script")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : null;
            if (words[0].equals("consent")) {
                boolean allow = "allow".equals(rest);
                ShadowVpnService.setPrepareResult(allow ? null : new Intent("android.net.vpn.action.PREPARE"));
                ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
                if (dialog != null) {
                    shadowOf(activity).receiveResult(dialog.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
            } else if (words[0].equals("install")) {
                String[] packageAndLabel = rest.split(" ", 2);
                install(packageAndLabel[0], "MainActivity", packageAndLabel[1]);
            } else if (words[0].equals("revoke")) {
                if (service != null) {
                    service.get().onRevoke();
                }
                playSystem();
            } else {
                call(words[0], rest);
            }
        }
    }

    /** Adds a launcher activity to the package manager. */
    public void install(String pkg, String activityName, String label) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(pkg, activityName);
        packages.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Calls a command as Tauri does and waits until it ends or opens the consent dialog. */
    private void call(String name, String args) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Invoke invoke = new Invoke(args, (data, message, code) -> {
            System.out.println(data != null ? "resolve " + data : "reject " + message + " " + code);
            done.countDown();
        });
        try {
            Method command = VpnPlugin.class.getMethod(name, Invoke.class);
            if (!command.isAnnotationPresent(Command.class)) {
                throw new NoSuchMethodException();
            }
            command.invoke(activity.plugin, invoke);
        } catch (NoSuchMethodException e) {
            invoke.reject("No command " + name + " found", null);
        } catch (InvocationTargetException e) {
            invoke.reject(e.getCause().getMessage(), null);
        }
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS)
                && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            playSystem();
        }
        playSystem();
    }

    /** Starts the service as Android does when it is asked to, and destroys it once it stops. */
    public void playSystem() {
        // The notification permission dialog that requestNotifications opens is left unanswered.
        ShadowActivity.IntentForResult shown = shadowOf(activity).peekNextStartedActivityForResult();
        if (shown != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(shown.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(GalreNiaVpnService.class, started).create().startCommand(0, 1);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }
}
