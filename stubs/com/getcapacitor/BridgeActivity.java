/*
 * Stand-in for Capacitor's BridgeActivity, written for this project from how its code calls it:
 * Capacitor's Android library cannot be built or run here. It creates the Bridge (the WebView that
 * shows the web app, and the registered plugins) and hands the plugins the activity's end.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    /** Must be called before super.onCreate, which creates the bridge. */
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
        setContentView(bridge.getWebView());
    }

    /**
     * Only destruction reaches the plugins here; Capacitor's BridgeActivity also passes start,
     * resume, pause and stop on to them.
     */
    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
