/*
 * Exercises the native camera preview and RTMP publishing reached through the bridge, with a real
 * nginx process as the server. startServer launches nginx in the foreground and waits until its
 * stat page answers. Each test drives the bridge's preview and push calls, fakes surface creation
 * with createSurface, and reads the outcome from the status events the app evaluated in the page,
 * collected by states. The stat page's XML confirms that a stream really arrived, and stopServer
 * ends the process after all tests.
 */
package com.zalritor;

import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.pedro.library.view.OpenGlView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native preview and RTMP push, against the real RTMP server of rtmp/nginx.conf, which this test starts. */
@RunWith(RobolectricTestRunner.class)
public class LivePushTest {
    /**
     * Nothing here passes ports to nginx, so 19350 and 18081 have to be the ones rtmp/nginx.conf
     * listens on.
     */
    private static final String SERVER = "rtmp://127.0.0.1:19350/live/";
    private static final String STAT = "http://127.0.0.1:18081/stat";
    /**
     * Pulls state and detail out of an event script. For example, state:"error",detail:"RTMP x:
     * Connection refused" yields error/RTMP x: Connection refused. The detail group accepts
     * backslash-escaped characters, so an escaped quote does not end it early.
     */
    private static final Pattern STATE = Pattern.compile("state:\"([^\"]*)\",detail:\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static Process nginx;

    @BeforeClass
    public static void startServer() throws Exception {
        File prefix = new File("target/nginx");
        prefix.mkdirs();
        // -p moves nginx's prefix to target/nginx, and daemon off keeps nginx in the foreground,
        // so this Process is the server itself and destroy stops it. inheritIO sends its output to
        // the test console.
        nginx = new ProcessBuilder("nginx", "-p", prefix.getAbsolutePath(),
            "-c", new File("rtmp/nginx.conf").getAbsolutePath(), "-g", "daemon off;").inheritIO().start();
        // Polls the stat page up to 101 times, 100 ms apart (about ten seconds). If nginx never
        // answers, the last connection failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                stat();
                return;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        nginx.destroy();
        // waitFor makes sure the process has exited before the class finishes.
        nginx.waitFor();
    }

    @Test
    public void placesThePreviewAndStartsItOnceTheSurfaceExists() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        View root = activity.findViewById(R.id.root);
        OpenGlView preview = activity.findViewById(R.id.preview);

        // Arguments are fractions of the root view: left, top, width, height. With a root 1080 px
        // wide, 0.1 gives a leftMargin of 108 and 0.5 a width of 540.
        AppHost.bridge(activity, "startNativePreview", 0.1f, 0.2f, 0.5f, 0.25f);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) preview.getLayoutParams();
        assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
        assertEquals(Math.round(0.1f * root.getWidth()), p.leftMargin);
        assertEquals(Math.round(0.2f * root.getHeight()), p.topMargin);
        assertEquals(Math.round(0.5f * root.getWidth()), p.width);
        assertEquals(Math.round(0.25f * root.getHeight()), p.height);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // No event yet, because the preview reports only once its surface exists.
        assertEquals(List.of(), states(activity));

        createSurface(preview);
        assertEquals(List.of("preview/"), states(activity));

