/*
 * Frames reach receiveFrameDataForMediaCodec on a Camera thread, while surface callbacks, touches
 * and attach or detach calls come from the UI side. Every step that touches codec, surface, camera
 * or channel holds this object's lock, so the codec is never fed and released at once. Listener
 * calls are made only after the lock is let go. Once unavailable is set it stays set: no shown
 * code clears it, so later frames are dropped even after a new attachCamera.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tutk.Logger.Glog;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;

/**
 * Decodes the attached camera's channel (receiveFrameDataForMediaCodec) with the platform's hardware
 * decoder (android.media.MediaCodec) onto its surface. The decoder is set up at the first I-frame once
 * the surface exists; getVideoWidth/Height stay 0 until the decoder reports the picture size. Without
 * an H.264 decoder on the platform the MediaCodecListener hears Unavailable().
 */
public class MediaCodecMonitor extends SurfaceView implements IMonitor, IRegisterIOTCListener, SurfaceHolder.Callback {
    private static final String TAG = "MediaCodecMonitor";
    private static final String MIME = "video/avc";

    private Camera camera;
    /**
     * -1 means no channel is attached; frames for any channel fail the check against it.
     */
    private int channel = -1;
    private Surface surface;
    private MediaCodec codec;
    /**
     * ready turns true at the first buffer rendered after the last releaseCodec, which clears it
     * again.
     */
    private boolean unavailable, ready;
    /**
     * Volatile because the frame thread writes these while the UI thread may read them through
     * getVideoWidth/Height.
     */
    private volatile int videoWidth, videoHeight;
    /**
     * zoom stays between 1 and maxZoom; the pinch handler clamps every change.
     */
    private float maxZoom = 1, zoom = 1;
    private MonitorClickListener clickListener;
    private MediaCodecListener mediaCodecListener;
    /**
     * Reused for every output dequeue; it is touched only under the lock.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public MediaCodecMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onSingleTapUp(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.OnClick();
                }
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: zoom 1.5, scale factor 2 and maxZoom 2 give min(2, 3) = 2. With the
                // default maxZoom of 1 the view never zooms.
                zoom = Math.max(1, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                // Scales the whole view, so the hardware-drawn picture grows with it.
                setScaleX(zoom);
                setScaleY(zoom);
                if (mediaCodecListener != null) {
                    mediaCodecListener.zoomSurface(zoom);
                }
                return true;
            }
        });
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void attachCamera(Camera camera, int channel) {
        // Releases the codec and unregisters from the previous camera first, so its frames stop
        // before the new pair is stored.
        deattachCamera();
        // The pair is set under the lock, so the frame thread never sees a new camera with the old
        // channel.
        synchronized (this) {
            this.camera = camera;
            this.channel = channel;
        }
        // Registered outside the lock, so the registration call does not run while the frame
        // thread waits on this monitor.
        camera.registerIOTCListener(this);
    }

    public void deattachCamera() {
        Camera old;
        synchronized (this) {
            old = camera;
            camera = null;
            channel = -1;
            // Released under the lock, so a decode in progress on the frame thread finishes first.
            releaseCodec();
        }
        if (old != null) {
            // Frames that still arrive before this call fail the camera check, because camera is
            // already null.
            old.unregisterIOTCListener(this);
        }
    }

    public void SetOnMonitorClickListener(MonitorClickListener listener) {
        clickListener = listener;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** The hardware decoder draws the surface itself; dithering has no part in it. */
    public void enableDither(boolean dither) {
    }

    public void setMonitorBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setMediaCodecListener(MediaCodecListener listener) {
        mediaCodecListener = listener;
    }

    /** Drops the frames the decoder holds; decoding goes on from the next I-frame. */
    public synchronized void cleanFrameQueue() {
        // With codec null, decoding restarts only when an I-frame arrives.
        releaseCodec();
    }

    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Consumes every touch, so the view's own click handling never runs.
        return true;
    }

    public synchronized void surfaceCreated(SurfaceHolder holder) {
        // Only stored; the codec is built onto it at the next I-frame.
        surface = holder.getSurface();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // The codec renders into this surface, so it must be released before the surface goes
        // away.
        releaseCodec();
        surface = null;
    }

    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameLength, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
        boolean nowUnavailable = false, nowReady = false;
        synchronized (this) {
            if (camera != this.camera || avChannel != channel || unavailable) {
                return;
            }
            try {
                // If the surface does not exist yet, startCodec returns true but leaves codec
                // null. The frame is then skipped, and the next I-frame tries again.
                if (codec == null && isIFrame) {
                    nowUnavailable = !startCodec(frameData, frameLength);
                }
                if (codec != null) {
                    // Waits up to 10 ms (the timeout is in microseconds); with no free input
                    // buffer, this frame is dropped.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        buffer.put(frameData, 0, frameLength);
                        // The presentation time in microseconds is frameNo * 1000, so frame 25 is
                        // queued at 25000.
                        codec.queueInputBuffer(in, 0, frameLength, frameNo * 1000L, isIFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    }
                    int out;
                    // Drains without waiting (timeout 0) until the decoder has nothing more to
                    // return right now.
                    while ((out = codec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat format = codec.getOutputFormat();
                            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                        } else if (out >= 0) {
                            // true renders the buffer onto the surface.
                            codec.releaseOutputBuffer(out, true);
                            // nowReady is true only for the first rendered buffer since the last
                            // release.
                            nowReady = !ready;
                            ready = true;
                        }
                    }
                }
            } catch (RuntimeException e) {
                Glog.I(TAG, "decoder failed: " + e);
                // The codec is dropped; the next I-frame builds a new one.
                releaseCodec();
            }
        }
        if (nowUnavailable && mediaCodecListener != null) {
            mediaCodecListener.Unavailable();
        }
        if (nowReady && mediaCodecListener != null) {
            mediaCodecListener.monitorIsReady();
        }
    }

    /** false when the platform has no H.264 decoder; true otherwise (also while the surface isn't there yet). */
    private boolean startCodec(byte[] frame, int length) {
        try {
            // Reads the picture size from the I-frame itself. Any exception here, including a
            // frame that cannot be parsed, ends in the catch and latches unavailable.
            Size size = new H264Decoder().getCodecMeta(ByteBuffer.wrap(frame, 0, length)).getSize();
            MediaFormat format = MediaFormat.createVideoFormat(MIME, size.getWidth(), size.getHeight());
            String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format);
            // No decoder in the platform's regular list accepts this format and size.
            if (name == null) {
                unavailable = true;
                return false;
            }
            if (surface != null) {
                codec = MediaCodec.createByCodecName(name);
                codec.configure(format, surface, null, 0);
                codec.start();
            }
            return true;
        } catch (Exception e) {
            Glog.I(TAG, "no decoder: " + e);
            releaseCodec();
            unavailable = true;
            return false;
        }
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                // stop can throw when the codec is in the wrong state; that is ignored so release
                // still runs.
                codec.stop();
            } catch (RuntimeException e) {
            }
            codec.release();
            codec = null;
        }
        // These resets happen even without a codec, so the sizes read 0 until the next format
        // change.
        ready = false;
        videoWidth = 0;
        videoHeight = 0;
    }

    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame) {
    }

    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount) {
    }

    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    public void retStartChannel(Camera camera, int avChannel, int result) {
    }

    public void retStartListen(Camera camera, int avChannel, Boolean result) {
    }

    public void debugSessionInfo(Camera camera, int resultCode) {
    }

    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {
    }
}
