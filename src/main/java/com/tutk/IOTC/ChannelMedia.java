/*
 * Each of the three activities is a Runnable kept in a volatile field, and its thread loops only
 * while that field still holds that same Runnable and the channel runs. Clearing the field
 * (stopShow, stopListening, stopSpeaking) therefore ends the thread at its next check, with no
 * interrupt. The threads are started through the channel's startThread, so AVChannel.stop can
 * interrupt them. Start results go back through Camera's notify methods, and frames go to Camera's
 * recorder hooks and the listeners. The codec ids and counters are written by these threads and
 * read by Camera's getters.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.tutk.Logger.Glog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media of one started AV channel of a Camera, on the channel's threads: video (frames from the
 * device, decoded to bitmaps with FrameDecoder when shown in software or a snapshot waits, handed to
 * the listeners, the recorder and the snapshots), listening (the device's sound to an AudioTrack and
 * the recorder) and speaking (the microphone, through an AudioRecord, to the device). Each thread
 * ends when it is stopped or the channel stops.
 */
class ChannelMedia {
    private static final String TAG = "ChannelMedia";
    private static final int MAX_FRAME_SIZE = 512 * 1024;
    private static final int AUDIO_BUF_SIZE = 4096;
    /** 40 ms of talk-back sound */
    private static final int TALK_FRAME_SIZE = AVFrame.AUDIO_SAMPLE_RATE * 2 / 25;
    /** retStartChannel when the talk codec can't be sent */
    static final int ERR_AUDIO_FORMAT = -99;

    private final Camera camera;
    private final Camera.AVChannel channel;
    /**
     * Only audioInputCodecId starts as PCM; videoCodecId and audioOutputCodecId stay 0 until a
     * frame sets them.
     */
    volatile int videoCodecId, audioOutputCodecId, audioInputCodecId = AVFrame.MEDIA_CODEC_AUDIO_PCM;
    /**
     * Written only by the video thread and zeroed by Camera.resetEventCount; frameCount includes
     * incomplete frames.
     */
    volatile int frameCount, incompleteFrameCount;
    /** paths waiting for the channel's next picture */
    final List<String> snapshots = new CopyOnWriteArrayList<String>();
    /**
     * Null when the activity is stopped; otherwise the identity of the running thread's Runnable,
     * compared in each loop.
     */
    private volatile Runnable video, listen, speak;
    private volatile boolean runSoft, play;

    ChannelMedia(Camera camera, Camera.AVChannel channel) {
        this.camera = camera;
        this.channel = channel;
    }

    boolean isShowingSoft() {
        return video != null && runSoft;
    }

    /**
     * A second call while the video thread runs only changes runSoft, which the thread reads again
     * for each frame.
     */
    void startShow(boolean soft) {
        runSoft = soft;
        if (video == null) {
            video = new Runnable() {
                public void run() {
                    receiveVideo(this);
                }
            };
            channel.startThread(video, "RecvVideo");
        }
    }

    void stopShow() {
        // The thread notices only after its current receive or sleep returns.
        video = null;
    }

