/*
 * Stand-in for Tauri's Android runtime class of the same name, which no registry serves here:
 * one call from the frontend. parseArgs reads its JSON arguments into a class with
 * jackson-databind; the call ends with reject or resolve, which are handed to the listener given
 * by whoever made the call.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Invoke {

    /** Learns how a call ended: data on resolve, else the reject's message and code. */
    public interface Listener {
        void done(JSObject data, String message, String code);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String argsJson;
    private final Listener listener;

    public Invoke(String argsJson, Listener listener) {
        this.argsJson = argsJson;
        this.listener = listener;
    }

    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson, type);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void reject(String message, String code) {
        listener.done(null, message, code);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        listener.done(data, null, null);
    }
}
