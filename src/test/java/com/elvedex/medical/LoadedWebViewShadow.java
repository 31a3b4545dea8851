/*
 * progress is static and outlives a test, so MainActivityTest sets it back to 100 before each test
 * and lowers it when the page must count as not loaded.
 */
package com.elvedex.medical;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView never reaches progress 100: this stands for the page having loaded. */
@Implements(WebView.class)
public class LoadedWebViewShadow extends ShadowWebView {
    static int progress = 100;

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
