/*
 * Robolectric shadow for WebView that appends every script passed to evaluateJavascript to
 * scripts, in call order, before the normal shadow behaviour keeps the script and its callback. It
 * also records the debugging switch the app set.
 */
package com.zalritor;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The host's WebView as Robolectric gives it, keeping every script that the app evaluates in the page. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Null until the app calls the setter, and static, so it outlives each activity.
     */
    static Boolean contentsDebugging;
    final List<String> scripts = new ArrayList<>();

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        contentsDebugging = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
