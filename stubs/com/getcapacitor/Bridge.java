/*
 * Stand-in for Capacitor's Bridge, written for this project from how its code calls it. It holds
 * the WebView that loads the web app's start page and one instance of each registered plugin,
 * keyed by its @CapacitorPlugin name; the web app's calls reach a plugin through callPluginMethod.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    /** Where Capacitor serves the bundled web app from. */
    public static final String START_URL = "https://localhost/";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            // Without @CapacitorPlugin the class's simple name is used here, whereas Capacitor
            // rejects a plugin class that carries neither it nor the older @NativePlugin.
            String name = annotation != null ? annotation.name() : pluginClass.getSimpleName();
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + name, e);
            }
        }
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(START_URL);
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Runs a plugin's @PluginMethod for the web app, as its JavaScript call does. An unknown plugin
     * or method rejects the call.
     */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            try {
                method = plugin.getClass().getMethod(methodName, PluginCall.class);
            } catch (NoSuchMethodException e) {
                // rejected below
            }
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Not implemented: " + pluginName + "." + methodName, null);
            return;
        }
        try {
            // Runs the method at once on the caller's thread, whereas Capacitor's Bridge posts
            // plugin calls to its own handler thread.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            call.reject("Error in " + pluginName + "." + methodName, e);
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
