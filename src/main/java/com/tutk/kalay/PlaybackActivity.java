/*
 * Plays back one recorded event from a camera in NewMultiViewActivity.CameraList, and lets the
 * user seek, pause, take snapshots and record it locally. onCreate asks the device to start the
 * event. The device's IO control replies arrive through receiveIOCtrlData and become messages for
 * ioctrlHandler, which drive the static mediaState together with playChannel, the AV channel the
 * device hands back. Frame timestamps go through progressHandler into the seek bar, and a released
 * drag sends a progress request back to the device. Portrait and landscape layouts are rebuilt on
 * rotation, and each binds a software or hardware monitor view to the camera.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MediaCodecMonitor;
import com.tutk.IOTC.OnPlayTimestampListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.DefaultCommand;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackActivity extends SherlockActivity
        implements OnClickListener, CameraListener, IRegisterIOTCListener,
        MediaCodecListener {

    // IO control types
    private static final int IOTYPE_RECORD_PLAY_CTRL_RESP = 795;
    /**
     * Request and response codes for playback IO controls; replies arrive in receiveIOCtrlData and
     * become the what field of ioctrlHandler messages.
     */
    private static final int IOTYPE_GET_RECORD_REQ = 826;
    /**
     * Reply carrying the recording length and size as two little-endian ints.
     */
    private static final int AVIOCTRL_PLAY_GET_TOTALTIME_RESP = 827;
    /**
     * Sent from progressHandler when a drag is released; the device answers with
     * AVIOCTRL_PLAY_SET_PROGRESS_RESP, whose first byte 0 means success.
     */
    private static final int IOTYPE_SET_RECORD_PROGESS_REQ = 828;
    private static final int AVIOCTRL_PLAY_SET_PROGRESS_RESP = 829;

    // record play control commands
    private static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0;
    /**
     * PAUSE is sent both to pause and to resume; each reply flips the local state in togglePause.
     */
    private static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
    /**
     * Reported by the device when the recording finishes; the activity then closes the channel and
     * moves to state 4.
     */
    private static final int AVIOCTRL_RECORD_PLAY_END = 7;
    private static final int AVIOCTRL_RECORD_PLAY_START = 16;

    /**
     * Playback state: 0 idle, 1 playing, 2 paused, 3 start requested and waiting for the device's
     * reply, 4 reached the end. Because the field is static, the value is shared by every instance
     * of the activity and outlives each one.
     */
    private static int mediaState = 0;
    private ImageButton playPauseButton;
    private ImageButton recordButton;
    private ImageButton snapButton;
    private ProgressBar progressBar;
    private VideoSeekBar seekBar;
    private FrameLayout progressLayout;
    private TextView recordTimeText;
    private RelativeLayout softMonitorLayout;
    private RelativeLayout hardMonitorLayout;
    private LinearLayout seekProgressLayout;
    private ImageButton fullScreenButton;
    private ImageButton fullScreenHardButton;
    private TextView eventTypeText;
    private TextView eventTimeText;
    private TextView resolutionText;
    private TextView frameRateText;
    private TextView bitRateText;
    private TextView frameCountText;
    private TextView incompleteFrameCountText;
    private TextView seekText;

    private String devUuid;
    private String devUid;
    private String devNickname;
    private String viewAccount;
    private String viewPassword;

    private String eventUuid;
    private int cameraChannel;
    private int eventType;
    /**
     * Event start, sent with every play control and seek request and also used to name the
     * thumbnail file.
     */
    private AVIOCTRLDEFs.STimeDay eventTime;
    private int videoWidth;
    private int videoHeight;

    /**
     * Monitor view bound in the current layout; it is replaced each time a layout is rebuilt.
     */
    private IMonitor monitor = null;
    private MyCamera camera = null;
    /**
     * AV channel returned in the device's start reply, 0 to 63, or -1 while nothing plays; most
     * controls check it before touching the camera.
     */
    private int playChannel = -1;
    /**
     * Passed to startListening when playback starts or resumes.
     */
    private boolean audioListening = true;
    /**
     * Guard for Unavailable: the recovery there runs only while this is false, and it sets the
     * flag back to true first.
     */
    private boolean unavailableHandled = true;
    /**
     * False while the user drags or while a seek is settling, and frame timestamps then leave the
     * bar alone. It becomes true again on a timestamp near the target, on a failed seek reply, or
     * when the resume timer fires.
     */
    private boolean progressUpdateEnabled = true;
    /**
     * Bar value, in seconds from the event start, that the last released drag asked for.
     */
    private int seekTargetProgress = 0;

    private final int shortSide = 720;
    private final int longSide = 1280;
    private String snapshotPath = "";
    private long videoSize = 0;
    /**
     * Event start in whole seconds; it is subtracted from each frame timestamp to get the bar
     * position.
     */
    private long videoStartTime = 0;
    private long lastTimestamp = 0;
    /**
     * Recording length in seconds as the device reports it; it stays 0 until that reply, and while
     * it is 0 seeking is refused.
     */
    private int videoTotalTime = 0;
    private int currentProgress = 0;
    /**
     * Fallback that turns progress updates back on resumeDelayMs (10 s) after a seek if no
     * timestamp near the target arrives first.
     */
    private Timer seekResumeTimer = null;
    private final int resumeDelayMs = 10000;

    /**
     * Buffer and formatter shared by formatTime; the builder is cleared on each call, so the
     * returned text must be used before the next call, and every call belongs on one thread.
     */
    private StringBuilder timeBuilder = new StringBuilder();
    private Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    private final Object[] timeArgs = new Object[3];
    private boolean recording = false;
    /**
     * Set when the snapshot button starts a capture and cleared in OnSnapshotComplete, so only one
     * capture runs at a time.
     */
    private boolean snapshotPending = false;
    private PlaybackActivity.RecordTimerThread recordTimer = null;

    /**
     * Shows the elapsed local recording time as MM:SS in recordTimeText. It spins on the clock,
     * and once at least a second has passed since the last tick it adds the gap and posts the text
     * to the UI thread. On the first pass lastTickMillis is 0, so the gap is far above 2000 ms,
     * nothing is added and the display starts at 00:00. Later a 1003 ms gap adds 1003 ms, while
     * any gap of 2 s or more adds nothing.
     */
    private class RecordTimerThread extends Thread {
        String timerText;
        long nowMillis = 0,
             lastTickMillis = 0,
             elapsedMillis = 0;
        public boolean running = false;
        Time timeFormatter = new Time();

        /**
         * Ends the loop in run after its current pass; the thread is neither interrupted nor
         * joined.
         */
        public void stopTimer()
        {
            running = false;
        }

        public void run()
        {
            running = true;
            while (running) {
                nowMillis = System.currentTimeMillis();
                if (nowMillis-lastTickMillis >= 1000) {
                    if (nowMillis-lastTickMillis >= 2000)
                        elapsedMillis += 0;
                    else
                        elapsedMillis += nowMillis-lastTickMillis;
                    // The elapsed span is loaded into a Time so that format can print its minute
                    // and second fields.
                    timeFormatter.set(elapsedMillis);
                    timerText = timeFormatter.format("%M:%S");
                    // timerText is read when the posted Runnable runs, which may be after this
                    // thread has moved on; views may only be touched on the UI thread.
                    runOnUiThread(new Runnable() {
                         public void run() {
                             recordTimeText.setText(timerText);
                         }});
                    lastTickMillis = nowMillis;
                }
            }
        }
    }

    /**
     * Posted 5 s after each start request. If by then no start reply has set playChannel and the
     * state is still 3, playback is given up: the state goes back to 0, a timeout toast appears,
     * the play button is re-enabled, and snapshot and record are disabled. removeDelayedPlayTask
     * cancels it in onDestroy.
     */
    private Runnable playTimeoutTask = new Runnable() {
        public void run() {
            Debug_Log.i("PlaybackActivity","==== delayRun Run ====");
            runOnUiThread(new Runnable() {
                public void run() {
                    if((playChannel < 0) && (mediaState == 3)){
                        mediaState = 0;
                        Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_timeout),
                                Toast.LENGTH_SHORT).show();
                        if (playPauseButton != null) {
                            playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
                            playPauseButton.setEnabled(true);
                        }
                        if (recordButton != null)
                            recordButton.setEnabled(false);
                        if (snapButton != null)
                            snapButton.setEnabled(false);
                    }
                }
            });
        }
    };

    /**
     * Both full-screen buttons only request landscape; the landscape layout itself is built in
     * onConfigurationChanged once the rotation takes effect.
     */
    private OnClickListener fullScreenClick = new OnClickListener() {

        @Override
        public void onClick(View v) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A press while already landscape requests nothing.
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }

                }
            });

        }
    };

    private boolean seekDragging = false;
    /**
     * Drag handling for the seek bar. While a drag is in progress the bar shows a time bubble and
     * progress updates are frozen. On release the chosen second is sent to the device through a
     * delayed MSG_SEEK_TO.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only user drags show the bubble; progress set from timestamps arrives with
            // seekDragging false and hides it.
            if (seekDragging) {
                String progressTime = formatTime(progress);
                PlaybackActivity.this.seekBar.showSeekDialog(progressTime);
            } else {
                PlaybackActivity.this.seekBar.hideSeekDialog();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekDragging = true;
            progressUpdateEnabled = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Without a known total length there is nothing to seek into, so a release only
            // unfreezes the bar.
            if(videoTotalTime > 0){
                Message msg = Message.obtain();
                msg.what = MSG_SEEK_TO;
                msg.arg1 = seekBar.getProgress();
                seekTargetProgress = seekBar.getProgress();
                // Dropping any queued seek and posting the new one 500 ms later means only the
                // last of several quick releases reaches the device. progressUpdateEnabled stays
                // false until playback catches up with the target.
                progressHandler.removeMessages(MSG_SEEK_TO);
                progressHandler.sendMessageDelayed(msg, 500);
                seekDragging = false;
            } else {
                seekDragging = false;
                progressUpdateEnabled = true;
            }
        }
    };

    /**
     * what codes for progressHandler; it is a separate handler from ioctrlHandler, so these codes
     * cannot clash with IO control types.
     */
    private final int MSG_SEEK_TO = 101;
    private final int MSG_PROGRESS = 102;
    private final int MSG_RESERVED = 103;
    /**
     * Runs seek requests and position updates on the thread that created it. A seek sends the
     * target second with the channel and event time, then arms the resume timer. A position update
     * turns a frame timestamp into seconds since the event start and moves the bar, unless a seek
     * is still settling.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEEK_TO:
                    if (camera != null) {
                        Log.e("playbackActy", "PROGRESS_SEEKTO----progressTime--msg.arg1:" + msg.arg1);
                        Log.e("playbackActy", "PROGRESS_SEEKTO----makeTimeString.msg.arg1:" + formatTime(msg.arg1));
                        camera.sendIOCtrl(0, IOTYPE_SET_RECORD_PROGESS_REQ,
                                DefaultCommand
                                        .SMsgAVIoctrlSetRecordProgessReq
                                        .parseContent(cameraChannel,
                                                eventTime.toByteArray(),
                                                msg.arg1));
                        // Only one resume timer is kept; a newer seek cancels the older one so
                        // that it cannot unfreeze the bar early.
                        if(seekResumeTimer != null) {
                            seekResumeTimer.cancel();
                            seekResumeTimer = null;
                        }
                        seekResumeTimer = new Timer();
                        seekResumeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread, not on the handler's thread.
                                progressUpdateEnabled = true;
                            }
                        }, resumeDelayMs);
                    }
                    break;
                case MSG_PROGRESS:
                    // While the finger is on the bar, timestamps are ignored so they do not fight
                    // the drag.
                    if(!seekDragging){
                        long timestamp = (Long)msg.obj;
                        // Timestamps before the event start are dropped rather than shown as a
                        // negative position.
                        if(timestamp >= videoStartTime){
                            currentProgress = (int) (timestamp - videoStartTime);
                            Log.e("playbackActy", "PROGRESS_SET----makeTimeString:" + formatTime(currentProgress) + ", videostartTime: " + videoStartTime);
                            if(!progressUpdateEnabled){
                                // After a seek the bar follows playback again only once the
                                // position lands strictly within 20 s of the target. For a target
                                // of 300, positions 281 to 319 are accepted, while 275 keeps the
                                // bar pinned at 300 and leaves the time text unchanged.
                                if(currentProgress > seekTargetProgress - 20 && currentProgress < seekTargetProgress + 20){
                                    progressUpdateEnabled = true;
                                    if(seekResumeTimer != null) {
                                        seekResumeTimer.cancel();
                                        seekResumeTimer = null;
                                    }
                                }else {
                                    seekBar.setProgress(seekTargetProgress);
                                    break;
                                }
                            }
                            seekText.setText(formatTime(currentProgress) + "/"
                                    + formatTime(videoTotalTime));
                            seekBar.setProgress(currentProgress);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Receives each played frame's timestamp from the camera and passes it to progressHandler, so
     * the bar is updated on that handler's thread.
     */
    private OnPlayTimestampListener timestampListener = new OnPlayTimestampListener() {
        @Override
        public void onTimestamp(long timestamp) {
            Message msg = Message.obtain();
            msg.what = MSG_PROGRESS;
            msg.obj = timestamp / 1000; // ms to seconds, the unit of videoStartTime and the seek bar
            progressHandler.sendMessage(msg);
        }
    };

    /**
     * Disables the button until the device's control reply re-enables it in ioctrlHandler. With no
     * play channel it requests a fresh start, enters state 3 and arms the 5 s timeout. While
     * playing or starting it sends pause. Otherwise, as when paused, it sends the same pause
     * command to resume and at once restarts audio, video and the monitor.
     */
    private OnClickListener playPauseClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            playPauseButton.setEnabled(false);
            if (playChannel < 0) {
                if (camera != null) {
                    camera.commandRecordPlayControl(cameraChannel, AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
                    mediaState = 3;
                    ioctrlHandler.postDelayed(playTimeoutTask, 5000);
                }
            } else if (mediaState == 1 || mediaState == 3) {
                if (camera != null)
                    camera.commandRecordPlayControl(cameraChannel, AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
            } else {
                if (camera != null) {
                    camera.commandRecordPlayControl(cameraChannel, AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
                    camera.startListening(playChannel, audioListening);
                    camera.startShow(playChannel, false, NewMultiViewActivity.isRunSoft, false);
                    if(monitor != null) {
                        monitor.enableDither(camera.mEnableDither);
                        monitor.attachCamera(camera, playChannel);
                        monitor.setMediaCodecListener(PlaybackActivity.this);
                    }
                }
            }
        }
    };

    /******************播放控制*******************/
    private Handler ioctrlHandler = new Handler() {

        // Handles IO control replies and frame statistics. Each message carries the raw reply
        // under "data"; msg.what is the IO control type, or 99 for the statistics posted by
        // receiveFrameInfo.
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            byte[] data = bd.getByteArray("data");

            if (msg.what == AVIOCTRL_PLAY_GET_TOTALTIME_RESP) {
                if (data == null) {
                    return;
                }
                // Bytes 0-3 hold the length in seconds and bytes 4-7 the size, both little-endian;
                // the length becomes the seek bar maximum, so bar values are seconds.
                videoTotalTime = Packet.byteArrayToInt_Little(data, 0);
                videoSize = Packet.byteArrayToInt_Little(data, 4);
                Log.e("playbackActy", "videoTotalTime:" + videoTotalTime);
                Log.e("playbackActy", "videoSize:" + videoSize);
                Log.e("playbackActy","videoTotalTime--:" + formatTime(videoTotalTime));
                seekBar.setMax(videoTotalTime);
                seekText.setText(formatTime(currentProgress) + "/"
                        + formatTime(videoTotalTime));

            } else if(msg.what == AVIOCTRL_PLAY_SET_PROGRESS_RESP){
                // A first byte of 0 means the device accepted the seek: the play channel's AV
                // buffers are emptied so that frames from before the jump are not shown. Any other
                // value unfreezes the bar and shows a failure toast.
                if(data[0] == 0){
                    AVAPIs.avClientCleanBuf(playChannel);
                    AVAPIs.avClientCleanVideoBuf(playChannel);
                    AVAPIs.avClientCleanAudioBuf(playChannel);
                }else{
                    progressUpdateEnabled = true;
                    Toast.makeText(PlaybackActivity.this, "跳转失败", Toast.LENGTH_LONG).show();
                }
            }else if (msg.what == 99) {
                Bundle data1 = msg.getData();

                int FPS = data1.getInt("videoFPS");
                long BPS = data1.getLong("videoBPS");
                int FrameCount = data1.getInt("frameCount");
                int incompleteFrameCount = data1.getInt("inCompleteFrameCount");

                // The resolution comes from the size last recorded by the frame callbacks, not
                // from this message.
                if(resolutionText != null)
                    resolutionText.setText(String.valueOf(videoWidth) + "x"+  String.valueOf(videoHeight));
            } else if (msg.what == IOTYPE_RECORD_PLAY_CTRL_RESP) {

                // Every play-control reply first asks the device again for this event's record
                // information.
                camera.sendIOCtrl(0, IOTYPE_GET_RECORD_REQ, DefaultCommand.SMsgAVIoctrlGetRecordReq.parseContent(cameraChannel, eventTime.toByteArray()));

                // Reply layout: bytes 0-3 echo the command and bytes 4-7 hold the result, which
                // for a start is the AV channel to open.
                int command = Packet.byteArrayToInt_Little(data, 0);
                int result = Packet.byteArrayToInt_Little(data, 4);

                Debug_Log.i("AAAA",  "command = " + command + "----result = " + result + "------mMediaState = " + mediaState);

                // Re-enables the button that playPauseClick disabled.
                playPauseButton.setEnabled(true);

                switch (command) {
                    case AVIOCTRL_RECORD_PLAY_START:
                        System.out.println("AVIOCTRL_RECORD_PLAY_START");
                        if (mediaState == 3) {
                            // Only results 0 to 63 are taken as a channel. Anything else, such as
                            // a negative error, counts as a failed start and leaves the state at 3
                            // for the timeout to reset.
                            if (result >= 0 && result <= 63) {
                                playChannel = result;
                                mediaState = 1;
                                if(camera != null) {
                                    // The channel is opened with the view credentials and audio
                                    // and video are started before the monitor is attached, so the
                                    // view has frames to draw.
                                    camera.start(playChannel, viewAccount, viewPassword);
                                    camera.startListening(playChannel, audioListening);
                                    camera.setSnapshot(PlaybackActivity.this, playChannel, snapshotPath);
                                    camera.startShow(playChannel, false, NewMultiViewActivity.isRunSoft, false);
                                    monitor.enableDither(camera.mEnableDither);
                                    monitor.attachCamera(camera, playChannel);
                                    monitor.setMediaCodecListener(PlaybackActivity.this);
                                }

                                if (playPauseButton != null)
                                    playPauseButton.setBackgroundResource(R.drawable.btn_pause);
                                if (snapButton != null)
                                    snapButton.setEnabled(true);
                                if (recordButton != null)
                                    recordButton.setEnabled(true);
                            } else {
                                Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_failed),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            }
                        } else if(mediaState == 2 ) {
                            togglePause();
                        }
                        break;

                    case AVIOCTRL_RECORD_PLAY_PAUSE:
                        System.out.println("AVIOCTRL_RECORD_PLAY_PAUSE");
                        togglePause();
                        break;

                    case AVIOCTRL_RECORD_PLAY_STOP:
                        System.out.println("AVIOCTRL_RECORD_PLAY_STOP");
                        // Teardown runs only when a channel is open; the state and the controls
                        // are reset either way.
                        if(playChannel >= 0) {
                            if (camera != null) {
                                camera.stopListening(playChannel);
                                camera.stopShow(playChannel);
                                camera.stop(playChannel);
                                if(monitor != null) {
                                    monitor.deattachCamera();
                                }
                            }
                        }

                        playChannel = -1;
                        mediaState = 0;
                        if (playPauseButton != null)
                            playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
                        if (snapButton != null)
                            snapButton.setEnabled(false);
                        if (recordButton != null)
                            recordButton.setEnabled(false);
                        break;

                    case AVIOCTRL_RECORD_PLAY_END:
                        System.out.println("AVIOCTRL_RECORD_PLAY_END = " + playChannel);
                        // At the end the channel is closed locally and a STOP command is also sent
                        // to the device.
                        if(playChannel >= 0) {
                            if(camera != null) {
                                camera.stop(playChannel);
                                if(monitor != null) {
                                    monitor.deattachCamera();
                                }
                                camera.commandRecordPlayControl(cameraChannel, AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
                            }
                        }
                        Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_end),
                                Toast.LENGTH_LONG).show();
                        if (frameRateText != null)
                            frameRateText.setText("0");
                        if (bitRateText != null)
                            bitRateText.setText("0kb");
                        playChannel = -1;
                        // State 4 with playChannel at -1 makes the next press of the play button
                        // request a new start.
                        mediaState = 4;
                        if (playPauseButton != null)
                            playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
                        if (snapButton != null)
                            snapButton.setEnabled(false);
                        if (recordButton != null)
                            recordButton.setEnabled(false);
                        break;

                    default:
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Flips between playing (1) and paused (2) and updates the controls to match, then stops audio
     * and detaches the monitor, or restarts both. It does nothing without an open channel. In any
     * other state the controls stay as they are, and with a monitor the reattach branch runs.
     */
    private void togglePause() {
        if(playChannel >= 0 && camera != null) {
            if (mediaState == 2) {
                mediaState = 1;
                if (playPauseButton != null)
                    playPauseButton.setBackgroundResource(R.drawable.btn_pause);
                if (snapButton != null)
                    snapButton.setEnabled(true);
                if (recordButton != null)
                    recordButton.setEnabled(true);
            } else if (mediaState == 1) {
                mediaState = 2;
                if (playPauseButton != null)
                    playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
                if (snapButton != null)
                    snapButton.setEnabled(false);
                if (recordButton != null)
                    recordButton.setEnabled(false);
            }

            if(monitor != null){
                if(mediaState == 2) {
                    camera.stopListening(playChannel);
                    monitor.deattachCamera();
                } else {
                    camera.startListening(playChannel, true);
                    monitor.enableDither(camera.mEnableDither);
                    monitor.attachCamera(camera, playChannel);
                }
            }
        }
    }

    /**
     * Turns seconds into HH:MM:SS. For 3725: 3725/3600 gives 1 hour; 3725/60 is 62 and 62 % 60
     * gives 2 minutes; 3725 % 3600 is 125 and 125 % 60 gives 5 seconds; the result is "01:02:05".
     * Hours do not wrap, so 360000 gives "100:00:00".
     */
    private String formatTime(int time) {
        timeBuilder.setLength(0);
        timeArgs[0] = time / 3600;
        timeArgs[1] = time / 60 % 60;
        timeArgs[2] = time % 3600 % 60;
        return timeFormatter.format("%1$02d:%2$02d:%3$02d", timeArgs).toString().trim();
    }

    // 退出
    private void exitPlayback() {
        // Leaving stops the on-screen record timer first, then stops a running recording on a
        // background thread so that finish is not held up by it.
        if (recordTimer != null) {
            recordTimer.stopTimer();
            recordTimer = null;
        }
        if(camera != null){
            if(recording) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        camera.stopRecording();
                    }
                }).start();
            }
        }

        recording = false;

        // The result hands back the event identity and snapshotPath so the caller can match the
        // event with its thumbnail file.
        Bundle bd = new Bundle();
        bd.putInt("event_type", eventType);
        bd.putByteArray("event_time2", eventTime.toByteArray());
        bd.putString("event_uuid", eventUuid);
        bd.putString("file_path", snapshotPath);
        bd.putString("dev_uuid", devUuid);
        bd.putString("dev_uid", devUid);
        Intent i = new Intent();
        i.putExtras(bd);
        setResult(RESULT_OK, i);
        finish();
    }

    //在SD卡中保存图片
    public void saveMyBitmap(String path, Bitmap mBitmap) {
        // Writes the bitmap as PNG to path, replacing any file already there. If the stream cannot
        // be opened the method returns without writing. Errors while creating, flushing or closing
        // are ignored, and the quality value 100 has no effect for PNG.
        File f = new File(path);
        try {
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            return;
        }

        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
        }
        try {
            fOut.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads the device and event from the intent, falling back to empty strings, -1 or null when
     * there are no extras. It then finds the camera, builds the layout for the current rotation
     * and requests playback.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback_portrait);
        Bundle bd = getIntent().getExtras();
        devUuid = bd != null ? bd.getString("dev_uuid") : "";
        devUid = bd != null ? bd.getString("dev_uid") : "";
        devNickname = bd != null ? bd.getString("dev_nickname") : "";
        cameraChannel = bd != null ? bd.getInt("camera_channel"): -1;
        viewAccount = bd != null ? bd.getString("view_acc") : "";
        viewPassword = bd != null ? bd.getString("view_pwd") : "";
        eventType = bd != null ? bd.getInt("event_type") : -1;
        eventUuid = bd != null ? bd.getString("event_uuid") : null;
        eventTime = bd != null ? new AVIOCTRLDEFs.STimeDay(bd.getByteArray("event_time2")) : null;

        if(eventTime != null){
            String videoStartTimeInMillis = String.valueOf(eventTime.getTimeInMillis());
            // The millisecond time becomes whole seconds by cutting its last three digits as text,
            // so 123456789 becomes 123456; for values of four or more digits this equals dividing
            // by 1000.
            videoStartTime = Long.valueOf(videoStartTimeInMillis.substring(0, videoStartTimeInMillis.length() - 3)).longValue();
        }

        // The camera is matched by UUID, ignoring case. With no match there is nothing to play
        // and the screen closes.
        for (MyCamera mCamera : NewMultiViewActivity.CameraList) {
            if (devUuid.equalsIgnoreCase(mCamera.getUUID())){
                camera = mCamera;
                // Registering here routes IO control replies, frame callbacks and status callbacks
                // into this activity; onDestroy removes them again.
                camera.registerIOTCListener(this);
                camera.SetCameraListener(this);
                camera.resetEventCount();
                break;
            }
        }
        if (camera == null) {
            finish();
            return;
        }

        WindowManager winMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        final int rotation = winMgr.getDefaultDisplay().getOrientation();

        // rotation 0 or 180 is treated as portrait
        final boolean isPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        if (!isPortrait) {
            setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
        }else {
            setupPortraitLayout(NewMultiViewActivity.isRunSoft);
        }

        // Playback starts as soon as the screen opens: the state stays 3 until the device's start
        // reply, and the 5 s timeout is armed.
        if (camera != null){
            camera.commandRecordPlayControl(cameraChannel,
                    AVIOCTRL_RECORD_PLAY_START,
                    0,
                    eventTime.toByteArray());
            camera.setOnPlayTimestampListener(timestampListener);
            mediaState = 3;
            ioctrlHandler.postDelayed(playTimeoutTask, 5000);
        }


        // Per-event file in app-private storage, named from the device UID, the channel and the
        // event's local time; it is returned to the caller on exit.
        snapshotPath = getFilesDir().toString() + "/" + camera.getUID() + "_" + cameraChannel + "_" + eventTime.getLocalTime2() + ".png";

    }

    /**
     * Cancels the pending timeout and the record timer and detaches the monitor. It then unhooks
     * all camera listeners, stops any recording and closes the play channel, telling the device to
     * stop playback.
     */
    protected void onDestroy() {
        super.onDestroy();
        removeDelayedPlayTask();
        if (recordTimer != null) {
            recordTimer.stopTimer();
            recordTimer = null;
        }
        if(monitor != null) {
            monitor.deattachCamera();
        }
        if (camera != null) {
            Debug_Log.d("PlaybackActivity"," ==== onDestroy ====");
            camera.unregisterIOTCListener(this);
            camera.SetCameraListener(null);
            camera.setOnPlayTimestampListener(null);
            if (recording) {
                camera.stopRecording();
            }
            if (playChannel >= 0) {
                Debug_Log.i("PlaybackActivity", "==== quit stop====");
                camera.stop(playChannel);
                camera.commandRecordPlayControl(cameraChannel,
                        AVIOCTRL_RECORD_PLAY_STOP,
                        0,
                        eventTime.toByteArray());
                playChannel = -1;
            }
        }
    }

    protected void onStart() {
        super.onStart();

    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Leaving the screen while playing sends pause to the device and stops audio and video
     * locally. mediaState is not changed here; when the device's reply arrives, togglePause moves
     * it to paused.
     */
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            if (mediaState == 1) {
                if (camera != null) {
                    camera.commandRecordPlayControl(cameraChannel,
                            AVIOCTRL_RECORD_PLAY_PAUSE,
                            0,
                            eventTime.toByteArray());
                    if (playPauseButton != null)
                        playPauseButton.setBackgroundResource(R.drawable.btn_pause);
                    if (snapButton != null)
                        snapButton.setEnabled(true);
                    if (recordButton != null)
                        recordButton.setEnabled(true);
                }
                camera.stopListening(playChannel);
                camera.stopShow(playChannel);
                if (monitor != null) {
                    monitor.deattachCamera();
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * The old monitor is detached before the new layout binds its own monitor view. The layout
     * follows the orientation now held in the resources; any other orientation keeps the old
     * layout with the monitor detached.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(monitor != null) {
            monitor.deattachCamera();
        }
        final Configuration cfgPrevious = getResources().getConfiguration();
        if (cfgPrevious.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
        } else if (cfgPrevious.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupPortraitLayout(NewMultiViewActivity.isRunSoft);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back in landscape only requests portrait; back in portrait returns the result and
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Configuration cfgCurrent = getResources().getConfiguration();

            if (cfgCurrent.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                Debug_Log.i("PlaybackActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                });

                return false;
            } else if (cfgCurrent.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Debug_Log.i("PlaybackActivity", "==== onKeyDown quit====");
                exitPlayback();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancels the start timeout so that it cannot fire after the activity is gone.
     */
    private void removeDelayedPlayTask() {
        if(playTimeoutTask != null){
            Debug_Log.i("PlaybackActivity","==== reMoveDelayRun ====");
            ioctrlHandler.removeCallbacks(playTimeoutTask);
        }
    }

    /**
     * Rebuilds the portrait screen: keeps the screen on, shows a custom action bar title,
     * reinflates the layout and looks up every control again. The monitor is bound to playChannel
     * even before a channel exists. The play button shows the pause image while starting or
     * playing, and the play image otherwise.
     */
    private void setupPortraitLayout(boolean isSoft) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        ActionBar mActionBar = getActionBar();
        mActionBar.show();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mActionBar.setCustomView(R.layout.titlebar);

        TextView mTextView = (TextView) findViewById(R.id.bar_text);
        mTextView.setText(getText(R.string.dialog_Playback));

        setContentView(R.layout.playback_portrait);

        eventTypeText = (TextView)findViewById(R.id.txtEventType);
        eventTimeText = (TextView)findViewById(R.id.txtEventTime);
        resolutionText = (TextView)findViewById(R.id.txtResolution);
        frameRateText = (TextView)findViewById(R.id.txtFrameRate);
        bitRateText = (TextView)findViewById(R.id.txtBitRate);
        seekText = (TextView) findViewById(R.id.text_seek);
        frameCountText = (TextView)findViewById(R.id.txtFrameCount);
        incompleteFrameCountText = (TextView)findViewById(R.id.txtIncompleteFrameCount);
        playPauseButton = (ImageButton)findViewById(R.id.btn_playpause);
        recordButton = (ImageButton)findViewById(R.id.btn_playrecord);
        snapButton = (ImageButton)findViewById(R.id.btn_playsnap);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        recordTimeText = (TextView) findViewById(R.id.recordTime);
        recordTimeText.setVisibility(View.GONE);

        seekProgressLayout = (LinearLayout) findViewById(R.id.layout_seek_progress);
        seekProgressLayout.setVisibility(View.VISIBLE);
        progressLayout = (FrameLayout) findViewById(R.id.layout_progress);
        seekBar = (VideoSeekBar) findViewById(R.id.seek_progress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        playPauseButton.setOnClickListener(playPauseClick);
        playPauseButton.setBackgroundResource(R.drawable.btn_pause);
        recordButton.setOnClickListener(this);
        snapButton.setOnClickListener(this);

        eventTypeText.setText(NewMultiViewActivity.getEventType(this, eventType, false));

        // Shows year/month/day hour:minute; the seconds argument has no placeholder, so Formatter
        // ignores it.
        String eventTimeString = (new Formatter()).format("%d/%02d/%02d %02d:%02d", eventTime.year, eventTime.month,
                eventTime.day, eventTime.hour, eventTime.minute, eventTime.second).toString();
        eventTimeText.setText(eventTimeString);

        fullScreenButton = (ImageButton)findViewById(R.id.btn_FullScreen);
        fullScreenButton.setOnClickListener(fullScreenClick);
        fullScreenHardButton = (ImageButton)findViewById(R.id.btn_FullScreen_Hard);
        fullScreenHardButton.setOnClickListener(fullScreenClick);

        softMonitorLayout = (RelativeLayout)findViewById(R.id.layoutSoftMonitor);
        hardMonitorLayout = (RelativeLayout)findViewById(R.id.layoutHardMonitor);
        // isSoft selects the software-rendered monitor, otherwise the hardware one; the other
        // container is hidden.
        if(isSoft) {
            softMonitorLayout.setVisibility(View.VISIBLE);
            hardMonitorLayout.setVisibility(View.GONE);
            monitor = (IMonitor)findViewById(R.id.softMonitor);
        } else {
            softMonitorLayout.setVisibility(View.GONE);
            hardMonitorLayout.setVisibility(View.VISIBLE);
            monitor = (IMonitor)findViewById(R.id.hardMonitor);
        }
        monitor.enableDither(camera.mEnableDither);
        monitor.attachCamera(camera, playChannel);
        monitor.setMediaCodecListener(PlaybackActivity.this);
        if(mediaState == 3 || mediaState == 1)
            playPauseButton.setBackgroundResource(R.drawable.btn_pause);
        else
            playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
    }

    /**
     * Landscape shows the video only. The action bar is hidden and the statistics text fields are
     * set to null, which the null checks elsewhere rely on to skip them. Buttons and the seek bar
     * are not looked up here, and the monitor is attached only when a channel is open.
     */
    private void setupLandscapeLayout(boolean isSoft) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.playback_landscape);

        getActionBar().hide();

        eventTypeText = null;
        eventTimeText = null;
        resolutionText = null;
        frameRateText = null;
        bitRateText = null;
        frameCountText = null;
        incompleteFrameCountText = null;

        softMonitorLayout = (RelativeLayout)findViewById(R.id.layoutSoftMonitor);
        hardMonitorLayout = (RelativeLayout)findViewById(R.id.layoutHardMonitor);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        if(isSoft) {
            softMonitorLayout.setVisibility(View.VISIBLE);
            hardMonitorLayout.setVisibility(View.GONE);
            monitor = (IMonitor)findViewById(R.id.softMonitor);
        } else {
            softMonitorLayout.setVisibility(View.GONE);
            hardMonitorLayout.setVisibility(View.VISIBLE);
            monitor = (IMonitor)findViewById(R.id.hardMonitor);
        }

        if(playChannel >= 0){
            monitor.enableDither(camera.mEnableDither);
            monitor.attachCamera(camera, playChannel);
            monitor.setMediaCodecListener(PlaybackActivity.this);
        }
    }

    public void receiveSessionInfo(Camera mCamera, int resultCode) {
    }

    public void receiveChannelInfo(Camera mCamera, int avChannel, int resultCode) {
        Debug_Log.i("PlaybackActivity","==== receiveChannelInfo ==== chanel = " +avChannel +" resultCode = "+resultCode);
    }

    public void retStartChannel(Camera camera, int avChannel, int avIndex) {
    }

    public void retStartListen(Camera camera, int avChannel, Boolean mEnableListen) {
    }

    /**
     * Drops statistics from another camera or channel and passes the rest to ioctrlHandler as
     * message 99, so they are handled on that handler's thread.
     */
    public void receiveFrameInfo(Camera mCamera, int avChannel, long totalBPS, int videoFPS, int onlineNum, int frameCount, int incompleteFrameCount) {
        if (camera != mCamera )
            return;
        if ( avChannel != playChannel)
            return;
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", avChannel);
        bd.putInt("videoFPS", videoFPS);
        bd.putLong("videoBPS", totalBPS);
        bd.putInt("frameCount", frameCount);
        bd.putInt("inCompleteFrameCount", incompleteFrameCount);

        Message msg = ioctrlHandler.obtainMessage();
        msg.what = 99;
        msg.setData(bd);
        ioctrlHandler.sendMessage(msg);
    }

    /**
     * Only records the decoded frame size for the resolution text; frames from other cameras or
     * channels, and null bitmaps, are skipped.
     */
    public void receiveFrameData(final Camera mCamera, int avChannel, Bitmap bmp, boolean isLocked) {
        Debug_Log.i("AAAA", "avChannel=" + avChannel + "------mPlay=" + playChannel);

        if (camera != mCamera )
            return;
        if ( avChannel != playChannel)
            return;

        if(bmp == null) {
            return;
        } else {
            videoWidth = bmp.getWidth();
            videoHeight = bmp.getHeight();
        }

    }

    /**
     * Forwards every IO control reply from this camera, on any channel, with its type as what;
     * ioctrlHandler ignores types it does not handle.
     */
    public void receiveIOCtrlData(Camera mCamera, int avChannel, int type, byte[] data) {
        if (camera != mCamera )
            return;
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", avChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = type;
        msg.setData(bd);
        ioctrlHandler.sendMessage(msg);
    }

    public void debugSessionInfo(Camera mCamera, int resultCode) {
    }

    public void debugChannelInfo(Camera mCamera, int avChannel, int resultCode) {
        Debug_Log.i("PlaybackActivity","==== debugChannelInfo ==== chanel = " +avChannel +" resultCode = "+resultCode);
    }

    public void debugIOCtrlData(Camera mCamera, int avChannel, int size, int type, byte[] data) {
    }

    /**
     * While the flag is false, recovers the view: it detaches the monitor and stops the show, then
     * one second later restarts the show and rebuilds the layout for the current orientation. The
     * flag is set before anything else, so repeated calls do nothing.
     */
    @Override
    public void Unavailable() {
        if (unavailableHandled == true) {
            return;
        }

        unavailableHandled = true;
        if(monitor != null){
            monitor.deattachCamera();
        }

        final Configuration cfgCurrent = getResources().getConfiguration();

        if (cfgCurrent.orientation == Configuration.ORIENTATION_PORTRAIT) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if(camera != null){
                        camera.stopShow(playChannel);
                        ioctrlHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                camera.startShow(playChannel, true, NewMultiViewActivity.isRunSoft, false);
                                setupPortraitLayout(NewMultiViewActivity.isRunSoft);
                            }
                        }, 1000);
                    }
                }
            });

        } else if (cfgCurrent.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(camera != null){
                        camera.stopShow(playChannel);
                        ioctrlHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                camera.startShow(playChannel, true, NewMultiViewActivity.isRunSoft, false);
                                setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    @Override
    public void monitorIsReady() {
        // Hides the loading spinner once the monitor reports it is ready; the view change is
        // posted to the UI thread.
        if (progressBar != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void zoomSurface(float scale) {

    }

    @Override
    public void OnSnapshotComplete() {
        // Reacts only to captures started from the snapshot button. Clearing the camera listener
        // ends these callbacks until the next capture sets it again, and the toast is posted to
        // the UI thread.
        if(snapshotPending) {
            camera.SetCameraListener(null);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(PlaybackActivity.this, PlaybackActivity.this.getResources().getString(R.string.snap_successful),
                            Toast.LENGTH_SHORT).show();
                }
            });
            snapshotPending = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_playsnap:
            {
                // Presses are ignored while a capture is pending.
                if (!snapshotPending) {
                    snapshotPending = true;

                    if (isStorageMounted()) {
                        // Builds /Snapshot/<UID>/CH<n> on external storage, where n is the camera
                        // channel plus one, so channel 0 goes to CH1. mkdir creates one level at a
                        // time, so parents are made first, and failures are not reported.
                        File snapshotLocalDir = new File(Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/Snapshot/");
                        File snapshotDevUidDir = new File(snapshotLocalDir.getAbsolutePath()
                                + File.separator + camera.getUID());
                        File channelDir = new File(snapshotDevUidDir.getAbsolutePath()
                                + File.separator + "CH" + (cameraChannel + 1));

          /* create snapshot dir */
                        if (!snapshotLocalDir.exists()) {
                            try {
                                snapshotLocalDir.mkdir();
                            } catch (SecurityException e) {
                            }
                        }

                        if (!snapshotDevUidDir.exists()) {
                            try {
                                snapshotDevUidDir.mkdir();
                            } catch (SecurityException e) {
                            }
                        }

                        if (!channelDir.exists()) {
                            try {
                                channelDir.mkdir();
                            } catch (SecurityException e) {
                            }
                        }

                        final String snapshotFilePath = channelDir.getAbsolutePath()
                                + File.separator + makeSnapshotName();
                        if(camera != null){
                            // The listener is set so that OnSnapshotComplete fires; the capture
                            // itself runs on a worker thread.
                            camera.SetCameraListener(this);
                            new Thread(new Runnable() {
                                public void run() {
                                    camera.setSnapshot(PlaybackActivity.this, playChannel, snapshotFilePath);
                                }
                            }).start();
                        }
                    } else {
                        // Without mounted storage the pending flag is cleared at once so the
                        // button works again.
                        snapshotPending = false;
                    }
                }

                break;
            }
            case R.id.btn_playrecord:
            {
                if (!recording) {
                    // Recording needs mounted storage and more than 300 MB free; getFreeSpaceMb
                    // returns -1 below API 18, so recording never starts there.
                    if (isStorageMounted() && (getFreeSpaceMb() > 300)) {
                        recording = true;
                        recordTimeText.setVisibility(View.VISIBLE);
                        recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                        // Same folder scheme as snapshots, under /Record/.
                        final File recordLocalDir = new File(Environment
                                .getExternalStorageDirectory().getAbsolutePath()
                                + "/Record/");
                        File recordDevUidDir = new File(recordLocalDir.getAbsolutePath()
                                + File.separator + camera.getUID());
                        File channelDir = new File(recordDevUidDir.getAbsolutePath()
                                + File.separator + "CH" + (cameraChannel + 1));
          /* create recording dir */
                        if (!recordLocalDir.exists()) {
                            try {
                                recordLocalDir.mkdir();
                            } catch (SecurityException e) {
                            }
                        }

                        if (!recordDevUidDir.exists()) {
                            try {
                                recordDevUidDir.mkdir();
                            } catch (SecurityException e) {
                            }
                        }

                        if (!channelDir.exists()) {
                            try {
                                channelDir.mkdir();
                            } catch (SecurityException e) {
                            }
                        }
                        final String recordFilePath = channelDir.getAbsolutePath()
                                + File.separator + makeRecordName();

                        // startRecording runs off the UI thread. Only on success is the listener
                        // cleared and the thumbnail path set; a failure puts the controls back.
                        new Thread(new Runnable() {
                            public void run() {
                                if((camera != null) && camera.startRecording(recordFilePath, true)){
                                    camera.SetCameraListener(null);
                                    camera.setThumbnailPath(recordFilePath, PlaybackActivity.this);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            recordButton.setBackgroundResource(R.drawable.btn_lv_record_s_n);
                                            recordTimeText.setVisibility(View.GONE);
                                            if (recordTimer != null)
                                                recordTimer.stopTimer();
                                            recordTimer = null;
                                            recording = false;
                                        }
                                    });
                                }
                            }
                        }).start();

                        // The on-screen timer starts at once and stops again if startRecording fails.
                        recordTimer = new PlaybackActivity.RecordTimerThread();
                        recordTimer.start();
                    }
                } else {
                    // Stopping hides the timer and stops the recording on a worker thread; the
                    // success toast appears right away, before stopRecording returns.
                    recordButton.setBackgroundResource(R.drawable.btn_lv_record_s_n);
                    recordTimeText.setVisibility(View.GONE);
                    recordTimer.stopTimer();
                    recordTimer = null;
                    new Thread(new Runnable() {
                        public void run() {
                            camera.stopRecording();
                        }
                    }).start();

                    Toast.makeText(this, this.getResources().getString(R.string.record_successful),
                            Toast.LENGTH_SHORT).show();

                    recording = false;
                }

                break;
            }
        }
    }

    private boolean isStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED, which means mounted with write
        // access.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Builds playback_YYYYMMDD_HHMMSS.png from the current local time, zero-padding each field
     * below 10, so month 3 and day 7 give "0307". Names have one-second resolution.
     */
    private String makeSnapshotName() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int millisecond = c.get(Calendar.MILLISECOND);
        StringBuffer sb = new StringBuffer();
        sb.append("playback_");
        sb.append(year);
        if (month < 10)
            sb.append('0');
        sb.append(month);
        if (day < 10)
            sb.append('0');
        sb.append(day);
        sb.append('_');
        if(hour < 10)
            sb.append('0');
        sb.append(hour);
        if(minute < 10)
            sb.append('0');
        sb.append(minute);
        if(second < 10)
            sb.append('0');
        sb.append(second);
        sb.append(".png");
        return sb.toString();
    }

    /**
     * Same pattern as makeSnapshotName, ending in .mp4.
     */
    private String makeRecordName() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int millisecond = c.get(Calendar.MILLISECOND);
        StringBuffer sb = new StringBuffer();
        sb.append("playback_");
        sb.append(year);
        if (month < 10)
            sb.append('0');
        sb.append(month);
        if (day < 10)
            sb.append('0');
        sb.append(day);
        sb.append('_');
        if(hour < 10)
            sb.append('0');
        sb.append(hour);
        if(minute < 10)
            sb.append('0');
        sb.append(minute);
        if(second < 10)
            sb.append('0');
        sb.append(second);
        sb.append(".mp4");
        return sb.toString();
    }

    /**
     * Free space on external storage in whole MB: 100000 available blocks of 4096 bytes make
     * 409600000 bytes, which divides down to 390. It returns -1 below API 18, where the long
     * StatFs getters do not exist.
     */
    private long getFreeSpaceMb() {
        long availMb = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            availMb = (stat.getAvailableBlocksLong() * blockSize) / 1024 / 1024;
        }

        return availMb;
    }

    /**
     * On the hardware decoder path, takes the video size from the monitor instead of from a
     * bitmap; only a monitor whose class is exactly MediaCodecMonitor is asked, not a subclass.
     */
    @Override
    public void receiveFrameDataForMediaCodec(
            com.tutk.IOTC.Camera camera,
            int avChannel,
            byte[] buf, int bufSize, int frameNo,
            byte[] frameInfo, boolean isIframe, int codecId) {

        if(monitor != null){
            if(monitor.getClass().equals(com.tutk.IOTC.MediaCodecMonitor.class)){
                this.videoWidth = ((MediaCodecMonitor)monitor).getVideoWidth();
                this.videoHeight = ((MediaCodecMonitor)monitor).getVideoHeight();
            }
        }
    }

}
