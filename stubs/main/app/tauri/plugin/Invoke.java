/*
 * Stand-in for Tauri's Android runtime class of the same name, which no registry serves here:
 * one call from the frontend. c holds its JSON arguments, d parses them into a class with
 * jackson-databind; the call ends with b (reject), c() or d(JSObject) (resolve), which are handed
 * to the listener given by whoever made the call.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Invoke {

    /** Learns how a call ended: data on resolve, else the reject's message and code. */
    public interface Listener {
        void done(JSObject data, String message, String code);
    }

    /** Parses a call's JSON arguments into a class. */
    public static class Mapper {
        private final ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        public <T> T g(Class<T> type, String json) {
            try {
                return mapper.readValue(json == null || json.isEmpty() ? "{}" : json, type);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    public final String c;
    public final Mapper d = new Mapper();
    private final Listener listener;

    public Invoke(String args, Listener listener) {
        this.c = args;
        this.listener = listener;
    }

    public void b(String message, String code) {
        listener.done(null, message, code);
    }

    public void c() {
        d(new JSObject());
    }

    public void d(JSObject data) {
        listener.done(data, null, null);
    }
}
