/*
 * Stand-in for Tauri's Android runtime class of the same name, which no registry serves here:
 * a JSON array handed back to the frontend.
 */
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
