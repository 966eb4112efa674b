/* Stand-in for the Capacitor bridge: the base of every plugin. It gives the plugin its bridge and
 * activity, the lifecycle hooks, events for the web layer's listeners, and activity results routed
 * to @ActivityCallback methods. */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import com.getcapacitor.annotation.ActivityCallback;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    private Bridge bridge;
    private final Map<String, ActivityResultLauncher<Intent>> launchers = new HashMap<>();
    private final Map<String, PluginCall> savedCalls = new HashMap<>();
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    /** Runs while the activity is being created, when result launchers may still be registered. */
    void setBridge(Bridge bridge) {
        this.bridge = bridge;
        for (Method method : getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(ActivityCallback.class)) continue;
            method.setAccessible(true);
            launchers.put(method.getName(), bridge.getActivity().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                // A call lost with an earlier activity reaches the callback as null.
                result -> {
                    try {
                        method.invoke(this, savedCalls.remove(method.getName()), result);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }));
        }
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}

    protected Bundle saveInstanceState() {
        return null;
    }

    protected void restoreState(Bundle state) {}

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        ActivityResultLauncher<Intent> launcher = launchers.get(callbackName);
        if (launcher == null) {
            call.reject("No @ActivityCallback named " + callbackName);
            return;
        }
        savedCalls.put(callbackName, call);
        launcher.launch(intent);
    }

    /** The web layer's listener: the call is answered with the data of every event of its name. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        List<JSObject> waiting;
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
            waiting = retained.remove(eventName);
        }
        if (waiting != null) {
            for (JSObject data : waiting) call.resolve(data);
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With retainUntilConsume, an event that no listener hears waits for the first listener. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsume) {
        List<PluginCall> targets;
        synchronized (listeners) {
            List<PluginCall> current = listeners.get(eventName);
            if (current == null || current.isEmpty()) {
                if (retainUntilConsume) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                return;
            }
            targets = new ArrayList<>(current);
        }
        for (PluginCall call : targets) call.resolve(data);
    }
}
