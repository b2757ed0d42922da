/*
 * Drives an RtmpCamera2 that shows a back-camera preview on an OpenGlView and pushes it over RTMP,
 * reporting progress as string states to an optional listener. start and startPreviewOnly make the
 * view visible, then use whenSurfaceReady to delay camera and encoder setup until the view's
 * surface exists; start then connects. Connection results arrive on connectChecker, which sets
 * pushing and emits live, error or disconnected. stop, stopPreviewOnly and safeClose release rtmp
 * and hide the view. The control methods lock the instance, and stopCount lets a delayed start
 * notice a stop that happened while it waited.
 */
package com.zalritor;

import android.content.Context;
import android.util.Log;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.util.streamclient.RtmpStreamClient;
import com.pedro.library.view.OpenGlView;

/**
 * 直播推流器：
 * - 预览：RtmpCamera2 自带相机 + OpenGlView
 * - 推流：RTMP
 */
public class LivePusher {
    private static final String TAG = "LivePusher";

    /** 状态回调 */
    public interface OnStatusListener {
        void onStatus(String state, String detail);
    }

    // ---- 视频配置 ----
    private static final int VIDEO_W = 720;
    private static final int VIDEO_H = 1280;
    private static final int VIDEO_FPS = 30;
    private static final int VIDEO_BITRATE = 2_500_000; // 2.5 Mbps
    private static final int VIDEO_ORIENTATION = 90; // 竖屏

    // ---- 音频配置 ----
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_BITRATE = 128_000;

    private final Context appContext;
    private final OpenGlView preview;
    private RtmpCamera2 rtmp;
    /**
     * Written by connectChecker callbacks without the lock and read unlocked by isPushing, hence
     * volatile.
     */
    private volatile boolean pushing = false;
    private OnStatusListener statusListener;
    /** Counts stop() calls, so a start action still waiting for the surface knows it was stopped. */
    private int stopCount;

    public LivePusher(Context ctx, OpenGlView view) {
        this.appContext = ctx.getApplicationContext();
        this.preview = view;
    }

    public void setStatusListener(OnStatusListener l) { this.statusListener = l; }

    private void emit(String state, String detail) {
        if (statusListener != null) statusListener.onStatus(state, detail);
    }

    public boolean isPushing() { return pushing; }

    /** 开始推流：Surface 就绪后准备预览（如尚未准备），再连接 rtmpUrl */
    public synchronized boolean start(String rtmpUrl) {
        // pushing only turns true in onConnectionSuccess, so this early return covers a live
        // stream, not one still connecting.
        if (pushing) return true;
        if (rtmpUrl == null || rtmpUrl.isEmpty()) {
            emit("error", "rtmpUrl 为空");
            return false;
        }
        showPreview();
        // Snapshot of the stop counter: if stop() runs before the surface appears, e.g. 3 becomes
        // 4, the delayed action sees the mismatch and returns without opening the camera.
        final int stopsBefore = stopCount;
        whenSurfaceReady(() -> {
            synchronized (LivePusher.this) {
                if (stopsBefore != stopCount) return;
                if (rtmp == null) {
                    // Reuses a preview already built by startPreviewOnly; if preparation fails, it
                    // has already emitted an error and closed, so just give up.
                    if (!prepareAndPreview()) return;
                }
                emit("connecting", "");
                try { rtmp.startStream(rtmpUrl); }
                catch (Exception e) {
                    Log.e(TAG, "startStream fail", e);
                    emit("error", "startStream fail: " + e.getMessage());
                    safeClose();
                }
            }
        });
        // true only means the start was scheduled; the outcome arrives later as a "live" or
        // "error" status.
        return true;
    }

    /**
     * 仅启动本地预览（不推流）。
     * 与 start() 的区别：只 prepare + startPreview，不调用 startStream。
     */
    public synchronized boolean startPreviewOnly() {
        showPreview();
        if (rtmp != null) return true;
        whenSurfaceReady(() -> {
            synchronized (LivePusher.this) {
                // Checked again inside the lock because a start() may have built rtmp while this
                // action waited for the surface.
                if (rtmp != null) return;
                prepareAndPreview();
            }
        });
        return true;
    }

    /** 保证 Surface 就绪后再执行 action；若已就绪则同步执行 */
    private void whenSurfaceReady(Runnable action) {
        android.view.SurfaceHolder holder = preview.getHolder();
        android.view.Surface surface = holder.getSurface();
        // With a valid surface the action runs at once on the caller's thread; otherwise it runs
        // later on the surface callback.
        if (surface != null && surface.isValid()) {
            action.run();
            return;
        }
        holder.addCallback(new android.view.SurfaceHolder.Callback() {
            @Override public void surfaceCreated(android.view.SurfaceHolder h) {
                // Unregisters first so the action runs once per call.
                h.removeCallback(this);
                action.run();
            }
            @Override public void surfaceChanged(android.view.SurfaceHolder h, int format, int width, int height) { }
            @Override public void surfaceDestroyed(android.view.SurfaceHolder h) { h.removeCallback(this); }
        });
    }

