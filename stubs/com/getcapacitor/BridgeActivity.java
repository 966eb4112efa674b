/* Stand-in for the Capacitor bridge: the activity that hosts the web layer. The real runtime shows
 * the web layer in a WebView; this one only builds the bridge, loads the registered plugins and
 * hands them the activity's lifecycle and saved state. */
package com.getcapacitor;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends AppCompatActivity {

    private static final String STATE_PREFIX = "capacitorPlugin:";

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
        if (savedInstanceState == null) return;
        for (PluginHandle handle : bridge.getPlugins()) {
            Bundle state = savedInstanceState.getBundle(STATE_PREFIX + handle.getId());
            if (state != null) handle.getInstance().restoreState(state);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (PluginHandle handle : bridge.getPlugins()) handle.getInstance().handleOnResume();
    }

    @Override
    protected void onPause() {
        for (PluginHandle handle : bridge.getPlugins()) handle.getInstance().handleOnPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (PluginHandle handle : bridge.getPlugins()) handle.getInstance().handleOnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (PluginHandle handle : bridge.getPlugins()) {
            Bundle state = handle.getInstance().saveInstanceState();
            if (state != null) outState.putBundle(STATE_PREFIX + handle.getId(), state);
        }
    }
}
