/*
 * Shows live video and controls for one channel of a connected device: switching channel, talking,
 * listening, recording, snapshots, stream quality, renaming the channel and changing the device
 * password. When the activity starts it looks up the matching MyCamera, DeviceInfo and channel
 * list in shared static lists and registers itself for the camera's connection, frame and I/O
 * control callbacks. Those callbacks become Messages for messageHandler, whose single switch
 * drives the connection status, buttons and tips on the main thread. Video is drawn by a software
 * or hardware monitor chosen by NewMultiViewActivity.isRunSoft, and every orientation change
 * rebuilds the layout and reattaches the monitor. Timeouts, retries and auto-hiding are Runnables
 * posted to and removed from messageHandler.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MediaCodecMonitor;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DvrLiveViewActivity extends SherlockActivity implements CameraListener, IRegisterIOTCListener,
        MediaCodecListener, MonitorClickListener, Custom_OkPW_Dialog.DialogListener,
        Custom_popupWindow.On_PopupWindow_click_Listener {
    private String viewPassword;
    private String placeholder;
    /**
     * Static flag that makes the connected handler, onResume and setupPortraitLayout start
     * streaming without a tap on the play overlay. It is set at start-up, after a channel switch,
     * after the software fallback, after a password change and on back in landscape. It is cleared
     * once streaming starts or when the activity pauses.
     */
    public static boolean isAutoRunLive;
    private MyCamera camera;
    private DeviceInfo deviceInfo;
    private ChannelInfo channelInfo;
    private RelativeLayout onlineLayout;
    private ProgressBar loadingProgress;
    private RelativeLayout loadingLayout;
    private RelativeLayout softMonitorLayout;
    private RelativeLayout hardMonitorLayout;
    /**
     * Software-decoding monitor, used when NewMultiViewActivity.isRunSoft is true; each layout
     * setup binds it to the view in the new layout.
     */
    private IMonitor softMonitor;
    /**
     * Hardware-decoding monitor, used when isRunSoft is false; setup registers this activity as
     * its MediaCodec listener.
     */
    private IMonitor hardMonitor;
    private boolean isProgressShown;
    private boolean isListening;
    /**
     * True while two-way talk is on or being started. Together with isSpeakerActive it lets the
     * layout setup methods restart talking after a rotation.
     */
    private boolean isSpeaking;
    private boolean isRecording;
    private boolean isQvga;
    /**
     * True from the talk request until message 97 reports success. While it is set, a rotation
     * does not call startSpeaking a second time. Once talking is confirmed it is false again.
     */
    private boolean isSpeakerActive;
    /**
     * Set by startListeningWithUI and cleared only by a successful message 96, so a late or failed
     * listen result does not switch the sound button on.
     */
    private boolean isListenPending;
    private ProgressBar recordingProgress;
    private ImageButton btnSound;
    private ImageButton btnSpeaker;
    private ImageButton btnRecord;
    private ImageButton btnSnapshot;
    private ImageButton btnQvga;
    private ImageButton btnFullScreen;
    private ImageButton btnEventList;
    private ImageButton btnFullScreenHard;
    private LinearLayout cameraInfoLayout;
    private TextView onlineNumberText;
    private TextView frameCountSlashText;
    private TextView codecText;
    private TextView resolutionHintText;
    private TextView resolutionText;
    private TextView frameRateText;
    private TextView bitRateText;
    private TextView bpsText;
    private TextView txtShowOnlineNumber;
    private TextView txtShowSid;
    private TextView txtShowCmd;
    private TextView txtShowFrameRatio;
    private TextView connectionModeText;
    private TextView sidText;
    private TextView cmdText;
    private TextView frameCountText;
    private TextView incompleteFrameCountText;
    private Context context;
    private ImageView firstImage;
    private ImageView bgImage;
    private ImageView playImage;
    private int channelIndex;
    private int cameraChannel;
    private int monitorIndex;
    /**
     * Last non-zero measured height of the monitor layout in portrait; reScaleMonitor keeps the
     * old value while the layout is not yet measured.
     */
    private int monitorHeight;
    /**
     * frameRate, bitRate and onlineNumber hold the latest values from receiveFrameInfo and are
     * shown by message 99 when debug output is on.
     */
    private int frameRate;
    private long bitRate;
    private int onlineNumber;
    /**
     * Frames received since the previous receiveFrameInfo call; counts of 250 and then 275 give
     * 25. It is only logged.
     */
    private int mRecvFPS;
    /**
     * Frame count from the last receiveFrameInfo, the base for mRecvFPS and the value shown in the
     * debug panel.
     */
    private int lastFrameCount;
    private int incompleteFrameCount;
    private LinearLayout videoQualityLayout;
    private LinearLayout recordingLayout;
    private Button btnMax;
    private Button btnMid;
    private Button btnMin;
    private TextView tipText;
    private TextView recordingTimeText;
    /**
     * Timer thread for the current recording. recordingHandler creates a new one each time
     * recording starts, and stopRecordingUi stops it.
     */
    private RecordTimer recordTimer;
    private Button connectionButton;
    private TextView titleText;
    private String uid;
    private String uuid;
    private String channelName;
    private String newChannelName;
    private boolean isToolbarShown;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private ImageButton btnChannel;
    /**
     * Holds one of the localized connstus_* strings, first taken from the conn_status extra. UI
     * branches compare it against getText results, so it must be set from those same resources.
     */
    private String connStatus;
    /**
     * Path of the last snapshot, or during a recording the .png path beside the .mp4.
     * OnSnapshotComplete hands it to the media scanner.
     */
    private String snapshotPath;
    /**
     * Recomputed by reScaleMonitor from the screen shape. Any value other than PORTRAIT selects
     * the landscape drawables in the button handlers, the tips and resetControls.
     */
    private FrameMode frameMode;
    private int videoWidth;
    private int videoHeight;
    /**
     * Surface size after the last reScaleMonitor; only logged there.
     */
    private int miniVideoWidth;
    private int miniVideoHeight;
    private boolean isEventMode;
    private String eventType;
    private final int heightLimit;
    private final int widthLimit;
    /**
     * 1800000 ms is 30 minutes, the same span passed as a literal wherever liveTimeoutRunnable is
     * scheduled.
     */
    private final int liveTimeoutMs;
    /**
     * True from initFromBundle until onPause; onResume needs it before using
     * startShowWithoutIOCtrl.
     */
    private boolean isActive;
    private boolean isStartPending;
    /**
     * Set by initLiveUI on the first usable frame and cleared by deinitLiveUI. It makes
     * initLiveUI's device queries run once per live session and gates the resolution text and
     * hideProgress.
     */
    private boolean isLiveUiReady;
    private boolean isSnapshotPending;
    private SharedPreferences prefs;
    private ArrayList<ChannelInfo> channelList;
    /**
     * Set once the hardware decoder reports a non-zero width; this ends the count toward the
     * software fallback.
     */
    private boolean isHwFrameReady;
    /**
     * Number of I-frames seen while the hardware decoder still reports width 0; reset whenever a
     * hardware monitor is set up or the live UI first becomes ready.
     */
    private int hwCheckCount;
    /**
     * Stream quality code. It is -1 until known; after that it is the value sent with
     * commandSetStreamReq or read from GETSTREAMCTRL_RESP. Codes 1, 3 and 5 belong to the MAX, MID
     * and MIN buttons.
     */
    private int videoQuality;
    /**
     * Password the old-password field is checked against; copied from deviceInfo each time the
     * change dialog opens.
     */
    private String currentPassword;
    /**
     * Password in the pending change request. It is written to deviceInfo and the database only
     * when the device replies with result 0.
     */
    private String newPassword;
    private String savedPassword;
    /**
     * Gates the SETPASSWORD response so it is acted on only after this activity has sent a change
     * request.
     */
    private boolean isChangingPassword;
    /**
     * Name of the latest .mp4 built by buildRecordFileName; it is static, so all instances share
     * it.
     */
    private static String recordFileName;

    private View.OnClickListener channelClickListener;
    private Handler recordingHandler;
    private View.OnClickListener landscapeClickListener;
    private View.OnClickListener portraitClickListener;
    private Handler messageHandler;
    private Runnable frameTimeoutRunnable;
    private Runnable liveTimeoutRunnable;
    private Runnable hideTipRunnable;
    private Runnable stopListenRunnable;
    private Runnable hideQvgaRunnable;
    private Runnable reconnectRunnable;
    private Runnable connectTimeoutRunnable;


    /**
     * Layout state of the video surface. Both landscape values fill the screen. COL_MAJOR is
     * chosen when the surface was wider than the screen before rescaling, ROW_MAJOR otherwise.
     */
    enum FrameMode {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    /**
     * Creates every listener, handler and Runnable up front so they exist before onCreate builds
     * views. The Handlers use the no-argument constructor, which binds them to the Looper of the
     * constructing thread. For an activity the framework creates, that is the main thread, so
     * handleMessage and every posted Runnable run there.
     */
    public DvrLiveViewActivity() {
        this.viewPassword = "";
        this.placeholder = "";
        this.camera = null;
        this.deviceInfo = null;
        this.channelInfo = null;
        // Placeholder until initFromBundle points this field at the device's list inside
        // InitCamActivity.AllChannelArrayList. After that, renames write into that shared list.
        this.channelList = new ArrayList();
        this.softMonitor = null;
        this.hardMonitor = null;
        this.isProgressShown = false;
        this.isListening = false;
        this.isSpeaking = false;
        this.isRecording = false;
        this.isQvga = false;
        this.isSpeakerActive = false;
        this.isListenPending = false;
        this.channelIndex = 0;
        this.monitorIndex = -1;
        this.cameraChannel = -1;
        this.frameRate = 0;
        this.bitRate = 0L;
        this.onlineNumber = 0;
        this.mRecvFPS = 0;
        this.lastFrameCount = 0;
        this.incompleteFrameCount = 0;
        this.connStatus = "";
        this.snapshotPath = null;
        this.frameMode = FrameMode.PORTRAIT;
        this.isEventMode = false;
        this.eventType = "";
        this.heightLimit = 720;
        this.widthLimit = 1280;
        this.liveTimeoutMs = 1800000;
        this.isActive = false;
        this.isStartPending = false;
        this.isLiveUiReady = false;
        this.isSnapshotPending = false;
        this.isHwFrameReady = false;
        this.hwCheckCount = 0;
        this.videoQuality = -1;
        this.currentPassword = "";
        this.newPassword = "";
        this.savedPassword = "";
        this.isChangingPassword = false;
        this.isToolbarShown = false;
        // Shows the channel picker anchored to the button. The offset is applied sideways in
        // landscape and downwards in portrait; any other orientation shows nothing.
        this.channelClickListener = new OnClickListener() {
            public void onClick(View v) {
                Debug_Log.i("DvrLiveViewActivity", "items = " + DvrLiveViewActivity.this.channelList.size());
                LinearLayout layout = (LinearLayout) LayoutInflater.from(DvrLiveViewActivity.this).inflate(R.layout.popup_liveview_ch, null);
                PopupWindow window = Custom_popupWindow.Menu_PopupWindow_newInstance(DvrLiveViewActivity.this, layout, DvrLiveViewActivity.this, 2, DvrLiveViewActivity.this.channelList.size(), DvrLiveViewActivity.this.channelIndex);
                Configuration newConfig = DvrLiveViewActivity.this.getResources().getConfiguration();
                int orientation = newConfig.orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int offset = DvrLiveViewActivity.this.getResources().getDimensionPixelSize(R.dimen.bubble_ch_offset_w_land);
                    window.showAsDropDown(v, offset, 0);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int offset = DvrLiveViewActivity.this.getResources().getDimensionPixelSize(R.dimen.bubble_ch_offset_w);
                    window.showAsDropDown(v, 0, offset);
                }
            }
        };

        // Receives the empty message the recording thread sends after startRecording succeeds. On
        // the main thread it swaps the spinner for the recording bar and starts a new RecordTimer.
        this.recordingHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                DvrLiveViewActivity.this.recordingProgress.setVisibility(View.GONE);
                DvrLiveViewActivity.this.recordingLayout.setVisibility(View.VISIBLE);
                DvrLiveViewActivity.this.recordTimer = new RecordTimer();
                DvrLiveViewActivity.this.recordTimer.start();
            }
        };
        // Handles the landscape layout's buttons, mirroring portraitClickListener with three
        // differences. Stopping sound here also stops talking for every device type. Stopping talk
        // on a Type 2 device also cancels the pending listen timeout. Opening the quality menu
        // first hides both bars.
        this.landscapeClickListener = new OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_FullScreen:
                    case R.id.btn_FullScreen_Hard:
                        DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (DvrLiveViewActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                    DvrLiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }

                            }
                        });
                        break;
                    case R.id.btn_sound:
                        // resetControls runs first, so the quality menu, tip and spinner close
                        // before the audio state changes.
                        DvrLiveViewActivity.this.resetControls();
                        DvrLiveViewActivity.this.btnSound.setEnabled(false);
                        // Turning sound off also ends talking, so both audio directions end off
                        // and the button is re-enabled at once.
                        if (DvrLiveViewActivity.this.isListening) {
                            DvrLiveViewActivity.this.camera.stopListening(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.isListening = false;
                            DvrLiveViewActivity.this.camera.stopSpeaking(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.isSpeaking = false;
                            DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
                            DvrLiveViewActivity.this.btnSound.setEnabled(true);
                        } else {
                            // Turning sound on ends talking first. startListeningWithUI then keeps
                            // the button disabled until message 96 confirms or stopListenRunnable
                            // gives up after 5 seconds.
                            DvrLiveViewActivity.this.isSpeaking = false;
                            DvrLiveViewActivity.this.camera.stopSpeaking(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                            DvrLiveViewActivity.this.isListening = true;
                            DvrLiveViewActivity.this.startListeningWithUI(DvrLiveViewActivity.this.camera, DvrLiveViewActivity.this.channelIndex, DvrLiveViewActivity.this.isListening);
                        }

                        return;
                    case R.id.btn_speaker:
                        DvrLiveViewActivity.this.resetControls();
                        DvrLiveViewActivity.this.btnSpeaker.setEnabled(false);
                        // The talk button stays disabled until message 97 reports the start
                        // result, or until the stop or no-permission branch re-enables it.
                        if (DvrLiveViewActivity.this.isSpeaking) {
                            DvrLiveViewActivity.this.recordingProgress.setVisibility(View.GONE);
                            // For a device whose Type is 2, ending talk also ends listening,
                            // cancels its pending timeout and re-enables the sound button.
                            if (DvrLiveViewActivity.this.deviceInfo.Type == 2) {
                                DvrLiveViewActivity.this.isListening = false;
                                DvrLiveViewActivity.this.camera.stopListening(DvrLiveViewActivity.this.channelIndex);
                                DvrLiveViewActivity.this.cancelStopListen();
                                DvrLiveViewActivity.this.btnSound.setEnabled(true);
                            }

                            DvrLiveViewActivity.this.isSpeaking = false;
                            DvrLiveViewActivity.this.isSpeakerActive = false;
                            DvrLiveViewActivity.this.camera.stopSpeaking(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                            DvrLiveViewActivity.this.btnSpeaker.setEnabled(true);
                        } else if(Util.isHasPermission(context)){
                            DvrLiveViewActivity.this.recordingProgress.setVisibility(View.VISIBLE);
                            DvrLiveViewActivity.this.isListening = false;
                            DvrLiveViewActivity.this.camera.stopListening(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.cancelStopListen();
                            DvrLiveViewActivity.this.btnSound.setEnabled(true);
                            DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
                            DvrLiveViewActivity.this.isSpeaking = true;
                            DvrLiveViewActivity.this.isSpeakerActive = true;
                            DvrLiveViewActivity.this.camera.stopSpeaking(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.camera.startSpeaking(DvrLiveViewActivity.this.channelIndex);
                        }else{
                            // No talk request is made without permission, so the button is
                            // re-enabled right away.
                            DvrLiveViewActivity.this.btnSpeaker.setEnabled(true);
                            Toast.makeText(DvrLiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                        }

                        return;
                    case R.id.btnMAX:
                        // The three quality buttons send codes 1, 3 and 5. The highlight changes
                        // only when the device confirms through SETSTREAMCTRL_RESP.
                        DvrLiveViewActivity.this.videoQuality = 1;
                        DvrLiveViewActivity.this.btn_change_quality(DvrLiveViewActivity.this.videoQuality);
                        DvrLiveViewActivity.this.resetControls();
                        return;
                    case R.id.btnMID:
                        DvrLiveViewActivity.this.videoQuality = 3;
                        DvrLiveViewActivity.this.btn_change_quality(DvrLiveViewActivity.this.videoQuality);
                        DvrLiveViewActivity.this.resetControls();
                        return;
                    case R.id.btnMIN:
                        DvrLiveViewActivity.this.videoQuality = 5;
                        DvrLiveViewActivity.this.btn_change_quality(DvrLiveViewActivity.this.videoQuality);
                        DvrLiveViewActivity.this.resetControls();
                        return;
                    case R.id.button_recording:
                        DvrLiveViewActivity.this.resetControls();
                        // Pressing record while recording stops the recording through
                        // stopRecordingUi.
                        if (DvrLiveViewActivity.this.isRecording) {
                            DvrLiveViewActivity.this.stopRecordingUi();
                        } else {
                            // Recording needs more than 300 MB free. getFreeSpaceMb returns -1
                            // below API 18, so on those versions this branch is never taken and
                            // the size tip shows instead.
                            long freeNum = DvrLiveViewActivity.this.getFreeSpaceMb();
                            if (freeNum > 300L) {
                                DvrLiveViewActivity.this.recordingProgress.setVisibility(View.VISIBLE);
                                // Only H.264 streams or codec id 80 are recorded; any other codec
                                // hides the spinner and shows the format tip.
                                if (DvrLiveViewActivity.this.camera.getVideoCodecId(DvrLiveViewActivity.this.channelIndex) != AVFrame.MEDIA_CODEC_VIDEO_H264 && DvrLiveViewActivity.this.camera.getVideoCodecId(DvrLiveViewActivity.this.channelIndex) != 80) {
                                    DvrLiveViewActivity.this.recordingProgress.setVisibility(View.GONE);
                                    Toast.makeText(DvrLiveViewActivity.this.context, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Snapshot and quality are disabled and isRecording is set
                                    // before the file exists, so a failed start must go through
                                    // stopRecordingUi to undo them.
                                    DvrLiveViewActivity.this.btnSnapshot.setEnabled(false);
                                    DvrLiveViewActivity.this.btnQvga.setEnabled(false);
                                    DvrLiveViewActivity.this.isRecording = true;
                                    DvrLiveViewActivity.this.camera.startListening(DvrLiveViewActivity.this.channelIndex, DvrLiveViewActivity.this.isListening);
                                    DvrLiveViewActivity.this.btnRecord.setBackgroundResource(R.drawable.btn_lv_record_stop);
                                    // Recordings go under <external storage>/Record/<uid>/CH<n>,
                                    // where n is channelIndex plus one. Each level is created
                                    // separately because mkdir makes only one directory. A failure
                                    // to create one is not reported here.
                                    File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
                                    File uidDir = new File(sdcardDir.getAbsolutePath() + File.separator + DvrLiveViewActivity.this.uid);
                                    File channelDir = new File(uidDir.getAbsolutePath() + File.separator + "CH" + (DvrLiveViewActivity.this.channelIndex + 1));
                                    if (!sdcardDir.exists()) {
                                        try {
                                            sdcardDir.mkdir();
                                        } catch (SecurityException e) {
                                        }
                                    }

                                    if (!uidDir.exists()) {
                                        try {
                                            uidDir.mkdir();
                                        } catch (SecurityException e) {
                                        }
                                    }

                                    if (!channelDir.exists()) {
                                        try {
                                            channelDir.mkdir();
                                        } catch (SecurityException e) {
                                        }
                                    }

                                    // buildRecordFileName gives yyyyMMdd_HHmmss.mp4, and the .png
                                    // path with the same stem is kept in snapshotPath.
                                    String mp4FileName = DvrLiveViewActivity.buildRecordFileName();
                                    final String strMP4FilePath = channelDir.getAbsolutePath() + File.separator + mp4FileName;
                                    DvrLiveViewActivity.this.snapshotPath = channelDir.getAbsolutePath() + File.separator + mp4FileName.replace("mp4", "png");
                                    (new Thread(new Runnable() {
                                        public void run() {
                                            if (DvrLiveViewActivity.this.camera != null && DvrLiveViewActivity.this.camera.startRecording(strMP4FilePath, true) == true) {
                                                DvrLiveViewActivity.this.camera.SetCameraListener(null);
                                                DvrLiveViewActivity.this.camera.setThumbnailPath(strMP4FilePath, DvrLiveViewActivity.this.context);
                                                DvrLiveViewActivity.this.recordingHandler.sendEmptyMessage(0);
                                            } else {
                                                DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        DvrLiveViewActivity.this.stopRecordingUi();
                                                    }
                                                });
                                            }

                                        }
                                    })).start();
                                }
                            } else {
                                // 300 MB or less free, including the -1 result, shows the size tip
                                // and starts nothing.
                                Toast.makeText(DvrLiveViewActivity.this.context, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
                            }
                        }

                        return;
                    case R.id.button_snapshot:
                        DvrLiveViewActivity.this.resetControls();
                        // Snapshots go under <external
                        // storage>/Snapshot/<uid>/CH<n>/yyyyMMdd_HHmmss.png. This activity is
                        // registered as the camera listener so OnSnapshotComplete can scan the
                        // file and post message 98. Without mounted storage the tap does nothing.
                        if (DvrLiveViewActivity.isSdCardMounted()) {
                            File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                            File uidDir = new File(sdcardDir.getAbsolutePath() + File.separator + DvrLiveViewActivity.this.uid);
                            File channelDir = new File(uidDir.getAbsolutePath() + File.separator + "CH" + (DvrLiveViewActivity.this.channelIndex + 1));
                            if (!sdcardDir.exists()) {
                                try {
                                    sdcardDir.mkdir();
                                } catch (SecurityException e) {
                                }
                            }

                            if (!uidDir.exists()) {
                                try {
                                    uidDir.mkdir();
                                } catch (SecurityException e) {
                                }
                            }

                            if (!channelDir.exists()) {
                                try {
                                    channelDir.mkdir();
                                } catch (SecurityException e) {
                                }
                            }

                            DvrLiveViewActivity.this.snapshotPath = channelDir.getAbsolutePath() + File.separator + DvrLiveViewActivity.buildSnapshotFileName();
                            if (DvrLiveViewActivity.this.camera != null) {
                                DvrLiveViewActivity.this.camera.SetCameraListener(DvrLiveViewActivity.this);
                                DvrLiveViewActivity.this.camera.setSnapshot(DvrLiveViewActivity.this.context, DvrLiveViewActivity.this.channelIndex, DvrLiveViewActivity.this.snapshotPath);
                            }
                        }

                        return;
                    case R.id.button_QVGA:
                        // Toggles the quality menu. Opening it cancels any earlier
                        // hideQvgaRunnable and arms a new one for 2 seconds, so only the latest
                        // opening counts. In landscape, opening also hides the top and bottom
                        // bars.
                        if (DvrLiveViewActivity.this.isQvga) {
                            DvrLiveViewActivity.this.resetControls();
                            DvrLiveViewActivity.this.btnQvga.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                            DvrLiveViewActivity.this.isQvga = false;
                            DvrLiveViewActivity.this.cancelQvgaHide();
                        } else {
                            DvrLiveViewActivity.this.isToolbarShown = false;
                            if (DvrLiveViewActivity.this.bottomBar != null) {
                                DvrLiveViewActivity.this.bottomBar.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewActivity.this, R.anim.bottombar_slide_hide));
                                DvrLiveViewActivity.this.bottomBar.setVisibility(View.INVISIBLE);
                            }

                            if (DvrLiveViewActivity.this.topBar != null) {
                                DvrLiveViewActivity.this.topBar.startAnimation(AnimationUtils.loadAnimation(DvrLiveViewActivity.this, R.anim.topbar_slide_hide));
                                DvrLiveViewActivity.this.topBar.setVisibility(View.GONE);
                            }

                            DvrLiveViewActivity.this.resetControls();
                            DvrLiveViewActivity.this.showQualityLayout();
                            DvrLiveViewActivity.this.btnQvga.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                            DvrLiveViewActivity.this.isQvga = true;
                            DvrLiveViewActivity.this.cancelQvgaHide();
                            DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.hideQvgaRunnable, 2000L);
                        }

                        return;
                    // Rename dialog for the current channel. An empty name shows an error; if the
                    // input lacked focus, it gets focus and the error is dismissed at once. A name
                    // equal to channelName, ignoring case, sends nothing. Otherwise the request
                    // goes out with 0 as the first sendIOCtrl argument and the channel index in
                    // the payload. The local name changes only when SET_CHANNEL_NAME_RESP arrives.
                    case R.id.tvTitle:
                        if (DvrLiveViewActivity.this.deviceInfo != null) {
                            final AlertDialog adlg = (new AlertDialog.Builder(new ContextThemeWrapper(DvrLiveViewActivity.this, R.style.HoloAlertDialog))).create();
                            adlg.setIcon(android.R.drawable.ic_menu_preferences);
                            LayoutInflater inflater = adlg.getLayoutInflater();
                            View view = inflater.inflate(R.layout.modify_dev_name, null);
                            adlg.setView(view);
                            TextView tvTitle = (TextView) view.findViewById(R.id.txt_titiletip);
                            tvTitle.setText(DvrLiveViewActivity.this.getText(R.string.txtChannelName));
                            final EditText edInput = (EditText) view.findViewById(R.id.edtText);
                            Button btnOK = (Button) view.findViewById(R.id.btnOK);
                            Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
                            btnOK.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    DvrLiveViewActivity.this.newChannelName = edInput.getText().toString();
                                    if (DvrLiveViewActivity.this.newChannelName.length() == 0) {
                                        Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                                        okDialog.setCanceledOnTouchOutside(false);
                                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                        okDialog.show();
                                        if (!edInput.isFocused()) {
                                            edInput.requestFocus();
                                            okDialog.dismiss();
                                        }
                                    } else {
                                        if (!DvrLiveViewActivity.this.newChannelName.equalsIgnoreCase(DvrLiveViewActivity.this.channelName)) {
                                            DvrLiveViewActivity.this.camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNEL_NAME_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq.parseContent(DvrLiveViewActivity.this.channelIndex, DvrLiveViewActivity.this.newChannelName));
                                        }

                                        adlg.dismiss();
                                    }

                                }
                            });
                            btnCancel.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    adlg.dismiss();
                                }
                            });
                            adlg.show();
                        }

                        return;
                    default:
                        break;
                }
            }
        };
        // Handles the portrait layout's buttons, including the event list, the title used for
        // renaming and taps on the rl_online overlay. Unlike the landscape handler, stopping sound
        // ends talking only for Type 2 devices, and the quality menu opens without hiding any
        // bars.
        this.portraitClickListener = new OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_FullScreen:
                    case R.id.btn_FullScreen_Hard:
                        DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (DvrLiveViewActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                    DvrLiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }

                            }
                        });
                        break;
                    case R.id.btn_eventlist:
                        // Passes the device identity, view credentials, connection status, current
                        // channel and device type to EventListActivity under request code 3.
                        Bundle bundle = new Bundle();
                        bundle.putString("dev_uid", DvrLiveViewActivity.this.deviceInfo.UID);
                        bundle.putString("dev_uuid", DvrLiveViewActivity.this.deviceInfo.UUID);
                        bundle.putString("dev_nickname", DvrLiveViewActivity.this.deviceInfo.NickName);
                        bundle.putString("conn_status", DvrLiveViewActivity.this.connStatus);
                        bundle.putString("view_acc", DvrLiveViewActivity.this.deviceInfo.View_Account);
                        bundle.putString("view_pwd", DvrLiveViewActivity.this.deviceInfo.View_Password);
                        bundle.putInt("camera_channel", DvrLiveViewActivity.this.channelIndex);
                        bundle.putInt("dev_type", DvrLiveViewActivity.this.deviceInfo.Type);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(DvrLiveViewActivity.this, EventListActivity.class);
                        DvrLiveViewActivity.this.startActivityForResult(intent, 3);
                        break;
                    case R.id.btn_sound:
                        DvrLiveViewActivity.this.resetControls();
                        if (DvrLiveViewActivity.this.isListening) {
                            DvrLiveViewActivity.this.camera.stopListening(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.isListening = false;
                            if (DvrLiveViewActivity.this.deviceInfo.Type == 2) {
                                DvrLiveViewActivity.this.camera.stopSpeaking(DvrLiveViewActivity.this.channelIndex);
                                DvrLiveViewActivity.this.isSpeaking = false;
                            }

                            DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                        } else {
                            DvrLiveViewActivity.this.isSpeaking = false;
                            DvrLiveViewActivity.this.camera.stopSpeaking(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                            DvrLiveViewActivity.this.isListening = true;
                            DvrLiveViewActivity.this.startListeningWithUI(DvrLiveViewActivity.this.camera, DvrLiveViewActivity.this.channelIndex, DvrLiveViewActivity.this.isListening);
                        }

                        return;
                    case R.id.btn_speaker:
                        DvrLiveViewActivity.this.resetControls();
                        // In portrait, ending talk on a Type 2 device stops listening but leaves
                        // stopListenRunnable and the sound button as they are.
                        DvrLiveViewActivity.this.btnSpeaker.setEnabled(false);
                        if (DvrLiveViewActivity.this.isSpeaking) {
                            DvrLiveViewActivity.this.recordingProgress.setVisibility(View.GONE);
                            if (DvrLiveViewActivity.this.deviceInfo.Type == 2) {
                                DvrLiveViewActivity.this.isListening = false;
                                DvrLiveViewActivity.this.camera.stopListening(DvrLiveViewActivity.this.channelIndex);
                            }

                            DvrLiveViewActivity.this.isSpeaking = false;
                            DvrLiveViewActivity.this.isSpeakerActive = false;
                            DvrLiveViewActivity.this.camera.stopSpeaking(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                            DvrLiveViewActivity.this.btnSpeaker.setEnabled(true);
                        } else if(Util.isHasPermission(context)){
                            DvrLiveViewActivity.this.recordingProgress.setVisibility(View.VISIBLE);
                            DvrLiveViewActivity.this.isListening = false;
                            DvrLiveViewActivity.this.camera.stopListening(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.cancelStopListen();
                            DvrLiveViewActivity.this.btnSound.setEnabled(true);
                            DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                            DvrLiveViewActivity.this.isSpeaking = true;
                            DvrLiveViewActivity.this.isSpeakerActive = true;
                            DvrLiveViewActivity.this.camera.stopSpeaking(DvrLiveViewActivity.this.channelIndex);
                            DvrLiveViewActivity.this.camera.startSpeaking(DvrLiveViewActivity.this.channelIndex);
                        }else{
                            DvrLiveViewActivity.this.btnSpeaker.setEnabled(true);
                            Toast.makeText(DvrLiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
                        }

                        return;
                    case R.id.btnMAX:
                        DvrLiveViewActivity.this.videoQuality = 1;
                        DvrLiveViewActivity.this.btn_change_quality(DvrLiveViewActivity.this.videoQuality);
                        DvrLiveViewActivity.this.resetControls();
                        return;
                    case R.id.btnMID:
                        DvrLiveViewActivity.this.videoQuality = 3;
                        DvrLiveViewActivity.this.btn_change_quality(DvrLiveViewActivity.this.videoQuality);
                        DvrLiveViewActivity.this.resetControls();
                        return;
                    case R.id.btnMIN:
                        DvrLiveViewActivity.this.videoQuality = 5;
                        DvrLiveViewActivity.this.btn_change_quality(DvrLiveViewActivity.this.videoQuality);
                        DvrLiveViewActivity.this.resetControls();
                        return;
                    case R.id.button_recording:
                        DvrLiveViewActivity.this.resetControls();
                        if (DvrLiveViewActivity.this.isRecording) {
                            DvrLiveViewActivity.this.stopRecordingUi();
                        } else {
                            long freeNum = DvrLiveViewActivity.this.getFreeSpaceMb();
                            // Same recording path as the landscape handler: more than 300 MB free
                            // and an H.264 or codec 80 stream are required.
                            if (freeNum > 300L) {
                                DvrLiveViewActivity.this.recordingProgress.setVisibility(View.VISIBLE);
                                if (DvrLiveViewActivity.this.camera.getVideoCodecId(DvrLiveViewActivity.this.channelIndex) != AVFrame.MEDIA_CODEC_VIDEO_H264 && DvrLiveViewActivity.this.camera.getVideoCodecId(DvrLiveViewActivity.this.channelIndex) != 80) {
                                    DvrLiveViewActivity.this.recordingProgress.setVisibility(View.GONE);
                                    Toast.makeText(DvrLiveViewActivity.this.context, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
                                } else {
                                    DvrLiveViewActivity.this.btnSnapshot.setEnabled(false);
                                    DvrLiveViewActivity.this.btnQvga.setEnabled(false);
                                    DvrLiveViewActivity.this.isRecording = true;
                                    DvrLiveViewActivity.this.camera.startListening(DvrLiveViewActivity.this.channelIndex, DvrLiveViewActivity.this.isListening);
                                    DvrLiveViewActivity.this.btnRecord.setBackgroundResource(R.drawable.btn_lv_record_stop);
                                    File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
                                    File uidDir = new File(sdcardDir.getAbsolutePath() + File.separator + DvrLiveViewActivity.this.uid);
                                    File channelDir = new File(uidDir.getAbsolutePath() + File.separator + "CH" + (DvrLiveViewActivity.this.channelIndex + 1));
                                    if (!sdcardDir.exists()) {
                                        try {
                                            sdcardDir.mkdir();
                                        } catch (SecurityException e) {
                                        }
                                    }

                                    if (!uidDir.exists()) {
                                        try {
                                            uidDir.mkdir();
                                        } catch (SecurityException e) {
                                        }
                                    }

                                    if (!channelDir.exists()) {
                                        try {
                                            channelDir.mkdir();
                                        } catch (SecurityException e) {
                                        }
                                    }

                                    String mp4FileName = DvrLiveViewActivity.buildRecordFileName();
                                    final String strMP4FilePath = channelDir.getAbsolutePath() + File.separator + mp4FileName;
                                    DvrLiveViewActivity.this.snapshotPath = channelDir.getAbsolutePath() + File.separator + mp4FileName.replace("mp4", "png");
                                    (new Thread(new Runnable() {
                                        public void run() {
                                            if (DvrLiveViewActivity.this.camera != null && DvrLiveViewActivity.this.camera.startRecording(strMP4FilePath, true)) {
                                                DvrLiveViewActivity.this.camera.SetCameraListener(null);
                                                DvrLiveViewActivity.this.camera.setThumbnailPath(strMP4FilePath, DvrLiveViewActivity.this.context);
                                                DvrLiveViewActivity.this.recordingHandler.sendEmptyMessage(0);
                                            } else {
                                                DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        DvrLiveViewActivity.this.stopRecordingUi();
                                                    }
                                                });
                                            }

                                        }
                                    })).start();
                                }
                            } else {
                                Toast.makeText(DvrLiveViewActivity.this.context, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
                            }
                        }

                        return;
                    // Same snapshot path and listener registration as the landscape handler.
                    case R.id.button_snapshot:
                        DvrLiveViewActivity.this.resetControls();
                        if (DvrLiveViewActivity.isSdCardMounted()) {
                            File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                            File uidDir = new File(sdcardDir.getAbsolutePath() + File.separator + DvrLiveViewActivity.this.uid);
                            File channelDir = new File(uidDir.getAbsolutePath() + File.separator + "CH" + (DvrLiveViewActivity.this.channelIndex + 1));
                            if (!sdcardDir.exists()) {
                                try {
                                    sdcardDir.mkdir();
                                } catch (SecurityException e) {
                                }
                            }

                            if (!uidDir.exists()) {
                                try {
                                    uidDir.mkdir();
                                } catch (SecurityException e) {
                                }
                            }

                            if (!channelDir.exists()) {
                                try {
                                    channelDir.mkdir();
                                } catch (SecurityException e) {
                                }
                            }

                            DvrLiveViewActivity.this.snapshotPath = channelDir.getAbsolutePath() + File.separator + DvrLiveViewActivity.buildSnapshotFileName();
                            if (DvrLiveViewActivity.this.camera != null) {
                                DvrLiveViewActivity.this.camera.SetCameraListener(DvrLiveViewActivity.this);
                                DvrLiveViewActivity.this.camera.setSnapshot(DvrLiveViewActivity.this.context, DvrLiveViewActivity.this.channelIndex, DvrLiveViewActivity.this.snapshotPath);
                            }
                        }

                        return;
                    // In portrait the quality menu opens over the video without touching any bars
                    // and closes itself after 2 seconds.
                    case R.id.button_QVGA:
                        if (DvrLiveViewActivity.this.isQvga) {
                            DvrLiveViewActivity.this.resetControls();
                            DvrLiveViewActivity.this.btnQvga.setBackgroundResource(R.drawable.btn_qvga_switch);
                            DvrLiveViewActivity.this.isQvga = false;
                            DvrLiveViewActivity.this.cancelQvgaHide();
                        } else {
                            DvrLiveViewActivity.this.resetControls();
                            DvrLiveViewActivity.this.showQualityLayout();
                            DvrLiveViewActivity.this.btnQvga.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                            DvrLiveViewActivity.this.isQvga = true;
                            DvrLiveViewActivity.this.cancelQvgaHide();
                            DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.hideQvgaRunnable, 2000L);
                        }

                        return;
                    // The portrait title lives in the action bar custom view; the dialog behaves
                    // as in landscape.
                    case R.id.bar_text:
                        if (DvrLiveViewActivity.this.deviceInfo != null) {
                            final AlertDialog adlg = (new AlertDialog.Builder(new ContextThemeWrapper(DvrLiveViewActivity.this, R.style.HoloAlertDialog))).create();
                            adlg.setIcon(android.R.drawable.ic_menu_preferences);
                            LayoutInflater inflater = adlg.getLayoutInflater();
                            View view = inflater.inflate(R.layout.modify_dev_name, null);
                            adlg.setView(view);
                            TextView tvTitle = (TextView) view.findViewById(R.id.txt_titiletip);
                            tvTitle.setText(DvrLiveViewActivity.this.getText(R.string.txtChannelName));
                            final EditText edInput = (EditText) view.findViewById(R.id.edtText);
                            Button btnOK = (Button) view.findViewById(R.id.btnOK);
                            Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
                            btnOK.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    DvrLiveViewActivity.this.newChannelName = edInput.getText().toString();
                                    if (DvrLiveViewActivity.this.newChannelName.length() == 0) {
                                        Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                                        okDialog.setCanceledOnTouchOutside(false);
                                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                        okDialog.show();
                                        if (!edInput.isFocused()) {
                                            edInput.requestFocus();
                                            okDialog.dismiss();
                                        }
                                    } else {
                                        if (!DvrLiveViewActivity.this.newChannelName.equalsIgnoreCase(DvrLiveViewActivity.this.channelName)) {
                                            DvrLiveViewActivity.this.camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNEL_NAME_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq.parseContent(DvrLiveViewActivity.this.channelIndex, DvrLiveViewActivity.this.newChannelName));
                                        }

                                        adlg.dismiss();
                                    }

                                }
                            });
                            btnCancel.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    adlg.dismiss();
                                }
                            });
                            adlg.show();
                        }

                        return;
                    // A tap on the overlay acts on connStatus and is ignored while connecting.
                    // When connected it shows the spinner, detaches both monitors and restarts the
                    // 30-minute prompt, then starts the stream and attaches the monitor for the
                    // current decoder. With a wrong password it asks for a new one. In any other
                    // state it reconnects.
                    case R.id.rl_online:
                        if (connectionButton != null && !getText(R.string.connstus_connecting).toString().equals(DvrLiveViewActivity.this.connStatus)) {
                            if (getText(R.string.connstus_connected).toString().equals(DvrLiveViewActivity.this.connStatus)) {
                                loadingProgress.setVisibility(View.VISIBLE);
                                onlineLayout.setVisibility(View.VISIBLE);
                                playImage.setVisibility(View.GONE);
                                if (softMonitor != null) {
                                    softMonitor.deattachCamera();
                                }

                                if (hardMonitor != null) {
                                    hardMonitor.deattachCamera();
                                }

                                DvrLiveViewActivity.this.cancelLiveTimeout();
                                DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.liveTimeoutRunnable, 1800000L);
                                // A delay of 0 runs startShow and attachCamera through the handler
                                // queue after this click handler has returned.
                                DvrLiveViewActivity.this.messageHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (NewMultiViewActivity.isRunSoft) {
                                            DvrLiveViewActivity.this.camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                                            softMonitor.attachCamera(camera, channelIndex);
                                        } else {
                                            DvrLiveViewActivity.this.camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                                            hardMonitor.attachCamera(camera, channelIndex);
                                        }

                                    }
                                }, 0L);
                            } else if (getText(R.string.connstus_wrong_password).toString().equals(DvrLiveViewActivity.this.connStatus)) {
                                // The entered text, empty included, replaces View_Password in
                                // memory and in the database row found by DBID. The camera then
                                // disconnects and connects again with it.
                                final AlertDialog adlg = (new AlertDialog.Builder(new ContextThemeWrapper(DvrLiveViewActivity.this, R.style.HoloAlertDialog))).create();
                                adlg.setIcon(android.R.drawable.ic_menu_preferences);
                                LayoutInflater inflater = adlg.getLayoutInflater();
                                View view = inflater.inflate(R.layout.modify_dev_password, null);
                                adlg.setView(view);
                                TextView tvTitle = (TextView) view.findViewById(R.id.txt_titiletip);
                                tvTitle.setText(DvrLiveViewActivity.this.getText(R.string.txt_input_password));
                                final EditText edInput = (EditText) view.findViewById(R.id.edtText);
                                Button btnOK = (Button) view.findViewById(R.id.btnOK);
                                Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
                                btnOK.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        String strPassword = edInput.getText().toString();
                                        DvrLiveViewActivity.this.deviceInfo.View_Password = strPassword;
                                        DatabaseManager databaseManager = new DatabaseManager(DvrLiveViewActivity.this);
                                        databaseManager.updateDeviceInfoByDBID(DvrLiveViewActivity.this.deviceInfo.DBID, DvrLiveViewActivity.this.deviceInfo.UID, DvrLiveViewActivity.this.deviceInfo.NickName, "", "", DvrLiveViewActivity.this.deviceInfo.View_Account, DvrLiveViewActivity.this.deviceInfo.View_Password, DvrLiveViewActivity.this.deviceInfo.EventNotification, DvrLiveViewActivity.this.deviceInfo.ChannelIndex);
                                        DvrLiveViewActivity.this.camera.disconnect();
                                        DvrLiveViewActivity.this.camera.connect(DvrLiveViewActivity.this.deviceInfo.UID);
                                        adlg.dismiss();
                                    }
                                });
                                btnCancel.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        adlg.dismiss();
                                    }
                                });
                                adlg.show();
                            } else if (DvrLiveViewActivity.this.camera != null) {
                                // Any other status, such as disconnected, unknown device or
                                // timeout, drops the monitors and connects again from a posted
                                // Runnable.
                                DvrLiveViewActivity.this.camera.disconnect();
                                if (softMonitor != null) {
                                    softMonitor.deattachCamera();
                                }

                                if (hardMonitor != null) {
                                    hardMonitor.deattachCamera();
                                }

                                DvrLiveViewActivity.this.messageHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        DvrLiveViewActivity.this.camera.disconnect();
                                        DvrLiveViewActivity.this.camera.connect(uid);
                                    }
                                }, 0L);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Single dispatcher for three kinds of codes: Camera connection states from
        // receiveSessionInfo and receiveChannelInfo, codes 95 to 99 posted by this class's own
        // callbacks, and I/O control types from receiveIOCtrlData. They share one switch, so a new
        // code must not equal any existing case value.
        this.messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // Missing extras fall back to defaults: avChannel 0, ret -1, listenRet false and
                // data null. Cases that read param rely on receiveIOCtrlData having filled it.
                final int avChannel = bundle.getInt("avChannel");
                final byte[] param = bundle.getByteArray("data");
                int starChannelRet = bundle.getInt("ret", -1);
                Boolean starListenRet = bundle.getBoolean("listenRet", false);
                // Filled by IOTC_Session_Check only in case 99; other cases ignore it.
                final St_SInfo SInfo = new St_SInfo();
                switch (msg.what) {
                    case Camera.CONNECTION_STATE_CONNECTING:
                        Debug_Log.i("DvrLiveViewActivity", "==== CONNECTION_STATE_CONNECTING run ==== ");
                        // The live UI is torn down before the check. Even when session and channel
                        // are already up, the buttons end disabled and only the status text stays
                        // as it was.
                        DvrLiveViewActivity.this.deinitLiveUI();
                        if (camera.isSessionConnected() && camera.isChannelConnected(DvrLiveViewActivity.this.channelIndex)) {
                            return;
                        }
                        connStatus = getText(R.string.connstus_connecting).toString();
                        if (connectionButton != null) {
                            connectionButton.setText(DvrLiveViewActivity.this.connStatus);
                            connectionButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        DvrLiveViewActivity.this.setLiveBgUI(DvrLiveViewActivity.this.connStatus);
                        return;
                    case Camera.CONNECTION_STATE_CONNECTED:
                        // Any CONNECTED report stops the reconnect loop, but only a report for the
                        // current channel with session and channel both up marks the device
                        // connected. Session-level reports carry no avChannel and read as 0. For
                        // channelIndex above 0 they reach the else branch, which starts channel 0
                        // if needed and then the current channel. Channel 0 is also the one the
                        // rename request is sent on.
                        DvrLiveViewActivity.this.cancelReconnect();
                        Debug_Log.i("DvrLiveViewActivity", "==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = " + DvrLiveViewActivity.isAutoRunLive);
                        if (camera.isSessionConnected() && avChannel == channelIndex && camera.isChannelConnected(DvrLiveViewActivity.this.channelIndex)) {
                            DvrLiveViewActivity.this.syncAudioFormat();
                            connStatus = getText(R.string.connstus_connected).toString();
                            if (connectionButton != null) {
                                connectionButton.setText(DvrLiveViewActivity.this.connStatus);
                                connectionButton.setBackgroundResource(R.drawable.btn_corners_online);
                            }

                            // With isAutoRunLive the flag is consumed here and streaming starts
                            // with the overlay hidden. Otherwise setLiveBgUI shows the play button
                            // and the cached thumbnail.
                            if (DvrLiveViewActivity.isAutoRunLive) {
                                DvrLiveViewActivity.isAutoRunLive = false;

                                onlineLayout.setVisibility(View.GONE);


                                if (softMonitor != null) {
                                    softMonitor.deattachCamera();
                                }

                                if (hardMonitor != null) {
                                    hardMonitor.deattachCamera();
                                }

                                DvrLiveViewActivity.this.cancelLiveTimeout();
                                DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.liveTimeoutRunnable, 1800000L);
                                DvrLiveViewActivity.this.messageHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (NewMultiViewActivity.isRunSoft) {
                                            DvrLiveViewActivity.this.camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                                            softMonitor.attachCamera(camera, channelIndex);
                                        } else {
                                            DvrLiveViewActivity.this.camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                                            hardMonitor.attachCamera(camera, channelIndex);
                                        }

                                    }
                                }, 0L);
                            } else {
                                DvrLiveViewActivity.this.setLiveBgUI(DvrLiveViewActivity.this.connStatus);
                            }
                            return;
                        } else {
                            if (camera.isSessionConnected()) {
                                if (!camera.isChannelConnected(0)) {
                                    camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                                }

                                camera.start(DvrLiveViewActivity.this.channelIndex, deviceInfo.View_Account, deviceInfo.View_Password);
                            }
                            return;
                        }
                    // Disconnected, unknown device, timeout and connect failure all show the
                    // connstus_disconnect text. Only a wrong password gets its own text, and that
                    // text makes an overlay tap open the password prompt.
                    case Camera.CONNECTION_STATE_DISCONNECTED:
                        DvrLiveViewActivity.this.deinitLiveUI();
                        connStatus = getText(R.string.connstus_disconnect).toString();
                        if(connectionButton != null) {
                            connectionButton.setText(DvrLiveViewActivity.this.connStatus);
                            connectionButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        DvrLiveViewActivity.this.setLiveBgUI(DvrLiveViewActivity.this.connStatus);
                        return;
                    case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
                        DvrLiveViewActivity.this.deinitLiveUI();
                        connStatus = getText(R.string.connstus_disconnect).toString();
                        if (connectionButton != null) {
                            connectionButton.setText(DvrLiveViewActivity.this.connStatus);
                            connectionButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        DvrLiveViewActivity.this.setLiveBgUI(DvrLiveViewActivity.this.connStatus);
                        return;
                    case Camera.CONNECTION_STATE_WRONG_PASSWORD:
                        DvrLiveViewActivity.this.deinitLiveUI();
                        connStatus = getText(R.string.connstus_wrong_password).toString();
                        if(connectionButton != null) {
                            connectionButton.setText(DvrLiveViewActivity.this.connStatus);
                            connectionButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        DvrLiveViewActivity.this.setLiveBgUI(DvrLiveViewActivity.this.connStatus);
                        return;
                    case Camera.CONNECTION_STATE_TIMEOUT:
                        DvrLiveViewActivity.this.deinitLiveUI();
                        connStatus = getText(R.string.connstus_disconnect).toString();
                        if (connectionButton != null) {
                            connectionButton.setText(DvrLiveViewActivity.this.connStatus);
                            connectionButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        DvrLiveViewActivity.this.setLiveBgUI(DvrLiveViewActivity.this.connStatus);
                        return;
                    case Camera.CONNECTION_STATE_CONNECT_FAILED:
                        DvrLiveViewActivity.this.deinitLiveUI();
                        connStatus = getText(R.string.connstus_disconnect).toString();
                        if (connectionButton != null) {
                            connectionButton.setText(DvrLiveViewActivity.this.connStatus);
                            connectionButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                        }
                        DvrLiveViewActivity.this.setLiveBgUI(DvrLiveViewActivity.this.connStatus);
                        return;
                    // Refreshes, when debug output is on, the session id, AV index, last I/O
                    // control type and result. Posted by the three debug callbacks.
                    case 95:
                        if (Debug_Log.isDebug) {
                            if (DvrLiveViewActivity.this.sidText != null) {
                                DvrLiveViewActivity.this.sidText.setText(String.valueOf(DvrLiveViewActivity.this.camera.debugSID) + "," + String.valueOf(DvrLiveViewActivity.this.camera.debugavIndex) + "  ");
                            }

                            if (DvrLiveViewActivity.this.cmdText != null) {
                                DvrLiveViewActivity.this.cmdText.setText(String.valueOf(DvrLiveViewActivity.this.camera.debugavIOType) + "," + String.valueOf(DvrLiveViewActivity.this.camera.debugavIOret) + "  ");
                            }
                        }
                        return;
                    // Message 96 from retStartListen. Only a success while a listen is pending
                    // switches the sound button on and cancels stopListenRunnable. A failure is
                    // left for that Runnable to report once its 5 seconds run out.
                    case 96:
                        Debug_Log.i("DvrLiveViewActivity", "==== START_LISTEN_RET run ==== starListenRet = " + starListenRet);
                        if (DvrLiveViewActivity.this.isListenPending && starListenRet) {
                            DvrLiveViewActivity.this.isListenPending = false;
                            recordingProgress.setVisibility(View.GONE);
                            btnSound.setEnabled(true);
                            DvrLiveViewActivity.this.cancelStopListen();
                            if(frameMode == FrameMode.PORTRAIT) {
                                DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_tb_sound_h);
                            }else{
                                DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_lv_sound_s_h);
                            }
                            isListening = true;
                        }
                        return;
                    // Message 97 from retStartChannel. The spinner and talk button are restored
                    // either way. A negative result turns talk off and shows a tip for 2 seconds:
                    // the format tip for -99, the channel-creation tip otherwise. A non-negative
                    // result shows the talking drawable and clears isSpeakerActive, so a later
                    // rotation restarts talk.
                    case 97:
                        Debug_Log.i("DvrLiveViewActivity", "==== START_CHANNEL_RET run ==== starChannelRet = " + starChannelRet);
                        recordingProgress.setVisibility(View.GONE);
                        btnSpeaker.setEnabled(true);
                        if (starChannelRet < 0) {
                            isSpeaking = false;
                            if (frameMode == FrameMode.PORTRAIT) {
                                btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                            } else {
                                btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                            }

                            if (starChannelRet == -99) {
                                DvrLiveViewActivity.this.tipText.setText(getText(R.string.recording_tips_format));
                            } else {
                                DvrLiveViewActivity.this.tipText.setText(getText(R.string.tips_failed_create_channel));
                            }

                            DvrLiveViewActivity.this.tipText.setVisibility(View.VISIBLE);
                            DvrLiveViewActivity.this.cancelTipHide();
                            DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.hideTipRunnable, 2000L);
                        } else {
                            if (frameMode == FrameMode.PORTRAIT) {
                                btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
                            } else {
                                btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
                            }

                            isSpeakerActive = false;
                            isSpeaking = true;
                        }
                        return;
                    // Message 98, posted after the media scanner has processed a snapshot.
                    case 98:
                        DvrLiveViewActivity.this.tipText.setText(getText(R.string.tips_snapshot_ok));
                        DvrLiveViewActivity.this.tipText.setVisibility(View.VISIBLE);
                        DvrLiveViewActivity.this.cancelTipHide();
                        DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.hideTipRunnable, 2000L);
                        return;
                    // Message 99 from receiveFrameInfo. With Debug_Log.isDebug set, the full
                    // statistics panel is filled from the fields receiveFrameInfo stored.
                    // Otherwise only the resolution line shows, and its text is set only once the
                    // live UI is ready.
                    case 99:
                        Debug_Log.i("DvrLiveViewActivity", "\n==== txtResolution : " + DvrLiveViewActivity.this.videoWidth + "x" + DvrLiveViewActivity.this.videoHeight + "\n==== AudioInputCodecId audioformat : " + String.format("AIN : 0x%02X", new Object[] { camera.getAudioInputCodecId(channelIndex)}) + "\n==== AudioOutputCodecId " + String.format("AOUT : 0x%02X", new Object[] { camera.getAudioOutputCodecId(channelIndex)}) + "\n==== VideoCodecId run ==== " + String.format("VOUT : 0x%02X", new Object[] { camera.getVideoCodecId(channelIndex)}));

                        if (Debug_Log.isDebug) {
                            // Fills SInfo for the session returned by getMSID; its Mode and
                            // NatType feed the connection line below.
                            IOTCAPIs.IOTC_Session_Check(DvrLiveViewActivity.this.camera.getMSID(), SInfo);
                            DvrLiveViewActivity.this.resolutionHintText.setVisibility(View.GONE);
                            DvrLiveViewActivity.this.cameraInfoLayout.setVisibility(View.VISIBLE);
                            if (DvrLiveViewActivity.this.isLiveUiReady && DvrLiveViewActivity.this.resolutionText != null) {
                                DvrLiveViewActivity.this.resolutionText.setText(String.valueOf(DvrLiveViewActivity.this.videoWidth) + "x" + String.valueOf(DvrLiveViewActivity.this.videoHeight) + "  ");
                            }

                            if (frameRateText != null) {
                                frameRateText.setText(String.valueOf(DvrLiveViewActivity.this.frameRate) + "  ");
                            }

                            if (DvrLiveViewActivity.this.bitRateText != null) {
                                DvrLiveViewActivity.this.bitRateText.setText(String.valueOf(DvrLiveViewActivity.this.bitRate) + "Kbps");
                            }

                            if (DvrLiveViewActivity.this.onlineNumberText != null) {
                                DvrLiveViewActivity.this.onlineNumberText.setText(String.valueOf(DvrLiveViewActivity.this.onlineNumber) + "  ");
                            }

                            if (DvrLiveViewActivity.this.sidText != null) {
                                DvrLiveViewActivity.this.sidText.setText(String.valueOf(DvrLiveViewActivity.this.camera.debugSID) + "," + String.valueOf(DvrLiveViewActivity.this.camera.debugavIndex) + "  ");
                            }

                            if (DvrLiveViewActivity.this.cmdText != null) {
                                DvrLiveViewActivity.this.cmdText.setText(String.valueOf(DvrLiveViewActivity.this.camera.debugavIOType) + "," + String.valueOf(DvrLiveViewActivity.this.camera.debugavIOret) + "  ");
                            }

                            if (DvrLiveViewActivity.this.frameCountText != null) {
                                DvrLiveViewActivity.this.frameCountText.setText(String.valueOf(DvrLiveViewActivity.this.lastFrameCount) + "  ");
                            }

                            if (DvrLiveViewActivity.this.incompleteFrameCountText != null) {
                                DvrLiveViewActivity.this.incompleteFrameCountText.setText(String.valueOf(DvrLiveViewActivity.this.incompleteFrameCount) + "  ");
                            }

                            if (DvrLiveViewActivity.this.connectionModeText != null) {
                                // getConnectionModeText gets -1, the none text, when there is no
                                // camera; otherwise it gets the mode from SInfo.
                                DvrLiveViewActivity.this.connectionModeText.setText(DvrLiveViewActivity.this.getConnectionModeText(DvrLiveViewActivity.this.camera != null ? (int) SInfo.Mode : -1) + " C: " + IOTCAPIs.IOTC_Get_Nat_Type() + ", D: " + SInfo.NatType + ",R" + camera.getbResend() + "   ");
                            }

                            if (DvrLiveViewActivity.this.codecText != null) {
                                DvrLiveViewActivity.this.codecText.setText(NewMultiViewActivity.isRunSoft ? " SW" : " HW");
                            }
                        } else {
                            DvrLiveViewActivity.this.resolutionHintText.setVisibility(View.VISIBLE);
                            DvrLiveViewActivity.this.cameraInfoLayout.setVisibility(View.GONE);
                            if (DvrLiveViewActivity.this.isLiveUiReady && DvrLiveViewActivity.this.resolutionHintText != null) {
                                DvrLiveViewActivity.this.resolutionHintText.setText(String.valueOf(DvrLiveViewActivity.this.videoWidth) + "x" + String.valueOf(DvrLiveViewActivity.this.videoHeight) + "   ");
                            }
                        }

                        return;
                    // The first four bytes are a little-endian result, so bytes 00 00 00 00 give
                    // 0. Only 0 highlights the quality the user picked.
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP: {
                        byte[] resultBytes = new byte[4];
                        System.arraycopy(param, 0, resultBytes, 0, 4);
                        int result = Packet.byteArrayToInt_Little(resultBytes);
                        Debug_Log.i("DvrLiveViewActivity", " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + result);
                        if (result == 0) {
                            DvrLiveViewActivity.this.updateQualityButtons(DvrLiveViewActivity.this.videoQuality);
                        }

                        return;
                    }
                    // The quality code is the byte at offset 4. It is stored and shown even when
                    // it is not 1, 3 or 5, in which case updateQualityButtons highlights MIN.
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP: {
                        byte quality = param[4];
                        Debug_Log.i("DvrLiveViewActivity", " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + quality);
                        DvrLiveViewActivity.this.videoQuality = quality;
                        DvrLiveViewActivity.this.updateQualityButtons(quality);
                        return;
                    }
                    // Bytes 0 to 3 and 4 to 7 are little-endian channel and audio format; byte 8
                    // is only logged. The format is saved in deviceInfo and in the database by
                    // UID, then pushed to the camera through syncAudioFormat.
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP: {
                        int ch = Packet.byteArrayToInt_Little(param, 0);
                        int audioformat = Packet.byteArrayToInt_Little(param, 4);
                        Debug_Log.i("DvrLiveViewActivity", "==== setAudioInputCodecId ==== ch = " + ch + " audioformat = " + audioformat + " sample = " + param[8]);
                        DvrLiveViewActivity.this.deviceInfo.AudioFormat = audioformat;
                        DatabaseManager dbManager = new DatabaseManager(DvrLiveViewActivity.this);
                        dbManager.updateDeviceAudioFormat(DvrLiveViewActivity.this.camera.getUID(), audioformat);
                        DvrLiveViewActivity.this.syncAudioFormat();
                        return;
                    }
                    // Clears the 20-second timeout and the loading view whether or not a change is
                    // pending. Result 0 stores the new password and reconnects; pressing OK then
                    // sets isAutoRunLive and clicks the overlay, whose handler acts on the new
                    // connection status. Any other result puts currentPassword back into
                    // newPassword and shows a tip.
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP: {
                        DvrLiveViewActivity.this.cancelConnectTimeout();
                        DvrLiveViewActivity.this.loadingLayout.setVisibility(View.GONE);
                        if (DvrLiveViewActivity.this.isChangingPassword) {
                            byte[] resultBytes = new byte[4];
                            System.arraycopy(param, 0, resultBytes, 0, 4);
                            int result = Packet.byteArrayToInt_Little(resultBytes);
                            Debug_Log.i("DvrLiveViewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + result);
                            if (result == 0) {
                                DvrLiveViewActivity.this.deviceInfo.View_Password = DvrLiveViewActivity.this.newPassword;
                                DatabaseManager dbManager = new DatabaseManager(DvrLiveViewActivity.this);
                                dbManager.updateDeviceLocalPW(DvrLiveViewActivity.this.deviceInfo.UID, DvrLiveViewActivity.this.newPassword);
                                DvrLiveViewActivity.this.camera.disconnect();
                                DvrLiveViewActivity.this.camera.connect(DvrLiveViewActivity.this.deviceInfo.UID);
                                final Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txt_Change_Password_Success).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                                okDialog.setCanceledOnTouchOutside(false);
                                okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                okDialog.show();
                                Button leftBtn = (Button) okDialog.findViewById(R.id.btnSingle);
                                leftBtn.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        okDialog.dismiss();
                                        DvrLiveViewActivity.isAutoRunLive = true;
                                        DvrLiveViewActivity.this.onlineLayout.performClick();
                                    }
                                });
                            } else {
                                DvrLiveViewActivity.this.newPassword = currentPassword;
                                Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                                okDialog.setCanceledOnTouchOutside(false);
                                okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                okDialog.show();
                            }
                        }

                        return;
                    }
                    case 1089:
                        Packet.byteArrayToInt_Little(param, 0);
                        return;
                    case 1091:
                        Packet.byteArrayToInt_Little(param, 0);
                        Packet.byteArrayToInt_Little(param, 4);
                        return;
                    // The response body is not read. Any SET_CHANNEL_NAME_RESP applies
                    // newChannelName to the title, channelInfo, the first matching entry of
                    // channelList and that entry's database row.
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNEL_NAME_RESP:
                        DvrLiveViewActivity.this.channelName = DvrLiveViewActivity.this.newChannelName;
                        DvrLiveViewActivity.this.titleText.setText(DvrLiveViewActivity.this.channelName);
                        DvrLiveViewActivity.this.channelInfo.setChannelName(DvrLiveViewActivity.this.channelName);
                        for (int i = 0; i < DvrLiveViewActivity.this.channelList.size(); i++) {
                            if (DvrLiveViewActivity.this.channelList.get(i).ChannelIndex == DvrLiveViewActivity.this.channelIndex) {
                                DvrLiveViewActivity.this.channelList.get(i).ChannelName = DvrLiveViewActivity.this.channelName;
                                new DatabaseManager(DvrLiveViewActivity.this).updateChannelInfoByUID(DvrLiveViewActivity.this.uid, DvrLiveViewActivity.this.channelList.get(i).ChannelIndex, DvrLiveViewActivity.this.channelList.get(i).MonitorIndex, DvrLiveViewActivity.this.channelList.get(i).ChannelName);
                                break;
                            }
                        }
                        return;
                    default:
                        return;
                }

            }
        };
        // Shows a timeout toast and leaves live view through exitLive(1); cancelFrameTimeout
        // removes it from the queue.
        this.frameTimeoutRunnable = new Runnable() {
            public void run() {
                Debug_Log.i("DvrLiveViewActivity", "==== delayRunIframe Run ====");
                Toast.makeText(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
                DvrLiveViewActivity.this.exitLive(1);
            }
        };
        // Prompt shown 30 minutes after streaming was started or restarted. right_click stops and
        // restarts the stream on the current decoder and schedules the next prompt; left_click
        // leaves live view.
        this.liveTimeoutRunnable = new Runnable() {
            public void run() {
                Debug_Log.i("DvrLiveViewActivity", "==== delayRun30Min Run ====");
                final Custom_Dialog_Edit timeoutDialog = new Custom_Dialog_Edit(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txtliveview).toString(), DvrLiveViewActivity.this.getText(R.string.btnNo).toString(), DvrLiveViewActivity.this.getText(R.string.btnYes).toString(), false);
                timeoutDialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
                    public void right_click() {
                        timeoutDialog.dismiss();
                        if (camera != null) {
                            DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    camera.stopShow(channelIndex);
                                    if (NewMultiViewActivity.isRunSoft) {
                                        DvrLiveViewActivity.this.camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                                        softMonitor.setMonitorBackgroundColor(-1);
                                        softMonitor.attachCamera(camera, channelIndex);
                                    } else {
                                        DvrLiveViewActivity.this.camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                                        hardMonitor.attachCamera(DvrLiveViewActivity.this.camera, channelIndex);
                                    }

                                }
                            });
                        }

                        // The next prompt is queued from inside the callback, so prompts keep
                        // following every 30 minutes while the user continues.
                        DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.liveTimeoutRunnable, 1800000L);
                    }

                    public void left_click() {
                        timeoutDialog.dismiss();
                        DvrLiveViewActivity.this.exitLive(0);
                    }
                });
                timeoutDialog.show();
            }
        };
        this.hideTipRunnable = new Runnable() {
            public void run() {
                Debug_Log.i("DvrLiveViewActivity", "==== delayRun Run ====");
                DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DvrLiveViewActivity.this.tipText.setVisibility(View.GONE);
                    }
                });
            }
        };
        // Runs 5 seconds after startListeningWithUI unless a successful message 96 cancels it
        // first. It turns listening off, restores the sound button for the current frameMode,
        // hides the spinner and shows the no-audio tip for 2 seconds.
        this.stopListenRunnable = new Runnable() {
            public void run() {
                Debug_Log.i("DvrLiveViewActivity", "==== delayRunStartListen Run ====");
                DvrLiveViewActivity.this.isListening = false;
                DvrLiveViewActivity.this.camera.stopListening(DvrLiveViewActivity.this.channelIndex);
                if (DvrLiveViewActivity.this.frameMode == FrameMode.PORTRAIT) {
                    DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                } else {
                    DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
                }

                DvrLiveViewActivity.this.btnSound.setEnabled(true);
                DvrLiveViewActivity.this.recordingProgress.setVisibility(View.GONE);
                DvrLiveViewActivity.this.tipText.setText(getText(R.string.txt_no_audio));
                DvrLiveViewActivity.this.tipText.setVisibility(View.VISIBLE);
                DvrLiveViewActivity.this.cancelTipHide();
                DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.hideTipRunnable, 2000L);
            }
        };
        // Closes the quality menu 2 seconds after it was opened, if it is still open.
        this.hideQvgaRunnable = new Runnable() {
            public void run() {
                Debug_Log.i("DvrLiveViewActivity", "==== delayRunQVGA Run ====");
                DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (DvrLiveViewActivity.this.isQvga) {
                            DvrLiveViewActivity.this.videoQualityLayout.setVisibility(View.GONE);
                            DvrLiveViewActivity.this.btnQvga.setBackgroundResource(R.drawable.btn_qvga_switch);
                            DvrLiveViewActivity.this.isQvga = false;
                        }

                    }
                });
            }
        };
        // Retries the connection every 500 ms until the session reports connected or the
        // activity is destroyed.
        this.reconnectRunnable = new Runnable() {
            public void run() {
                Debug_Log.i("DvrLiveViewActivity", "==== delayRunConnect Run ====");
                DvrLiveViewActivity.this.camera.connect(DvrLiveViewActivity.this.uid);
                DvrLiveViewActivity.this.messageHandler.postDelayed(this, 500L);
            }
        };
        // Fires 20 seconds after a password change is submitted if no SETPASSWORD response has
        // cleared it. It hides the spinner and loading view and shows a timeout dialog.
        this.connectTimeoutRunnable = new Runnable() {
            public void run() {
                Debug_Log.i("DvrLiveViewActivity", "==== delayRunDlg Run ====");
                DvrLiveViewActivity.this.isProgressShown = false;
                DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DvrLiveViewActivity.this.loadingProgress.setVisibility(View.GONE);
                        DvrLiveViewActivity.this.loadingLayout.setVisibility(View.GONE);
                    }
                });
                Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txtTimeout).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                okDialog.setCanceledOnTouchOutside(false);
                okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                okDialog.show();
            }
        };
    }

    /**
     * Called by the camera once a snapshot file is written. The path is scanned as an image, and
     * message 98 is posted from the scan callback, so the success tip appears only after the scan
     * has finished.
     */
    public void OnSnapshotComplete() {
        MediaScannerConnection.scanFile(this, new String[]{this.snapshotPath.toString()}, new String[]{"image/*"}, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Debug_Log.i("ExternalStorage", "Scanned " + path + ":");
                Debug_Log.i("ExternalStorage", "-> uri=" + uri);
                Message retMsg = DvrLiveViewActivity.this.messageHandler.obtainMessage();
                retMsg.what = 98;
                DvrLiveViewActivity.this.messageHandler.sendMessage(retMsg);
            }
        });
    }

    /**
     * Opens the password change dialog. Checks run in this order: all fields filled, old matches
     * currentPassword, new equals confirm, new differs from old, then new is 6 to 20 characters
     * and passes Util.isMuxCharNum. Comparisons but new against confirm ignore case. Each failure
     * closes the dialog, cancels the 20-second timeout and shows a tip.
     */
    public void clickyes(int i) {
        Debug_Log.i("DvrLiveViewActivity", "==== clickyes ====");
        // Clears any earlier pending change, so a late SETPASSWORD response is ignored until a new
        // request goes out.
        this.isChangingPassword = false;
        this.currentPassword = this.deviceInfo.View_Password;
        final AlertDialog adlg = (new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog))).create();
        adlg.setIcon(android.R.drawable.ic_menu_preferences);
        LayoutInflater inflater = adlg.getLayoutInflater();
        View view = inflater.inflate(R.layout.modify_security_code, null);
        adlg.setView(view);
        adlg.setCanceledOnTouchOutside(false);
        final EditText edOldPassword = (EditText) view.findViewById(R.id.edtOldPassword);
        final EditText edNewPassword = (EditText) view.findViewById(R.id.edtNewPassword);
        final EditText edConfirmPassword = (EditText) view.findViewById(R.id.edtConfirmPassword);
        Button btnOK = (Button) view.findViewById(R.id.btnOK);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The loading view and the 20-second timeout are armed before validation; each
                // rejecting branch below undoes both before showing its tip.
                DvrLiveViewActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                DvrLiveViewActivity.this.cancelConnectTimeout();
                DvrLiveViewActivity.this.messageHandler.postDelayed(DvrLiveViewActivity.this.connectTimeoutRunnable, 20000L);
                String edOldPW = edOldPassword.getText().toString();
                String edNewPW = edNewPassword.getText().toString();
                String edConfirmPW = edConfirmPassword.getText().toString();
                Debug_Log.i("DvrLiveViewActivity", "==== CheckPw easy password ====");
                if (edOldPW.length() != 0 && edNewPW.length() != 0 && edConfirmPW.length() != 0) {
                    if (!edOldPW.equalsIgnoreCase(DvrLiveViewActivity.this.currentPassword)) {
                        DvrLiveViewActivity.this.cancelConnectTimeout();
                        DvrLiveViewActivity.this.loadingLayout.setVisibility(View.GONE);
                        adlg.dismiss();
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_old_password_is_wrong).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else if (!edNewPW.equals(edConfirmPW)) {
                        DvrLiveViewActivity.this.cancelConnectTimeout();
                        DvrLiveViewActivity.this.loadingLayout.setVisibility(View.GONE);
                        adlg.dismiss();
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else if (edOldPW.equalsIgnoreCase(edConfirmPW)) {
                        // Reached only when new and confirm are equal, so this branch fires when
                        // old and new match, ignoring case.
                        DvrLiveViewActivity.this.cancelConnectTimeout();
                        DvrLiveViewActivity.this.loadingLayout.setVisibility(View.GONE);
                        adlg.dismiss();
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_old_password_is_sametonewpwd).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else if (edNewPW.length() < 6 || edNewPW.length() > 20 || !Util.isMuxCharNum(edNewPW)) {
                        DvrLiveViewActivity.this.cancelConnectTimeout();
                        DvrLiveViewActivity.this.loadingLayout.setVisibility(View.GONE);
                        adlg.dismiss();
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txt_Change_Password).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else {
                        // With no camera the dialog closes, but the loading view stays until
                        // connectTimeoutRunnable fires.
                        if (camera != null) {
                            camera.commandSetPasswordWithOld(edOldPW, edNewPW);
                            DvrLiveViewActivity.this.newPassword = edNewPW;
                            DvrLiveViewActivity.this.isChangingPassword = true;
                            Debug_Log.i("DvrLiveViewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                        }

                        adlg.dismiss();
                    }
                } else {
                    DvrLiveViewActivity.this.cancelConnectTimeout();
                    DvrLiveViewActivity.this.loadingLayout.setVisibility(View.GONE);
                    adlg.dismiss();
                    Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
                    okDialog.setCanceledOnTouchOutside(false);
                    okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    okDialog.show();
                }

            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Cancel closes this activity as well as the dialog.
                DvrLiveViewActivity.this.finish();
                adlg.dismiss();
            }
        });
        adlg.show();
    }

    /**
     * Switches live view to another channel of the same device. The old channel's stream and audio
     * stop and the UI is torn down before channelIndex changes. channelInfo and channelName change
     * only if the new index is in channelList. The channel is started if needed, listening resumes
     * if it was on, and a posted Runnable starts the stream and rebuilds the layout for the
     * orientation.
     */
    public void btn_change_ch(final int mEditChannel) {

        if (softMonitor != null) {
            softMonitor.deattachCamera();

        }

        if (hardMonitor != null) {
            hardMonitor.deattachCamera();
        }

        this.camera.stopShow(channelIndex);
        this.camera.stopListening(channelIndex);
        this.camera.stopSpeaking(channelIndex);
        this.deinitLiveUI();
        onlineLayout.setVisibility(View.GONE);

        // Sleeps 500 ms on the calling thread between stopping the old channel and starting the
        // new one.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("OnSpinStreamItemSelected: " + mEditChannel);

        this.channelIndex = mEditChannel;
        // Tells the camera which channel is now live.
        this.camera.mInLiveChannel = this.channelIndex;
        for (int i = 0; i < this.channelList.size(); i++) {
            if (this.channelIndex == this.channelList.get(i).ChannelIndex) {
                System.out.println("111mSelectedChannel =: " + channelIndex);
                this.channelInfo = this.channelList.get(i);
                this.channelName = this.channelInfo.getChannelName();
                break;
            }
        }

        // Channels are started on demand; a channel that is already connected is reused.
        if(!camera.isChannelConnected(channelIndex)){
            camera.start(this.channelIndex, this.deviceInfo.View_Account, this.deviceInfo.View_Password);
        }

        if (isListening) {
            this.startListeningWithUI(this.camera, this.channelIndex, isListening);
        }
        // The delay of 0 runs this after btn_change_ch has returned. isAutoRunLive is set first so
        // the rebuilt portrait layout hides the overlay.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAutoRunLive = true;
                camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                Configuration mConfiguration = getResources().getConfiguration();
                int ori = mConfiguration.orientation; //获取屏幕方向
                if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                    setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
                } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                    setupPortraitLayout(NewMultiViewActivity.isRunSoft);
                }
            }
        }, 0);
    }

    public void btn_photo(int mEditChannel) {

    }

    public void btn_add_monitor(HashMap<Integer, Boolean> videoChannelMapHash, int displayResolution) {

    }

    /**
     * All setup lives in initFromBundle so that onNewIntent can reuse it for event intents.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug_Log.i("DvrLiveViewActivity", "==== onCreate run ====");
        Bundle bundle = this.getIntent().getExtras();
        this.initFromBundle(bundle);
    }

    /**
     * Binds this activity to the camera, device and channel named by the extras. Camera and device
     * match only when both UID and UUID are equal, ignoring case. The channel list matches on
     * exact UID. The portrait layout is built last.
     */
    private void initFromBundle(Bundle bundle) {
        // The screen is kept on and set to fullscreen, and FLAG_FORCE_NOT_FULLSCREEN is cleared
        // so it cannot override that.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.context = this;
        this.isActive = true;
        this.uid = bundle.getString("dev_uid");
        this.uuid = bundle.getString("dev_uuid");
        this.viewPassword = bundle.getString("view_pwd");
        this.connStatus = bundle.getString("conn_status");
        this.channelIndex = bundle.getInt("camera_channel");
        this.cameraChannel = bundle.getInt("camera_channel", 0);
        this.monitorIndex = bundle.getInt("MonitorIndex", 0);
        this.eventType = bundle.getString("event_type", "");
        Debug_Log.i("DvrLiveViewActivity", "eventType = " + this.eventType);

        for (MyCamera mCamera : InitCamActivity.CameraList) {
            if (this.uid.equalsIgnoreCase(mCamera.getUID()) && this.uuid.equalsIgnoreCase(mCamera.getUUID())) {
                this.camera = mCamera;
                // Marks the camera as live on this channel; exitLive and onPause clear bIsInLive
                // again.
                this.camera.bIsInLive = true;
                this.camera.mInLiveChannel = this.channelIndex;
                this.camera.registerIOTCListener(this);
                break;
            }
        }

        for (DeviceInfo device : NewMultiViewActivity.DeviceList) {
            if (this.uid.equalsIgnoreCase(device.UID) && this.uuid.equalsIgnoreCase(device.UUID)) {
                this.deviceInfo = device;
                break;
            }
        }

        for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++) {
            if (InitCamActivity.AllChannelArrayList.get(i).devUid.equals(this.uid)) {
                this.channelList = InitCamActivity.AllChannelArrayList.get(i).mChannelInfoList;
                for (int j = 0; j < this.channelList.size(); j++) {
                    if (this.channelIndex == this.channelList.get(j).ChannelIndex) {
                        this.channelInfo = this.channelList.get(j);
                        System.out.println("111mSelectedChannel =: " + this.channelIndex);
                        break;
                    }
                }
                break;
            }
        }

        // A non-empty event_type marks the view as opened from an event; that mode also removes
        // any pending frame timeout.
        if (this.eventType.equalsIgnoreCase("")) {
            this.isEventMode = false;
        } else {
            this.cancelFrameTimeout();
            this.isEventMode = true;
        }

        isAutoRunLive = true;
        if (this.camera != null) {
            Debug_Log.i("DvrLiveViewActivity", "==== myCamera != null ====");
            this.camera.registerIOTCListener(this);
            // A disconnect followed by the reconnect loop after 500 ms is forced when the session
            // is down, the view came from an event, or no connection status was passed in.
            if (!this.camera.isSessionConnected() || this.isEventMode
                    || "".equals(this.connStatus)) {
                Debug_Log.i("DvrLiveViewActivity", "==== ! myCamera.isSessionConnected() ====");
                this.camera.disconnect();
                this.messageHandler.postDelayed(reconnectRunnable, 500);
            }
            this.syncAudioFormat();
        }
        this.channelName = this.channelInfo.getChannelName();
        runOnUiThread(new Runnable() {
            public void run() {
                DvrLiveViewActivity.this.setupPortraitLayout(NewMultiViewActivity.isRunSoft);
            }
        });
    }


    /**
     * Pushes the stored audio format to the camera for the current channel when the two differ.
     * Called at start, on connect and after the device reports its format.
     */
    private void syncAudioFormat() {
        if (this.deviceInfo.AudioFormat != this.camera.getAudioInputCodecId(this.channelIndex)) {
            Debug_Log.i("DvrLiveViewActivity", "==== initAudioFormat ====  myCamera.getAudioInputCodecId = " + this.camera.getAudioInputCodecId(this.channelIndex) + " AudioFormat = " + this.deviceInfo.AudioFormat);
            this.camera.setAudioInputCodecId(this.channelIndex, this.deviceInfo.AudioFormat);
        }

    }

    /**
     * A new intent reinitializes only when it carries a non-empty event_type; any other relaunch
     * keeps the current state.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        Boolean mIsOnNew = false;
        this.eventType = bundle.getString("event_type", "");
        mIsOnNew = "".equalsIgnoreCase(this.eventType);
        Debug_Log.i("DvrLiveViewActivity", " onNewIntent mIsOnNew = " + mIsOnNew + " eventType = " + this.eventType);
        if (bundle != null && !mIsOnNew) {
            this.handleEventIntent(intent);
        }

    }

    private void handleEventIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        Debug_Log.i("EventTPNS", "eventToLive");
        if (bundle != null) {
            this.initFromBundle(bundle);
        }

    }

    /**
     * Writes buffer to BitmapPath + BitmapName. The two are joined without a separator, so
     * BitmapPath must end with one, for example "/a/b/" with "x.png". Only the last folder of
     * BitmapPath is created. Errors are printed, and the stream is flushed and closed in finally.
     */
    public void saveMyBitmap(String BitmapPath, String BitmapName, byte[] buffer) {
        FileOutputStream fos = null;

        try {
            File f = new File(BitmapPath);
            if (!f.exists()) {
                f.mkdir();
            }
            f = new File(BitmapPath + BitmapName);
            if (!f.exists()) {
                f.createNewFile();
            }

            fos = new FileOutputStream(f);
            fos.write(buffer);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Runs once per live session, on the first I-frame or size change. It cancels the frame
     * timeout, hides the spinner, enables the controls on the main thread and asks the device for
     * its audio output format and stream quality.
     */
    public void initLiveUI() {
        if (!this.isLiveUiReady) {
            this.isLiveUiReady = true;
            if(!NewMultiViewActivity.isRunSoft) {
                this.hwCheckCount = 0;
            }
            isAutoRunLive = false;
            this.cancelFrameTimeout();
            this.hideProgress();
            this.runOnUiThread(new Runnable() {
                public void run() {
                    onlineLayout.setVisibility(View.GONE);
                    btnRecord.setEnabled(true);
                    btnSound.setEnabled(true);
                    btnSpeaker.setEnabled(true);
                    btnSnapshot.setEnabled(true);
                    btnQvga.setEnabled(true);
                    btnEventList.setEnabled(true);
                }
            });
            this.camera.commandGetAudioOutFormatWithChannel(this.channelIndex);
            this.camera.commandGetQVGAWithChannel(this.channelIndex);
        }

    }

    /**
     * Returns the view to the not-streaming state on the main thread. All action buttons are
     * disabled, every audio, recording and quality flag is cleared, and the overlay is shown.
     */
    public void deinitLiveUI() {
        Debug_Log.i("DvrLiveViewActivity", "==== deinitLiveUI ====");
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (DvrLiveViewActivity.this.isLiveUiReady) {
                    isAutoRunLive = false;
                    DvrLiveViewActivity.this.isLiveUiReady = false;
                }

                DvrLiveViewActivity.this.hideProgress();
                DvrLiveViewActivity.this.recordingProgress.setVisibility(View.GONE);
                if (DvrLiveViewActivity.this.frameMode != FrameMode.PORTRAIT) {
                    DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
                    DvrLiveViewActivity.this.btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                    DvrLiveViewActivity.this.btnSnapshot.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
                    DvrLiveViewActivity.this.btnQvga.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                } else {
                    DvrLiveViewActivity.this.btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    DvrLiveViewActivity.this.btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                    DvrLiveViewActivity.this.btnSnapshot.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
                    DvrLiveViewActivity.this.btnQvga.setBackgroundResource(R.drawable.btn_qvga_switch);
                }

                // stopRecordingUi runs before isRecording is cleared, so a recording in progress
                // is stopped and its timer ended.
                DvrLiveViewActivity.this.stopRecordingUi();
                DvrLiveViewActivity.this.btnRecord.setEnabled(false);
                DvrLiveViewActivity.this.btnSound.setEnabled(false);
                DvrLiveViewActivity.this.btnSpeaker.setEnabled(false);
                DvrLiveViewActivity.this.btnSnapshot.setEnabled(false);
                DvrLiveViewActivity.this.btnQvga.setEnabled(false);
                DvrLiveViewActivity.this.btnFullScreenHard.setEnabled(false);
                DvrLiveViewActivity.this.btnEventList.setEnabled(false);
                DvrLiveViewActivity.this.isListening = false;
                DvrLiveViewActivity.this.isSpeaking = false;
                DvrLiveViewActivity.this.isRecording = false;
                DvrLiveViewActivity.this.isQvga = false;
                DvrLiveViewActivity.this.isSpeakerActive = false;
                DvrLiveViewActivity.this.onlineLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Picks the overlay for a connection status. Connecting shows a spinner. Connected shows the
     * play button with the channel's cached thumbnail. A wrong password shows the unknown icon,
     * and anything else the refresh icon. A null status leaves the overlay unchanged.
     */
    public void setLiveBgUI(String mConnStatus) {
        Debug_Log.i("DvrLiveViewActivity", "==== setLiveBgUI ====");
        if (mConnStatus != null) {
            if (this.getText(R.string.connstus_connecting).toString().equals(mConnStatus)) {
                this.loadingProgress.setVisibility(View.VISIBLE);
                this.onlineLayout.setVisibility(View.VISIBLE);
                this.playImage.setVisibility(View.GONE);
            } else if (this.getText(R.string.connstus_connected).toString().equals(mConnStatus)) {
                btnEventList.setEnabled(true);
                this.onlineLayout.setVisibility(View.VISIBLE);
                this.loadingProgress.setVisibility(View.GONE);
                this.playImage.setImageResource(R.drawable.btn_play);
                this.playImage.setVisibility(View.VISIBLE);
                // Thumbnail path is <external
                // storage>/Thumbnail/<UID>/CH<n>/Snapshot/Snapshot.png. If it is missing or cannot
                // be decoded, the plain background shows and isGetSnapshot is false.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + this.deviceInfo.UID + "/CH" + (this.channelIndex + 1) + "/Snapshot/Snapshot.png");
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        this.deviceInfo.isGetSnapshot = true;
                        this.firstImage.setImageBitmap(bitmap);
                        this.firstImage.setVisibility(View.VISIBLE);
                        this.bgImage.setVisibility(View.GONE);
                        Debug_Log.i("DvrLiveViewActivity", "==== imageView.setImageBitmap(bitmap); ====");
                    } else {
                        this.deviceInfo.isGetSnapshot = false;
                        this.firstImage.setVisibility(View.GONE);
                        this.bgImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.deviceInfo.isGetSnapshot = false;
                    this.firstImage.setVisibility(View.GONE);
                    this.bgImage.setVisibility(View.VISIBLE);
                }
            } else if (this.getText(R.string.connstus_wrong_password).toString().equals(mConnStatus)) {
                this.onlineLayout.setVisibility(View.VISIBLE);
                this.loadingProgress.setVisibility(View.GONE);
                this.firstImage.setVisibility(View.GONE);
                this.bgImage.setVisibility(View.VISIBLE);
                this.playImage.setImageResource(R.drawable.btn_add_device_unknow);
                this.playImage.setVisibility(View.VISIBLE);
            } else {
                this.onlineLayout.setVisibility(View.VISIBLE);
                this.loadingProgress.setVisibility(View.GONE);
                this.firstImage.setVisibility(View.GONE);
                this.bgImage.setVisibility(View.VISIBLE);
                this.playImage.setImageResource(R.drawable.btn_add_device_refresh);
                this.playImage.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Software-decoder callback; frames from another camera or channel are ignored. An I-frame or
     * a change in bitmap size calls initLiveUI. A size change also stores the size and rescales,
     * so a first 640x360 frame, compared with the initial 0x0, rescales at once.
     */
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap, boolean isIFrame) {
        Log.e("", "DEVLOG receiveFrameData: " + isIFrame);
        if (this.camera == camera && avChannel == this.channelIndex) {
            if (isIFrame) {
                this.initLiveUI();
            }

            if(bitmap.getWidth() != this.videoWidth || bitmap.getHeight() != this.videoHeight) {
                this.initLiveUI();
                this.videoWidth = bitmap.getWidth();
                this.videoHeight = bitmap.getHeight();
                this.reScaleMonitor();
                Debug_Log.i("DvrLiveViewActivity", "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + this.videoWidth + " mVideoHeight = " + this.videoHeight);
            }

        }
    }

    /**
     * Hardware-decoder callback. The video size comes from the MediaCodecMonitor rather than the
     * frame, and only an exact MediaCodecMonitor instance is handled. A size change calls
     * initLiveUI and rescales. The full-screen button stays enabled only while the width is
     * non-zero.
     */
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameLength, int frameType, byte[] frameInfo, boolean isIFrame, int codecId) {
        Debug_Log.i("DvrLiveViewActivity", "DEVLOG ==== receiveFrameDataForMediaCodec ==== mVideoWidth = " + this.videoWidth);
        if (this.hardMonitor != null && this.hardMonitor.getClass().equals(MediaCodecMonitor.class)) {
            if(this.videoWidth != ((MediaCodecMonitor)this.hardMonitor).getVideoWidth() || this.videoHeight != ((MediaCodecMonitor)this.hardMonitor).getVideoHeight()) {
                this.initLiveUI();
                this.videoWidth = ((MediaCodecMonitor)this.hardMonitor).getVideoWidth();
                this.videoHeight = ((MediaCodecMonitor)this.hardMonitor).getVideoHeight();
                this.reScaleMonitor();
            }

            if (this.videoWidth != 0 && this.videoWidth != 0) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        DvrLiveViewActivity.this.btnFullScreenHard.setEnabled(true);
                    }
                });
            } else {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        DvrLiveViewActivity.this.btnFullScreenHard.setEnabled(false);
                    }
                });
            }

            // Falls back to software decoding when hardware decoding yields no video size.
            if (this.isLiveUiReady && !this.isHwFrameReady) {
                if (this.videoWidth != 0 && this.videoWidth != 0) {
                    this.isHwFrameReady = true;
                    this.hwCheckCount = 0;
                } else {
                    // Each I-frame at width 0 adds one after this check. After six such I-frames
                    // the count is 6, and the next frame of any kind calls Unavailable. A non-zero
                    // width first marks the decoder ready and stops the count.
                    if (this.hwCheckCount > 5) {
                        Debug_Log.i("DvrLiveViewActivity", "==== checkForHw >5 Run ====");
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                DvrLiveViewActivity.this.Unavailable();
                            }
                        });
                    }

                    if (isIFrame) {
                        ++this.hwCheckCount;
                    }
                }
            }

            if (isIFrame) {
                this.initLiveUI();
            }

        }
    }

    /**
     * Stores the latest statistics and posts message 99, so the panel is refreshed on the main
     * thread.
     */
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount) {
        Log.e("", "DEVLOG receiveFrameInfo");
        if (this.camera == camera && avChannel == this.channelIndex) {
            this.mRecvFPS = frameCount - this.lastFrameCount;
            this.frameRate = frameRate;
            this.bitRate = bitRate;
            this.onlineNumber = onlineNumber;
            this.lastFrameCount = frameCount;
            this.incompleteFrameCount = incompleteFrameCount;
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = 99;
            retMsg.setData(bundle);
            this.messageHandler.sendMessage(retMsg);
            Log.e("DvrLiveViewActivity", "==== receiveFrameInfo ==== mVideoWidth = " + this.videoWidth + " mVideoHeight = " + this.videoHeight + " frameRate = " + frameRate + " mVideoBPS = " + this.bitRate + " mRecvFPS = " + this.mRecvFPS);
        }
    }

    /**
     * The result code becomes the message code directly, so it lands on the connection-state
     * cases. The bundle carries no avChannel, which the handler reads as 0.
     */
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Debug_Log.i("DvrLiveViewActivity", "==== receiveSessionInfo ==== stat = " + resultCode);
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = resultCode;
            retMsg.setData(bundle);
            this.messageHandler.sendMessage(retMsg);
        }
    }

    /**
     * Like receiveSessionInfo, but only for the current channel, with avChannel attached for the
     * CONNECTED check.
     */
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        Debug_Log.i("DvrLiveViewActivity", "==== receiveChannelInfo ==== chanel = " + avChannel);
        if (camera == this.camera && avChannel == this.channelIndex) {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = resultCode;
            retMsg.setData(bundle);
            this.messageHandler.sendMessage(retMsg);
        }
    }

    /**
     * Forwards every I/O control reply from this camera, whatever its channel, with its type as
     * the message code and the payload under "data".
     */
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Debug_Log.i("DvrLiveViewActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
        if (this.camera == camera) {
            this.hideProgress();
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            bundle.putByteArray("data", data);
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = avIOCtrlMsgType;
            retMsg.setData(bundle);
            this.messageHandler.sendMessage(retMsg);
        }
    }

    /**
     * Talk start result, passed on as message 97 with the code under "ret".
     */
    public void retStartChannel(Camera camera, int avChannel, int starChannelRet) {
        Debug_Log.i("DvrLiveViewActivity", "==== retStartChannel ==== ret = " + starChannelRet);
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("ret", starChannelRet);
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = 97;
            retMsg.setData(bundle);
            this.messageHandler.sendMessage(retMsg);
        }

    }

    /**
     * Listen start result, passed on as message 96 with the flag under "listenRet".
     */
    public void retStartListen(Camera camera, int avChannel, Boolean starListenRet) {
        Debug_Log.i("DvrLiveViewActivity", "==== retStartListen ==== ret = " + starListenRet);
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("listenRet", starListenRet);
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = 96;
            retMsg.setData(bundle);
            this.messageHandler.sendMessage(retMsg);
        }

    }

    /**
     * This and the next two debug hooks all post message 95, which refreshes the debug fields.
     */
    public void debugSessionInfo(Camera camera, int avIndex) {
        if (this.camera == camera) {
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = 95;
            this.messageHandler.sendMessage(retMsg);
        }

    }

    public void debugChannelInfo(Camera camera, int avIndex, int avIOType) {
        if(this.camera == camera) {
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = 95;
            this.messageHandler.sendMessage(retMsg);
        }

    }

    public void debugIOCtrlData(Camera camera, int avIndex, int avIOType, int avIORet, byte[] avIOData) {
        if(this.camera == camera) {
            Message retMsg = this.messageHandler.obtainMessage();
            retMsg.what = 95;
            this.messageHandler.sendMessage(retMsg);
        }

    }

    /**
     * Switches to software decoding when the hardware decoder gives no video size. The choice is
     * saved under "unavailable" in the private CodecSettings preferences. Both monitors are
     * detached, the 30-minute prompt restarts and the stream stops; after 1 second it restarts and
     * the layout is rebuilt for the orientation. Later calls do nothing because isRunSoft is then
     * true.
     */
    public void Unavailable() {
        Debug_Log.i("DvrLiveViewActivity", "==== Unavailable() return ==== type = " +NewMultiViewActivity.isRunSoft);
        if (!NewMultiViewActivity.isRunSoft) {
            isAutoRunLive = true;
            NewMultiViewActivity.isRunSoft = true;
            this.prefs = this.getSharedPreferences("CodecSettings", Context.MODE_PRIVATE);
            if (this.prefs != null) {
                this.prefs.edit().putBoolean("unavailable", NewMultiViewActivity.isRunSoft).commit();
            }
            if (softMonitor != null) {
                softMonitor.deattachCamera();
            }

            if (hardMonitor != null) {
                hardMonitor.deattachCamera();
            }

            this.cancelLiveTimeout();
            this.messageHandler.postDelayed(this.liveTimeoutRunnable, 1800000L);
            Configuration mConfiguration = this.getResources().getConfiguration();
            int ori = mConfiguration.orientation; //获取屏幕方向
            if (ori == Configuration.ORIENTATION_PORTRAIT) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (DvrLiveViewActivity.this.camera != null) {
                            DvrLiveViewActivity.this.camera.stopShow(channelIndex);
                            DvrLiveViewActivity.this.messageHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                                    setupPortraitLayout(NewMultiViewActivity.isRunSoft);
                                }
                            }, 1000);
                        }

                    }
                });
            } else if(ori == Configuration.ORIENTATION_LANDSCAPE){
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (DvrLiveViewActivity.this.camera != null) {
                            DvrLiveViewActivity.this.camera.stopShow(channelIndex);
                            DvrLiveViewActivity.this.messageHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                                    setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
                                }
                            }, 1000);
                        }

                    }
                });
            }

        }

    }

    public void monitorIsReady() {
        this.hideProgress();
    }

    /**
     * Only a zoom factor of exactly 1.0 rescales, which reapplies the fitted surface size.
     */
    public void zoomSurface(float change) {
        if (change == 1.0F) {
            this.reScaleMonitor();
        }
    }

    /**
     * Monitor tap. In landscape it toggles both bars with slide animations; in portrait it does
     * nothing.
     */
    @Override
    public void OnClick() {
        if (this.frameMode != FrameMode.PORTRAIT) {
            if (this.isToolbarShown) {
                isToolbarShown = false;
                if (this.bottomBar != null) {
                    this.bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_hide));
                    this.bottomBar.setVisibility(View.INVISIBLE);
                }

                if (this.topBar != null) {
                    this.topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_hide));
                    this.topBar.setVisibility(View.GONE);
                }
            } else {
                isToolbarShown = true;
                if (this.bottomBar != null) {
                    this.bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_show));
                    this.bottomBar.setVisibility(View.VISIBLE);
                }

                if (this.topBar != null) {
                    this.topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_show));
                    this.topBar.setVisibility(View.VISIBLE);
                }
            }

            // The quality menu closes on every landscape tap, whichever way the bars went.
            this.videoQualityLayout.setVisibility(View.GONE);
            this.btnQvga.setBackgroundResource(R.drawable.btn_land_qvga_switch);
            this.isQvga = false;
        }
    }

    /**
     * Replaces the content view with the landscape layout, hides the action bar and rebinds the
     * controls. Recording, talking, listening and a known quality are restored onto the new
     * buttons. The monitor for the given decoder is then set up, attached and rescaled. The
     * parameter is true for software decoding.
     */
    private void setupLandscapeLayout(boolean type) {
        Debug_Log.i("DvrLiveViewActivity", "==== setupViewInLandscapeLayout run ==== type = " + NewMultiViewActivity.isRunSoft);
        ActionBar mActionBar = this.getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.titlebar);
        mActionBar.hide();
        this.setContentView(R.layout.dvr_live_view_landscape);
        this.softMonitorLayout = (RelativeLayout) this.findViewById(R.id.softMonitorLayout);
        this.hardMonitorLayout = (RelativeLayout) this.findViewById(R.id.hardMonitorLayout);
        this.bottomBar = (RelativeLayout) this.findViewById(R.id.toolbar_layout);
        // Landscape starts with both bars hidden; a tap on the monitor shows them through OnClick.
        isToolbarShown = false;
        this.bottomBar.setVisibility(View.INVISIBLE);
        this.topBar = (RelativeLayout) this.findViewById(R.id.layoutTitleBar);
        this.topBar.setVisibility(View.GONE);
        this.titleText = (TextView) this.findViewById(R.id.tvTitle);
        this.titleText.setText(this.channelName);
        this.btnChannel = (ImageButton) this.findViewById(R.id.btn_right_imgBtn);
        btnChannel.setBackgroundResource(R.drawable.btn_live_channel_switch);
        btnChannel.setVisibility(View.VISIBLE);
        this.btnChannel.setOnClickListener(this.channelClickListener);
        this.btnSound = (ImageButton) this.findViewById(R.id.btn_sound);
        this.btnSpeaker = (ImageButton) this.findViewById(R.id.btn_speaker);
        this.btnRecord = (ImageButton) this.findViewById(R.id.button_recording);
        this.btnSnapshot = (ImageButton) this.findViewById(R.id.button_snapshot);
        this.btnQvga = (ImageButton) this.findViewById(R.id.button_QVGA);
        this.videoQualityLayout = (LinearLayout) this.findViewById(R.id.video_quality_Layout);
        this.recordingLayout = (LinearLayout) this.findViewById(R.id.layoutRecording);
        this.btnMax = (Button) this.findViewById(R.id.btnMAX);
        this.btnMid = (Button) this.findViewById(R.id.btnMID);
        this.btnMin = (Button) this.findViewById(R.id.btnMIN);
        this.tipText = (TextView) this.findViewById(R.id.recording_tip);
        this.recordingTimeText = (TextView) this.findViewById(R.id.tvRecording);
        this.btnSound.setOnClickListener(this.landscapeClickListener);
        this.btnSpeaker.setOnClickListener(this.landscapeClickListener);
        this.btnRecord.setOnClickListener(this.landscapeClickListener);
        this.btnSnapshot.setOnClickListener(this.landscapeClickListener);
        this.btnQvga.setOnClickListener(this.landscapeClickListener);
        this.btnMax.setOnClickListener(this.landscapeClickListener);
        this.btnMid.setOnClickListener(this.landscapeClickListener);
        this.btnMin.setOnClickListener(this.landscapeClickListener);
        this.titleText.setOnClickListener(this.landscapeClickListener);
        if (this.isRecording) {
            this.recordingLayout.setVisibility(View.VISIBLE);
            this.btnRecord.setBackgroundResource(R.drawable.btn_lv_record_stop);
            this.btnSnapshot.setEnabled(false);
            this.btnQvga.setEnabled(false);
        }

        // Talking resumes only if it had been confirmed; a request still waiting for message 97 is
        // left alone.
        if (this.isSpeaking && !this.isSpeakerActive) {
            if (this.camera != null) {
                this.camera.startSpeaking(this.channelIndex);
                this.btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
            }
        } else {
            this.recordingProgress.setVisibility(View.GONE);
            this.btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
        }

        // Listening is requested again on the newly bound button, which returns it to the waiting
        // state until message 96 arrives.
        if (this.isListening && this.camera != null) {
            this.startListeningWithUI(this.camera, this.channelIndex, this.isListening);
        }

        if (this.videoQuality != -1) {
            this.updateQualityButtons(this.videoQuality);
        }
        System.out.println("isRunSoftware:"+type);
        // Hardware path: hwCheckCount restarts and this activity becomes the MediaCodec listener,
        // so receiveFrameDataForMediaCodec can drive the fallback check.
        if (!type) {
            this.hwCheckCount = 0;
            this.hardMonitor = (IMonitor) this.findViewById(R.id.hardMonitor);
            this.hardMonitor.SetOnMonitorClickListener(this);
            this.hardMonitor.setMaxZoom(10.0F);
            this.hardMonitor.enableDither(this.camera.mEnableDither);
            this.hardMonitor.attachCamera(this.camera, this.channelIndex);
            this.softMonitorLayout.setVisibility(View.GONE);
            this.hardMonitorLayout.setVisibility(View.VISIBLE);
            this.hardMonitor.SetOnMonitorClickListener(this);
            this.hardMonitor.setMediaCodecListener(this);
        } else {
            this.softMonitor = (IMonitor) this.findViewById(R.id.softMonitor);
            ((Monitor) this.softMonitor).setPTZ(true);
            this.softMonitor.setMaxZoom(10.0F);
            this.softMonitor.enableDither(this.camera.mEnableDither);
            this.softMonitor.setMonitorBackgroundColor(-1);
            this.softMonitor.attachCamera(this.camera, this.channelIndex);
            this.softMonitor.SetOnMonitorClickListener(this);
            this.softMonitorLayout.setVisibility(View.VISIBLE);
            this.hardMonitorLayout.setVisibility(View.GONE);
        }

        this.reScaleMonitor();
    }

    /**
     * Builds the portrait layout. The title and channel button are looked up before setContentView
     * because they live in the action bar custom view. The connection button shows connStatus with
     * a matching background. The same state restoring as in landscape follows before the monitor
     * is attached and rescaled.
     */
    private void setupPortraitLayout(boolean type) {
        Debug_Log.i("DvrLiveViewActivity", "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.isRunSoft);
        ActionBar mActionBar = this.getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.titlebar);
        mActionBar.show();
        this.titleText = (TextView) this.findViewById(R.id.bar_text);
        this.titleText.setText(this.channelName);
        this.btnChannel = (ImageButton) this.findViewById(R.id.bar_right_imgBtn);
        btnChannel.setBackgroundResource(R.drawable.btn_live_channel_switch);
        btnChannel.setVisibility(View.VISIBLE);
        this.btnChannel.setOnClickListener(this.channelClickListener);
        this.setContentView(R.layout.dvr_live_view_portrait);
        this.loadingLayout = (RelativeLayout) this.findViewById(R.id.layout_loading);
        this.onlineLayout = (RelativeLayout) this.findViewById(R.id.rl_online);
        this.firstImage = (ImageView) this.findViewById(R.id.item_first_image);
        this.bgImage = (ImageView) this.findViewById(R.id.item_bg_image);
        this.playImage = (ImageView) this.findViewById(R.id.play_img);
        // The overlay stays hidden when streaming is expected to start on its own.
        if (isAutoRunLive) {
            this.onlineLayout.setVisibility(View.GONE);
        } else {
            this.onlineLayout.setVisibility(View.VISIBLE);
        }

        this.loadingProgress = (ProgressBar) this.findViewById(R.id.s_progressBar);
        this.hideProgress();
        this.isProgressShown = true;
        this.softMonitorLayout = (RelativeLayout) this.findViewById(R.id.softMonitorLayout);
        this.hardMonitorLayout = (RelativeLayout) this.findViewById(R.id.hardMonitorLayout);
        this.recordingProgress = (ProgressBar) this.findViewById(R.id.recodingprogressBar);
        this.btnSound = (ImageButton) this.findViewById(R.id.btn_sound);
        this.btnSpeaker = (ImageButton) this.findViewById(R.id.btn_speaker);
        this.btnRecord = (ImageButton) this.findViewById(R.id.button_recording);
        this.btnSnapshot = (ImageButton) this.findViewById(R.id.button_snapshot);
        this.btnQvga = (ImageButton) this.findViewById(R.id.button_QVGA);
        this.btnFullScreen = (ImageButton) this.findViewById(R.id.btn_FullScreen);
        this.btnFullScreenHard = (ImageButton) this.findViewById(R.id.btn_FullScreen_Hard);
        this.btnEventList = (ImageButton) this.findViewById(R.id.btn_eventlist);
        this.videoQualityLayout = (LinearLayout) this.findViewById(R.id.video_quality_Layout);
        this.recordingLayout = (LinearLayout) this.findViewById(R.id.layoutRecording);
        this.btnMax = (Button) this.findViewById(R.id.btnMAX);
        this.btnMid = (Button) this.findViewById(R.id.btnMID);
        this.btnMin = (Button) this.findViewById(R.id.btnMIN);
        this.tipText = (TextView) this.findViewById(R.id.recording_tip);
        this.recordingTimeText = (TextView) this.findViewById(R.id.tvRecording);
        this.connectionButton = (Button) this.findViewById(R.id.btn_ConnectionStatus);
        this.connectionButton.bringToFront();
        this.resolutionText = (TextView) this.findViewById(R.id.txtResolution);
        this.resolutionHintText = (TextView) this.findViewById(R.id.txtResolution1);
        this.cameraInfoLayout = (LinearLayout) this.findViewById(R.id.pnlCameraInfo);
        this.cameraInfoLayout.setVisibility(View.GONE);
        this.bpsText = (TextView) this.findViewById(R.id.txtShowBPS);
        this.txtShowOnlineNumber = (TextView) this.findViewById(R.id.txtShowOnlineNumber);
        this.txtShowSid = (TextView) this.findViewById(R.id.txtShowSID);
        this.txtShowCmd = (TextView) this.findViewById(R.id.txtShowCMD);
        this.txtShowFrameRatio = (TextView) this.findViewById(R.id.txtShowFrameRatio);
        this.frameCountSlashText = (TextView) this.findViewById(R.id.txtFrameCountSlash);
        this.connectionModeText = (TextView) this.findViewById(R.id.txtConnectionMode);
        this.codecText = (TextView) this.findViewById(R.id.txtCodec);
        this.resolutionText = (TextView) this.findViewById(R.id.txtResolution);
        this.frameRateText = (TextView) this.findViewById(R.id.txtFrameRate);
        this.bitRateText = (TextView) this.findViewById(R.id.txtBitRate);
        this.onlineNumberText = (TextView) this.findViewById(R.id.txtOnlineNumber);
        this.sidText = (TextView) this.findViewById(R.id.txtSID);
        this.cmdText = (TextView) this.findViewById(R.id.txtCMD);
        this.frameCountText = (TextView) this.findViewById(R.id.txtFrameCount);
        this.incompleteFrameCountText = (TextView) this.findViewById(R.id.txtIncompleteFrameCount);
        this.connectionModeText.setText("");
        // Until the live UI is ready, the action buttons stay disabled; initLiveUI enables them.
        if (!this.isLiveUiReady) {
            this.btnRecord.setEnabled(false);
            this.btnSound.setEnabled(false);
            this.btnSpeaker.setEnabled(false);
            this.btnSnapshot.setEnabled(false);
            this.btnQvga.setEnabled(false);
            this.btnEventList.setEnabled(false);
        }

        this.btnSound.setOnClickListener(this.portraitClickListener);
        this.btnSpeaker.setOnClickListener(this.portraitClickListener);
        this.btnRecord.setOnClickListener(this.portraitClickListener);
        this.btnSnapshot.setOnClickListener(this.portraitClickListener);
        this.btnQvga.setOnClickListener(this.portraitClickListener);
        this.btnFullScreen.setOnClickListener(this.portraitClickListener);
        this.btnFullScreenHard.setOnClickListener(this.portraitClickListener);
        this.btnEventList.setOnClickListener(this.portraitClickListener);
        this.btnMax.setOnClickListener(this.portraitClickListener);
        this.btnMid.setOnClickListener(this.portraitClickListener);
        this.btnMin.setOnClickListener(this.portraitClickListener);
        this.titleText.setOnClickListener(this.portraitClickListener);
        this.onlineLayout.setOnClickListener(this.portraitClickListener);
        if (this.connectionButton != null) {
            if (this.getText(R.string.connstus_connecting).toString().equals(this.connStatus)) {
                this.connectionButton.setBackgroundResource(R.drawable.btn_corners_connecting);
            } else if (this.getText(R.string.connstus_connected).toString().equals(this.connStatus)) {
                this.connectionButton.setBackgroundResource(R.drawable.btn_corners_online);
            } else if (this.getText(R.string.connstus_wrong_password).toString().equals(this.connStatus)) {
                this.connectionButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
            } else {
                this.connectionButton.setBackgroundResource(R.drawable.btn_corners_connecting);
            }
        }

        this.connectionButton.setText(this.connStatus);
        if (this.isRecording) {
            this.recordingLayout.setVisibility(View.VISIBLE);
            this.btnRecord.setBackgroundResource(R.drawable.btn_lv_record_stop);
            this.btnSnapshot.setEnabled(false);
            this.btnQvga.setEnabled(false);
        }

        if (this.isSpeaking && !this.isSpeakerActive) {
            if (this.camera != null) {
                this.camera.startSpeaking(this.channelIndex);
                this.btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
            }
        } else {
            this.recordingProgress.setVisibility(View.GONE);
            this.btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
        }

        if (this.isListening && this.camera != null) {
            this.startListeningWithUI(this.camera, this.channelIndex, this.isListening);
        }

        if (this.videoQuality != -1) {
            this.updateQualityButtons(this.videoQuality);
        }

        if (!type) {
            this.hwCheckCount = 0;
            this.hardMonitor = (IMonitor) this.findViewById(R.id.hardMonitor);
            this.hardMonitor.setMediaCodecListener(this);
            this.hardMonitor.SetOnMonitorClickListener(this);
            this.hardMonitor.setMaxZoom(10.0F);
            this.hardMonitor.enableDither(this.camera.mEnableDither);
            this.hardMonitor.attachCamera(this.camera, this.channelIndex);
            this.softMonitorLayout.setVisibility(View.GONE);
            this.hardMonitorLayout.setVisibility(View.VISIBLE);
            this.hardMonitor.cleanFrameQueue();
        } else {
            this.softMonitor = (IMonitor) this.findViewById(R.id.softMonitor);
            this.softMonitor.SetOnMonitorClickListener(this);
            ((Monitor) this.softMonitor).setPTZ(true);
            this.softMonitor.setMaxZoom(10.0F);
            this.softMonitor.enableDither(this.camera.mEnableDither);
            this.softMonitor.setMonitorBackgroundColor(-1);
            this.softMonitor.attachCamera(this.camera, this.channelIndex);
            this.softMonitorLayout.setVisibility(View.VISIBLE);
            this.hardMonitorLayout.setVisibility(View.GONE);
        }

        this.reScaleMonitor();
    }

    /**
     * Fits the active surface to the video once a size is known. In portrait it keeps the aspect
     * ratio within the measured monitor height. With a 1080x1920 screen and 1280x720 video, a
     * height of 800 exceeds 607.5 and gives 1080x607; a height of 500 gives 888x500. In landscape
     * the surface fills the screen.
     */
    private void reScaleMonitor() {
        if (this.videoHeight != 0 && this.videoWidth != 0) {
            Display display = this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;
            SurfaceView doSurface;
            if (NewMultiViewActivity.isRunSoft) {
                doSurface = (SurfaceView) this.softMonitor;
            } else {
                doSurface = (SurfaceView) this.hardMonitor;
            }
            // Needs a bound layout, so nothing is resized before a setup method has run.
            if (doSurface != null && this.hardMonitorLayout != null) {
                Debug_Log.i("DvrLiveViewActivity", "==== reScaleMonitor run ==== screenHeight = " + screenHeight + " screenWidth = " + screenWidth);
                // A square screen counts as portrait.
                if (screenHeight >= screenWidth) {
                    this.frameMode = FrameMode.PORTRAIT;
                    if (NewMultiViewActivity.isRunSoft) {
                        if (this.softMonitorLayout.getMeasuredHeight() != 0) {
                            this.monitorHeight = this.softMonitorLayout.getMeasuredHeight();
                        }
                    } else if (this.hardMonitorLayout.getMeasuredHeight() != 0) {
                        this.monitorHeight = this.hardMonitorLayout.getMeasuredHeight();
                    }
                    if (this.monitorHeight == 0) return; // nothing measured yet: the surface keeps filling its layout

                    // The video height scaled to the screen width is the limit: if the monitor is
                    // taller, the width is the constraint; otherwise the height is.
                    if (this.monitorHeight > (float) (this.videoHeight * screenWidth) / this.videoWidth) {
                        doSurface.getLayoutParams().width = screenWidth;
                        doSurface.getLayoutParams().height = (int) ((float) (screenWidth * this.videoHeight) / this.videoWidth);
                    } else {
                        doSurface.getLayoutParams().width = (int) ((float) (this.monitorHeight * this.videoWidth) / this.videoHeight);
                        doSurface.getLayoutParams().height = this.monitorHeight;
                    }
                } else if (doSurface.getLayoutParams().width > screenWidth) {
                    // The width tested here is the one left by the previous layout, before it is
                    // replaced with the screen width.
                    this.frameMode = FrameMode.LANDSCAPE_COL_MAJOR;
                    doSurface.getLayoutParams().width = screenWidth;
                    doSurface.getLayoutParams().height = screenHeight;
                } else {
                    this.frameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
                    doSurface.getLayoutParams().width = screenWidth;
                    doSurface.getLayoutParams().height = screenHeight;
                }

                // The final size is read back from the layout params after either branch.
                this.miniVideoHeight = doSurface.getLayoutParams().height;
                this.miniVideoWidth = doSurface.getLayoutParams().width;
                Debug_Log.i("DvrLiveViewActivity", "==== mMiniVideoHeight ==== " + this.miniVideoHeight + " ==== mMiniVideoWidth ==== " + this.miniVideoWidth + " mFrameMode = " + this.frameMode);
                final SurfaceView surface = doSurface;
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Setting the same params object again requests a layout pass with the new
                        // size.
                        surface.setLayoutParams(surface.getLayoutParams());
                    }
                });
            }

        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * Leaves live view; the argument is not used. LastAudioMode records 1 when listening,
     * otherwise 2 when talking, otherwise 0, so listening wins if both flags are set. RESULT_OK
     * goes back to the caller.
     */
    private void exitLive(int direction) {
        Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown KEYCODE_BACK myCamera = " + this.camera);
        this.hideProgress();
        if (this.camera != null) {
            this.camera.bIsInLive = false;
            if (this.isListening) {
                this.camera.LastAudioMode = 1;
            } else if (this.isSpeaking) {
                this.camera.LastAudioMode = 2;
            } else {
                this.camera.LastAudioMode = 0;
            }
        }

        setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Builds yyyyMMdd_HHmmss.png from the local clock. Calendar.MONTH starts at 0, so 1 is added
     * before padding: index 8 becomes "09". Every part but the year is padded to two digits, and
     * two snapshots in the same second get the same name.
     */
    private static String buildSnapshotFileName() {
        int index = 0;
        StringBuffer snapshotBuff = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        snapshotBuff.append(calendar.get(Calendar.YEAR));
        index = calendar.get(Calendar.MONTH);
        if (index + 1 < 10) {
            snapshotBuff.append('0');
        }

        snapshotBuff.append(index + 1);
        index = calendar.get(Calendar.DAY_OF_MONTH);
        if (index < 10) {
            snapshotBuff.append('0');
        }

        snapshotBuff.append(index);
        snapshotBuff.append('_');
        index = calendar.get(Calendar.HOUR_OF_DAY);
        if (index < 10) {
            snapshotBuff.append('0');
        }

        snapshotBuff.append(index);
        index = calendar.get(Calendar.MINUTE);
        if (index < 10) {
            snapshotBuff.append('0');
        }

        snapshotBuff.append(index);
        index = calendar.get(Calendar.SECOND);
        if (index < 10) {
            snapshotBuff.append('0');
        }

        snapshotBuff.append(index);
        snapshotBuff.append(".png");
        return snapshotBuff.toString();
    }

    /**
     * Same pattern as buildSnapshotFileName with .mp4; the result is also kept in the static
     * recordFileName.
     */
    private static String buildRecordFileName() {
        int index = 0;
        StringBuffer recordBuff = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        recordBuff.append(calendar.get(Calendar.YEAR));
        index = calendar.get(Calendar.MONTH);
        if (index + 1 < 10) {
            recordBuff.append('0');
        }

        recordBuff.append(index + 1);
        index = calendar.get(Calendar.DAY_OF_MONTH);
        if (index < 10) {
            recordBuff.append('0');
        }

        recordBuff.append(index);
        recordBuff.append('_');
        index = calendar.get(Calendar.HOUR_OF_DAY);
        if (index < 10) {
            recordBuff.append('0');
        }

        recordBuff.append(index);
        index = calendar.get(Calendar.MINUTE);
        if (index < 10) {
            recordBuff.append('0');
        }

        recordBuff.append(index);
        index = calendar.get(Calendar.SECOND);
        if (index < 10) {
            recordBuff.append('0');
        }

        recordBuff.append(index);
        recordBuff.append(".mp4");
        recordFileName = recordBuff.toString();
        return recordBuff.toString();
    }

    /**
     * Applies a quality code only once a video width is known. The request is sent, the stream is
     * stopped on the main thread and both monitors are detached. 500 ms later the stream restarts
     * and the monitor for the current decoder is reattached with this activity as its click
     * listener.
     */
    public void btn_change_quality(int quality) {
        if (this.videoWidth != 0 || this.videoWidth != 0) {
            if (this.camera != null) {
                this.camera.commandSetStreamReq(this.channelIndex,  (byte)quality);
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        camera.stopShow(channelIndex);
                    }
                });
            }

            if (this.softMonitor != null) {
                this.softMonitor.deattachCamera();
            }

            if (this.hardMonitor != null) {
                this.hardMonitor.deattachCamera();
            }

            this.messageHandler.postDelayed(new Runnable() {
                public void run() {
                    if (NewMultiViewActivity.isRunSoft) {
                        camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                        softMonitor.setMonitorBackgroundColor(-1);
                        softMonitor.attachCamera(camera, channelIndex);
                        softMonitor.SetOnMonitorClickListener(DvrLiveViewActivity.this);
                    } else {
                        camera.startShow(channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                        hardMonitor.attachCamera(DvrLiveViewActivity.this.camera, channelIndex);
                        hardMonitor.SetOnMonitorClickListener(DvrLiveViewActivity.this);
                    }

                }
            }, 500L);
        }
    }

    private void showQualityLayout() {
        this.videoQualityLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the quality menu, tip and spinner and clears isQvga; the orientation only picks the
     * QVGA drawable.
     */
    private void resetControls() {
        if (this.frameMode == FrameMode.PORTRAIT) {
            this.recordingProgress.setVisibility(View.GONE);
            this.videoQualityLayout.setVisibility(View.GONE);
            this.tipText.setVisibility(View.GONE);
            this.btnQvga.setBackgroundResource(R.drawable.btn_qvga_switch);
            this.isQvga = false;
        } else {
            this.recordingProgress.setVisibility(View.GONE);
            this.videoQualityLayout.setVisibility(View.GONE);
            this.tipText.setVisibility(View.GONE);
            this.btnQvga.setBackgroundResource(R.drawable.btn_land_qvga_switch);
            this.isQvga = false;
        }

    }

    /**
     * Free external storage in whole megabytes: 1,000,000 available blocks of 4096 bytes are
     * 4,096,000,000 bytes, and two integer divisions by 1024 give 3906. Below API 18 it returns
     * -1.
     */
    private long getFreeSpaceMb() {
        long freeMb = -1L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(externalStorageDirectory.getPath());
            long blockSize = stat.getBlockSizeLong();
            freeMb = stat.getAvailableBlocksLong() * blockSize / 1024L / 1024L;
        }

        return freeMb;
    }

    /**
     * Rebuilds the layout for the new orientation. The channel popup is cleared and both monitors
     * are detached first; the setup method attaches the matching one again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug_Log.i("DvrLiveViewActivity", "==== onConfigurationChanged run ====");
        Custom_popupWindow.clearWindow();
        if (this.softMonitor != null) {
            this.softMonitor.deattachCamera();
        }

        if (this.hardMonitor != null) {
            this.hardMonitor.deattachCamera();
        }

        Configuration mConfiguration = this.getResources().getConfiguration();
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            this.setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            this.setupPortraitLayout(NewMultiViewActivity.isRunSoft);
        }

    }

    /**
     * Highlights the button for a quality code: 1 is MAX, 3 is MID and 5 is MIN. Any other code,
     * including -1, also highlights MIN.
     */
    private void updateQualityButtons(int videoQuality) {
        switch (videoQuality) {
            case 1:
                this.btnMid.setTextColor(this.getResources().getColor(R.color.white));
                this.btnMin.setTextColor(this.getResources().getColor(R.color.white));
                this.btnMax.setTextColor(this.getResources().getColor(R.color.bg_hightlight));
                break;
            case 3:
                this.btnMid.setTextColor(this.getResources().getColor(R.color.bg_hightlight));
                this.btnMin.setTextColor(this.getResources().getColor(R.color.white));
                this.btnMax.setTextColor(this.getResources().getColor(R.color.white));
                break;
            case 5:
                this.btnMid.setTextColor(this.getResources().getColor(R.color.white));
                this.btnMin.setTextColor(this.getResources().getColor(R.color.bg_hightlight));
                this.btnMax.setTextColor(this.getResources().getColor(R.color.white));
                break;
            default:
                this.btnMid.setTextColor(this.getResources().getColor(R.color.white));
                this.btnMin.setTextColor(this.getResources().getColor(R.color.bg_hightlight));
                this.btnMax.setTextColor(this.getResources().getColor(R.color.white));
        }

    }

    /**
     * Maps 0, 1 and 2 to the P2P, relay and LAN texts; any other value, including -1, gives the
     * none text.
     */
    private String getConnectionModeText(int connMode) {
        return connMode == 0 ? this.getText(R.string.connmode_p2p).toString() : (connMode == 1 ? this.getText(R.string.connmode_relay).toString() : (connMode == 2 ? this.getText(R.string.connmode_lan).toString() : this.getText(R.string.connmode_none).toString()));
    }

    /**
     * Does nothing unless a recording is running. The buttons and recording bar reset at once, and
     * camera.stopRecording runs on a separate thread with exceptions printed. The timer is stopped
     * and the record-end tip shows for 2 seconds.
     */
    private void stopRecordingUi() {
        if (this.isRecording) {
            if (this.frameMode == FrameMode.PORTRAIT) {
                this.btnRecord.setBackgroundResource(R.drawable.btn_recording_switch_start);
            } else {
                this.btnRecord.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
            }

            this.recordingProgress.setVisibility(View.GONE);
            this.btnSnapshot.setEnabled(true);
            this.btnQvga.setEnabled(true);
            this.recordingLayout.setVisibility(View.GONE);
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        camera.stopRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            })).start();
            if (this.recordTimer != null) {
                this.recordTimer.stopTimer();
            }

            this.isRecording = false;
            tipText.setText(getText(R.string.live_record_end));
            tipText.setVisibility(View.VISIBLE);
            cancelTipHide();
            messageHandler.postDelayed(hideTipRunnable, 2000);

        }
    }

    /**
     * Copies f1 to f2 in 1 KB chunks, replacing f2; f2's folder must already exist. Errors are
     * printed, and both streams are closed again in finally after the normal close.
     */
    void copyFile(String f1, String f2) {
        File f1s = new File(f1);
        File f2s = new File(f2);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(f1s);
            out = new FileOutputStream(f2s);
            byte[] buf = new byte[1024];
            int length;
            while ((length = in.read(buf)) != -1) {
                out.write(buf, 0, length);
            }

            in.close();
            out.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }

    }

    /**
     * Starts listening and puts the sound control into a waiting state: the spinner shows, the
     * button is disabled and stopListenRunnable is posted for 5 seconds. A successful message 96
     * or that Runnable re-enables the button.
     */
    public void startListeningWithUI(MyCamera myCamera, int channelIndex, boolean isListening) {
        this.isListenPending = true;
        myCamera.startListening(channelIndex, isListening);
        this.recordingProgress.setVisibility(View.VISIBLE);
        btnSound.setEnabled(false);
        messageHandler.postDelayed(stopListenRunnable, 5000);
    }

    /**
     * Ends the live session when the activity leaves the foreground. Both timeouts are removed,
     * the channel thumbnail is copied to the device-level path and the stream is stopped on a
     * separate thread. The camera is marked not live, this listener is unregistered and both audio
     * directions stop. A running recording is finished, the monitors are detached and the flags
     * cleared. A landscape view is turned back to sensor portrait.
     */
    protected void onPause() {
        super.onPause();
        this.cancelLiveTimeout();
        this.cancelFrameTimeout();
        this.isActive = false;
        String old_file;
        String new_file;
        if (this.camera != null) {

            // Copies <external storage>/Thumbnail/<UID>/CH<n>/Snapshot/Snapshot.png onto <external
            // storage>/Thumbnail/<UID>/Snapshot/Snapshot.png when the channel file exists.
            old_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + this.deviceInfo.UID + "/Snapshot/Snapshot.png";
            new_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + this.deviceInfo.UID + "/CH" + (this.channelIndex + 1) + "/Snapshot/Snapshot.png";
            if ((new File(new_file)).exists()) {
                this.copyFile(new_file, old_file);
            }

            (new Thread(new Runnable() {
                public void run() {
                    Debug_Log.i("DvrLiveViewActivity", "LiveView 0x2ff, onPause----->stopShow()");
                    camera.stopShow(channelIndex);
                    Debug_Log.i("DvrLiveViewActivity", "LiveView 0x2ff, onPause----->stopShow()111");

                }
            })).start();
            Debug_Log.i("DvrLiveViewActivity", "LiveView 0x2ff, onPause----->stopShow()222");
            this.camera.bIsInLive = false;
            this.camera.unregisterIOTCListener(this);
            this.camera.stopSpeaking(this.channelIndex);
            this.camera.stopListening(this.channelIndex);
        }

        if (this.isRecording) {
            this.stopRecordingUi();
        }

        if (this.softMonitor != null) {
            this.softMonitor.deattachCamera();
        }

        if (this.hardMonitor != null) {
            this.hardMonitor.deattachCamera();
        }

        this.isListening = false;
        this.isSpeaking = false;
        this.isRecording = false;
        this.isSpeakerActive = false;
        isAutoRunLive = false;
        if (this.frameMode != FrameMode.PORTRAIT) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    DvrLiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            });
        }
    }

    /**
     * Restarts the live session. The UI is reset, the overlay is chosen from connStatus and the
     * listener is registered again. With isAutoRunLive, the 30-minute prompt is rearmed and the
     * stream started: through startShowWithoutIOCtrl when
     * NewMultiViewActivity.mStartShowWithoutIOCtrl is set and the activity is active, otherwise
     * through startShow.
     */
    protected void onResume() {
        super.onResume();
        this.camera.bIsInLive = true;
        this.deinitLiveUI();
        this.setLiveBgUI(this.connStatus);
        if (this.camera != null) {
            this.camera.registerIOTCListener(this);
            Debug_Log.i("DvrLiveViewActivity", "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + isAutoRunLive);
            if (isAutoRunLive) {
                this.cancelLiveTimeout();
                this.messageHandler.postDelayed(this.liveTimeoutRunnable, 1800000L);
                this.onlineLayout.setVisibility(View.GONE);
                // The one-time flag is cleared after use, so later resumes go through startShow.
                if (this.isActive && NewMultiViewActivity.mStartShowWithoutIOCtrl) {
                    this.camera.startShowWithoutIOCtrl(this.channelIndex, NewMultiViewActivity.isRunSoft, false);
                    NewMultiViewActivity.mStartShowWithoutIOCtrl = false;
                } else {
                    Debug_Log.i("DvrLiveViewActivity", "LiveView 0x1ff, onResume----->startShow()");
                    this.camera.startShow(this.channelIndex, true, NewMultiViewActivity.isRunSoft, false);
                }
            } else {
                this.onlineLayout.setVisibility(View.VISIBLE);
            }

            if (this.isListening && this.frameMode == FrameMode.PORTRAIT) {
                this.startListeningWithUI(this.camera, this.channelIndex, this.isListening);
            } else if (this.isListening && this.frameMode != FrameMode.PORTRAIT) {
                this.startListeningWithUI(this.camera, this.channelIndex, this.isListening);
            } else {
                this.btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
            }

            if (this.isSpeaking && this.frameMode == FrameMode.PORTRAIT) {
                this.isSpeakerActive = true;
                this.camera.startSpeaking(this.channelIndex);
                this.btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
            } else if (this.isSpeaking && this.frameMode != FrameMode.PORTRAIT) {
                this.isSpeakerActive = true;
                this.camera.startSpeaking(this.channelIndex);
            } else {
                this.btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
            }
        }
        // The monitor for the current decoder is attached last; a setup method must already have
        // bound that monitor field.
        if (NewMultiViewActivity.isRunSoft) {
            this.softMonitor.attachCamera(this.camera, this.channelIndex);
        } else {
            this.hardMonitor.attachCamera(this.camera, this.channelIndex);
        }

    }

    /**
     * Removes the 30-minute prompt and the reconnect loop so neither runs on a finished activity.
     */
    protected void onDestroy() {
        cancelLiveTimeout();
        cancelReconnect();
        if (this.camera != null) {
            Debug_Log.d("DvrLiveViewActivity", " ==== onDestroy ====");
            this.camera.unregisterIOTCListener(this);
        }

        super.onDestroy();
    }

    /**
     * Each cancel helper removes its Runnable from messageHandler. Removing one that is not queued
     * has no effect, so these helpers can be called at any point.
     */
    private void cancelFrameTimeout() {
        if (this.frameTimeoutRunnable != null) {
            Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRunIframe ====");
            this.messageHandler.removeCallbacks(this.frameTimeoutRunnable);
        }

    }

    private void cancelLiveTimeout() {
        if (this.liveTimeoutRunnable != null) {
            Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRun30Min ====");
            this.messageHandler.removeCallbacks(this.liveTimeoutRunnable);
        }

    }

    private void cancelTipHide() {
        if (this.hideTipRunnable != null) {
            Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRun ====");
            this.messageHandler.removeCallbacks(this.hideTipRunnable);
        }

    }

    private void cancelStopListen() {
        if (this.stopListenRunnable != null) {
            Debug_Log.i("DvrLiveViewActivity", "==== delayRunStartListen ====");
            this.messageHandler.removeCallbacks(this.stopListenRunnable);
        }

    }

    private void cancelQvgaHide() {
        if (this.hideQvgaRunnable != null) {
            Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRunQVGA ====");
            this.messageHandler.removeCallbacks(this.hideQvgaRunnable);
        }

    }

    private void cancelReconnect() {
        if (this.reconnectRunnable != null) {
            Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRunConnect ====");
            this.messageHandler.removeCallbacks(this.reconnectRunnable);
        }

    }

    private void cancelConnectTimeout() {
        if (this.connectTimeoutRunnable != null) {
            Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRunDlg ====");
            this.messageHandler.removeCallbacks(this.connectTimeoutRunnable);
        }

    }

    /**
     * Clears isProgressShown but hides the spinner only once the live UI is ready; while
     * connecting the spinner stays visible.
     */
    private void hideProgress() {
        Debug_Log.i("DvrLiveViewActivity", "==== reMoveprogress ====");
        this.isProgressShown = false;
        if (this.loadingProgress != null && this.loadingProgress.getVisibility() == View.VISIBLE && this.isLiveUiReady) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    DvrLiveViewActivity.this.loadingProgress.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Back in landscape requests sensor portrait and sets isAutoRunLive, so the portrait layout
     * hides the overlay, and returns false without calling super. Back in portrait calls exitLive
     * and then falls through to super.onKeyDown. Other keys go straight to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean mIsConsumed = false;
        Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown ====");
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown KEYCODE_BACK====");
                if (this.frameMode != FrameMode.PORTRAIT) {
                    Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            DvrLiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            isAutoRunLive = true;
                        }
                    });
                    break;
                } else if (this.frameMode == FrameMode.PORTRAIT) {
                    Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown quit====");
                    this.cancelFrameTimeout();
                    this.exitLive(0);
                }
            default:
                mIsConsumed = super.onKeyDown(keyCode, event);
                break;
        }

        return mIsConsumed;
    }

    /**
     * The condition reduces to requestCode == 2, because a code of 2 already makes the first part
     * true. A result of 1 for that request closes this activity; results for request 3 are
     * ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode != 3 || resultCode != RESULT_OK) && requestCode == 2) {
            switch (resultCode) {
                case 1:
                    this.finish();
                    break;
                default:
                    break;
            }
        }
    }

    // Shows the elapsed recording time and stops recording after three minutes.
    private class RecordTimer extends Thread {
        /**
         * lastTime starts at 0, so the first pass sees a gap of at least 2 seconds, adds nothing
         * and the display starts at 00:00.
         */
        long nowTime = 0L;
        long lastTime = 0L;
        long allTime = 0L;
        /**
         * Loop flag; stopTimer clears it, and the loop ends on its next check.
         */
        public boolean bIsRunning = false;
        Time t = new Time();
        String rtimetext;

        RecordTimer() {
        }

        public void stopTimer() {
            this.bIsRunning = false;
        }

        /**
         * Loops until stopTimer, ticking once at least a second has passed since the last tick. A
         * gap of 1 to 2 seconds is added to allTime; a longer gap, such as the first tick, adds
         * nothing. Each tick posts the minutes and seconds text. Once allTime reaches 180000 ms,
         * stopRecordingUi runs on the main thread if a recording is still running.
         */
        public void run() {
            this.bIsRunning = true;
            while (this.bIsRunning) {
                this.nowTime = System.currentTimeMillis();
                if (this.nowTime - this.lastTime >= 1000L) {
                    if (this.nowTime - this.lastTime >= 2000L) {
                        this.allTime += 0L;
                    } else {
                        this.allTime += this.nowTime - this.lastTime;
                    }

                    this.t.set(this.allTime);
                    this.rtimetext = this.t.format("%M:%S");
                    DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            recordingTimeText.setText(rtimetext);
                            if (allTime >= 180000L && isRecording) {
                                stopRecordingUi();
                            }

                        }
                    });
                    this.lastTime = this.nowTime;
                }
            }

        }
    }
}