    /** 纯预览：prepare 音视频编码 + 打开相机做本地预览，不建立 RTMP 连接 */
    private boolean prepareAndPreview() {
        try {
            rtmp = new RtmpCamera2(preview, connectChecker);
            RtmpStreamClient client = rtmp.getStreamClient();
            // 3_600_000 ms is one hour.
            client.setSocketTimeout(3_600_000L);
            client.setCheckServerAlive(false);

            // 720x1280 at 30 fps and 2.5 Mbps, rotated 90 degrees for portrait.
            boolean vOk = rtmp.prepareVideo(VIDEO_W, VIDEO_H, VIDEO_FPS, VIDEO_BITRATE,
                    VIDEO_ORIENTATION);
            if (!vOk) {
                emit("error", "prepareVideo false");
                safeClose();
                return false;
            }
            boolean aOk = rtmp.prepareAudio(AUDIO_BITRATE, AUDIO_SAMPLE_RATE, true, false, false);
            if (!aOk) {
                emit("error", "prepareAudio false");
                safeClose();
                return false;
            }

            // The camera opens only after both encoders prepared; a failure in either releases
            // rtmp and returns false.
            rtmp.startPreview(CameraHelper.Facing.BACK);
            emit("preview", ""); // 本地预览就绪
            return true;
        } catch (Exception e) {
            Log.e(TAG, "prepareAndPreview fail", e);
            emit("error", "预览启动失败: " + e.getMessage());
            safeClose();
            return false;
        }
    }

    /** 仅停止预览（当前不在推流时），隐藏预览层 */
    public synchronized void stopPreviewOnly() {
        // pushing becomes true only after the connection succeeds, so a stream still connecting
        // is kept too: stop() releases it.
        if (pushing || (rtmp != null && rtmp.isStreaming())) return;
        // Nothing is streaming here, so only the preview is stopped before dropping the instance.
        if (rtmp != null) {
            try { rtmp.stopPreview(); } catch (Exception e) { Log.w(TAG, "stopPreview err", e); }
            rtmp = null;
        }
        hidePreview();
        emit("preview_stopped", "");
    }

    public synchronized void stop() {
        // Bumped first so any start still waiting on the surface aborts.
        stopCount++;
        if (rtmp != null) {
            // Each release step has its own try so a failing stopStream still lets stopPreview run
            // and rtmp be cleared.
            try { rtmp.stopStream(); } catch (Exception e) { Log.w(TAG, "stopStream err", e); }
            try { rtmp.stopPreview(); } catch (Exception e) { Log.w(TAG, "stopPreview err", e); }
            rtmp = null;
        }
        pushing = false;
        hidePreview();
        // Emitted even when nothing was running.
        emit("stopped", "");
    }

    public synchronized void switchCamera() {
        if (rtmp == null) return;
        try {
            rtmp.switchCamera();
            emit("switched", "");
        } catch (Exception e) {
            Log.w(TAG, "switchCamera fail", e);
            emit("error", "switchCamera fail: " + e.getMessage());
        }
    }

    public synchronized void setMute(boolean mute) {
        if (rtmp == null) return;
        // Without an rtmp instance the call is ignored and no "muted" status is sent.
        if (mute) rtmp.disableAudio();
        else rtmp.enableAudio();
        emit("muted", String.valueOf(mute));
    }

    private void showPreview() {
        if (preview == null) return;
        // setVisibility is done directly on the main thread; from other threads it is posted to
        // the view, so it may take effect after this method returns.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            preview.setVisibility(android.view.View.VISIBLE);
        } else {
            preview.post(() -> preview.setVisibility(android.view.View.VISIBLE));
        }
    }

    private void hidePreview() {
        if (preview == null) return;
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            preview.setVisibility(android.view.View.GONE);
        } else {
            preview.post(() -> preview.setVisibility(android.view.View.GONE));
        }
    }

    /**
     * Synchronized and reentrant, so it can be called both from locked methods and from
     * connectChecker callbacks.
     */
    private synchronized void safeClose() {
        if (rtmp != null) {
            try { rtmp.stopStream(); } catch (Exception ignored) { }
            try { rtmp.stopPreview(); } catch (Exception ignored) { }
            rtmp = null;
        }
        pushing = false;
        hidePreview();
    }

    // ---- ConnectChecker：RTMP 握手 / 推流状态回调 ----
    private final ConnectChecker connectChecker = new ConnectChecker() {
        @Override public void onConnectionStarted(String url) {
            Log.i(TAG, "onConnectionStarted: " + url);
        }
        @Override public void onConnectionSuccess() {
            Log.i(TAG, "onConnectionSuccess");
            // The only place pushing becomes true.
            pushing = true;
            emit("live", "");
        }
        @Override public void onConnectionFailed(String reason) {
            Log.e(TAG, "onConnectionFailed: " + reason);
            emit("error", "RTMP 连接失败: " + reason);
            // A failed connection also stops the preview and drops rtmp, so the next start
            // prepares from scratch.
            safeClose();
        }
        @Override public void onDisconnect() {
            Log.i(TAG, "onDisconnect");
            // Only clears pushing; rtmp and the preview stay until stop() or stopPreviewOnly
            // releases them.
            pushing = false;
            emit("disconnected", "");
        }
        @Override public void onAuthError() {
            Log.w(TAG, "onAuthError");
            // Only reports the failure; nothing is torn down here.
            emit("error", "RTMP 鉴权失败");
        }
        @Override public void onAuthSuccess() {
            Log.i(TAG, "onAuthSuccess");
        }
    };
}
