package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The information block sent with every audio and video frame between the device and the app
 * (FRAMEINFO_SIZE bytes, little-endian): codec id as a short at 0, flags at 2 (FLAG_IFRAME), the
 * number of viewers online at 3, the frame's timestamp in ms as a long at 4 (12 and 13 are the start
 * and end flags of a file download's frames). Audio is 16-bit PCM, mono, at AUDIO_SAMPLE_RATE.
 */
public class AVFrame {
    public static final int MEDIA_CODEC_VIDEO_H264 = 78;
    public static final int MEDIA_CODEC_AUDIO_PCM = 0x8C;
    public static final int AUDIO_SAMPLE_RATE = 8000;
    public static final int FRAMEINFO_SIZE = 16;
    public static final int FLAG_IFRAME = 1;

    public static byte[] info(int codecId, boolean isIFrame, int onlineNum, long timestampMs) {
        return ByteBuffer.allocate(FRAMEINFO_SIZE).order(ByteOrder.LITTLE_ENDIAN).putShort((short) codecId)
                .put((byte) (isIFrame ? FLAG_IFRAME : 0)).put((byte) onlineNum).putLong(4, timestampMs).array();
    }

    public static int getCodecId(byte[] info) {
        return ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF;
    }

    public static boolean isIFrame(byte[] info) {
        return (info[2] & FLAG_IFRAME) != 0;
    }

    public static int getOnlineNum(byte[] info) {
        return info[3] & 0xFF;
    }

    public static long getTimestamp(byte[] info) {
        return ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN).getLong(4);
    }
}
