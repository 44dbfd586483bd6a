/*
 * Holds one shared instance, created when the class loads, whose public fields carry the Camera2
 * choice and the capturer objects for other code to set and read.
 */
package com.gardalor.WebRTCModule;

import org.webrtc.Camera2Capturer;
import org.webrtc.VideoCapturer;

public class VideoSourceContainer {
    // VideoSourceContainer is used to store global configuration items/singletons

    private static VideoSourceContainer ourInstance = new VideoSourceContainer();

    public Boolean isCamera2Api;
    public Camera2Capturer camera2Capturer;
    public VideoCapturer videoCapturer;

    private VideoSourceContainer() {
        // The Camera2 path is the default; both capturer fields stay null until assigned.
        this.isCamera2Api = true;
    }

    public static VideoSourceContainer getInstance() {
        return ourInstance;
    }
}
