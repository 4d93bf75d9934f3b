package com.tutk.IOTC;

/** What live view and playback call on either monitor (Monitor or MediaCodecMonitor). */
public interface IMonitor {
    /** Shows the camera's channel from now on (registers with the camera for its frames). */
    void attachCamera(Camera camera, int channel);

    void deattachCamera();

    void SetOnMonitorClickListener(MonitorClickListener listener);

    void setMaxZoom(float maxZoom);

    void enableDither(boolean dither);

    void setMonitorBackgroundColor(int color);

    void setMediaCodecListener(MediaCodecListener listener);

    /** Drops the frames the monitor holds but has not shown yet. */
    void cleanFrameQueue();
}
