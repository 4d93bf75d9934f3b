/*
 * Runs the main device screen: each entry of the inherited CameraList, paired by position with
 * DeviceList, gets an inflated tile, and that tile's CameraStateUpdater reloads the snapshot
 * thumbnail from external storage whenever getState is called. Tapping a tile opens the channel
 * view, holding it offers removal through removeCamera, and the share icon shows the device UID as
 * a QR code. New devices come back through onActivityResult and are added to both lists and the
 * tile layout together. Device replies reach the overridden IOTYPE_* hooks, which finish the
 * password change started in clickyes or raise the SD card format offer. quit disconnects every
 * camera and ends the whole process.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.IState;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Besides its lifecycle role, the activity is the swipe-refresh listener, the click listener for
 * title bar, menu and empty-state buttons, the camera listener, the IOTC callback receiver for
 * every camera it registers with, and the Custom_OkPW_Dialog listener.
 */
public class NewMultiViewActivity extends InitCamActivity implements SwipeRefreshLayout.OnRefreshListener
                                                    , View.OnClickListener
                                                    , CameraListener
                                                    , IRegisterIOTCListener
                                                    , Custom_OkPW_Dialog.DialogListener{

    private LayoutInflater inflater;
    /**
     * Tile views keyed by device UUID, so removeCamera can find and detach a removed device's tile
     * without knowing its position in the layout.
     */
    private HashMap<String, View> cameraViews;
    private SlidingMenu slidingMenu;
    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;
    /**
     * Set to -1 in onCreate; when a channel view returns, onActivityResult finishes this activity
     * only if the value differs from -1.
     */
    private int cameraIndex;
    private RelativeLayout loadingLayout;
    public static final int CLEAR_ALL = -1;
    /**
     * These static flags belong to the process, so every instance of this activity shares them and
     * recreating it does not reset them.
     */
    public static boolean isFirstLaunch = true;

    private static boolean isRefreshing = false;

    public static boolean mStartShowWithoutIOCtrl = false;
    public static int nShowMessageCount = 0;
    public static final boolean SupportEasyWiFiSetting = true;
    public static final boolean SupportOnDropbox = true;
    public static final boolean SupportDeviceOnCloud = false;
    /**
     * Loaded in initDeviceList from the "unavailable" key of the "CodecSettings" preferences, and
     * false when that key is absent.
     */
    public static boolean isRunSoft = false;

    private SharedPreferences swichPrefs;
    private SharedPreferences codecPrefs;
    /**
     * Read in initDeviceList from the "wakeup" key of the "Swich Setting" preferences, defaulting
     * to false.
     */
    private boolean wakeupEnabled = false;

    private TextView progressText;
    public static final int HIDE_WAKEUP_BTN = 1000;
    public static final int SHOW_WAKEUP_BTN = 1001;
    public static final int RESULT_QR_DUPLICATED = 21;

    public static final int MODE_EVENT = 0;
    public static final int MODE_GALLERY = 1;

    private Bitmap snapshotBitmap;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUEST_CODE_CAMERA_ADD = 0;
    public static final int REQUEST_CODE_CAMERA_VIEW = 1;
    public static final int REQUEST_CODE_CAMERA_EDIT = 2;
    public static final int REQUEST_CODE_CAMERA_EVENT_LIST = 3;
    public static final int REQUEST_CODE_CAMERA_SELECT_MONITOR = 4;
    public static final int REQUEST_CODE_CAMERA_EDIT_DELETE_OK = 1;
    /**
     * REQUEST_CODE_CAMERA_EDIT_DATA_OK and REQUEST_CODE_LOGIN_QUIT are compared with the result
     * code in onActivityResult, not with the request code.
     */
    public static final int REQUEST_CODE_CAMERA_EDIT_DATA_OK = 5;
    public static final int REQUEST_CODE_Dropbox_SETTING = 6;
    public static final int REQUEST_CODE_LOGIN = 7;
    public static final int REQUEST_CODE_LOGIN_QUIT = 8;
    public static final int REQUEST_CODE_PUSH_SETTINGS = 9;
    /**
     * Once CameraList holds this many devices, addCamera shows the limit dialog instead of the
     * search screen: with 16 devices listed, the 17th attempt is refused.
     */
    public static final int CAMERA_MAX_LIMITS = 16;
    public static final int MONITOR_MAX_LIMITS = 64;

    private int channelStates[] = new int[CAMERA_MAX_LIMITS];
    /**
     * removeCamera stops the live show on the channel held in slot 0 before it disconnects the
     * camera.
     */
    public int[] arrSelectedChannel = new int[4];

    /* UI Resources */
    private ImageButton barButton = null;
    private ImageButton liveButton = null;
    private LinearLayout cameraListLayout;
    private ImageButton plusButton = null;
    private Button moreEventButton, morePhotoButton;
    private Button aboutButton, exitButton;

    /* Empty list */
    private RelativeLayout noDeviceLayout = null;
    private ImageButton emptyButton;

    private enum ViewMode {VIEW, LIST};
    private ViewMode viewMode = ViewMode.VIEW;

    private boolean isWaitingSnapshot = false;
    private boolean isDialogShowing = false;
    private boolean isPaused = false;
    /**
     * Handles no messages; it only posts and cancels the delayed timeout and long-press runnables
     * on the thread that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {}
    };
    /**
     * Built in onCreate with both the "pushReceiver" and "deleteReceiver" actions, but
     * deleteReceiver acts only on the second.
     */
    private IntentFilter receiverFilter;

    /* Removes a device when a "deleteReceiver" broadcast arrives; not exported, so only the app itself can send it */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A device is removed only when its UUID and its UID both match, ignoring case, an
            // entry in DeviceList and one in CameraList; if either list lacks it, the broadcast
            // does nothing. The extras are read without a null check, so the sender must supply
            // both strings.
            if (intent.getAction().equals("deleteReceiver")) {
                String dev_uuid = intent.getExtras().getString("dev_uuid");
                String dev_uid = intent.getExtras().getString("dev_uid");

                DeviceInfo thisDevice = null;
                for (DeviceInfo device : DeviceList)
                    if (dev_uuid.equalsIgnoreCase(device.UUID)
                            && dev_uid.equalsIgnoreCase(device.UID)) {
                        thisDevice = device;
                        break;
                    }

                MyCamera thisCamera = null;
                for (MyCamera camera : CameraList)
                    if (dev_uuid.equalsIgnoreCase(camera.getUUID())
                            && dev_uid.equalsIgnoreCase(camera.getUID())) {
                        thisCamera = camera;
                        break;
                    }

                if (thisDevice != null && thisCamera != null) {
                    removeCamera(thisCamera, thisDevice);
                }
            }
        }
    };

    /**
     * Request code 0x106 (262); any result under it relaunches this activity through startActivity
     * instead of being read.
     */
    public final int REQUEST_CODE_XMCALL = 0x106;
    /**
     * True from the moment the password dialog's OK is pressed until a reply, a failed check or
     * the timeout; IOTYPE_USER_IPCAM_SETPASSWORD_RESP ignores replies while it is false.
     */
    private boolean isPasswordWaiting = false;
    /**
     * Set only after the change command has gone out, so a password reply that arrives without it
     * only clears the loading overlay.
     */
    private boolean passwordChangePending = false;
    /**
     * Posted for 20 seconds when the password dialog's OK is pressed; if no reply cancels it
     * first, it clears the waiting flag, hides the overlay and shows a timeout notice.
     */
    private Runnable timeoutRunnable = new Runnable(){
        @Override
        public void run() {
            isPasswordWaiting = false;
            loadingLayout.setVisibility(View.GONE);
            final Custom_Ok_Dialog timeout_Dialog_Ok = new Custom_Ok_Dialog(NewMultiViewActivity.this, getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
            timeout_Dialog_Ok.setCanceledOnTouchOutside(false);
            timeout_Dialog_Ok.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
            timeout_Dialog_Ok.show();
        }
    };
    /**
     * Callers run this before each new post, which keeps at most one timeout pending, so repeated
     * presses do not stack notices.
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    // Long press on a camera item asks whether to remove it
    private boolean isLongPressFired=false;
    /**
     * Posted on a tile's ACTION_DOWN and cancelled on an early release or a cancel, so it runs
     * only when the finger stays down for 660 ms.
     */
    private Runnable longPressRunnable = new Runnable() { public void run() {
        // The flag stops a second dialog for the same press and tells the touch listener to
        // swallow the release that follows.
        if(!isLongPressFired){
            isLongPressFired = true;
            final Custom_Dialog_Edit dialog_Yes_No = new Custom_Dialog_Edit(NewMultiViewActivity.this
                    , getText(R.string.tips_remove_camera_confirm).toString()
                    , getText(R.string.btnNo).toString()
                    , getText(R.string.btnYes).toString(), false);
            dialog_Yes_No.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {

                @Override
                public void right_click() {
                    dialog_Yes_No.dismiss();
                    // The device and camera are looked up again from touchedUid and touchedUuid
                    // when Yes is pressed, so a device already removed by then matches nothing and
                    // is not removed twice.
                    DeviceInfo thisDevice = null;
                    for (DeviceInfo device : DeviceList)
                        if (touchedUuid.equalsIgnoreCase(device.UUID)
                                && touchedUid.equalsIgnoreCase(device.UID)) {
                            thisDevice = device;
                            break;
                        }

                    MyCamera thisCamera = null;
                    for (MyCamera camera : CameraList)
                        if (touchedUuid.equalsIgnoreCase(camera.getUUID())
                                && touchedUid.equalsIgnoreCase(camera.getUID())) {
                            thisCamera = camera;
                            break;
                        }

                    if (thisCamera != null && thisDevice != null) {
                        removeCamera(thisCamera, thisDevice);
                    }

                    // Both answers clear the touched IDs, so a later confirm cannot act on a stale
                    // tile.
                    touchedUid = "";
                    touchedUuid = "";
                }

                @Override
                public void left_click() {
                    touchedUid = "";
                    touchedUuid = "";
                    dialog_Yes_No.dismiss();
                }
            });

            dialog_Yes_No.show();
        }
    } };

    /**
     * Called on an early release and on ACTION_CANCEL, so the removal prompt does not appear once
     * the finger has left.
     */
    private void cancelLongPress() { if (longPressRunnable != null) { handler.removeCallbacks(longPressRunnable); } }
    private String touchedUid = "";
    private String touchedUuid = "";

    /**
     * Pull-to-refresh is disabled in initDeviceList and again on each scroll move, so this
     * callback has no work to do.
     */
    @Override
    public void onRefresh() {}

    /**
     * Opens the change-password dialog for the device whose UID equals passwordUid and fills
     * oldPassword from that device's stored view password. Each failed check below closes the
     * dialog and reports the error in a Custom_OkPW_Dialog, the dialog type whose listener
     * interface this method implements.
     */
    @Override
    public void clickyes(int i) {
        Debug_Log.i("NewMultiViewActivity", "==== clickyes ====");

        // Show Dialog to Change Password
        passwordChangePending = false;
        // The match ignores case and the loop does not stop early, so if several devices share the
        // UID, the last one supplies the old password.
        for (DeviceInfo device : DeviceList)
            if (passwordUid.equalsIgnoreCase(device.UID))
                oldPassword = device.View_Password; // the old password is checked against the device's own
        // The dialog gets its theme from a ContextThemeWrapper, and its layout is inflated with
        // the dialog's own inflater, which follows that context.
        final AlertDialog pwdialog = new AlertDialog.Builder(new ContextThemeWrapper(NewMultiViewActivity.this,R.style.HoloAlertDialog)).create();
        pwdialog.setIcon(android.R.drawable.ic_menu_more);
        View layout = pwdialog.getLayoutInflater().inflate(R.layout.modify_security_code, null);
        pwdialog.setView(layout);

        final EditText oldPw = (EditText)layout.findViewById(R.id.edtOldPassword);
        final EditText newPw = (EditText)layout.findViewById(R.id.edtNewPassword);
        final EditText confirmPw = (EditText)layout.findViewById(R.id.edtConfirmPassword);
        final Button okBtn	= (Button)layout.findViewById(R.id.btnOK);
        Button cancelBtn	= (Button)layout.findViewById(R.id.btnCancel);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay and the 20-second timeout start before validation; each failed check
                // below undoes both before it shows its error.
                progressText.setText(getText(R.string.txt_processing));
                loadingLayout.setVisibility(View.VISIBLE);
                isPasswordWaiting = true;
                cancelTimeout();
                handler.postDelayed(timeoutRunnable, 20000);

                String o = oldPw.getText().toString();
                String n = newPw.getText().toString();
                String c = confirmPw.getText().toString();
                Debug_Log.i("NewMultiViewActivity", "==== CheckPw easy password ====");

                // The checks run in a fixed order and the first failure wins: an empty field, a
                // wrong old password, new and confirm differing, new equal to old, then the length
                // and character rules.
                if((o.length() == 0) || (n.length() == 0) || (c.length() == 0))
                {
                    cancelTimeout();
                    isPasswordWaiting = false;
                    loadingLayout.setVisibility(View.GONE);
                    pwdialog.dismiss();
                    final Custom_OkPW_Dialog checkpwerror = new Custom_OkPW_Dialog(NewMultiViewActivity.this, getText(R.string.tips_all_field_can_not_empty).toString(), getText(R.string.ok).toString());
                    checkpwerror.setCanceledOnTouchOutside(false);
                    checkpwerror.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
                    checkpwerror.show();
                }
                else if(!o.equalsIgnoreCase(oldPassword))
                {
                    // The old password is compared without case, so "Admin1" is accepted when the
                    // stored value is "admin1".
                    cancelTimeout();
                    isPasswordWaiting = false;
                    loadingLayout.setVisibility(View.GONE);
                    pwdialog.dismiss();
                    final Custom_OkPW_Dialog checkpwerror = new Custom_OkPW_Dialog(NewMultiViewActivity.this, getText(R.string.tips_old_password_is_wrong).toString(), getText(R.string.ok).toString());
                    checkpwerror.setCanceledOnTouchOutside(false);
                    checkpwerror.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
                    checkpwerror.show();
                }
                else if(!n.equals(c))
                {
                    // New and confirm must match exactly, case included, so "Pass12" against
                    // "pass12" fails here.
                    cancelTimeout();
                    isPasswordWaiting = false;
                    loadingLayout.setVisibility(View.GONE);
                    pwdialog.dismiss();
                    final Custom_OkPW_Dialog checkpwerror = new Custom_OkPW_Dialog(NewMultiViewActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
                    checkpwerror.setCanceledOnTouchOutside(false);
                    checkpwerror.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
                    checkpwerror.show();
                }
                else if(o.equalsIgnoreCase(c))
                {
                    // Old is compared with the confirmation without case, so changing "abc123" to
                    // "ABC123" is rejected as unchanged.
                    cancelTimeout();
                    isPasswordWaiting = false;
                    loadingLayout.setVisibility(View.GONE);
                    pwdialog.dismiss();
                    final Custom_OkPW_Dialog checkpwerror = new Custom_OkPW_Dialog(NewMultiViewActivity.this, getText(R.string.tips_old_password_is_sametonewpwd).toString(), getText(R.string.ok).toString());
                    checkpwerror.setCanceledOnTouchOutside(false);
                    checkpwerror.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
                    checkpwerror.show();
                }
                else if((n.length() < 6)|| (n.length() > 20)||(!Util.isMuxCharNum(n)) )
                {
                    cancelTimeout();
                    isPasswordWaiting = false;
                    loadingLayout.setVisibility(View.GONE);
                    pwdialog.dismiss();
                    final Custom_OkPW_Dialog checkpwerror = new Custom_OkPW_Dialog(NewMultiViewActivity.this, getText(R.string.txt_Change_Password).toString(), getText(R.string.ok).toString());
                    checkpwerror.setCanceledOnTouchOutside(false);
                    checkpwerror.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
                    checkpwerror.show();
                }
                else
                {
                    // The command goes to the first camera whose UID matches passwordUid, ignoring
                    // case; with no match nothing is sent, and the overlay stays until the timeout
                    // notice 20 seconds later.
                    MyCamera myCamera = null;
                    for (MyCamera camera : CameraList)
                        if (passwordUid.equalsIgnoreCase(camera.getUID())) {
                            myCamera = camera;
                            break;
                        }

                    //=============== Send Password ================//
                    if (myCamera != null) {
                        // The reply arrives later in IOTYPE_USER_IPCAM_SETPASSWORD_RESP, which
                        // checks the result and, on success, copies newPassword into the device
                        // record.
                        myCamera.commandSetPasswordWithOld(o, n);
                        newPassword = n;
                        // Marked pending only once the command is sent, so the reply handler knows
                        // a change is in progress.
                        passwordChangePending=true;
                        Debug_Log.i("NewMultiViewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                    }

                    pwdialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdialog.dismiss();
            }
        });
        pwdialog.show();
    }

    /**
     * When a snapshot completes, every camera is pointed back at this activity and every tile is
     * redrawn with state 0, which makes CameraStateUpdater read the thumbnail file again.
     */
    @Override
     public void OnSnapshotComplete() {
            Debug_Log.i("NewMultiViewActivity", "==== OnSnapshotComplete ======= ");

        for (MyCamera camera : CameraList) {
            camera.SetCameraListener(this);
            camera.iState.getState(0, null);
        }
    }

	/**
	 * The custom title bar is installed before setContentView, and its buttons are looked up right
	 * away because initDeviceList attaches listeners to them.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug_Log.i("NewMultiViewActivity", "==== NewMultiViewActivity onCreate ====");

        /* Setup customer action bar */
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.newmulti_view_titlebar);
        barButton = (ImageButton) findViewById(R.id.bar_btn);
        liveButton = (ImageButton) findViewById(R.id.btn_live);

        /* Setup content view */
        setContentView(R.layout.newmulti_view_activity);
        plusButton = (ImageButton) findViewById(R.id.btn_plus);
        moreEventButton = (Button) findViewById(R.id.btn_more_event);
        morePhotoButton = (Button) findViewById(R.id.btn_more_photo);

        /* initialize main layout variables */
        inflater = LayoutInflater.from(this);
        Debug_Log.i("NewMultiViewActivity", "==== LayoutInflater from ====");
        // The screen width is stored here because createCameraView sizes every tile from it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;


        // Starts empty for each instance; initDeviceList fills it with one tile per camera.
        cameraViews = new HashMap<>();
        cameraIndex = -1;

        Bundle bundle = this.getIntent().getExtras();
		Debug_Log.i("NewMultiViewActivity", " onCreate extras = null is " + (bundle == null));

        // A launch that carries extras, such as an event_type, is routed here before the tile list
        // is built.
        if (bundle != null) {
            handleEventIntent(getIntent());
        }

        /* Initial data list / menu */
        initDeviceList();
        /* Init Sliding Menu */
        initSlidingMenu();

        /* pushReceiver Filter */
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("pushReceiver");
        receiverFilter.addAction("deleteReceiver");

        // On older versions the receiver is registered without the export flag.
        if (Build.VERSION.SDK_INT >= 26) // the flag's form of registerReceiver
            registerReceiver(deleteReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(deleteReceiver, receiverFilter);

        // Passes the system language to Util.updateLocalLang after the views and listeners are set
        // up.
        Util.updateLocalLang(this, Util.getSystemLang(this));
    }

    /**
     * Finds the device whose UID matches dev_uid, ignoring case, and if there is one, opens
     * ChannelViewActivity with that device's identity and credentials added to the incoming
     * extras. Any event_type other than the empty string passes the check, including a missing
     * one, for which getString returns null.
     */
    private void handleEventIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String dev_uid = extras.getString("dev_uid");
            String event_type = extras.getString("event_type");
            Debug_Log.i("NewMultiViewActivity", " event_type = " + event_type);
            if (!"".equalsIgnoreCase(event_type)) {
                DeviceInfo thisDevice = null;
                for (DeviceInfo device : DeviceList) {
                    if (device.UID.equalsIgnoreCase(dev_uid)) {
                        thisDevice = device;
                        // The static flag is raised only when a matching device is found, before
                        // the channel view starts; with no match it keeps its earlier value.
                        DvrLiveViewActivity.isAutoRunLive = true;
                        break;
                    }
                }
                if (thisDevice != null) {
                    /* Open ChannelViewActivity */
                    Intent intentView = new Intent();
                    // The incoming extras are reused, so keys such as event_type go to
                    // ChannelViewActivity together with the device fields.
                    Bundle bundle = extras;
                    bundle.putString("dev_uid", thisDevice.UID);
                    bundle.putString("dev_uuid", thisDevice.UUID);
                    bundle.putString("dev_nickname", thisDevice.NickName);
                    bundle.putString("conn_status", thisDevice.Status);
                    bundle.putString("view_acc", thisDevice.View_Account);
                    bundle.putString("view_pwd", thisDevice.View_Password);
                    bundle.putInt("camera_channel", thisDevice.ChannelIndex);
                    intentView.putExtras(bundle);
                    // With FLAG_ACTIVITY_SINGLE_TOP, a ChannelViewActivity already at the top of
                    // the task receives the intent instead of a second copy being stacked on it.
                    intentView.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intentView.setClass(this, ChannelViewActivity.class);
                    this.startActivity(intentView);
                }
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Each return to the foreground makes this activity every camera's listener again and redraws
	 * each tile, picking up thumbnails saved while another screen was in front.
	 */
	@Override
    protected void onResume() {
        super.onResume();

        for (MyCamera camera : CameraList) {
            camera.SetCameraListener(this);
            camera.iState.getState(0, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing event_type defaults to the empty string here, so a plain relaunch is
            // skipped and only intents that name an event are routed.
            String event_type = extras.getString("event_type", "");
            Boolean mIsOnNew = "".equalsIgnoreCase(event_type);
            Debug_Log.i("NewMultiViewActivity", " onNewIntent mIsOnNew = " + mIsOnNew + " eventType = " + event_type);
            if (!mIsOnNew) {
                handleEventIntent(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug_Log.i("NewMultiViewActivity", "onDestroy----");
		// The pending timeout is cancelled and the receiver unregistered before quit, because quit
		// ends with System.exit and nothing after that call runs.
		cancelTimeout();
        unregisterReceiver(deleteReceiver);
        quit();
    }


    /**
     * Wires the list panel, the title bar and the empty-state buttons, reads the saved switches,
     * then builds one tile per camera. CameraList and DeviceList must be in the same order, and
     * DeviceList must be at least as long, because entry i of one is paired with entry i of the
     * other.
     */
    private void initDeviceList() {
        /* List panel */
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new ScrollTouchListener());
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh starts disabled, and the scroll listener disables it again on every
        // drag.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        cameraListLayout = (LinearLayout) findViewById(R.id.cam_list_ll);

        /* Title bar */
        barButton.setOnClickListener(this);
        liveButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        morePhotoButton.setOnClickListener(this);
        moreEventButton.setOnClickListener(this);

        /* Empty list */
        noDeviceLayout = (RelativeLayout) findViewById(R.id.layout_no_device);
        emptyButton = (ImageButton) findViewById(R.id.btnEmp);
        emptyButton.setOnClickListener(this);
        // Runs once here so the empty placeholder and the gallery and event buttons match the list
        // size before any tile exists.
        updateEmptyState();

        swichPrefs = getSharedPreferences("Swich Setting", Context.MODE_PRIVATE);
        wakeupEnabled = swichPrefs.getBoolean("wakeup", false);

        codecPrefs = getSharedPreferences("CodecSettings", Context.MODE_PRIVATE);
        if (codecPrefs != null) {
            isRunSoft = codecPrefs.getBoolean("unavailable", false);
        }

        // Cleared before the tiles are added, so the layout holds exactly one tile per camera.
        cameraListLayout.removeAllViews();

        if (CameraList.size() > 0) {
            for (int i = 0; i < CameraList.size(); i++) {
                MyCamera camera = CameraList.get(i);
                DeviceInfo device = DeviceList.get(i);

                Debug_Log.i("NewMultiViewActivity", "----dev uid = " + device.UID);
                View contentView = createCameraView(i, camera, device);

                cameraViews.put(device.UUID, contentView);
                // The updater holds the tile and the device and is stored on the camera as iState;
                // the getState call just below draws any saved thumbnail at once.
                camera.iState = new CameraStateUpdater(i, contentView, device, camera);
                cameraListLayout.addView(contentView);
				camera.iState.getState(0, null);
                // Registers this activity for the camera's IOTC callbacks; removeCamera and quit
                // unregister it again.
                camera.registerIOTCListener(this);
            }
        }
    }

    /**
     * Returns false so the ScrollView still scrolls; its only effect is to disable pull-to-refresh
     * on every move event.
     */
    private class ScrollTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    refreshLayout.setEnabled(false);
                    if (v.getScrollY() == 0 && !refreshLayout.isEnabled()) {
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Writes pict_data to str_path + bitName, creating the folder and file first. The two parts
     * are joined with no separator, so str_path must end with one: "/sdcard/a/" plus "b.png" gives
     * "/sdcard/a/b.png". Errors are only printed, which can leave the file partly written or
     * missing.
     */
    @Override
    public void saveMyBitmap(String str_path, String bitName, byte[] pict_data) {
        FileOutputStream fOut = null;
        try {
            File folder = new File(str_path);
            // mkdir creates only the last folder, so a missing parent folder makes the write below
            // fail into the catch.
            if (!folder.exists()) {
                folder.mkdir();
            }
            File f = new File(str_path + bitName);
            if (!f.exists()) {
                f.createNewFile();
            }
            fOut = new FileOutputStream(f);
            fOut.write(pict_data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed in finally, so a failed write still releases the
            // file.
            if (fOut != null) {
                try {
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inflates one tile, starts its loading animation and sizes its image area to the full screen
     * width at 16:9. The tile image and the share icon both get a click listener bound to this
     * camera and device, and the tile image also gets the long-press touch listener.
     */
    private View createCameraView(int index, MyCamera device, DeviceInfo deviceInfo) {
        View view = inflater.inflate(R.layout.item_cam_list, null);
        AnimationDrawable animationDrawable = (AnimationDrawable) ((ImageView) view.findViewById(R.id.animationIV)).getBackground();
        animationDrawable.start();
        LinearLayout rlNorLine = (LinearLayout) view.findViewById(R.id.rl_notline);
        LinearLayout rlLoading = (LinearLayout) view.findViewById(R.id.ll_loading);

        // These activity-wide views are looked up on every tile build, so loadingLayout and
        // progressText hold a value only after at least one tile has been created.
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        progressText = (TextView) findViewById(R.id.progress_txt);

        ImageView img_devType = (ImageView) view.findViewById(R.id.img_devtype);
        ImageView img_dev_share = (ImageView) view.findViewById(R.id.img_dev_share);
  
        rlNorLine.getLayoutParams().width = screenWidth; 
        // Integer math keeps 16:9: a width of 1080 pixels gives 1080 * 9 / 16 = 607 pixels of
        // height.
        rlNorLine.getLayoutParams().height = screenWidth * 9/16;
        rlNorLine.setLayoutParams(rlNorLine.getLayoutParams());
        // The loading overlay and the tile image get the same LayoutParams object as the frame, so
        // all three cover the same area.
        rlLoading.setLayoutParams(rlNorLine.getLayoutParams());

        ImageView bgImage = (ImageView) view.findViewById(R.id.bg_image);
        ImageView itemImage = (ImageView) view.findViewById(R.id.item_image);
        itemImage.setLayoutParams(rlNorLine.getLayoutParams());
        img_devType.setImageResource(R.drawable.ic_list_dvr);

		// The touch listener returns false except on a release after a long press, so an ordinary
		// tap still reaches the click listener that opens the channel view.
		itemImage.setOnClickListener(new On_Click_Listener(device, deviceInfo));itemImage.setOnTouchListener(new On_Touch_Listener(device, deviceInfo));
		img_dev_share.setOnClickListener(new On_Click_Listener(device, deviceInfo));

        return view;
    }

    public void deletView(Dialog dialog_Yes) {
        dialog_Yes.dismiss();
    }

	/**
	 * Stops the live show on arrSelectedChannel[0], stops channel 0 and disconnects before it
	 * unregisters this activity. Then it removes the device from the in-memory lists, the
	 * database, the tile layout and the thumbnail folder. updateEmptyState runs only after
	 * CameraList has shrunk, so removing the last device shows the empty placeholder.
	 */
	private void removeCamera(MyCamera cameraClicked, DeviceInfo deviceClicked) {
        cameraClicked.stopShow(arrSelectedChannel[0]);
        cameraClicked.stop(0);
        cameraClicked.disconnect();
        cameraClicked.unregisterIOTCListener(this);
        // Only the first channel record with this UID is removed from AllChannelArrayList.
        for (int i = 0; i < AllChannelArrayList.size(); i++) {
            if (cameraClicked.getUID().equals(AllChannelArrayList.get(i).devUid)) {
                AllChannelArrayList.remove(i);
                break;
            }
        }
        CameraList.remove(cameraClicked);
        AllChannelArrayList.remove(cameraClicked);

        DatabaseManager dbManager = new DatabaseManager(this);
        // Remove the DVR's channels as well
        if (deviceClicked.Type == DEVICE_TYEP_DVR) {
            // For a DVR, its channel rows are deleted too, and the "viewmode" preference stores 1
            // under the device UID.
            dbManager.removeAllChannelByUID(deviceClicked.UID);
            SharedPreferences settings = getSharedPreferences( "viewmode", 0);
            // commit writes synchronously, so the value is on disk before the device row is
            // deleted.
            settings.edit().putInt(deviceClicked.UID, 1).commit();
        }
        dbManager.removeDeviceByUID(deviceClicked.UID);
        DeviceList.remove(deviceClicked);
        // The tile is found by UUID in cameraViews, and the map entry is then removed so the
        // detached view is not kept.
        cameraListLayout.removeView(cameraViews.get(deviceClicked.UUID));
        cameraViews.remove(deviceClicked.UUID);

        updateEmptyState();
        // The cached thumbnail is deleted, so a device added again later with the same UID does
        // not show the old image.
        removeSnapshot(deviceClicked.UID);
        Toast.makeText(this, getText(R.string.tips_remove_camera_ok), Toast.LENGTH_SHORT).show();
    }

    /**
     * When CameraList is empty, shows the placeholder and disables the gallery and event buttons,
     * and otherwise does the reverse; it must run after every change to CameraList.
     */
    private void updateEmptyState() {
        Debug_Log.i("NewMultiViewActivity", "CameraList.size() = " + CameraList.size());
        if (CameraList.size() == 0) {
            noDeviceLayout.setVisibility(View.VISIBLE);
            morePhotoButton.setEnabled(false);
            moreEventButton.setEnabled(false);
        } else {
            noDeviceLayout.setVisibility(View.GONE);
            morePhotoButton.setEnabled(true);
            moreEventButton.setEnabled(true);
        }
    }

    /**
     * Deletes the thumbnail at the same path CameraStateUpdater reads and, if the delete succeeds,
     * broadcasts a media-scanner request for that path so the media store rescans it. A missing
     * file is skipped and any exception is swallowed.
     */
    private void removeSnapshot(String deviceUID) {
        Debug_Log.i("NewMultiViewActivity", "========= reMoveSnapshot =============");

        boolean delete = false;
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + deviceUID + "/Snapshot/Snapshot.png");
        if (file.exists()) {
            try {
                delete = file.delete();
                if (delete == true) {
                    getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + deviceUID + "/Snapshot/Snapshot.png")));
                }
            } catch (Exception e) {

            }
        }
    }

	/**
	 * Opens EditDeviceActivity with the device's identity, credentials, status and channel, and
	 * the result returns to onActivityResult under REQUEST_CODE_CAMERA_EDIT. A null deviceInfo
	 * does nothing.
	 */
	public void btn_set_click(MyCamera myCamera, DeviceInfo deviceInfo){
        if(deviceInfo!=null){
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", deviceInfo.UID);
            bundle.putString("dev_uuid", deviceInfo.UUID);
            bundle.putString("dev_nickname", deviceInfo.NickName);
            bundle.putString("conn_status", deviceInfo.Status);
            bundle.putString("view_acc", deviceInfo.View_Account);
            bundle.putString("view_pwd", deviceInfo.View_Password);
            bundle.putInt("camera_channel", deviceInfo.ChannelIndex);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(NewMultiViewActivity.this, EditDeviceActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CAMERA_EDIT);
        }
    }

    /**
     * On API 15 and later, a selector intent for the gallery category is started as a new task;
     * older versions start an intent whose action is the category string.
     */
    private void openGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            startActivity(new Intent(Intent.CATEGORY_APP_GALLERY));
        }
    }
	
	/**
	 * Sends the same extras as btn_set_click except conn_status; the result under
	 * REQUEST_CODE_CAMERA_VIEW can finish this activity in onActivityResult.
	 */
	private void openChannelView(MyCamera cameraClicked, DeviceInfo deviceClicked) {
		if(deviceClicked!=null){
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", deviceClicked.UID);
			bundle.putString("dev_uuid", deviceClicked.UUID);
			bundle.putString("dev_nickname", deviceClicked.NickName);
			bundle.putString("view_acc", deviceClicked.View_Account);
			bundle.putString("view_pwd", deviceClicked.View_Password);
			bundle.putInt("camera_channel", deviceClicked.ChannelIndex);
			Intent intent = new Intent();
			intent.putExtras(bundle);
            intent.setClass(this, ChannelViewActivity.class);
		    startActivityForResult(intent,REQUEST_CODE_CAMERA_VIEW);
		}
    }

	/**
	 * Click handler bound to one camera and device; the clicked view's ID decides between showing
	 * the UID as a QR code and opening the channel view.
	 */
	public class On_Click_Listener implements View.OnClickListener
	{
		private MyCamera camera;
		private DeviceInfo deviceInfo;
        private Monitor monitor;

        public On_Click_Listener(MyCamera camera, DeviceInfo deviceInfo) {
			this.camera = camera;
			this.deviceInfo = deviceInfo;
	    }
        public On_Click_Listener(MyCamera camera, DeviceInfo deviceInfo, Monitor m) {
			this.camera = camera;
			this.deviceInfo = deviceInfo;
			this.monitor = m;
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.img_dev_share:
					QRCodeWriter writer = new QRCodeWriter();
					try {
						// Encodes the camera UID into a 200 by 200 matrix; a WriterException skips
						// the dialog and only prints the trace.
						BitMatrix bitMatrix = writer.encode(camera.getUID(), BarcodeFormat.QR_CODE, 200, 200);

						if ((snapshotBitmap != null) && !snapshotBitmap.isRecycled()){ if(!snapshotBitmap.isRecycled()){ snapshotBitmap = null;} }
						// RGB_565 is enough because only black and white pixels are written.
						snapshotBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565);
						// Each of the 200 × 200 = 40,000 pixels is set black where the matrix bit
						// is set and white elsewhere.
						for (int x = 0; x < 200; x++) {
							for (int y = 0; y < 200; y++) {
								if (bitMatrix.get(x, y)) {
									snapshotBitmap.setPixel(x, y, Color.BLACK);
								} else {
									snapshotBitmap.setPixel(x, y, Color.WHITE);
								}
							}
						}

						View layout = getLayoutInflater().inflate(R.layout.dialog_corner, null);
						ImageView imgView = (ImageView) layout.findViewById(R.id.imgView);
						imgView.setImageBitmap(snapshotBitmap);
						// Touching outside the dialog closes it.
						DialogCorner dialog = new DialogCorner(NewMultiViewActivity.this, layout, R.style.dialog_corner);
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					} catch (WriterException e) {
						e.printStackTrace();
					}
					break;
				case R.id.item_image:
                    openChannelView(camera, deviceInfo);
					break;
			}
		}
	}

    /**
     * Filled in clickyes; on success IOTYPE_USER_IPCAM_SETPASSWORD_RESP stores newPassword on the
     * device, and on failure it resets newPassword to oldPassword.
     */
    private String oldPassword = "";
    private String newPassword = "";
    /**
     * Matched without case both to find the device whose old password is checked and to find the
     * camera that gets the change command.
     */
    private String passwordUid = "";

    /**
     * Turns a 660 ms hold on a tile into the removal prompt. It records which camera was pressed,
     * because longPressRunnable is a single object shared by every tile.
     */
    public  class On_Touch_Listener implements  View.OnTouchListener
    {
        private MyCamera camera;
        private DeviceInfo deviceInfo;
        public On_Touch_Listener(MyCamera camera, DeviceInfo deviceInfo)
        {
            this.camera = camera;
            this.deviceInfo = deviceInfo;
        }
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    isLongPressFired = false;
                    touchedUid = camera.getUID();
                    touchedUuid = camera.getUUID();
                    // Every tile posts the same runnable, so a new press retargets it through
                    // touchedUid and touchedUuid.
                    handler.postDelayed(longPressRunnable, 660);
                    break;
                case MotionEvent.ACTION_UP:
                    if (isLongPressFired) {
                        isLongPressFired = false;
                        return true; // the long press asked to remove: this release is no click
                    } else {
                        // A release before 660 ms removes the pending prompt and returns false, so
                        // the click goes on to open the channel view.
                        cancelLongPress();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    break;
            }/* End of switch */
            return false;
        }
    }

	/**
	 * The menu sits on the left and slides the whole window. TOUCHMODE_NONE means swipes on the
	 * content do not open it, so only bar_btn and the Back key toggle it.
	 */
	private void initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_left);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setMenu(R.layout.slide_menu);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		// Looked up after attachToActivity, once the menu layout is part of the window.
		aboutButton = (Button) findViewById(R.id.btnAbout);
		exitButton = (Button) findViewById(R.id.btnExit);
		aboutButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

    /**
     * Cancels this app's notifications with IDs 0 and 1.
     */
    private void cancelNotifications() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(0);
        mNotificationManager.cancel(1);
    }

    /**
     * Asks before formatting; Yes sends the format request on channel 0 with an 8-byte payload,
     * and IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP reports the reply.
     */
    private void showFormatSdCardTip(final Camera camera, final DeviceInfo deviceInfo) {
        final Custom_Dialog_Edit dialog_Yes_No = new Custom_Dialog_Edit(NewMultiViewActivity.this
                , getText(R.string.tips_format_sdcard).toString()
                , getText(R.string.btnNo).toString()
                , getText(R.string.btnYes).toString(), false);
        dialog_Yes_No.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
            @Override
            public void right_click() {
                dialog_Yes_No.dismiss();
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ, new byte[8]);
            }

            @Override
            public void left_click() {
                dialog_Yes_No.dismiss();
            }
        });
        dialog_Yes_No.show();
    }

    /**
     * The frame, session and channel callbacks need no work on this list screen; channel info is
     * only logged.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
        Debug_Log.i("NewMultiViewActivity", "NewMultiViewActivity receiveChannelInfo sessionChannel: " + sessionChannel + " - resultCode: " + resultCode);
    }

    /**
     * By request code: REQUEST_CODE_XMCALL relaunches this activity, an OK event-list result is
     * ignored, an added camera is appended everywhere, a returning channel view may finish this
     * activity, and a login quit ends the app. Results for REQUEST_CODE_CAMERA_SELECT_MONITOR are
     * not acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_XMCALL) {
            startActivity(new Intent(this, NewMultiViewActivity.class));
        } else if (requestCode != REQUEST_CODE_CAMERA_EVENT_LIST || resultCode != RESULT_OK) {
            // A successful add must return data with extras; a cancelled add changes nothing.
            if (requestCode == REQUEST_CODE_CAMERA_ADD) {
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    long db_id = extras.getLong("db_id");
                    String dev_nickname = extras.getString("dev_nickname");
                    String dev_uid = extras.getString("dev_uid");
                    String view_acc = extras.getString("view_acc");
                    String view_pwd = extras.getString("view_pwd");
                    int channel = extras.getInt("camera_channel");
                    int dev_type = extras.getInt("dev_type");
                    Debug_Log.i("NewMultiViewActivity", "==== dev_nickname ==== " + dev_nickname);

                    // The MyCamera and the DeviceInfo share one UUID, which later lookups compare
                    // along with the UID.
                    MyCamera camera = new MyCamera(dev_nickname, dev_uid, view_acc, view_pwd);
                    camera.LastAudioMode = 1;
                    DeviceInfo device = new DeviceInfo(db_id, camera.getUUID(), dev_nickname, dev_uid, view_acc, view_pwd, "",
                            3, channel, null, 0, dev_type, 0, 1);
                    DeviceList.add(device);

                    // Wi-Fi credentials are stored only when both SSID and password came back, and
                    // each value is written with its own commit.
                    if (extras.getString("wifi_ssid") != null && extras.getString("wifi_password") != null) {
                        SharedPreferences wifiPrefs = getApplicationContext().getSharedPreferences("WiFi Setting", 0);
                        wifiPrefs.edit().putString("wifi_uid", dev_uid).commit();
                        wifiPrefs.edit().putString("wifi_ssid", extras.getString("wifi_ssid")).commit();
                        wifiPrefs.edit().putString("wifi_password", extras.getString("wifi_password")).commit();
                        wifiPrefs.edit().putInt("wifi_enc", extras.getInt("wifi_enc")).commit();
                    }

                    CameraList.add(camera);
                    // Removes the first existing channel record for this UID before adding a new
                    // one, so adding the same UID again replaces its record.
                    for (int i = 0; i < AllChannelArrayList.size(); i++) {
                        if (dev_uid.equals(AllChannelArrayList.get(i).devUid)) {
                            AllChannelArrayList.remove(i);
                            break;
                        }
                    }
                    AllChannelArrayList.add(new CameraAllChannel(dev_uid));

                    // The camera was appended just before, so its index is the last one: with two
                    // devices already listed, the new tile gets index 2.
                    View contentView = createCameraView(CameraList.size() - 1, camera, device);
                    camera.iState = new CameraStateUpdater(CameraList.size() - 1, contentView, device, camera);
                    cameraListLayout.addView(contentView);
                    cameraViews.put(device.UUID, contentView);
                    camera.iState.getState(0, null);
                    updateEmptyState();
                    // Registered as in initDeviceList, so removeCamera and quit can unregister it
                    // later.
                    camera.registerIOTCListener(this);
                }
            } else if (requestCode == REQUEST_CODE_CAMERA_VIEW) {
                // Finishes only when cameraIndex is not -1, the value onCreate sets.
                if (cameraIndex != -1) {
                    finish();
                }
            } else if (requestCode != REQUEST_CODE_CAMERA_SELECT_MONITOR) {
                if (requestCode == REQUEST_CODE_CAMERA_EDIT) {
                    if (resultCode == REQUEST_CODE_CAMERA_EDIT_DATA_OK) {
                        Bundle extras = data.getExtras();
                        // Only an edit that reports a password change looks the device and camera
                        // up again by UUID and UID.
                        if (extras.getBoolean("PWDChange")) {
                            String dev_uuid = extras.getString("dev_uuid");
                            String dev_uid = extras.getString("dev_uid");

                            DeviceInfo thisDevice = null;
                            for (DeviceInfo device : DeviceList) {
                                thisDevice = device;
                                if (dev_uuid.equalsIgnoreCase(device.UUID) && dev_uid.equalsIgnoreCase(device.UID)) {
                                    break;
                                }
                            }

                            MyCamera thisCamera = null;
                            for (MyCamera camera : CameraList)
                                if (dev_uuid.equalsIgnoreCase(camera.getUUID())
                                        && dev_uid.equalsIgnoreCase(camera.getUID())) {
                                    thisCamera = camera;
                                    break;
                                }
                        }
                    }
                } else if (requestCode == REQUEST_CODE_LOGIN) {
                    // Only the quit result from the login screen does anything here, and quit ends
                    // the process.
                    if (resultCode == REQUEST_CODE_LOGIN_QUIT) {
                        quit();
                    }
                }
            }
        }
    }

    public static void notifyData() {
        reloadData();
    }

    static private void reloadData() {
    }

    /**
     * Cancels notifications, disconnects and unregisters every camera, then calls MyCamera.uninit
     * once all are disconnected. After finish, it brings up the home screen and calls
     * System.exit(0), so the process ends before any later lifecycle callback can run.
     */
    private void quit() {
        cancelNotifications();
        /* Disconnect all camera */
        for (MyCamera camera : CameraList) {
            camera.disconnect();
            camera.unregisterIOTCListener(this);
        }
        MyCamera.uninit();
        setResult(RESULT_OK);
        finish();
        Debug_Log.i("NewMultiViewActivity", "==== quit() finish(); ===== run");
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In edit mode Back only leaves edit mode; otherwise it closes an open menu, and
                // with no menu open it sends the task to the background instead of finishing the
                // activity.
                if (editMode == false ) {
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.toggle();
                    } else {
						moveTaskToBack(false);
                    }
                } else {
                    toggleEditMode();
				}
                break;
            default:
                // Every key other than Back goes to the default handler.
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private boolean editMode = false;

    /**
     * Flips editMode and disables bar_btn while it is on, so the menu button cannot open the menu
     * during editing.
     */
    private void toggleEditMode() {
        if (!editMode) {
            editMode = true;
            barButton.setEnabled(false);
        } else {
            editMode = false;
            barButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_btn:
                if (editMode == false) {
                    slidingMenu.toggle();
                }
                break;
            // Both buttons show the same "no function" notice.
            case R.id.btn_live:
            case R.id.btn_more_event:
                final Custom_Ok_Dialog DiolayNull = new Custom_Ok_Dialog(NewMultiViewActivity.this, getText(R.string.txt_no_function).toString(), getText(R.string.ok).toString());
                DiolayNull.setCanceledOnTouchOutside(false);
                DiolayNull.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                DiolayNull.show();
                break;
            case R.id.btn_more_photo:
                Debug_Log.i("NewMultiViewActivity", "==== toGallery()111 ====");
                openGallery();
                break;
            // The title-bar plus button and the empty-list button start the same add flow.
            case R.id.btn_plus:
            case R.id.btnEmp:
                addCamera();
                break;
            case R.id.btnAbout:
                slidingMenu.toggle(false);
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btnExit:
				quit();
                break;
        }
    }

    /**
     * Opens LanSerchActivity for a DVR-type device unless CAMERA_MAX_LIMITS cameras already exist;
     * the added device comes back through onActivityResult.
     */
    private void addCamera() {
        if (CameraList.size() >= CAMERA_MAX_LIMITS) {
            final Custom_Ok_Dialog DiolayNull = new Custom_Ok_Dialog(NewMultiViewActivity.this, getText(R.string.txt_ExceedMaxDevice).toString(), getText(R.string.ok).toString());
            DiolayNull.setCanceledOnTouchOutside(false);
            DiolayNull.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
            DiolayNull.show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("dev_tmptype",DEVICE_TYEP_DVR);
            intent.setClass(this, LanSerchActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
        }
    }

    /**
     * Set once in onCreate from the display size; createCameraView reads only the width.
     */
    private int screenWidth;
    private int screenHeight;
    @Override
    protected void INIT_CAMERA_LIST_OK() {
    }

    /**
     * Reads a little-endian int at byte offset 40 of the device-info reply and offers formatting
     * only when it equals -1, the camera reports format support on channel 0 and the device record
     * allows the tip. A null camera or device record skips the offer.
     */
    @Override
    protected void IOTYPE_USER_IPCAM_DEVINFO_RESP(MyCamera camera, DeviceInfo deviceInfo, byte[] data) {
        int sdcardMessage = Packet.byteArrayToInt_Little(data, 40);
        if ((sdcardMessage == -1) && (null != camera) && camera.getSDCardFormatSupported(0) && (null != deviceInfo) && deviceInfo.ShowTipsForFormatSDCard) {
            showFormatSdCardTip(camera, deviceInfo);
        }
    }

    @Override
    protected void IOTYPE_USER_IPCAM_EVENT_REPORT(DeviceInfo deviceInfo, byte[] data) {
        Debug_Log.i("NewMultiViewActivity", "showNotification = RUN 111");
    }

    /**
     * The first little-endian int of the reply chooses the text: 0 reports success and any other
     * value reports failure.
     */
    @Override
    protected void IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(byte[] data) {
        int result = Packet.byteArrayToInt_Little(data, 0);
        final Custom_Ok_Dialog done = new Custom_Ok_Dialog(NewMultiViewActivity.this, getText(result == 0 ? R.string.tips_format_sdcard_ok : R.string.tips_format_sdcard_fail).toString(), getText(R.string.ok).toString());
        done.setCanceledOnTouchOutside(false);
        done.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
        done.show();
    }

    /**
     * Handles the reply to commandSetPasswordWithOld only while that request is still waiting, so
     * a reply that comes after the timeout is ignored.
     */
    @Override
    protected void IOTYPE_USER_IPCAM_SETPASSWORD_RESP(MyCamera camera, DeviceInfo deviceInfo, byte[] data) {
        if(isPasswordWaiting){
            cancelTimeout();
            isPasswordWaiting=false;
            loadingLayout.setVisibility(View.GONE);

            if(passwordChangePending) {
                // The first 4 bytes are read little-endian: 00 00 00 00 gives 0 (success) and 01
                // 00 00 00 gives 1 (failure). A reply shorter than 4 bytes makes arraycopy throw.
                byte[] bt = new byte[4];
                System.arraycopy(data,0,bt,0,4);
                int SP_rst = Packet.byteArrayToInt_Little(bt);
                Debug_Log.i("NewMultiViewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + SP_rst);

                // On success the local password follows the device's new one
                if( SP_rst == 0 ){
                    deviceInfo.View_Password = newPassword;
                    //Update database
                    DatabaseManager dbManager = new DatabaseManager(this);
                    // The database row is updated along with the in-memory record, so the new
                    // password is still there after a restart.
                    dbManager.updateDeviceLocalPW(deviceInfo.UID, newPassword);
                    final Custom_Ok_Dialog Done = new Custom_Ok_Dialog(NewMultiViewActivity.this, getText(R.string.txt_Change_Password_Success).toString(), getText(R.string.ok).toString());
                    Done.setCanceledOnTouchOutside(false);
                    Done.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
                    Done.show();

                    // The OK button is looked up after show, once the dialog layout exists, and
                    // given a handler that only dismisses the dialog.
                    Button btnSingle = (Button) Done.findViewById(R.id.btnSingle);
                    btnSingle.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Done.dismiss();
                        }
                    });
                }else{
                    // On failure the new password is reset to the old one.
                    newPassword = oldPassword;
                    final Custom_Ok_Dialog checkpwerror = new Custom_Ok_Dialog(NewMultiViewActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
                    checkpwerror.setCanceledOnTouchOutside(false);
                    checkpwerror.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle); //set pop animation
                    checkpwerror.show();
                }
            }
        }
    }

    /**
     * Holds one tile, its device and its camera. Each getState call sets the tile's title button
     * to the device nickname and shows the cached thumbnail, or the placeholder when no file
     * exists.
     */
    class CameraStateUpdater implements IState {
        private View view;
        private DeviceInfo device;
        private int index;
        private MyCamera camera;

        public CameraStateUpdater(int index, View view, DeviceInfo device, MyCamera camera) {
            this.view = view;
            this.device = device;
            this.index = index;
            this.camera = camera;
        }

        @Override
        public void getState(final int state, Bitmap bitmap) {
            // The work is posted to the UI thread, so getState can be called from any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Debug_Log.i("NewMultiViewActivity", "==== state ==== " + state + " device.NickName = " + device.NickName);
                    if (view != null) {
                        ImageView itemImage = (ImageView) view.findViewById(R.id.item_image);
                        ((Button) view.findViewById(R.id.btn_left)).setText(device.NickName);
                        ImageView bgImage = (ImageView) view.findViewById(R.id.bg_image);
                        // The file is decoded on every call, so a thumbnail written between calls
                        // appears on the next one; decodeFile returns null when the file is
                        // missing.
                        Bitmap snapshot = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/Thumbnail/" + device.UID + "/Snapshot/Snapshot.png");
                        // A thumbnail that was found hides the placeholder and marks the device as
                        // having a snapshot.
                        if (snapshot != null) {
                            device.isGetSnapshot = true;
                            bgImage.setVisibility(View.GONE);
                            itemImage.setImageBitmap(snapshot);
                        } else if (bgImage.getVisibility() != View.VISIBLE) {
                            // The flag is cleared and the placeholder shown only when the
                            // placeholder was hidden, so repeated calls without a file change
                            // nothing.
                            device.isGetSnapshot = false;
                            bgImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
}