    void startListening(boolean play) {
        this.play = play;
        // AUDIOSTART goes out only when no listen thread exists; a repeated call just updates
        // play.
        if (listen == null) {
            camera.sendIOCtrl(channel.mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel.mChannel));
            listen = new Runnable() {
                public void run() {
                    receiveAudio(this);
                }
            };
            channel.startThread(listen, "RecvAudio");
        }
    }

    void stopListening() {
        if (listen != null) {
            listen = null;
            camera.sendIOCtrl(channel.mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel.mChannel));
        }
    }

    void startSpeaking() {
        // Only PCM talk-back is sent; any other codec is reported with ERR_AUDIO_FORMAT and no
        // thread starts.
        if (audioInputCodecId != AVFrame.MEDIA_CODEC_AUDIO_PCM) {
            camera.notifyStartChannel(channel.mChannel, ERR_AUDIO_FORMAT);
        } else if (speak == null) {
            speak = new Runnable() {
                public void run() {
                    sendAudio(this);
                }
            };
            channel.startThread(speak, "SendAudio");
        }
    }

    void stopSpeaking() {
        speak = null;
    }

    /**
     * Returns false when interrupted, as AVChannel.stop does, so the caller can end its thread.
     */
    private boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void receiveVideo(Runnable me) {
        byte[] buf = new byte[MAX_FRAME_SIZE], info = new byte[AVFrame.FRAMEINFO_SIZE];
        int[] size = new int[1], expected = new int[1], infoSize = new int[1], frameNo = new int[1];
        FrameDecoder decoder = new FrameDecoder();
        long since = System.currentTimeMillis(), bytes = 0;
        int frames = 0;
        while (video == me && channel.mRunning) {
            int avIndex = channel.mAvIndex;
            // Until the channel has an AV index, this counts as no data: the thread sleeps 10 ms
            // and tries again.
            int ret = avIndex < 0 ? AVAPIs.AV_ER_DATA_NOREADY
                    : AVAPIs.avRecvFrameData2(avIndex, buf, buf.length, size, expected, info, info.length, infoSize, frameNo);
            if (ret < 0) {
                if (!sleep(10)) {
                    return;
                }
                continue;
            }
            frameCount++;
            frames++;
            bytes += ret;
            // A frame that arrived short of its expected size is counted and dropped: it reaches
            // no recorder, decoder or listener.
            if (expected[0] > ret) {
                incompleteFrameCount++;
                continue;
            }
            boolean isIFrame = AVFrame.isIFrame(info);
            videoCodecId = AVFrame.getCodecId(info);
            camera.onVideoFrame(channel.mChannel, buf, ret, isIFrame, AVFrame.getTimestamp(info));
            // Read once so decoding and the listener branch agree for this frame even if startShow
            // changes runSoft meanwhile.
            boolean soft = runSoft;
            Bitmap bmp = null;
            // The decoder runs only for software display or a waiting snapshot; when decode
            // returns null, nothing is stored, saved or sent to software listeners.
            if (soft || !snapshots.isEmpty()) {
                bmp = decoder.decode(buf, ret, isIFrame);
            } else {
                decoder.reset();
            }
            if (bmp != null) {
                camera.mLastBitmaps.put(channel.mChannel, bmp);
                // The list is copy-on-write, so removing while iterating is allowed. Each path is
                // removed before it is written, so it is saved once, and paths added during this
                // loop wait for the next picture.
                for (String path : snapshots) {
                    snapshots.remove(path);
                    saveSnapshot(bmp, path);
                }
            }
            for (IRegisterIOTCListener l : camera.mIOTCListeners) {
                if (!soft) {
                    // buf is overwritten by the next receive, so its content holds only for the
                    // duration of this call.
                    l.receiveFrameDataForMediaCodec(camera, channel.mChannel, buf, ret, frameNo[0], info, isIFrame, videoCodecId);
                } else if (bmp != null) {
                    l.receiveFrameData(camera, channel.mChannel, bmp, isIFrame);
                }
            }
            long now = System.currentTimeMillis();
            // Statistics go out about once a second: bytes*8/ms gives kbit/s, and frames*1000/ms
            // gives fps; for example, 60000 bytes and 30 frames over 1250 ms give 384 and 24.
            if (now - since >= 1000) {
                for (IRegisterIOTCListener l : camera.mIOTCListeners) {
                    l.receiveFrameInfo(camera, channel.mChannel, bytes * 8 / (now - since), (int) (frames * 1000 / (now - since)),
                            AVFrame.getOnlineNum(info), frameCount, incompleteFrameCount);
                }
                since = now;
                bytes = 0;
                frames = 0;
            }
        }
    }

    /** Writes the picture as PNG, then tells the camera's CameraListener. */
    void saveSnapshot(Bitmap bmp, String path) {
        // On a failed write, the CameraListener is not told.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Glog.I(TAG, "snapshot " + path + " failed: " + e);
            return;
        }
        CameraListener listener = camera.mCameraListener;
        if (listener != null) {
            listener.OnSnapshotComplete();
        }
    }

    private void receiveAudio(Runnable me) {
        byte[] buf = new byte[AUDIO_BUF_SIZE], info = new byte[AVFrame.FRAMEINFO_SIZE];
        int[] frameNo = new int[1];
        AudioTrack track = null;
        boolean reported = false;
        try {
            while (listen == me && channel.mRunning) {
                int avIndex = channel.mAvIndex;
                int ret = avIndex < 0 ? AVAPIs.AV_ER_DATA_NOREADY : AVAPIs.avRecvAudioData(avIndex, buf, buf.length, info, info.length, frameNo);
                if (ret < 0) {
                    if (!sleep(10)) {
                        return;
                    }
                    continue;
                }
                audioOutputCodecId = AVFrame.getCodecId(info);
                boolean ok = audioOutputCodecId == AVFrame.MEDIA_CODEC_AUDIO_PCM;
                // The track is created on the first PCM frame, with a buffer of at least
                // AUDIO_BUF_SIZE (4096) bytes.
                if (ok && track == null) {
                    int min = AudioTrack.getMinBufferSize(AVFrame.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, AVFrame.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(min, AUDIO_BUF_SIZE), AudioTrack.MODE_STREAM);
                    ok = track.getState() == AudioTrack.STATE_INITIALIZED;
                    if (ok) {
                        track.play();
                    }
                }
                // retStartListen is sent once, after the first frame. It is false when that frame
                // isn't PCM or the track failed. If no frame ever arrives, nothing is reported.
                if (!reported) {
                    reported = true;
                    camera.notifyStartListen(channel.mChannel, ok);
                }
                // A later frame in another codec also ends the thread, though no second report is
                // sent.
                if (!ok) {
                    return;
                }
                camera.onAudioFrame(channel.mChannel, buf, ret, AVFrame.getTimestamp(info));
                // With play off, frames still reach the recording.
                if (play) {
                    track.write(buf, 0, ret);
                }
            }
        } finally {
            // Cleared only if no newer listen thread replaced this one, so a later startListening
            // can start again and resend AUDIOSTART.
            if (listen == me) {
                listen = null;
            }
            if (track != null) {
                track.release();
            }
        }
    }

    /** Sends the microphone's sound; the first send's result goes to retStartChannel (negative: failed). */
    private void sendAudio(Runnable me) {
        int min = AudioRecord.getMinBufferSize(AVFrame.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least four talk frames: 4 × 640 = 2560 bytes.
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AVFrame.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, TALK_FRAME_SIZE * 4));
        try {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                // A microphone that can't be opened is reported as AudioRecord.ERROR, and nothing
                // is sent.
                camera.notifyStartChannel(channel.mChannel, AudioRecord.ERROR);
                return;
            }
            recorder.startRecording();
            byte[] buf = new byte[TALK_FRAME_SIZE];
            long start = System.currentTimeMillis(), sent = 0;
            boolean reported = false;
            while (speak == me && channel.mRunning) {
                int n = recorder.read(buf, 0, buf.length);
                int avIndex = channel.mAvIndex;
                // A negative read result passes through as is; a channel without an AV index gives
                // AV_ER_INVALID_INDEX.
                int ret = n < 0 ? n : avIndex < 0 ? AVAPIs.AV_ER_INVALID_INDEX
                        : AVAPIs.avSendAudioData(avIndex, buf, n, AVFrame.info(AVFrame.MEDIA_CODEC_AUDIO_PCM, false, 0, System.currentTimeMillis()), AVFrame.FRAMEINFO_SIZE);
                if (!reported) {
                    reported = true;
                    // Success reports the channel's AV index.
                    camera.notifyStartChannel(channel.mChannel, ret < 0 ? ret : avIndex);
                }
                if (ret < 0) {
                    return;
                }
                // keeps to the sound's own pace, should the recorder hand out data faster
                sent += n;
                // 16-bit mono at 8000 Hz is 16000 bytes a second, so sent*500/8000 is the ms of
                // sound sent so far. For example, after 640 bytes the target is start + 40 ms, and
                // if only 25 ms have passed the thread sleeps 15 ms.
                if (!sleep(Math.max(0, start + sent * 500 / AVFrame.AUDIO_SAMPLE_RATE - System.currentTimeMillis()))) {
                    return;
                }
            }
        } finally {
            // As in receiveAudio, a newer speak thread is left untouched.
            if (speak == me) {
                speak = null;
            }
            recorder.release();
        }
    }
}
