/*
 * Verifies that the app uploads its push registration ID to the backend, using the page's
 * signed-in token. startBackend binds an HttpServer to the host and port of API_BASE. It records
 * each request as method, URI, Authorization header and body, and answers with the current status.
 * The app asks the page for the token by evaluating TOKEN_SCRIPT, and answerTokenQuery plays the
 * page by invoking the last evaluation callback. awaitPushThreads joins threads named push- and
 * drains the main looper, so uploads and their posted results settle before asserting; cached
 * reads the ID stored after an upload.
 */
package com.zalritor;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Push registration upload, with the backend stood on 127.0.0.1 at the API_BASE setting; the app's clock is the looper's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalritor")
public class PushRegistrationTest {
    private static final String TOKEN_SCRIPT = "localStorage.getItem('taoge_live_token')";
    /**
     * Written on the server's handler threads and read by the test thread, hence the copy-on-write
     * list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer backend;
    /**
     * volatile because the handler thread reads what the test sets before launching.
     */
    private volatile int status = 200;

    @Before
    public void startBackend() throws Exception {
        URI base = URI.create(BuildConfig.API_BASE);
        backend = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        backend.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("Authorization") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop(0);
    }

    @Test
    public void uploadsTheRegistrationIdOnceWithTheSignedInToken() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // Launching asks for the notification permission before anything else.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The page's answer is a JSON value: a quoted string for a token, or null when no one is
        // signed in.
        answerTokenQuery(activity, 1, "\"tok-1\"");
        AppHost.idleUntil(() -> received.size() == 1);
        String id = JPushInterface.getRegistrationID(activity);
        assertEquals("POST /api/me/push-token Bearer tok-1 {\"registration_id\":\"" + id + "\"}", received.get(0));
        // The ID is cached only after the upload succeeds, and asynchronously, so the test polls
        // for it.
        AppHost.idleUntil(() -> id.equals(cached(activity)));

        MainActivity next = AppHost.launch(null).get();
        assertEquals(id, JPushInterface.getRegistrationID(next));
        awaitPushThreads();
        // A second launch with the same ID already cached never asks the page for a token and
        // sends nothing, so there is still one request.
        assertFalse(String.join("\n", AppHost.page(next).scripts).contains(TOKEN_SCRIPT));
        assertEquals(1, received.size());
    }

    @Test
    public void waitsForTheNextForegroundWithoutTokenAndCachesNothingOnFailure() throws Exception {
        // Every upload in this test is answered with 500.
        status = 500;
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        // A null token sends no request at all.
        answerTokenQuery(activity, 1, "null");
        awaitPushThreads();
        assertEquals(List.of(), received);

        // An immediate pause and resume does not ask the page again, so there is still one token
        // query.
        controller.pause().resume();
        awaitPushThreads();
        assertEquals(1, tokenQueries(activity));

        // Advancing the looper clock, which is the app's clock, by 61 s lets the next resume query
        // the page a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        controller.pause().resume();
        answerTokenQuery(activity, 2, "\"tok-2\"");
        AppHost.idleUntil(() -> received.size() == 1);
        awaitPushThreads();
        // The upload got 500, so nothing is cached.
        assertEquals("", cached(activity));
    }

    /** The page's part: its JavaScript answers the n-th query for the signed-in token. */
    private static void answerTokenQuery(MainActivity activity, int n, String result) throws InterruptedException {
        AppHost.idleUntil(() -> tokenQueries(activity) == n);
        AppHost.page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    private static int tokenQueries(MainActivity activity) {
        return (int) AppHost.page(activity).scripts.stream().filter(s -> s.contains(TOKEN_SCRIPT)).count();
    }

    private static String cached(MainActivity activity) {
        return activity.getSharedPreferences("zalritor_shell", Context.MODE_PRIVATE).getString("push_reg_uploaded", "");
    }

    private static void awaitPushThreads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joins for at most 10 s per thread, so a stuck upload fails an assertion instead of
            // hanging the run.
            if (t.getName().startsWith("push-")) t.join(10_000);
        }
        // Runs the results the push threads posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
