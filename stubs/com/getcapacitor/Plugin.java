/*
 * Stand-in for Capacitor's Plugin base class, written for this project from how its code calls it.
 * The Bridge that creates a plugin hands itself in.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/**
 * Unlike Capacitor's Plugin, this has no load() hook called after creation.
 */
public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Called when the bridge's activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
