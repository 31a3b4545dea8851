/*
 * Stand-in for Capacitor's PluginCall, written for this project from how its code calls it: one
 * call from the web app, which keeps its outcome (resolved data, or a rejection) for the caller.
 */
package com.getcapacitor;

public class PluginCall {

    private JSObject resolvedData;
    private String rejectMessage;

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        resolvedData = data;
    }

    /**
     * The exception argument is ignored here, whereas Capacitor's PluginCall logs it.
     */
    public void reject(String message, Exception exception) {
        rejectMessage = message;
    }

    /** The data the call resolved with, or null while it is unresolved. */
    public JSObject getResolvedData() {
        return resolvedData;
    }

    /** The rejection message, or null if the call was not rejected. */
    public String getRejectMessage() {
        return rejectMessage;
    }
}
