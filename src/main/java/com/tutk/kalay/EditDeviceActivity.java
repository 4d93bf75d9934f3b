/*
 * Provides the settings screen for one camera. onCreate finds the matching DeviceInfo and MyCamera
 * by UUID and UID in the shared lists of NewMultiViewActivity, registers this activity as the
 * camera's IOTC listener, and asks the device for its recording mode and motion-detection setting.
 * Camera callbacks arrive as IRegisterIOTCListener calls and are repacked into Messages, so
 * messageHandler parses the little-endian replies on the UI thread. The push-notification switch
 * maps or unmaps the UID through BaiduPush and waits for TPNSTask to call httpResponse.
 * Sub-screens return through onActivityResult, and the back key reports any password change to the
 * caller through finishWithResult.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melvirex.baidu.BaiduPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;
import com.melvirex.baidu.TPNSTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class EditDeviceActivity extends Activity implements IRegisterIOTCListener, Custom_OkCancle_Dialog.OkCancelDialogListener, TPNSTask.ResponseListener {
    /**
     * Holds a reference to this activity so anonymous listeners, where this means the listener,
     * can reach activity methods such as getSystemService.
     */
    private EditDeviceActivity activity;
    /**
     * Confirms or reverts a notification-switch change once the push-service request answers; it
     * works with the click listener in initViews, which has already flipped NotificationMode and
     * sent the mapping request.
     */
    @Override
    public void httpResponse(String strResult) {
        // Only a reply to a pending switch tap is handled, and the flag is cleared at once, so a
        // second reply for the same tap changes nothing.
        if (notificationPending){// switch notification
            notificationPending = false;
            // A reply counts as success only if it is non-empty and contains both "Success" and
            // "200"; null, empty or any other text falls to the failure branch.
            if (!TextUtils.isEmpty(strResult) && strResult.contains("Success") && strResult.contains("200")){
                progressText.setText(getText(R.string.tips_edit_camera_success));
                if (notificationSwitch.isChecked()){
                    deviceInfo.NotificationMode = 1;
                }else{
                    deviceInfo.NotificationMode = 0;
                }
            }else{
                // On failure the mode is set opposite to the switch, undoing the tap: a switch
                // that was on and tapped off reads unchecked, so the mode goes back to 1 and the
                // switch is checked again below.
                progressText.setText(getText(R.string.tips_edit_camera_fail));
                if (notificationSwitch.isChecked()){
                    deviceInfo.NotificationMode = 0;
                }else{
                    deviceInfo.NotificationMode = 1;
                }
            }
            // Whichever branch ran, the switch is then made to match the stored mode, so the
            // screen never shows a state the server did not accept.
            if (deviceInfo.NotificationMode == 1){
                notificationSwitch.setChecked(true);
            }else {
                notificationSwitch.setChecked(false);
            }
            // Stores the final mode together with the unchanged debug mode, so the choice persists
            // beyond this screen.
            DatabaseManager DBManager = new DatabaseManager(this);
            DBManager.updateDeviceModeByDBID(deviceInfo.DBID, deviceInfo.UID, deviceInfo.DebugMode, deviceInfo.NotificationMode);

            // Hides the progress overlay after 1.5 seconds so the success or failure text stays
            // readable before it disappears.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                }
            }, 1500);
        }
    }

    public static final int INTERVAL_OFF = 6;
    /**
     * Static list shared by every instance; each Wi-Fi list reply clears it and fills it again.
     */
    public static List<AVIOCTRLDEFs.SWifiAp> m_wifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();

    private MyCamera camera = null;
    private DeviceInfo deviceInfo = null;
    private boolean needReconnect = false;

    /**
     * Stays at -1 until a recording-mode reply in the range 0 to 2 arrives or SetRecModeActivity
     * returns a mode.
     */
    private int recordingMode = -1;
    private int sdCardState = -1;

    private boolean initialized = false;
    private boolean paused = false;
    private boolean connecting = false;
    private boolean playing = false;
    private boolean muted = false;

    private boolean wifiScanning = false;


    private boolean sdCardChecked = false;
    private boolean timeZoneSynced = false;
    private boolean awaitingSettings = true;
    private boolean loaded = false;


    private byte statusByte0 = -1;
    private byte statusByte1 = -1;
    private byte statusByte2 = -1;
    private byte statusByte3 = -1;

    private int settingValue = -1;
    private int motionSensitivity = -1;

    /**
     * Set by reconnectWithNewPassword and read by finishWithResult to choose result code 5.
     */
    Boolean passwordChanged = false;
    private boolean pendingSave = false;

    private String deviceUuid;
    private String deviceUid;
    private String viewPassword;
    private String connStatus;

    private ImageView thumbnailView;
    private LinearLayout touchLayout;
    private LinearLayout recordingLayout;

    private LinearLayout reconnectLayout;
    private LinearLayout removeLayout;
    private RelativeLayout comboLayout;
    private LinearLayout notificationLayout;
    private LinearLayout infoLayout;
    private TextView recordingText;
    private TextView extraText;
    private TextView progressText;
    private TextView recordingModeText;
    private TextView infoTitleText;
    private TextView ringtoneTitleText;
    private String[] recordingModes;
    private RelativeLayout loadingLayout;
    private Switch notificationSwitch;
    /**
     * True from a switch tap until httpResponse handles the push-service reply.
     */
    private boolean notificationPending = false;

    /**
     * Asks for confirmation before removal; the answer comes back through ok() or cancel() because
     * onResume registers this activity as the dialog listener.
     */
    private OnClickListener removeClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            Custom_OkCancle_Dialog exit_dialog = new Custom_OkCancle_Dialog(EditDeviceActivity.this,getText(R.string.tips_remove_camera_confirm).toString());
            exit_dialog.setCanceledOnTouchOutside(true);
            Window dialogWindow = exit_dialog.getWindow();
            dialogWindow.setWindowAnimations(R.style.setting_dailog_animstyle);
            exit_dialog.show();
        }
    };

    /**
     * Opens the password screen with request code 1; onActivityResult then applies the returned
     * password and reconnects.
     */
    private OnClickListener securityClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EditDeviceActivity.this, SecurityPasswordActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivityForResult(intent, 1);
        }
    };


    /**
     * Passes the current mode, which is -1 if no reply has arrived yet, and uses request code 2 so
     * the chosen mode is shown on return.
     */
    private OnClickListener recordingClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EditDeviceActivity.this, SetRecModeActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            intent.putExtra("mode", recordingMode);
            startActivityForResult(intent, 2);
        }
    };

    /**
     * Request code 3 makes onActivityResult query the motion-detection setting again after the
     * event screen closes.
     */
    private OnClickListener eventClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent loadEvent = new Intent(EditDeviceActivity.this, EventSettingsActivity.class);
            Bundle bd = new Bundle();
            bd.putString("dev_uuid", deviceInfo.UUID);
            bd.putString("dev_uid", deviceInfo.UID);
            loadEvent.putExtras(bd);
            startActivityForResult(loadEvent, 3);
        }
    };

    /**
     * Started without a result, so returning from the info screen changes nothing here.
     */
    private OnClickListener infoClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EditDeviceActivity.this, DeviceInfoActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.titlebar);
        TextView mTitleTextView = (TextView) findViewById(R.id.bar_text);
        mTitleTextView.setText(getText(R.string.txtDeviceSetting));

        setContentView(R.layout.edit_device);

        //Get Device Information
        Bundle bundle = this.getIntent().getExtras();
        // The extras must contain dev_uuid and dev_uid; both are matched case-insensitively
        // against the shared device and camera lists below.
        deviceUuid = bundle.getString("dev_uuid");
        deviceUid = bundle.getString("dev_uid");
        viewPassword = bundle.getString("view_pwd");
        connStatus = bundle.getString("conn_status");
        // Takes the first DeviceInfo whose UUID and UID both match and leaves deviceInfo null if
        // none does.
        for(DeviceInfo deviceinfo : NewMultiViewActivity.DeviceList){
            if(deviceUuid.equalsIgnoreCase(deviceinfo.UUID) && deviceUid.equalsIgnoreCase(deviceinfo.UID)){
                this.deviceInfo = deviceinfo;
                break;
            }
        }
        for(MyCamera camera:NewMultiViewActivity.CameraList){
            if(deviceUuid.equalsIgnoreCase(camera.getUUID()) && deviceUid.equalsIgnoreCase(camera.getUID())){
                this.camera = camera;
                // Registration makes the receive callbacks below feed messageHandler; it is undone
                // in finishWithResult and onDestroy.
                this.camera.registerIOTCListener(this);
                break;
            }
        }

        // initViews reads deviceInfo.NotificationMode, so this call relies on the lookup above
        // having found a device.
        initViews();

        if (deviceInfo != null){
            // The thumbnail is read from Thumbnail/<UID>.png under external storage; a file that
            // exists but fails to decode leaves the view as it is, and a missing file shows the
            // gray logo.
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + deviceInfo.UID + ".png");
            if (f.exists()){
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bm != null){
                    Debug_Log.i("EditDeviceActivity", "mCamera3.iState.getState(ATTACH_IMAGE, bitmap);");
                    thumbnailView.setBackground(new BitmapDrawable(bm));
                }
            }else{
                thumbnailView.setImageResource(R.drawable.ic_logo_gray);
            }
        }

        // Settings are enabled and queried only when the session and channel 0 are both up; the
        // replies fill the screen later through messageHandler.
        if(camera!=null && camera.isSessionConnected() && camera.isChannelConnected(0)){
            setSettingsEnabled(true);
            queryRecordMode();
            queryMotionDetect();
        }

        recordingLayout.setOnClickListener(recordingClickListener);
        findViewById(R.id.layoutSecurity).setOnClickListener(securityClickListener);
        findViewById(R.id.layoutEvent).setOnClickListener(eventClickListener);
        infoLayout.setOnClickListener(infoClickListener);
        removeLayout.setOnClickListener(removeClickListener);

        // Tapping the background closes the soft keyboard.
        touchLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(touchLayout.getWindowToken(),0);
            }
        });


        // Keeps the keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Binds the views and sets up the notification switch; it must run after setContentView and
     * after deviceInfo is found.
     */
    private void initViews() {
        thumbnailView = (ImageView) findViewById(R.id.imgDev);
        touchLayout = (LinearLayout) findViewById(R.id.touch_layout);

        recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        progressText = (TextView) findViewById(R.id.progress_txt);

        reconnectLayout = (LinearLayout) findViewById(R.id.layoutReconnect);
        removeLayout = (LinearLayout) findViewById(R.id.layoutRemove);
        comboLayout = (RelativeLayout) findViewById(R.id.layoutCombo);

        notificationLayout = (LinearLayout) findViewById(R.id.layoutNotification);
        notificationLayout.setVisibility(View.VISIBLE);

        infoLayout = (LinearLayout) findViewById(R.id.layoutInfo);

        recordingText = (TextView) findViewById(R.id.tvRecording);
        recordingModeText = (TextView) findViewById(R.id.tvRecordingMode);

        infoTitleText = (TextView) findViewById(R.id.tvInfoTitle);
        ringtoneTitleText = (TextView) findViewById(R.id.tvRingtoneTitle);

        notificationSwitch = (Switch) findViewById(R.id.swNotificationMode);
        // The switch starts checked only for NotificationMode 1; any other value shows it off.
        if (deviceInfo.NotificationMode == 1){
            notificationSwitch.setChecked(true);
        }else{
            notificationSwitch.setChecked(false);
        }
        // The Switch has already toggled when onClick runs, so the stored mode is flipped here and
        // the mapping request sent, while httpResponse later confirms or reverts the change.
        notificationSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationPending = true;
                loadingLayout.setVisibility(View.VISIBLE);
                progressText.setText(getText(R.string.txt_processing));

                // The listener is registered before the request goes out, so the reply is
                // delivered to this activity's httpResponse.
                TPNSTask.registResponseListener(EditDeviceActivity.this);
                if (deviceInfo.NotificationMode == 1){
                    deviceInfo.NotificationMode = 0;
                    BaiduPush.unmapping(EditDeviceActivity.this, deviceInfo.UID);
                }else{
                    deviceInfo.NotificationMode = 1;
                    BaiduPush.mapping(EditDeviceActivity.this, deviceInfo.UID);
                }
            }
        });

        reconnectLayout.setEnabled(true);

        // The labels are indexed by recording mode, which is why replies are accepted only for
        // modes 0 to 2.
        recordingModes = getResources().getStringArray(R.array.recording_mode_cam);
    }

    /**
     * Enables or disables the recording and info rows together with their labels, so their look
     * matches whether they can be used.
     */
    private void setSettingsEnabled(Boolean value){
        Debug_Log.i("EditDeviceActivity","setEnabledSettingView = "+value);
        if(value){
            recordingLayout.setEnabled(true);

            infoLayout.setEnabled(true);

            //textviews
            recordingModeText.setEnabled(true);
            recordingText.setEnabled(true);

            infoTitleText.setEnabled(true);

        }else{
            recordingLayout.setEnabled(false);

            infoLayout.setEnabled(false);

            //textviews
            recordingModeText.setEnabled(false);
            recordingText.setEnabled(false);
            extraText.setEnabled(false);
            infoTitleText.setEnabled(false);
        }
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Each resume makes this activity the receiver of the confirm dialog's ok and cancel
        // calls.
        Custom_OkCancle_Dialog.SetDialogListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listener removal also happens in finishWithResult, so leaving by the back key
        // unregisters twice.
        if(camera!=null){
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sends the result to the caller first; super.onKeyDown then finishes as
        // usual.
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finishWithResult();
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For request code 0 only need_reconnect is kept; the other extras are read and discarded.
        if (requestCode == 0) {
            Bundle bundle = intent.getExtras();

            switch (resultCode) {
            case RESULT_OK:
                needReconnect = bundle.getBoolean("need_reconnect");
                bundle.getBoolean("change_password");
                bundle.getString("new_password");

                break;
            default:
                break;
            }
        } else if (requestCode == 1) {
            // RESULT_OK from the password screen stores the new password and rebuilds the
            // connection with it; any other result changes nothing.
            switch (resultCode) {
            case RESULT_OK:
                String newPassword = intent.getStringExtra("new");

                needReconnect = true;
                deviceInfo.View_Password = newPassword;
                reconnectWithNewPassword(2);
                break;
            default:
                break;
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The returned mode is used directly as an index into the labels, with 0 as the
                // default when the extra is absent.
                recordingMode = intent.getIntExtra("mode", 0);
                recordingText.setText(recordingModes[recordingMode]);
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                needReconnect = true;
                // Posting with zero delay runs the query after onActivityResult returns, on the
                // handler's thread.
                messageHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        queryMotionDetect();
                    }
                }, 0);
            }
        }
    }

    /**
     * Unregisters the camera listener and returns the UUID, UID and PWDChange flag so the caller
     * can tell which device was edited.
     */
    private void finishWithResult() {
        if(camera!=null){
            camera.unregisterIOTCListener(this);
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("dev_uuid", deviceUuid);
        bundle.putString("dev_uid", deviceUid);

        bundle.putBoolean("PWDChange", passwordChanged);

        intent.putExtras(bundle);
        // Result code 5 tells the caller the password changed; otherwise RESULT_CANCELED is sent
        // with the same extras.
        if(passwordChanged){
            setResult(5, intent);
        }else{
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    /**
     * Only tag 2 does anything, and only when needReconnect is set; other tags fall through
     * without effect.
     */
    private void reconnectWithNewPassword(int tag) {
        switch (tag) {
        case 2:
            if (needReconnect) {
                messageHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Order matters: the password is set before channel 0 stops and the
                        // session drops, and the new session is connected before channel 0 starts
                        // with the stored account and password.
                        if(camera!=null){
                            camera.setPassword(deviceInfo.View_Password);
                            camera.stop(0);
                            camera.disconnect();
                            camera.connect(deviceInfo.UID);
                            camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                        }
                    }
                }, 0);
                // Set right away rather than in the runnable, so a back press before the reconnect
                // runs still reports the change.
                passwordChanged = true;
            }
            break;
        default:
            break;
        }
    }


    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean bChangeResolution) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int width, byte[] date, boolean isIframe, int frmNo) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    /**
     * Forwards the session result code as the message type; unlike the channel and IO-control
     * callbacks it does not check that the camera is this screen's camera.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Bundle bd = new Bundle();
        bd.putString("requestDevice", ((MyCamera) camera).getUUID());

        Message msg = messageHandler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bd);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // Only this screen's camera is forwarded, tagged with its UUID and channel.
        if (this.camera == camera) {
            Bundle bd = new Bundle();
            bd.putString("requestDevice", ((MyCamera) camera).getUUID());
            bd.putInt("sessionChannel", avChannel);

            Message msg = messageHandler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bd);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // The raw payload travels in the Bundle under "data", and the IO-control type becomes
        // msg.what so the handler can switch on it.
        if (this.camera == camera) {
           Bundle bd = new Bundle();
           bd.putInt("sessionChannel", avChannel);
           bd.putByteArray("data", data);
           Message msg = messageHandler.obtainMessage();
           msg.what = avIOCtrlMsgType;
           msg.setData(bd);
           messageHandler.sendMessage(msg);
       }
    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {

    }

    @Override
    public void retStartListen(Camera paramCamera, int paramInt, Boolean paramBoolean) {

    }

    @Override
    public void debugSessionInfo(Camera paramCamera, int paramInt) {
    }

    @Override
    public void debugChannelInfo(Camera paramCamera, int paramInt1, int paramInt2) {
    }

    @Override
    public void debugIOCtrlData(Camera paramCamera, int paramInt1, int paramInt2, int paramInt3, byte[] paramArrayOfByte) {
    }

    /**
     * Runs on the UI thread and decodes device replies by type; all integers are read
     * little-endian at fixed byte offsets of the payload.
     */
    private Handler messageHandler = new Handler() {
       public void handleMessage(Message msg) {
           Bundle bd = msg.getData();
           // Messages built from session or channel callbacks carry no "data", so result is null
           // for them.
           byte[] result = bd.getByteArray("data");
           bd.getInt("sessionChannel");

           switch (msg.what) {
           case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP: // record mode reply
               // The mode is the int at bytes 4 to 7; for example bytes 02 00 00 00 give 2, which
               // shows recordingModes[2], while a value outside 0 to 2 leaves the blank text set
               // by queryRecordMode.
               int mode = Packet.byteArrayToInt_Little(result, 4);

               Debug_Log.i("EditDeviceActivity", "==== IOTYPE_USER_IPCAM_GETRECORD_RESP ==== " + mode);

               if (0 <= mode && mode <= 2) {
                   recordingText.setText(recordingModes[mode]);
                   recordingMode = mode;
               }

               break;
           case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP:
               // Sensitivity is the int at bytes 4 to 7 and is only stored in the field.
               motionSensitivity = Packet.byteArrayToInt_Little(result, 4);
               break;
           case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP: // audio input codec reply
               // The channel is read from bytes 0 to 3 and the format from bytes 4 to 7; the
               // format is saved to deviceInfo and to the database under the camera's UID.
               int ch = Packet.byteArrayToInt_Little(result, 0);
               int audioformat = Packet.byteArrayToInt_Little(result, 4);

               Debug_Log.i("EditDeviceActivity", "==== setAudioInputCodecId ==== ch = " + ch + " audioformat = " + audioformat);
               deviceInfo.AudioFormat = audioformat;
               DatabaseManager dbM = new DatabaseManager(EditDeviceActivity.this);
               dbM.updateDeviceAudioFormat(camera.getUID(), audioformat);
               break;
           case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
               // The SD-card state is the int at byte offset 40 of the device-info reply.
               sdCardState = Packet.byteArrayToInt_Little(result, 40);
               if (sdCardState >= 0 && camera != null && camera.getSDCardFormatSupported(0)) {
               }
               break;
           case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP: // Wi-Fi access point list
               // The payload starts with a 4-byte count followed by fixed-size records; in each
               // record the first 32 bytes are the SSID and the next four bytes are mode,
               // encryption type, signal and status.
               int wifiSize = Packet.byteArrayToInt_Little(result, 0);
               int length = AVIOCTRLDEFs.SWifiAp.getTotalSize();

               // The shared list is emptied first, so a reply with a zero count or fewer than 40
               // bytes leaves it empty.
               m_wifiList.clear();

               if ((wifiSize > 0) && (result.length >= 40)) {
                   // Stops at the count or at the first record whose 36 read bytes would pass the
                   // array end; with a record size of 36 and 76 bytes, a count of 3 still yields
                   // two entries, ending at bytes 40 and 76.
                   for (int i = 0; i < wifiSize && ((i * length) + 4 + 36) <= result.length; i++) {
                       if (((i * length) + 4 + 36) <= result.length) {
                           byte[] ssid = new byte[32];
                           System.arraycopy(result, i * length + 4, ssid, 0, 32);

                           byte apMode = result[i * length + 4 + 32];
                           byte enctype = result[i * length + 4 + 33];
                           byte signal = result[i * length + 4 + 34];
                           byte status = result[i * length + 4 + 35];

                           AVIOCTRLDEFs.SWifiAp ap = new AVIOCTRLDEFs.SWifiAp(ssid, apMode, enctype, signal, status);
                           m_wifiList.add(ap);
                       }
                   }
               }
               break;
           case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP: // time zone reply
               Debug_Log.i("EditDeviceActivity", "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP");
               byte[] extendType = new byte[256];

               byte[] timeZone = new byte[4];
               byte[] dwDSTMode = new byte[4];
               byte[] reserved = new byte[4];

               // The reply holds ints at offsets 0, 4 and 8 and a 256-byte zone name from offset
               // 12, so it needs at least 268 bytes.
               System.arraycopy(result, 0, timeZone, 0, 4);
               int iTimeZone = Packet.byteArrayToInt_Little(timeZone);
               System.arraycopy(result, 4, dwDSTMode, 0, 4);
               int iDSTMode = Packet.byteArrayToInt_Little(dwDSTMode);
               System.arraycopy(result, 8, reserved, 0, 4);
               int iReserved = Packet.byteArrayToInt_Little(reserved);
               System.arraycopy(result, 12, extendType, 0, 256);
               try {
                   Debug_Log.i("EditDeviceActivity", "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP第一个：" + iTimeZone + "第二个：" + iDSTMode + "第三个：" + iReserved + "第四个：" +
                           new String(getTimeZoneString(extendType), 0, getTimeZoneString(extendType).length, "utf-8") + "第五个：" + camera.getTimeZone(0));
               } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
               }

               // When the DST mode is 1 the zone name is decoded as UTF-8 up to its first zero
               // byte, and it is only logged.
               if (iDSTMode == 1) {
                   String str = null;
                   try {
                       str = new String(getTimeZoneString(extendType), 0, getTimeZoneString(extendType).length, "utf-8");
                   } catch (UnsupportedEncodingException e) {
                       e.printStackTrace();
                   }
                   Debug_Log.i("EditDeviceActivity", "-------------------------str = " + str);
               }
               break;
           // Message type 1057 stores bytes 4 to 7 as four separate status bytes and bytes 8 to 11
           // as one little-endian int, then clears awaitingSettings.
           case 1057:
               byte[] settingBytes = new byte[4];
               statusByte0 = result[4];
               statusByte1 = result[5];
               statusByte2 = result[6];
               statusByte3 = result[7];
               System.arraycopy(result, 8, settingBytes, 0, 4);
               settingValue = Packet.byteArrayToInt_Little(settingBytes, 0);
               awaitingSettings = false;
               break;
           default:
               break;
           }
        }
    };

    /**
     * Returns the bytes before the first zero so trailing padding does not enter the decoded
     * string; for bytes 41 42 00 the result has length 2.
     */
    public byte[] getTimeZoneString(byte[] extendType) {
        // With no zero byte the whole array is returned, and a zero at index 0 gives an empty
        // array.
        int first0 = extendType.length;

        for(int i = 0; i < extendType.length; i++) {
            if(extendType[i] == 0) {
                first0 = i;
                break;
            }
        }

        byte[] timeZoneBytes = new byte[first0];

        System.arraycopy(extendType, 0, timeZoneBytes, 0, timeZoneBytes.length);

        return timeZoneBytes;

    }

    /**
     * The text is cleared and the mode reset to -1 before the request, so a stale value is not
     * shown while the reply is pending.
     */
    private void queryRecordMode(){
        recordingText.setText("");
        recordingMode = -1;

        if(camera!=null){
            this.camera.commandGetRecordMode();
        }
    }

    /**
     * The reply arrives as the motion-detect response in messageHandler, which stores the
     * sensitivity.
     */
    private void queryMotionDetect(){
        if(camera!=null){
            this.camera.commandGetMotionDetect();
        }
    }

    /**
     * Confirming removal broadcasts the device's UUID and UID under the action "deleteReceiver",
     * sets result code 1 and closes the screen.
     */
    @Override
    public void ok() {
        Bundle bundle = new Bundle();
        bundle.putString("dev_uuid", deviceInfo.UUID);
        bundle.putString("dev_uid", deviceInfo.UID);
        Intent i = new Intent("deleteReceiver");
        i.putExtras(bundle);
        // Setting the package limits delivery of the broadcast to receivers in this app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
        setResult(1, i);
        finish();

    }

    /**
     * Declining removal leaves the screen and device as they are.
     */
    @Override
    public void cancel() {

    }


}
