/*
 * Covers the activity's shell around its WebView: launch wiring and settings, serving the bundled
 * page from assets, opening a notification's room, and link routing. It also covers foreground
 * signals to the page, back handling, media permission grants, fullscreen video and the bridge's
 * plain answers. Each test launches through AppHost and then plays the host: it calls the
 * WebViewClient or WebChromeClient directly and answers permission dialogs or script callbacks.
 * Request and MediaRequest stand in for the WebView's own objects.
 */
package com.zalritor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        // The debugging switch recorded by RecordingWebView follows the DEBUG build flag.
        assertEquals(BuildConfig.DEBUG, RecordingWebView.contentsDebugging);
        // A non-empty START_URL replaces the bundled page as the first load.
        String expected = BuildConfig.START_URL.isEmpty() ? AppHost.BUNDLED_URL : BuildConfig.START_URL;
        assertEquals(expected, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void servesTheBundledPageFromTheAssets() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        WebView web = AppHost.web(activity);
        // This test and the ones below that compare against BUNDLED_URL expect START_URL to be
        // empty.
        assertEquals(AppHost.BUNDLED_URL, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Requests under the assets path are answered from the app's bundled web files, typed as
        // HTML.
        WebResourceResponse page = client.shouldInterceptRequest(web, request("/assets/web/index.html"));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>"));
        // The root path serves the same index page, with status 200 and the utf-8 encoding set
        // explicitly.
        WebResourceResponse dir = client.shouldInterceptRequest(web, request("/"));
        assertEquals(200, dir.getStatusCode());
        assertEquals("text/html", dir.getMimeType());
        assertEquals("utf-8", dir.getEncoding());
        assertEquals(html, new String(dir.getData().readAllBytes(), StandardCharsets.UTF_8));
        // An unknown file gets a 404 response rather than null, so the WebView does not fetch it
        // elsewhere.
        assertEquals(404, client.shouldInterceptRequest(web, request("/missing.js")).getStatusCode());
        // A path that climbs out with .. is refused as well, even though it would resolve to the
        // real index.
        assertEquals(404, client.shouldInterceptRequest(web, request("/../web/index.html")).getStatusCode());
    }

    @Test
    public void opensTheRoomOfANotification() {
        Bundle jpush = new Bundle();
        jpush.putString("room_id", "r1");
        ActivityController<MainActivity> controller =
            AppHost.launch(new Intent().putExtra("cn.jpush.android.EXTRA", jpush).putExtra("room_id", "top"));
        WebView web = AppHost.web(controller.get());
        assertEquals(AppHost.BUNDLED_URL + "&room=r1", shadowOf(web).getLastLoadedUrl());

        // A later intent with a top-level room_id reloads the page with that room,
        // percent-encoding the space as %20.
        controller.newIntent(new Intent().putExtra("room_id", "r 2"));
        assertEquals(AppHost.BUNDLED_URL + "&room=r%202", shadowOf(web).getLastLoadedUrl());
        // An intent without a room leaves the last loaded URL unchanged.
        controller.newIntent(new Intent());
        assertEquals(AppHost.BUNDLED_URL + "&room=r%202", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void keepsAssetLinksAndSendsOthersOut() {
        MainActivity activity = AppHost.launch(null).get();
        WebView web = AppHost.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(activity).clearNextStartedActivities();

        // Links within the bundled assets stay in the WebView: false is returned and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("/assets/web/other.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other URL is consumed and handed to the system as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, new Request("https://example.com/help")));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://example.com/help"), out.getData());
    }

    @Test
    public void tellsThePageWhetherTheAppIsInFront() {
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        // Each foreground change is announced by a script that sets the global flag and mentions
        // taoge-app-foreground, and the latest such script is checked.
        assertTrue(lastForegroundScript(activity).startsWith("window.__TAOGE_APP_FOREGROUND__=true;"));
        controller.pause();
        assertTrue(lastForegroundScript(activity).startsWith("window.__TAOGE_APP_FOREGROUND__=false;"));
        // Clearing first proves that onPageFinished itself re-sends the current state, so a
        // freshly loaded page learns it is in the background.
        AppHost.page(activity).scripts.clear();
        shadowOf(AppHost.web(activity)).getWebViewClient().onPageFinished(AppHost.web(activity), AppHost.BUNDLED_URL);
        assertTrue(lastForegroundScript(activity).startsWith("window.__TAOGE_APP_FOREGROUND__=false;"));
        controller.resume();
        assertTrue(lastForegroundScript(activity).startsWith("window.__TAOGE_APP_FOREGROUND__=true;"));
    }

    @Test
    public void backClosesTheCustomViewThenAsksThePage() {
        MainActivity activity = AppHost.launch(null).get();
        WebView web = AppHost.web(activity);
        boolean[] hidden = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        // The first back only closes the custom view through its callback and does not consult the
        // page.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(String.join("", AppHost.page(activity).scripts).contains("taogeNativeBack"));

        activity.onBackPressed();
        // With no custom view showing, back asks the page by evaluating a script that names
        // taogeNativeBack.
        assertTrue(AppHost.page(activity).getLastEvaluatedJavascript().contains("taogeNativeBack"));
        // true means the page handled back itself: no history step and no finish.
        AppHost.page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // false falls back to WebView history when there is some.
        AppHost.page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, false finishes the activity.
        AppHost.page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantsThePageCameraAndMicrophone() {
        MainActivity activity = AppHost.launch(null).get();
        // The start-up notification request is answered first, so the next dialog read below is
        // the page's.
        answerPermissionDialog(activity, PackageManager.PERMISSION_DENIED); // POST_NOTIFICATIONS, asked at start
        WebChromeClient chrome = shadowOf(AppHost.web(activity)).getWebChromeClient();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        MediaRequest held = new MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Camera is already granted to the app, so a video-only request is granted at once.
        chrome.onPermissionRequest(held);
        assertEquals(Boolean.TRUE, held.granted);

        MediaRequest asked = new MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(asked);
        // With audio not yet granted, the request is held (granted stays null), and only the
        // missing RECORD_AUDIO is asked for.
        assertNull(asked.granted);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Boolean.TRUE, asked.granted);

        MediaRequest denied = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(denied);
        answerPermissionDialog(activity, PackageManager.PERMISSION_DENIED);
        // Denial in the system dialog denies the page's request.
        assertEquals(Boolean.FALSE, denied.granted);
    }

    @Test
    public void showsFullscreenVideoOverThePage() {
        MainActivity activity = AppHost.launch(null).get();
        WebView web = AppHost.web(activity);
        ViewGroup root = activity.findViewById(R.id.root);
        View video = new View(activity);
        boolean[] hidden = {false};

        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // Showing puts the custom view in root, hides the WebView, keeps the screen on and sets
        // the fullscreen flag. Hiding reverses all four and invokes the callback.
        assertEquals(root, video.getParent());
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(keepsScreenOn(activity));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(keepsScreenOn(activity));
        assertTrue(hidden[0]);
    }

    @Test
    public void bridgeAnswersTheFactsAndFinishes() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        assertEquals(BuildConfig.API_BASE, AppHost.bridge(activity, "getApiBase"));
        assertEquals(BuildConfig.VERSION_NAME, AppHost.bridge(activity, "appVersion"));
        // sdkInt is the SDK level Robolectric runs this test at.
        assertEquals(Build.VERSION.SDK_INT, AppHost.bridge(activity, "sdkInt"));
        assertEquals(true, AppHost.bridge(activity, "isApp"));
        assertEquals(true, AppHost.bridge(activity, "isNativePushAvailable"));
        // The float window is reported unavailable, and trying to enable it returns false.
        assertEquals(false, AppHost.bridge(activity, "canUseFloatWindow"));
        assertEquals(false, AppHost.bridge(activity, "setFloatWindow", true));
        assertEquals(false, AppHost.bridge(activity, "isFloatWindowShowing"));
        AppHost.bridge(activity, "finishApp");
        assertTrue(activity.isFinishing());
    }

    /** The system's permission dialog answering the app's latest request. */
    private static void answerPermissionDialog(MainActivity activity, int result) {
        // Robolectric records a permission request as an activity started for result, whose intent
        // carries the requested names.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Replying with the same names and one result per name delivers the outcome to the
        // activity's permission callback.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Returns null when no foreground script has been evaluated.
     */
    private static String lastForegroundScript(MainActivity activity) {
        String last = null;
        for (String script : AppHost.page(activity).scripts) {
            if (script.contains("taoge-app-foreground")) last = script;
        }
        return last;
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static WebResourceRequest request(String path) {
        // Builds the request on the same host as BUNDLED_URL.
        return new Request("https://appassets.androidplatform.net" + path);
    }

    /** The WebView's part: a main-frame request for a URL. */
    private static final class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }

    /** The WebView's part: the page asking for capture resources. */
    private static final class MediaRequest extends PermissionRequest {
        private final String[] resources;
        /**
         * Stays null until the app grants or denies, so a held request reads as null.
         */
        Boolean granted;

        MediaRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
        @Override public String[] getResources() { return resources; }
        /**
         * Counts as granted whatever resources are passed.
         */
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }
}