        AppHost.bridge(activity, "stopNativePreview");
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(List.of("preview/", "preview_stopped/"), states(activity));
    }

    @Test
    public void pushesToTheServerAndStopsOnPause() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        OpenGlView preview = activity.findViewById(R.id.preview);
        // An empty URL is refused at once and emits no event, which is why the later list starts
        // with preview/.
        assertEquals(false, AppHost.bridge(activity, "startNativePush", ""));

        assertEquals(true, AppHost.bridge(activity, "startNativePush", SERVER + "room1"));
        createSurface(preview);
        // Connecting happens off the main thread, so the test polls until the posted live event
        // shows up.
        AppHost.idleUntil(() -> states(activity).contains("live/"));
        assertEquals(List.of("preview/", "connecting/", "live/"), states(activity));
        String stat = stat();
        // The server's own statistics show room1 publishing at 720x1280 and 30 fps.
        assertTrue(stat, stat.matches("(?s).*<name>room1</name>.*<meta><video><width>720</width><height>1280</height>"
            + "<frame_rate>30</frame_rate>.*</meta>.*<publishing/>.*"));

        AppHost.bridge(activity, "nativePushControl", "mute");
        AppHost.bridge(activity, "nativePushControl", "unmute");
        AppHost.bridge(activity, "nativePushControl", "switch_camera");
        AppHost.bridge(activity, "stopNativePush");
        assertEquals(List.of("preview/", "connecting/", "live/", "muted/true", "muted/false", "switched/",
            "disconnected/", "stopped/"), states(activity));
        assertEquals(View.GONE, preview.getVisibility());
        // After stop, controls are ignored: this mute adds no ninth event.
        AppHost.bridge(activity, "nativePushControl", "mute");
        assertEquals(8, states(activity).size());

        AppHost.bridge(activity, "startNativePush", SERVER + "room1");
        createSurface(preview);
        // Eleven events means the second push reached live: the 8 earlier ones plus preview,
        // connecting and live.
        AppHost.idleUntil(() -> states(activity).size() == 11);
        // Pausing the activity alone tears the push down, adding disconnected and stopped as
        // events 12 and 13 (subList 8 to 13).
        controller.pause();
        assertEquals(List.of("preview/", "connecting/", "live/", "disconnected/", "stopped/"),
            states(activity).subList(8, 13));
    }

    @Test
    public void reportsWhyThePushFailed() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // Port 1 on loopback has no listener, so the third event is the failure, after preview and
        // connecting.
        AppHost.bridge(activity, "startNativePush", "rtmp://127.0.0.1:1/live/nobody-listens");
        createSurface(activity.findViewById(R.id.preview));
        AppHost.idleUntil(() -> states(activity).size() == 3);
        // The detail carries the connection error after an RTMP prefix, and the preview is hidden
        // again after the failure.
        assertTrue(states(activity).get(2), states(activity).get(2).matches("error/RTMP .*: Connection refused"));
        assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
    }

    @Test
    public void stopReleasesAPushStillWaitingForTheSurfaceOrTheServer() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        OpenGlView preview = activity.findViewById(R.id.preview);
        // A socket that accepts but never answers keeps the push stuck in connecting. Port 0 lets
        // the system choose, and the backlog is 1.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "rtmp://127.0.0.1:" + silent.getLocalPort() + "/live/silent";
            AppHost.bridge(activity, "startNativePush", url);
            // Stopping before any surface exists yields only stopped/, and the preview that
            // follows reports preview/ without reviving the cancelled push.
            AppHost.bridge(activity, "stopNativePush");
            AppHost.bridge(activity, "startNativePreview", 0f, 0f, 1f, 1f);
            createSurface(preview);
            assertEquals(List.of("stopped/", "preview/"), states(activity));

            AppHost.bridge(activity, "startNativePush", url);
            createSurface(preview);
            silent.setSoTimeout(5000);
            // accept returns once the app has opened its connection; from then on the push waits
            // on a server that never replies.
            try (Socket client = silent.accept()) {
                // The preview stays visible here because the push is still using it.
                AppHost.bridge(activity, "stopNativePreview");
                assertEquals(View.VISIBLE, preview.getVisibility());
                AppHost.bridge(activity, "stopNativePush");
                client.setSoTimeout(5000);
                // readAllBytes returns only when the app closes its end, which proves stop
                // released the connection. Otherwise the 5 s timeout fails the test.
                client.getInputStream().readAllBytes();
            }
            // No live or disconnected event appears, since the second push never got past
            // connecting.
            assertEquals(List.of("stopped/", "preview/", "connecting/", "stopped/"), states(activity));
        }
    }

    /** The host's part: the preview's surface comes into being. */
    private static void createSurface(OpenGlView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes holder callbacks while running
        // cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
    }

    /** Each taoge-native-push event the page got, as "state/detail". */
    private static List<String> states(MainActivity activity) {
        List<String> states = new ArrayList<>();
        for (String script : AppHost.page(activity).scripts) {
            Matcher m = STATE.matcher(script);
            // Only the first match in each script counts, and scripts that do not name the event
            // are skipped even if the pattern matches.
            if (script.contains("taoge-native-push") && m.find()) states.add(m.group(1) + "/" + m.group(2));
        }
        return states;
    }

    private static String stat() throws IOException {
        try (InputStream in = new URL(STAT).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
