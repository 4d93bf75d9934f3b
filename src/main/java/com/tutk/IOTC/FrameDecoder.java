package com.tutk.IOTC;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;

/**
 * Software decoding of one channel's H.264 frames into bitmaps, with jcodec (the vendor's native
 * decoder can't be had). Decoding starts at an I-frame.
 */
class FrameDecoder {
    private H264Decoder decoder;
    private byte[][] planes;
    private Size size;

    /** The frame's picture, or null when the frame can't be decoded (no I-frame yet, broken data). */
    Bitmap decode(byte[] frame, int length, boolean isIFrame) {
        try {
            if (isIFrame) {
                Size s = new H264Decoder().getCodecMeta(ByteBuffer.wrap(frame, 0, length)).getSize();
                if (decoder == null || !s.equals(size)) {
                    size = s;
                    decoder = new H264Decoder();
                    planes = Picture.create((s.getWidth() + 15) & ~15, (s.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData();
                }
            }
            if (decoder == null) {
                return null;
            }
            Picture pic = decoder.decodeFrame(ByteBuffer.wrap(frame, 0, length), planes);
            return pic == null ? null : toBitmap(pic);
        } catch (RuntimeException e) {
            decoder = null;
            return null;
        }
    }

    /** Decoding starts again at the next I-frame. */
    void reset() {
        decoder = null;
    }

    /** Full-range BT.601 YUV 4:2:0 to ARGB. jcodec keeps samples as signed bytes (value - 128). */
    private static Bitmap toBitmap(Picture pic) {
        int w = pic.getCroppedWidth(), h = pic.getCroppedHeight(), stride = pic.getPlaneWidth(0), cStride = pic.getPlaneWidth(1);
        byte[] ys = pic.getPlaneData(0), us = pic.getPlaneData(1), vs = pic.getPlaneData(2);
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int y = ys[row * stride + col] + 128;
                int c = (row >> 1) * cStride + (col >> 1);
                int u = us[c], v = vs[c];
                int r = clip(y + ((359 * v) >> 8));
                int g = clip(y - ((88 * u + 183 * v) >> 8));
                int b = clip(y + ((454 * u) >> 8));
                argb[row * w + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clip(int x) {
        return x < 0 ? 0 : (x > 255 ? 255 : x);
    }
}
