/* Stand-in for the Capacitor bridge: holds the activity and the plugins that it loaded, by name. */
package com.getcapacitor;

import android.content.Context;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final AppCompatActivity activity;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    /**
     * Unlike Capacitor's Bridge, this one drives no WebView; it only loads the given plugins,
     * keyed by id.
     */
    Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            PluginHandle handle = new PluginHandle(this, pluginClass);
            plugins.put(handle.getId(), handle);
        }
    }

    public Context getContext() {
        return activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public PluginHandle getPlugin(String name) {
        return plugins.get(name);
    }

    Collection<PluginHandle> getPlugins() {
        return plugins.values();
    }
}
