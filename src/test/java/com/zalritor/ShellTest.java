package com.zalritor;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void launchesFromTheLauncherIntent() {
        MainActivity activity = AppHost.launch(null).get();
        Intent started = activity.getIntent();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));

        WebView web = AppHost.web(activity);
        assertNotNull(activity.findViewById(R.id.root));
        assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("taogeBridge"));
        String expected = BuildConfig.START_URL.isEmpty() ? AppHost.BUNDLED_URL : BuildConfig.START_URL;
        assertEquals(expected, shadowOf(web).getLastLoadedUrl());
    }
}
