/* Stand-in for the Capacitor bridge: one call from the web layer with its JSON data. Its answer goes
 * to the Answer that the caller hands in; a listener call is answered once for every event. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    public interface Answer {
        void resolved(JSObject data);

        void rejected(String message, String code, Exception error);
    }

    private final JSObject data;
    private final Answer answer;

    /**
     * Answers reach the given Answer directly, on the calling thread, whereas Capacitor's
     * PluginCall sends them through the bridge's message handler to the WebView.
     */
    public PluginCall(JSObject data, Answer answer) {
        this.data = data;
        this.answer = answer;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        if (value instanceof JSObject) return (JSObject) value;
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (value instanceof JSArray) return (JSArray) value;
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        answer.resolved(new JSObject());
    }

    public void resolve(JSObject data) {
        answer.resolved(data);
    }

    public void reject(String message) {
        answer.rejected(message, null, null);
    }

    public void reject(String message, String code) {
        answer.rejected(message, code, null);
    }

    public void reject(String message, Exception error) {
        answer.rejected(message, null, error);
    }
}
