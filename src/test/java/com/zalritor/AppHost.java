/*
 * Drives MainActivity under Robolectric the way the system and the page would. launch builds the
 * activity from the package's own launcher intent. web and page return its WebView and the
 * recording shadow of that view. bridge calls a method on the object the activity registered as
 * taogeBridge, by reflection. idleUntil polls a condition while draining the main looper, so tests
 * call launch first, then bridge or page on the returned activity, then idleUntil for work that
 * finishes on other threads.
 */
package com.zalritor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, and plays the host's part: the page calling the bridge, the main looper. */
final class AppHost {
    /**
     * Uri.encode escapes the API base, so its colons and slashes stay inside the single apiBase
     * query value.
     */
    static final String BUNDLED_URL = "https://appassets.androidplatform.net/assets/web/index.html?apiBase="
        + Uri.encode(BuildConfig.API_BASE);

    private AppHost() { }

    /** The launcher intent that the manifest declares, with the given extras, through onCreate and onResume. */
    static ActivityController<MainActivity> launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity the manifest declares for the launcher.
        // The intent therefore carries the MAIN action, the LAUNCHER category and the component,
        // which ShellTest checks.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) launcher.putExtras(extras);
        // setup() runs create, start, postCreate, resume and visible, so the views are attached
        // and laid out when this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.web);
    }

    static RecordingWebView page(MainActivity activity) {
        // The cast holds only while RecordingWebView is the shadow in force for WebView.
        return Shadow.extract(web(activity));
    }

    static Object bridge(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("taogeBridge");
        // Matches on name and argument count only, so the first declared method with that arity
        // wins. Primitive arguments arrive boxed and are unboxed by invoke.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; !done.getAsBoolean(); tries++) {
            // 500 rounds of 20 ms give roughly ten seconds before the test fails.
            assertTrue("timed out", tries < 500);
            Thread.sleep(20);
            // Runs whatever other threads posted to the main looper, which otherwise waits under
            // Robolectric's paused looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
