/*
 * Camera threads hand in finished bitmaps; receiveFrameData swaps the newest one in under the lock
 * and schedules a redraw. onDraw then paints it on the UI thread. Zoom and pan come from gestures
 * on the UI thread, and onDraw clamps the pan against the current picture and view size. The first
 * picture after an attach is what notifies the play-success and MediaCodecListener listeners.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

/**
 * Shows the software-decoded pictures (receiveFrameData) of the attached camera's channel. Screens
 * size and cast it as a SurfaceView; it draws in onDraw, so the picture shows on every host. With
 * PTZ on, it handles touches itself: a tap goes to the MonitorClickListener, a pinch zooms up to the
 * maximum zoom and a drag moves the zoomed picture; with PTZ off, touches are the plain view's clicks.
 */
public class Monitor extends SurfaceView implements IMonitor, IRegisterIOTCListener {
    /**
     * Read by onDraw on each draw to set the paint's dithering.
     */
    public boolean mEnableDither;

    private Camera camera;
    private int channel = -1;
    /**
     * Written on the frame thread and read by onDraw on the UI thread.
     */
    private volatile Bitmap bitmap;
    /**
     * The filter flag smooths the picture when it is scaled to the view.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int backgroundColor = Color.BLACK;
    private boolean ptz, fixXY;
    /**
     * panX and panY are pixel offsets from the centered position; onDraw keeps them within the
     * zoomed picture's overhang.
     */
    private float maxZoom = 1, zoom = 1, panX, panY;
    private MonitorClickListener clickListener;
    private OnPlaySuccessListener playSuccessListener;
    private MediaCodecListener mediaCodecListener;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this a SurfaceView skips onDraw and nothing would be painted.
        setWillNotDraw(false);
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

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the previous position minus the current one, so subtracting it moves the
                // picture along with the finger.
                panX -= dx;
                panY -= dy;
                invalidate();
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                if (mediaCodecListener != null) {
                    mediaCodecListener.zoomSurface(zoom);
                }
                // The new zoom takes effect at the next onDraw, which also re-clamps the pan.
                invalidate();
                return true;
            }
        });
    }

    public void attachCamera(Camera camera, int channel) {
        deattachCamera();
        synchronized (this) {
            this.camera = camera;
            this.channel = channel;
            // Cleared so that the first frame from the new channel counts as first again.
            bitmap = null;
        }
        camera.registerIOTCListener(this);
    }

    public void deattachCamera() {
        Camera old;
        synchronized (this) {
            old = camera;
            camera = null;
            channel = -1;
        }
        if (old != null) {
            // Called outside the lock, as in attachCamera.
            old.unregisterIOTCListener(this);
        }
    }

    public void setPTZ(boolean ptz) {
        this.ptz = ptz;
    }

    /** true stretches the picture over the whole view; false keeps its aspect ratio. */
    public void setFixXY(boolean fixXY) {
        this.fixXY = fixXY;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setOnPlaySuccessListener(OnPlaySuccessListener listener) {
        playSuccessListener = listener;
    }

    public void SetOnMonitorClickListener(MonitorClickListener listener) {
        clickListener = listener;
    }

    public void enableDither(boolean dither) {
        mEnableDither = dither;
    }

    public void setMonitorBackgroundColor(int color) {
        backgroundColor = color;
        // postInvalidate, so it works from any thread.
        postInvalidate();
    }

    public void setMediaCodecListener(MediaCodecListener listener) {
        mediaCodecListener = listener;
    }

    /** Each picture replaces the one before, so no frames wait here. */
    public void cleanFrameQueue() {
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!ptz) {
            // With PTZ off, the pinch and drag state is left untouched.
            return super.onTouchEvent(event);
        }
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        // Read once, so a replacement on the frame thread cannot swap the bitmap mid-draw.
        Bitmap bmp = bitmap;
        if (bmp == null) {
            return;
        }
        int w = getWidth(), h = getHeight();
        float sx = (float) w / bmp.getWidth(), sy = (float) h / bmp.getHeight();
        if (!fixXY) {
            // Example: a 1000x500 view and a 640x360 picture give sx 1.5625 and sy 1.389. The
            // smaller value wins, so the picture draws at 889x500 with 55.5 pixels left empty on
            // each side.
            sx = sy = Math.min(sx, sy);
        }
        float dw = bmp.getWidth() * sx * zoom, dh = bmp.getHeight() * sy * zoom;
        // At zoom 2 the example draws 1778x1000, so the pan may reach 389 across and 250 down. A
        // picture no larger than the view gets 0 and stays centered.
        float maxPanX = Math.max(0, (dw - w) / 2), maxPanY = Math.max(0, (dh - h) / 2);
        // The clamped values are stored back, so a later drag starts from inside the range.
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
        float left = (w - dw) / 2 + panX, top = (h - dh) / 2 + panY;
        paint.setDither(mEnableDither);
        canvas.drawBitmap(bmp, null, new RectF(left, top, left + dw, top + dh), paint);
    }

    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame) {
        boolean first;
        synchronized (this) {
            // Drops frames from any other camera or channel, and null pictures.
            if (camera != this.camera || avChannel != channel || bmp == null) {
                return;
            }
            // True only for the first picture since attachCamera cleared the field.
            first = bitmap == null;
            bitmap = bmp;
        }
        postInvalidate();
        // Listeners are called outside the lock, on the frame thread.
        if (first && playSuccessListener != null) {
            playSuccessListener.onSuccess(avChannel);
        }
        if (first && mediaCodecListener != null) {
            mediaCodecListener.monitorIsReady();
        }
    }

    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameLength, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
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
