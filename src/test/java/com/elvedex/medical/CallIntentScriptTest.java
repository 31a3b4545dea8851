/*
 * Pins the exact JavaScript that CallIntentScript builds. The inputs carry quotes, backslashes and
 * U+2028/U+2029, to show that each inserted string goes in as a double-quoted, escaped literal and
 * these characters stay inside it.
 */
package com.elvedex.medical;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallIntentScriptTest {

    @Test
    public void quotesEveryInsertedStringIncludingLineSeparators() {
        assertEquals("try { localStorage.setItem('pendingCallAction', JSON.stringify({action: \"wake-for-call\", "
                + "callId: \"a'b\\\"c\\u2028d\\u2029\", timestamp: 1234567890123})); } "
                + "catch(e) { console.error('[MainActivity] Failed to store call action:', e); }",
                CallIntentScript.pendingAction("wake-for-call", "a'b\"c\u2028d\u2029", 1234567890123L));
        // The backslash is doubled and the apostrophe left alone, so the text stays a single
        // double-quoted string instead of closing the script.
        assertEquals("try { if (window.CustomEvent) { window.dispatchEvent(new CustomEvent(\"wake-for-call\", "
                + "{ detail: \"x\\\\'); alert(1);\" })); 'success'; } else { 'unavailable'; } } "
                + "catch(e) { 'error: ' + e.message; }",
                CallIntentScript.dispatch("wake-for-call", "x\\'); alert(1);"));
    }
}
