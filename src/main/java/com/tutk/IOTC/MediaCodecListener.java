package com.tutk.IOTC;

/** Told by a MediaCodecMonitor about its hardware decoder. */
public interface MediaCodecListener {
    /** No hardware decoder can show the stream; the caller switches to software decoding. */
    void Unavailable();

    /** The first decoded picture is on the surface. */
    void monitorIsReady();

    /** The picture was zoomed by a pinch; 1.0 is the unzoomed size. */
    void zoomSurface(float scale);
}
