package com.tutk.IOTC;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Writes a channel's H.264 frames, as received, into an MP4 file with jcodec's muxer. The file starts
 * at the first I-frame; each frame lasts until the next one's timestamp. With sound, the channel's PCM
 * frames go into a sound track beside it, each at its timestamp on the video's time base.
 */
class Mp4Recorder {
    private final SeekableByteChannel out;
    private final MP4Muxer muxer;
    private final boolean withAudio;
    private MuxerTrack track;
    private PCMMP4MuxerTrack audio;
    private long audioSamples;
    private byte[] pending;
    private boolean pendingKey;
    private long pendingTime, firstTime, lastDuration = 100, frameNo;

    Mp4Recorder(String path, boolean withAudio) throws IOException {
        out = NIOUtils.writableChannel(new File(path));
        muxer = MP4Muxer.createMP4MuxerToChannel(out);
        this.withAudio = withAudio;
    }

    synchronized void addFrame(byte[] frame, int length, boolean isIFrame, long timestampMs) throws IOException {
        if (track == null) {
            if (!isIFrame) {
                return;
            }
            track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                    new H264Decoder().getCodecMeta(ByteBuffer.wrap(frame, 0, length)).getSize(), ColorSpace.YUV420J));
            firstTime = timestampMs;
        }
        if (pending != null && timestampMs > pendingTime) {
            lastDuration = timestampMs - pendingTime;
        }
        writePending();
        pending = Arrays.copyOf(frame, length);
        pendingKey = isIFrame;
        pendingTime = timestampMs;
    }

    /**
     * A sound frame: 16-bit mono PCM at AVFrame.AUDIO_SAMPLE_RATE. Sound before the first I-frame is
     * left out; silence fills a gap longer than the frame, so that the sound keeps to the video.
     */
    synchronized void addAudio(byte[] pcm, int length, long timestampMs) throws IOException {
        if (!withAudio || track == null || timestampMs < firstTime) {
            return;
        }
        if (audio == null) {
            audio = muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(AVFrame.AUDIO_SAMPLE_RATE));
        }
        long at = (timestampMs - firstTime) * AVFrame.AUDIO_SAMPLE_RATE / 1000;
        if (at - audioSamples > length / 2) {
            audio.addSamples(ByteBuffer.allocate((int) (at - audioSamples) * 2));
            audioSamples = at;
        }
        audio.addSamples(ByteBuffer.wrap(pcm, 0, length));
        audioSamples += length / 2;
    }

    synchronized void close() throws IOException {
        try {
            if (track != null) {
                writePending();
                muxer.finish();
            }
        } finally {
            out.close();
        }
    }

    private void writePending() throws IOException {
        if (pending != null) {
            track.addFrame(Packet.createPacket(ByteBuffer.wrap(pending), pendingTime - firstTime, 1000, lastDuration, frameNo++,
                    pendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            pending = null;
        }
    }
}
