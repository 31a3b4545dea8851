/*
 * Builds JavaScript snippets as String.format templates, passing each string argument through
 * quote so it lands in the script as a JS string literal. pendingAction stores action, callId and
 * timestamp as JSON under the localStorage key 'pendingCallAction'; dispatch fires a window
 * CustomEvent whose detail is the given string. Each snippet catches its own errors.
 */
package com.elvedex.medical;

import java.util.Locale;

import org.json.JSONObject;

final class CallIntentScript {
    private CallIntentScript() {}

    /**
     * Locale.ROOT keeps the %d timestamp in plain ASCII digits whatever the device locale.
     */
    static String pendingAction(String action, String callId, long timestamp) {
        return String.format(
            Locale.ROOT,
            "try { localStorage.setItem('pendingCallAction', JSON.stringify({action: %s, callId: %s, timestamp: %d})); } catch(e) { console.error('[MainActivity] Failed to store call action:', e); }",
            quote(action),
            quote(callId),
            timestamp
        );
    }

    /**
     * The script's completion value is 'success', 'unavailable' or an 'error: ' message.
     */
    static String dispatch(String eventName, String detail) {
        return String.format(
            Locale.ROOT,
            "try { if (window.CustomEvent) { window.dispatchEvent(new CustomEvent(%s, { detail: %s })); 'success'; } else { 'unavailable'; } } catch(e) { 'error: ' + e.message; }",
            quote(eventName),
            quote(detail)
        );
    }

    // JSON-quotes a value and also escapes U+2028/U+2029, which are not valid in JS string literals
    private static String quote(String value) {
        return JSONObject.quote(value)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }
}
