package com.pedro.common;

/** Stand-in for the camera library's stream callbacks, as LivePusher implements them. */
public interface ConnectChecker {
    void onConnectionStarted(String url);

    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onDisconnect();

    void onAuthError();

    void onAuthSuccess();
}
