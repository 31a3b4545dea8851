/*
 * Stand-in for Capacitor's JSObject, written for this project from how its code calls it: a JSON
 * object whose put does not throw a checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    /**
     * Only the boolean put is overridden here; Capacitor's JSObject has such overloads for other
     * value types too.
     */
    @Override
    public JSObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
