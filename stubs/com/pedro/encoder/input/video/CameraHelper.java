package com.pedro.encoder.input.video;

/** Stand-in for the camera library's CameraHelper: only the camera facing that LivePusher names. */
public class CameraHelper {
    public enum Facing { BACK, FRONT }
}
