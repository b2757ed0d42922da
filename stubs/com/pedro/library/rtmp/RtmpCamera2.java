package com.pedro.library.rtmp;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.util.streamclient.RtmpStreamClient;
import com.pedro.library.view.OpenGlView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the camera library's RTMP camera (the library is served by no registry here). The camera,
 * encoders and GL preview are a device and a renderer: here they only keep their state. The stream is real:
 * RtmpStreamClient publishes to the RTMP server, with the prepared values as its metadata.
 */
public class RtmpCamera2 {
    private final RtmpStreamClient streamClient;
    private final Map<String, Object> metadata = new LinkedHashMap<>();
    private CameraHelper.Facing facing;
    private boolean audioEnabled = true;
    private boolean streaming;

    /**
     * The view is ignored and nothing is drawn in it, unlike the library's camera preview.
     */
    public RtmpCamera2(OpenGlView view, ConnectChecker connectChecker) {
        this.streamClient = new RtmpStreamClient(connectChecker);
    }

    public RtmpStreamClient getStreamClient() {
        return streamClient;
    }

    /**
     * Only checks the values and records them as metadata, with bitrate in kbps (2500000 gives
     * 2500); no encoder is set up.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0 || rotation % 90 != 0) return false;
        metadata.put("width", width);
        metadata.put("height", height);
        metadata.put("framerate", fps);
        metadata.put("videodatarate", bitrate / 1000);
        return true;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo, boolean echoCanceler,
                                boolean noiseSuppressor) {
        if (bitrate <= 0 || sampleRate <= 0) return false;
        metadata.put("audiodatarate", bitrate / 1000);
        metadata.put("audiosamplerate", sampleRate);
        metadata.put("stereo", stereo);
        return true;
    }

    /**
     * Only records the facing; no camera opens.
     */
    public void startPreview(CameraHelper.Facing facing) {
        this.facing = facing;
    }

    public void stopPreview() {
        facing = null;
    }

    public void switchCamera() {
        facing = facing == CameraHelper.Facing.FRONT ? CameraHelper.Facing.BACK : CameraHelper.Facing.FRONT;
    }

    public void disableAudio() {
        audioEnabled = false;
    }

    public void enableAudio() {
        audioEnabled = true;
    }

    public void startStream(String url) {
        streaming = true;
        streamClient.start(url, metadata);
    }

    public void stopStream() {
        streaming = false;
        streamClient.stop();
    }

    /** From startStream until stopStream, whatever the connection does meanwhile. */
    public boolean isStreaming() {
        return streaming;
    }
}
