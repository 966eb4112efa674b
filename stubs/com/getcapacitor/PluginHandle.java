/* Stand-in for the Capacitor bridge: one loaded plugin, and the entry through which the web layer
 * invokes its @PluginMethod methods by name. */
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginHandle {

    private final String id;
    private final Plugin instance;
    private final Map<String, Method> methods = new HashMap<>();

    PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        // A class with no @CapacitorPlugin is registered under its simple name here, whereas
        // Capacitor's PluginHandle throws for a class with neither this nor the older plugin
        // annotation.
        id = annotation != null && !annotation.name().isEmpty() ? annotation.name() : pluginClass.getSimpleName();
        try {
            instance = pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Plugin " + id + " could not be created", e);
        }
        for (Method method : pluginClass.getMethods()) {
            if (method.isAnnotationPresent(PluginMethod.class)) methods.put(method.getName(), method);
        }
        instance.setBridge(bridge);
        instance.load();
    }

    public String getId() {
        return id;
    }

    public Plugin getInstance() {
        return instance;
    }

    public void invoke(String methodName, PluginCall call) {
        Method method = methods.get(methodName);
        // An unknown method name rejects the call here, whereas Capacitor's PluginHandle throws an
        // exception instead.
        if (method == null) {
            call.reject("No method " + methodName + " in plugin " + id);
            return;
        }
        try {
            method.invoke(instance, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            call.reject(cause.getMessage(), cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
