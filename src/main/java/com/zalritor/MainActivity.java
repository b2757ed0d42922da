/*
 * Hosts a single-activity WebView shell that serves a bundled web app from the asset-loader
 * origin. It exposes a JavaScript bridge that drives a native camera preview and stream pusher
 * through LivePusher, and it registers a JPush registration id with the backend. onCreate wires
 * the views, the asset loader, the WebView clients and a document-start script, then loads the
 * start URL (with a room id from a notification Intent, if one is present) and starts the
 * push-registration cycle. The foreground flag is shared state: lifecycle callbacks change it and
 * push it into the page as a global plus a 'taoge-app-foreground' event. Push registration runs on
 * background threads and reads the login token from the page's localStorage on the UI thread. It
 * caches the accepted id in SharedPreferences so an id the backend already accepted is not
 * uploaded again.
 */
package com.zalritor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.pedro.library.view.OpenGlView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "TaogeWeb";
    /**
     * Both the asset loader and the navigation filter key on this host; only http or https URLs on
     * it stay inside the WebView.
     */
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    /**
     * The only origin that receives the document-start script, so it must match the scheme and
     * host the asset loader serves.
     */
    private static final String START_ORIGIN = "https://" + ASSET_HOST;
    private static final String START_PATH = "/assets/web/index.html";

    /**
     * onRequestPermissionsResult uses this code to tie a camera or microphone result back to
     * pendingPermissionRequest; results under REQ_POST_NOTIF are ignored there.
     */
    private static final int REQ_WEB_MEDIA = 4001;
    private static final int REQ_POST_NOTIF = 4002;

    /** 推送 RegistrationID 已上报到后端的缓存键（成功后再写，失败下次回前台重试） */
    private static final String KEY_PUSH_REG = "push_reg_uploaded";

    private WebView web;
    private OpenGlView preview;
    private FrameLayout root;
    /**
     * Created once in onCreate and stopped in onPause (only while pushing) and in onDestroy;
     * bridge calls drive it on the UI thread.
     */
    private LivePusher pusher;

    /**
     * Non-null exactly while a fullscreen custom view from the page is attached to root;
     * onBackPressed checks it before anything else.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    private WebChromeClient chromeClient;

    /**
     * Holds at most one WebView media request that is waiting for the runtime permission dialog. A
     * newer request overwrites it, and both a cancellation and a permission result clear it.
     */
    private PermissionRequest pendingPermissionRequest;

    /**
     * Stores the last registration id the backend accepted, under KEY_PUSH_REG.
     */
    private SharedPreferences prefs;

    /** 上次推送周期的时间：距上次超过阈值才在回前台时补跑一次，避免快速切前后台反复打后端 */
    private long lastPushCycleAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        root = findViewById(R.id.root);
        web = findViewById(R.id.web);
        preview = findViewById(R.id.preview);
        try {
            // Puts the preview surface above the WebView's window so camera frames stay visible
            // over the page; any failure is swallowed and setup continues.
            preview.setZOrderOnTop(true);
        } catch (Throwable ignored) {
        }

        pusher = new LivePusher(this, preview);
        // Status updates are posted to the UI thread because evaluateJavascript must run there.
        // Both strings are JSON-quoted, so quotes or newlines in them cannot break the script. The
        // page receives them as a 'taoge-native-push' CustomEvent whose detail is {state, detail}.
        pusher.setStatusListener((state, detail) -> runOnUiThread(() -> {
            String js = "try{window.dispatchEvent(new CustomEvent('taoge-native-push',"
                + "{detail:{state:" + JSONObject.quote(state) + ",detail:" + JSONObject.quote(detail) + "}}));}catch(e){}";
            if (web != null) web.evaluateJavascript(js, null);
        }));

        prefs = getSharedPreferences("zalritor_shell", MODE_PRIVATE);

        // Remote DevTools inspection is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // On the asset host, paths under /assets/ map straight into the APK assets, and every
        // other path goes to WebDistAssetsHandler rooted at the 'web' assets folder. For example,
        // /assets/web/index.html reads asset web/index.html, and /main.js reads web/main.js, so
        // the web app can use root-relative URLs.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
            .setDomain(ASSET_HOST)
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/", new WebDistAssetsHandler(getAssets(), "web"))
            .build();

        // JavaScript and DOM storage are needed for the bridge and for the localStorage token
        // read. Autoplay without a user gesture lets live media start from script. File and
        // content access are off because pages come through the asset loader.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Exposes TaogeBridge as window.taogeBridge to every page loaded in this WebView. Bridge
        // methods run on a WebView background thread, which is why any UI work inside them is
        // posted with runOnUiThread.
        web.addJavascriptInterface(new TaogeBridge(), "taogeBridge");

        chromeClient = new AppChromeClient();
        web.setWebChromeClient(chromeClient);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request is offered to the asset loader first; it returns null for hosts
                // other than ASSET_HOST, so those requests go to the network as usual.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null URL is swallowed. An http or https URL on the asset host loads in place.
                // Anything else, such as another host or a tel: link, is handed to another app
                // through ACTION_VIEW; if no app handles it, the error is ignored and the WebView
                // still does not navigate.
                Uri url = request.getUrl();
                if (url == null) return true;
                String host = url.getHost();
                String scheme = url.getScheme();
                if (scheme != null && ("https".equals(scheme) || "http".equals(scheme))
                        && ASSET_HOST.equals(host)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Re-sends the current foreground flag after each page load, because the
                // document-start script always carries the value it had when onCreate built it.
                pushForegroundFlag();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the main document are logged; errors on subresources are
                // ignored.
                if (request != null && request.isForMainFrame()) {
                    Log.e(TAG, "\u4e3b\u6587\u6863\u52a0\u8f7d\u5931\u8d25: " + request.getUrl() + " \u2192 " + error.getDescription());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e(TAG, "HTTP " + errorResponse.getStatusCode() + " " + request.getUrl());
            }
        });

        // Where supported, this script runs before any page script on START_ORIGIN pages, so the
        // page sees the API base and a foreground flag on its first read. The text is built once
        // here, after the field initializer has run, so it always sets the flag to true; later
        // changes come from pushForegroundFlag.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                String script = "window.__TAOGE_APP_FOREGROUND__="
                    + foreground + ";"
                    + "window.__TAOGE_API_BASE__=" + JSONObject.quote(BuildConfig.API_BASE) + ";";
                Set<String> allowedOrigins = Collections.singleton(START_ORIGIN);
                WebViewCompat.addDocumentStartJavaScript(web, script, allowedOrigins);
            } catch (Throwable ignored) {
            }
        }

        web.setBackgroundColor(Color.BLACK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // A cold start honours a room id from the launching notification Intent; push registration
        // begins after the load has been issued.
        loadStartUrl(roomIdFromIntent(getIntent()));
        startPushConsented();
    }

    // ----- 前后台标记 -----
    private boolean foreground = true;

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is restored and sent to the page before the push cycle check. For example, a
        // resume 30 s after the last cycle skips the cycle, while a resume at 61 s runs it.
        foreground = true;
        pushForegroundFlag();
        // 兜底补拉：冷启动时的补跑若赶上"本地暂无登录态"会拿不到 token，回前台此处重触发。
        // 60s 内刚跑过就跳过（普通前后台切换不打后端）。
        if (prefs != null && System.currentTimeMillis() - lastPushCycleAt > 60_000L) {
            // The timestamp is set before the thread starts, so a resume during a slow 20 s
            // registration poll still counts as a recent cycle.
            lastPushCycleAt = System.currentTimeMillis();
            pushPostTokenCycle();
        }
    }

    @Override
    protected void onPause() {
        // 先改前后台标记通知前端，再停掉仍在进行的原生推流。
        foreground = false;
        pushForegroundFlag();
        // Only an active push is stopped here; the preview-only state is left as it is.
        if (pusher != null && pusher.isPushing()) {
            Log.i(TAG, "onPause \u2192 stopNativePush");
            pusher.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unlike onPause, stop() is called regardless of isPushing.
        if (pusher != null) {
            Log.i(TAG, "onDestroy \u2192 stopNativePush");
            pusher.stop();
        }
        super.onDestroy();
    }

    /**
     * Writes the flag as a JS boolean literal, then fires 'taoge-app-foreground' so listeners can
     * re-read the global. A throw during dispatch is swallowed after the assignment has already
     * taken effect. All callers run on the UI thread, as evaluateJavascript requires.
     */
    private void pushForegroundFlag() {
        if (web == null) return;
        String js = "window.__TAOGE_APP_FOREGROUND__=" + foreground + ";"
            + "try{window.dispatchEvent(new Event('taoge-app-foreground'));}catch(e){}";
        web.evaluateJavascript(js, null);
    }

    /**
     * A non-empty BuildConfig.START_URL overrides everything, including the room hint. Otherwise
     * the asset-hosted index page gets the API base and an optional room as encoded query
     * parameters. For example, room id "a b" appends &room=a%20b.
     */
    private void loadStartUrl(@Nullable String roomIdHint) {
        final String devAdmin = BuildConfig.START_URL;
        if (!devAdmin.isEmpty()) {
            web.loadUrl(devAdmin);
            return;
        }
        String url = START_ORIGIN + START_PATH
            + "?apiBase=" + Uri.encode(BuildConfig.API_BASE);
        if (roomIdHint != null && !roomIdHint.isEmpty()) {
            url += "&room=" + Uri.encode(roomIdHint);
        }
        web.loadUrl(url);
    }

    /**
     * App 启动即申请推送权限 + 注册 RegistrationID 上报。
     */
    private void startPushConsented() {
        // 声明已获用户隐私同意
        try {
            JCollectionAuth.setAuth(this, true);
        } catch (Throwable ignored) {
        }
        // 初始化 JPush
        try {
            JPushInterface.setDebugMode(false);
            // JPush is initialised with the application context rather than the activity.
            JPushInterface.init(getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "JPush init \u5931\u8d25: " + t);
        }
        // Android 13+ 运行时通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            // The result comes back under REQ_POST_NOTIF, which onRequestPermissionsResult
            // ignores, so registration continues whether or not the user grants the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIF);
        }
        // 后台线程轮询 RegistrationID 并上报。
        lastPushCycleAt = System.currentTimeMillis();
        pushPostTokenCycle();
    }

    /**
     * 轮询 RegistrationID（最多约 20s），若与已上报的缓存不同，
     * 取本机 taoge_live_token 后把它上报到后端。
     */
    private void pushPostTokenCycle() {
        // Polls up to 40 times with 500 ms sleeps, about 20 s in all, until getRegistrationID
        // returns a non-empty id. If the SDK throws or the thread is interrupted, the cycle ends
        // without logging.
        new Thread(() -> {
            String reg = "";
            for (int i = 0; i < 40 && reg.isEmpty(); i++) {
                try {
                    reg = JPushInterface.getRegistrationID(MainActivity.this);
                } catch (Throwable t) {
                    return;
                }
                if (reg.isEmpty()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (reg.isEmpty()) {
                Log.w(TAG, "push: 20s \u5185\u6ca1\u62ff\u5230 RegistrationID\uff0c\u7b49\u4e0b\u6b21\u56de\u524d\u53f0");
                return;
            }
            // If the id matches the cached one, the backend already accepted it, so neither the
            // token read nor the upload happens.
            String cached = prefs.getString(KEY_PUSH_REG, "");
            if (reg.equals(cached)) return; // 该 reg_id 已上报成功过
            final String regId = reg;
            // The localStorage read must run on the UI thread, so it is posted there. Its callback
            // also runs on the UI thread, which is why the network upload is moved to its own
            // thread.
            runOnUiThread(() -> {
                if (web == null) return;
                // 本地有登录态才上报；否则等下次回前台再补。
                String js = "(function(){try{return window.localStorage.getItem('taoge_live_token')||'';}"
                    + "catch(e){return '';}})()";
                web.evaluateJavascript(js, result -> {
                    // The script returns '' when the token is missing or localStorage throws, and
                    // jsStringOrNull turns that into null.
                    String token = jsStringOrNull(result);
                    if (token != null && !token.isEmpty()) {
                        new Thread(() -> uploadPushToken(regId, token), "push-upload").start();
                    } else {
                        Log.i(TAG, "push: \u672c\u673a\u6682\u65e0\u767b\u5f55\u6001\uff0c\u56de\u524d\u53f0\u540e\u518d\u8865\u62a5");
                    }
                });
            });
        }, "push-reg").start();
    }

    /** evaluateJavascript 的 String 回调会把 JS 字符串以 JSON 引号形式返回，这里还原成可用值。 */
    @Nullable
    private static String jsStringOrNull(@Nullable String jsJson) {
        // For example, the JS string abc arrives as "abc" and is returned as abc, while blank
        // input, null, undefined and "" all return null. Only the surrounding quotes are stripped;
        // escape sequences inside the string are left as they are.
        if (jsJson == null) return null;
        String s = jsJson.trim();
        if (s.isEmpty() || "null".equals(s) || "undefined".equals(s)) return null;
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s.isEmpty() ? null : s;
    }

    /** 用主播自己的登录 token 把本机 registration_id 补报到后端。 */
    private void uploadPushToken(@NonNull String registrationId, @NonNull String token) {
        // Runs on the push-upload thread. An empty API base ends the call before any connection is
        // opened.
        String base = BuildConfig.API_BASE;
        if (base.isEmpty()) {
            Log.w(TAG, "push: BuildConfig.API_BASE \u4e3a\u7a7a\uff0c\u65e0\u6cd5\u4e0a\u62a5");
            return;
        }
        HttpURLConnection conn = null;
        try {
            // POSTs {"registration_id": id} to API_BASE + /api/me/push-token, with the page's
            // login token as a Bearer header. Connect and read timeouts of 5 s each bound how long
            // the background thread waits.
            URL url = new URL(base + "/api/me/push-token");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            String body = "{\"registration_id\":\"" + registrationId + "\"}";
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Only a 2xx response records the id in prefs. A failed status or a network exception
            // leaves the cache unchanged, so a later resume cycle retries.
            if (code >= 200 && code < 300) {
                prefs.edit().putString(KEY_PUSH_REG, registrationId).apply();
                Log.i(TAG, "push: RegistrationID \u5df2\u7ed1\u5b9a\u7528\u6237 (HTTP " + code + ")");
            } else {
                Log.w(TAG, "push: \u4e0a\u62a5\u5931\u8d25 HTTP " + code);
            }
        } catch (Throwable t) {
            Log.w(TAG, "push: \u4e0a\u62a5\u7f51\u7edc\u5f02\u5e38 " + t);
        } finally {
            // The connection is disconnected on every path, including exceptions thrown after it
            // was opened.
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** 从通知点击的 Intent 取 roomId：优先 JPush Bundle（extras.room_id），其次顶层 room_id。 */
    @Nullable
    private static String roomIdFromIntent(@Nullable Intent intent) {
        // For example, an Intent whose JPush bundle carries room_id "42" returns "42" even if a
        // top-level room_id also exists. If both places are empty or absent, the method returns
        // null and callers load the plain start page.
        if (intent == null) return null;
        String rid = null;
        Bundle b = intent.getBundleExtra("cn.jpush.android.EXTRA");
        if (b != null) rid = b.getString("room_id");
        if (rid == null || rid.isEmpty()) rid = intent.getStringExtra("room_id");
        return (rid == null || rid.isEmpty()) ? null : rid;
    }

    /** App 已在后台时点通知 → 不重建 Activity，onNewIntent 收到直播间 Intent，重载带 roomId 跳转。 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest notification. Without a room id, the
        // current page is left alone rather than reloaded.
        setIntent(intent);
        String rid = roomIdFromIntent(intent);
        if (rid != null) loadStartUrl(rid);
    }

    @Override
    public void onBackPressed() {
        // A fullscreen custom view is closed first, without asking the page.
        if (customView != null) {
            chromeClient.onHideCustomView();
            return;
        }
        // taogeNativeBack 返回 true 表示前端已处理；否则走 WebView 返回/退出。
        web.evaluateJavascript(
                "(function(){try{return !!(window.taogeNativeBack && window.taogeNativeBack());}"
                        + "catch(e){return false;}})()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The callback runs later, so web is checked again. Only the JS result
                        // string true ends the back handling; anything else (false, null, or an
                        // exception caught inside the script) goes back in WebView history, or
                        // finishes the activity when there is no history.
                        if (web == null) return;
                        if (!"true".equals(value)) {
                            if (web.canGoBack()) {
                                web.goBack();
                            } else {
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * Maps requested WebView resources to runtime permissions: video capture to CAMERA and audio
     * capture to RECORD_AUDIO, while other resources add nothing. When nothing is missing,
     * including a request for unmapped resources only, every requested resource is granted at
     * once. Otherwise the request is parked and the system dialog asks only for the missing
     * permissions.
     */
    private void grantOrAsk(PermissionRequest request) {
        List<String> needed = new ArrayList<>();
        for (String r : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                needed.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                needed.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        List<String> missing = new ArrayList<>();
        for (String perm : needed) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (missing.isEmpty()) {
            request.grant(request.getResources());
            return;
        }
        pendingPermissionRequest = request;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_WEB_MEDIA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pending request is cleared before it is answered, so a later result finds nothing to
        // act on. An empty grantResults array counts as denied. For example, CAMERA granted with
        // RECORD_AUDIO denied denies the whole request.
        if (requestCode != REQ_WEB_MEDIA) return;
        PermissionRequest pending = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (pending == null) return;
        boolean allGranted = grantResults.length > 0;
        for (int g : grantResults) if (g != PackageManager.PERMISSION_GRANTED) allGranted = false;
        if (allGranted) pending.grant(pending.getResources());
        else pending.deny();
    }

    private void enterFullscreen() {
        // Keeps the screen on and hides the status and navigation bars with sticky immersive mode
        // while a custom view is shown; exitFullscreen clears both and keeps only LAYOUT_STABLE.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private void exitFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // ---------- JS 桥 ----------
    private final class TaogeBridge {
        @JavascriptInterface
        public String getApiBase() {
            // Returns the same API base that the start URL query and the document-start script
            // carry.
            return BuildConfig.API_BASE;
        }

        /** 前端调用：结束当前 Activity。 */
        @JavascriptInterface
        public void finishApp() {
            runOnUiThread(MainActivity.this::finish);
        }

        @JavascriptInterface
        public void startNativePreview(float left, float top, float width, float height) {
            // Coordinates are fractions of root's size, not pixels. On a 1080×1920 root, left 0.1,
            // top 0.2, width 0.5 and height 0.25 give margins of 108 and 384 and a 540×480 view.
            // The rect update is posted before the visibility change and the preview start, and
            // the UI thread runs the two posts in that order.
            applyPreviewRect(left, top, width, height);
            runOnUiThread(() -> {
                if (preview != null) preview.setVisibility(View.VISIBLE);
                if (pusher != null) pusher.startPreviewOnly();
            });
        }

        @JavascriptInterface
        public void updateNativePreviewRect(float left, float top, float width, float height) {
            applyPreviewRect(left, top, width, height);
        }

        @JavascriptInterface
        public void stopNativePreview() {
            runOnUiThread(() -> {
                if (pusher != null) pusher.stopPreviewOnly();
            });
        }

        private void applyPreviewRect(float left, float top, float width, float height) {
            runOnUiThread(() -> {
                // Negative left and top clamp to 0, and width and height to at least 1 px. Before
                // root has been laid out (zero size) the call is dropped, so the page has to send
                // the rect again through updateNativePreviewRect.
                if (preview == null || root == null) return;
                int rootW = root.getWidth();
                int rootH = root.getHeight();
                if (rootW <= 0 || rootH <= 0) return;
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) preview.getLayoutParams();
                p.leftMargin = Math.round(Math.max(0f, left) * rootW);
                p.topMargin = Math.round(Math.max(0f, top) * rootH);
                p.width = Math.max(1, Math.round(width * rootW));
                p.height = Math.max(1, Math.round(height * rootH));
                preview.setLayoutParams(p);
            });
        }

        @JavascriptInterface
        public boolean startNativePush(String rtmpUrl) {
            // Returns true as soon as the URL is non-empty and the start is queued. The start
            // itself happens later on the UI thread and is skipped if a push is already running,
            // so the boolean does not report whether the stream started.
            if (rtmpUrl == null || rtmpUrl.isEmpty()) return false;
            runOnUiThread(() -> {
                if (pusher.isPushing()) return;
                pusher.start(rtmpUrl);
            });
            return true;
        }

        @JavascriptInterface
        public void stopNativePush() {
            runOnUiThread(() -> {
                if (pusher != null) pusher.stop();
            });
        }

        @JavascriptInterface
        public void nativePushControl(String action) {
            // Commands are ignored unless a push is active. The recognised actions are mute,
            // unmute and switch_camera; any other action is only logged.
            runOnUiThread(() -> {
                if (pusher == null || !pusher.isPushing()) return;
                switch (action) {
                    case "mute": pusher.setMute(true); break;
                    case "unmute": pusher.setMute(false); break;
                    case "switch_camera": pusher.switchCamera(); break;
                    default: Log.w(TAG, "nativePushControl unknown action: " + action);
                }
            });
        }

        /** App 版本号 */
        @JavascriptInterface
        public String appVersion() {
            return BuildConfig.VERSION_NAME;
        }

        /** 返回系统 SDK 版本号 */
        @JavascriptInterface
        public int sdkInt() {
            return Build.VERSION.SDK_INT;
        }

        /**
         * isApp and isNativePushAvailable always return true.
         */
        @JavascriptInterface
        public boolean isApp() { return true; }

        @JavascriptInterface
        public boolean isNativePushAvailable() { return true; }

        // ===== 悬浮窗相关接口：均为 no-op =====
        @JavascriptInterface
        public boolean canUseFloatWindow() {
            return false;
        }

        @JavascriptInterface
        public boolean setFloatWindow(boolean enabled) {
            return false;
        }

        @JavascriptInterface
        public boolean isFloatWindowShowing() {
            return false;
        }

        @JavascriptInterface
        public void requestFloatWindowPermission() {
            // no-op
        }

        /** 把二维码 base64 存进系统相册（Pictures/TaoGe）。 */
        @JavascriptInterface
        public void saveImageToGallery(String base64, String fileName) {
            // Runs entirely on the UI thread, including decoding and writing. A missing or empty
            // file name defaults to taoge-qr.png, and the MIME type is always image/png whatever
            // the bytes contain. Any failure, including bad base64, shows the failure toast
            // instead of the success one.
            runOnUiThread(() -> {
                try {
                    byte[] data = Base64.decode(base64, Base64.DEFAULT);
                    String name = (fileName == null || fileName.isEmpty()) ? "taoge-qr.png" : fileName;
                    // From Android 10, the entry is inserted with IS_PENDING set to 1 so it stays
                    // hidden from other apps while being written. It is switched to 0 once the
                    // bytes are in.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TaoGe");
                        values.put(MediaStore.Images.Media.IS_PENDING, 1);
                        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri == null) throw new IllegalStateException("\u76f8\u518c\u4e0d\u53ef\u5199");
                        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                            if (os == null) throw new IllegalStateException("\u6253\u4e0d\u5f00\u8f93\u51fa\u6d41");
                            os.write(data);
                        }
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.Images.Media.IS_PENDING, 0);
                        getContentResolver().update(uri, done, null, null);
                    } else {
                        // Before Android 10, the file is written straight into public
                        // Pictures/TaoGe. The canonical-path check rejects names such as ../x.png
                        // that would resolve outside that folder, and the media scanner is then
                        // asked to index the new file.
                        File dir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TaoGe");
                        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("\u65e0\u6cd5\u521b\u5efa\u76ee\u5f55");
                        File file = new File(dir, name);
                        String dirPath = dir.getCanonicalPath() + File.separator;
                        if (!file.getCanonicalPath().startsWith(dirPath)) {
                            throw new IllegalStateException("\u6587\u4ef6\u540d\u65e0\u6548");
                        }
                        try (FileOutputStream os = new FileOutputStream(file)) {
                            os.write(data);
                        }
                        MediaScannerConnection.scanFile(MainActivity.this,
                            new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
                    }
                    Toast.makeText(MainActivity.this, "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.w(TAG, "saveImageToGallery failed: " + e);
                    Toast.makeText(MainActivity.this, "\u4fdd\u5b58\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /** 把二维码 base64 暂存缓存目录，经 FileProvider 以系统分享面板转出。立即返回 boolean，不阻塞 JS。 */
        @JavascriptInterface
        public boolean shareImage(String base64, String title, String text) {
            // Runs on the bridge thread and returns synchronously. Every call overwrites the same
            // cache file, share-qr.png, so each share replaces the previous image. The
            // FileProvider authority must be the package name plus .fileprovider and must cover
            // the cache directory; otherwise getUriForFile throws and the method returns false.
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                File dir = getCacheDir();
                File file = new File(dir, "share-qr.png");
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(data);
                }
                Uri uri = FileProvider.getUriForFile(MainActivity.this,
                    getPackageName() + ".fileprovider", file);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_SUBJECT, title);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(share, title);
                // Returns false when no activity can handle the chooser.
                if (chooser.resolveActivity(getPackageManager()) == null) return false;
                startActivity(chooser);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "shareImage failed: " + e);
                return false;
            }
        }
    }

    // ---------- WebChromeClient ----------
    private final class AppChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            // Sends page console output to logcat with its line number; returning true marks the
            // message as handled.
            Log.d(TAG, "[console] " + msg.message() + " @" + msg.lineNumber());
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Permission handling touches activity state and shows dialogs, so it is posted to the
            // UI thread.
            runOnUiThread(() -> grantOrAsk(request));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Compared by reference, so cancelling an older request leaves a newer parked request
            // in place.
            if (request == pendingPermissionRequest) pendingPermissionRequest = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // While one custom view is showing, a second one is refused by reporting it hidden at
            // once. An accepted view fills root, the WebView is hidden beneath it, and the window
            // enters immersive fullscreen.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customCallback = callback;
            root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            web.setVisibility(View.GONE);
            enterFullscreen();
        }

        @Override
        public void onHideCustomView() {
            // Undoes onShowCustomView and notifies the WebView once through the saved callback.
            // The callback is then cleared, so a repeated call does nothing.
            if (customView == null) return;
            root.removeView(customView);
            customView = null;
            web.setVisibility(View.VISIBLE);
            exitFullscreen();
            if (customCallback != null) {
                customCallback.onCustomViewHidden();
                customCallback = null;
            }
        }
    }

    // ---------- 静态资源处理器 ----------
    private static final class WebDistAssetsHandler implements WebViewAssetLoader.PathHandler {

        private final AssetManager assets;
        private final String prefix;

        WebDistAssetsHandler(AssetManager assets, String dir) {
            this.assets = assets;
            // A trailing slash is dropped so that prefix plus path always has exactly one
            // separator; for example, "web/" becomes "web".
            this.prefix = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
        }

        @Nullable
        @Override
        public WebResourceResponse handle(@NonNull String path) {
            // For example, path "app/main.js" becomes "web/app/main.js", and "" becomes "web/" and
            // then "web/index.html". Any ".." in the joined path returns 404 before AssetManager
            // is used.
            String assetPath = prefix + (path.startsWith("/") ? path : "/" + path);
            if (assetPath.contains("..")) return notFound(path);
            if (assetPath.endsWith("/")) assetPath += "index.html";

            String mime = mimeOf(assetPath);
            try {
                // A missing asset throws IOException and becomes a 404. The no-cache header asks
                // the WebView to revalidate instead of reusing a cached copy.
                InputStream stream = assets.open(assetPath, AssetManager.ACCESS_STREAMING);
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-cache");
                return new WebResourceResponse(mime, charsetOf(mime), 200, "OK", headers, stream);
            } catch (IOException e) {
                return notFound(path);
            }
        }

        private WebResourceResponse notFound(String path) {
            // Returns 404 with a null body; the MIME type is still guessed from the requested
            // path.
            return new WebResourceResponse(mimeOf(path), "utf-8", 404, "Not Found",
                Collections.emptyMap(), null);
        }

        private static String mimeOf(String path) {
            // The platform MIME table takes priority. The switch covers only extensions that the
            // table does not know, and any other unknown extension falls back to
            // application/octet-stream.
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (m != null) return m;
            switch (ext) {
                case "wasm": return "application/wasm";
                case "flv":  return "video/x-flv";
                case "webp": return "image/webp";
                case "json": return "application/json";
                case "m3u8": return "application/vnd.apple.mpegurl";
                default:     return "application/octet-stream";
            }
        }

        private static String charsetOf(String mime) {
            if (mime.startsWith("text/") || mime.contains("javascript")
                || mime.contains("json") || mime.contains("xml") || mime.contains("svg")) {
                return "utf-8";
            }
            return null;
        }
    }
}
