/*
 * Collects a camera's UID, nickname, view account and view password, validates them, and proves
 * them by opening a session and channel 0 on the camera before the device is kept. The check
 * button runs checkInput and then connectCamera. When the UID came in as "apuid", a yes/no dialog
 * runs first, and its answer sets isAPWiFi. Camera callbacks are posted to mHandler, which moves
 * from the connected state to the stream-support response, stores the channels and calls
 * proceedToNext. The shared mIsSetting flag and the 20 s timeoutRunnable are reset on success, on
 * each failure branch, on timeout and in onDestroy.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirex.baidu.BaiduPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;

/**
 * Serves as its own click handler, camera listener and listener for both custom dialogs, so every
 * reply from these sources comes back to this one instance.
 */
public class AddDeviceActivity extends Activity implements View.OnClickListener, IRegisterIOTCListener,
		Custom_OkCancle_Dialog.OkCancelDialogListener, Custom_OkPW_Dialog.DialogListener {
	private EditText edtUID, edtUserName, edtSecurityCode, edtNickName;
	private ImageButton btnSeePW;
	/**
	 * Filled by checkInput from the edit fields. They then feed the MyCamera constructor, the
	 * database row and both result bundles.
	 */
	private String strUID = "", strUsername = "", strSecurityCode = "", strNickName = "";
	/**
	 * Replaced by the "dev_tmptype" extra whenever the intent has extras. Bundle.getInt returns 0
	 * if that key is absent, so the default of 2 holds only when there are no extras.
	 */
	private int devType = 2;
	private RelativeLayout mLoadingLayout;

	private MyCamera mCamera = null;
	/**
	 * Must equal the channel passed to start (0), because receiveChannelInfo and the CONNECTED
	 * case ignore callbacks for any other channel.
	 */
	private int avChannel = 0;
	/**
	 * True from connectCamera until success, failure or timeout. It blocks a second attempt from
	 * the check button and decides whether the failure dialogs are shown.
	 */
	private boolean mIsSetting = false;
	/**
	 * Set only when the UID arrived as "apuid". It routes the check button through the router
	 * question dialog.
	 */
	public boolean isConRouter = false;
	/**
	 * Holds the answer to the router dialog: ok() sets true and cancel() sets false. When
	 * isConRouter is set, proceedToNext uses it to choose between the Wi-Fi setup screen and
	 * saving at once.
	 */
	public boolean isAPWiFi = false;
	public boolean isSeePW = false;
	private String ssid, password;
	/**
	 * Sent as "wifi_enc" in both the direct result bundle and the one built in onActivityResult.
	 */
	byte enctype = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView bar_text = (TextView) findViewById(R.id.bar_text);
	    bar_text.setText(getText(R.string.dialog_AddCamera));

		ImageButton bar_right = (ImageButton) findViewById(R.id.bar_right_imgBtn);
		bar_right.setBackgroundResource(R.drawable.btn_check);
		bar_right.setVisibility(ImageButton.VISIBLE);

		bar_right.setOnClickListener(this);

		setContentView(R.layout.add_device);

		{
			mLoadingLayout = ((RelativeLayout) findViewById(R.id.layout_loading));
			mLoadingLayout.setVisibility(View.GONE);
		}

		Debug_Log.i("AddDeviceActivity", "isConRouter111 = " + isConRouter);
		isConRouter = false;
		
		// Later keys override earlier ones. An intent carrying both "SCAN_RESULT" and "apuid" ends
		// with the "apuid" value and isConRouter true.
		Bundle data = this.getIntent().getExtras();
		if (data != null) {
			if (data.containsKey("uid")) {
				strUID = data.getString("uid");
			}
			if (data.containsKey("SCAN_RESULT")) {
				strUID = data.getString("SCAN_RESULT");
			}
			if (data.containsKey("apuid")) {
				strUID = data.getString("apuid");
				isConRouter = true;
			}
			devType = data.getInt("dev_tmptype");

			Debug_Log.i("AddDeviceActivity", "DevType = " + devType);
		}

		edtUID = (EditText) findViewById(R.id.edtUID);
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
		edtNickName = (EditText) findViewById(R.id.edtNickName);

		btnSeePW = (ImageButton) findViewById(R.id.btn_addSetSeePW);
		btnSeePW.setOnClickListener(this);

		Util.setEditTextInhibitInputSpace(edtNickName);

		edtUID.setText(strUID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bar_right_imgBtn:
				// While an attempt is pending, the press is dropped, so a second MyCamera cannot
				// replace mCamera and leave the first one connected.
				if ( mIsSetting ) {
					break;
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtNickName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edtUID.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(edtSecurityCode.getWindowToken(), 0);

				// Both branches validate first. Only the router case waits for a dialog answer,
				// which comes back through ok() or cancel() before connectCamera runs.
				if (isConRouter) {
					if (checkInput()) {
						Custom_OkCancle_Dialog.SetDialogListener(this);
						Custom_OkCancle_Dialog selectDialog = new Custom_OkCancle_Dialog(AddDeviceActivity.this,
								getText(R.string.txt_connect_router).toString(), getText(R.string.btnYes).toString(), getText(R.string.btnNo)
										.toString());
						selectDialog.setCanceledOnTouchOutside(false);
						selectDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						selectDialog.show();
					}
				}
				else {
					if (checkInput()) {
						connectCamera();
					}
				}
				break;
			case R.id.btn_addSetSeePW:
				// The cursor position is saved before the transformation method is swapped and
				// restored afterwards, so toggling visibility does not move the caret.
				int pos = edtSecurityCode.getSelectionStart();
				isSeePW = !isSeePW;

				if (isSeePW) {
					edtSecurityCode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 密码可见
					btnSeePW.setBackgroundResource(R.drawable.bt_see_n);
				}
				else {
					edtSecurityCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
					btnSeePW.setBackgroundResource(R.drawable.bt_see_h);
				}
				edtSecurityCode.setSelection(pos);
				break;
		}
	}

	/**
	 * Any pending timeout is removed, so the runnable never fires for an attempt that already
	 * ended. Calling this when nothing is queued does no harm.
	 */
	private void cancelTimeout() {
		if (timeoutRunnable != null) {
			mHandler.removeCallbacks(timeoutRunnable);
		}
	}

	private void connectCamera() {
		{
			mLoadingLayout.setVisibility(View.VISIBLE);
			mIsSetting = true;
			cancelTimeout();
			// The old timeout is cancelled before posting, so a retry always has a fresh 20000 ms
			// window rather than inheriting the earlier deadline.
			mHandler.postDelayed(timeoutRunnable, 20000);
		}

		// A new camera object is created for every attempt. The listener is registered before
		// connect so that early state callbacks are not missed.
		mCamera = new MyCamera(strNickName, strUID, strUsername, strSecurityCode);
		if (mCamera != null) {
			{
				Debug_Log.i("AddDeviceActivity", "==== mCamera.registerIOTCListener(this) =====");
				mCamera.registerIOTCListener(this);

				mCamera.connect(strUID);
				mCamera.start(0, strUsername, strSecurityCode);

			}
		}
	}

	/**
	 * Returns true only when all fields pass and the UID is new. Every failure shows its own
	 * dialog and returns false. Nickname and account are not trimmed, while the UID and code are.
	 * The security code may be empty.
	 */
	private boolean checkInput() {
		strNickName = edtNickName.getText().toString();
		strUID = edtUID.getText().toString().trim();
		strSecurityCode = edtSecurityCode.getText().toString().trim();
		strUsername = edtUserName.getText().toString();

		if ((strUID.length() == 0) || (strNickName.length() == 0) || (strUsername.length() == 0)) {
			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AddDeviceActivity.this, getText(R.string.tips_all_field_can_not_empty).toString(),
					getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dialog.show();
			return false;
		}
		else if (strUID.length() != 20) {
			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AddDeviceActivity.this, getText(R.string.tips_dev_uid_character).toString(),
					getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);

			dialog.show();
			return false;
		}
		else if (strUsername.length() > 6) {
			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AddDeviceActivity.this, getText(R.string.tips_dev_uidUsername_character).toString(),
					getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);

			dialog.show();
			return false;
		}
		else if (strSecurityCode.length() > 6) {
			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AddDeviceActivity.this, getText(R.string.tips_dev_uidPassword_character).toString(),
					getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);

			dialog.show();
			return false;
		}
		else {
			boolean isDuplicated = false;
			// Compared ignoring case, so an existing UID in lower case still counts as a duplicate
			// of the same UID typed in upper case.
			for ( MyCamera camera : NewMultiViewActivity.CameraList ) {
				if ( strUID.equalsIgnoreCase(camera.getUID()) ) {
					isDuplicated = true;
					break;
				}
			}

			if (isDuplicated) {
				Custom_OkPW_Dialog.registDialogListener(this);
				Custom_OkPW_Dialog okPW_Dialog = new Custom_OkPW_Dialog(AddDeviceActivity.this,
						getText(R.string.txt_add_camera_duplicated).toString(), getText(R.string.ok).toString());
				okPW_Dialog.setCanceledOnTouchOutside(false);
				okPW_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
				okPW_Dialog.show();

				return false;
			}
		}

		return true;
	}

	/**
	 * With true, it hands the full bundle to SetWiFiActivity and waits for onActivityResult. With
	 * false, it stores the device, puts the new row id into the bundle as "db_id", and finishes
	 * with RESULT_OK. It always returns true.
	 */
	private boolean proceedToNext(boolean isConnectToRouter) {
		Bundle bundle = new Bundle();
		bundle.putString("dev_nickname", strNickName);
		bundle.putString("dev_uid", strUID);
		bundle.putString("dev_name", "");
		bundle.putString("dev_pwd", "");
		bundle.putString("wifi_ssid", ssid);
		bundle.putString("wifi_password", password);
		bundle.putInt("wifi_enc", enctype);
		bundle.putString("view_acc", strUsername);
		bundle.putString("view_pwd", strSecurityCode);
		bundle.putInt("video_quality", 0);
		bundle.putInt("camera_channel", 0);
		bundle.putInt("dev_type", devType);

		if (isConnectToRouter) {
			Intent it = new Intent(AddDeviceActivity.this, SetWiFiActivity.class);
			it.putExtras(bundle);
			this.startActivityForResult(it, 0);
		}
		else {

			// The device is mapped for push and written to the database only on this direct path.
			// The Wi-Fi path takes "db_id" from the extras that the setup screen returns.
			BaiduPush.mapping(this,strUID);
			DatabaseManager mDbManager = new DatabaseManager(this);
			long dbid = mDbManager.addDevice(strNickName, strUID, "", "", strUsername, strSecurityCode, 3,
					0, devType);
			bundle.putLong("db_id", dbid);

			Toast.makeText(AddDeviceActivity.this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtras(bundle);
			AddDeviceActivity.this.setResult(RESULT_OK, intent);
			AddDeviceActivity.this.finish();
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with request code 2 are ignored. proceedToNext starts the setup screen with
		// request code 0, so its result falls through to the switch.
		if (requestCode == 2) {
			return;
		}
		switch (resultCode) {
			case RESULT_OK: {
				Bundle bundle = data.getExtras();
				Bundle mBundle = new Bundle();
				mBundle.putString("dev_nickname", strNickName);
				mBundle.putString("dev_uid", strUID);
				mBundle.putString("dev_name", "");
				mBundle.putString("dev_pwd", "");
				// The Wi-Fi name, password and row id come from the returned extras. Everything
				// else is rebuilt from this activity's fields, so the caller gets the same keys as
				// on the direct path.
				mBundle.putString("wifi_ssid", bundle.getString("ssid"));
				mBundle.putString("wifi_password", bundle.getString("ssidpw"));
				mBundle.putInt("wifi_enc", enctype);
				mBundle.putString("view_acc", strUsername);
				mBundle.putString("view_pwd", strSecurityCode);
				mBundle.putInt("video_quality", 0);
				mBundle.putInt("camera_channel", 0);
				mBundle.putInt("dev_type", devType);
				mBundle.putLong("db_id", bundle.getLong("db_id"));

				Debug_Log.i("AddDeviceActivity", "==== dev_nickname ==== " + strNickName);

				Intent mIntent = new Intent();
				mIntent.putExtras(mBundle);
				AddDeviceActivity.this.setResult(RESULT_OK, mIntent);
				AddDeviceActivity.this.finish();
				break;
			}
		}

	}

	@Override
	public void retStartListen(Camera camera, int channel, Boolean isSuccess) {

	}

	@Override
	public void retStartChannel(Camera camera, int channel, int result) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channelId, int resultCode) {
		Debug_Log.i("AddDeviceActivity", "==== receiveChannelInfo ==== chanel = " + channelId);
		// Only the session opened here, on channel 0, is forwarded. The SDK result code becomes
		// msg.what, so it is dispatched in mHandler alongside the IO control types.
		if (camera == mCamera && channelId == avChannel) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", channelId);

			Message msg = mHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channelId, int avIOCtrlMsgType, byte[] data) {
		Debug_Log.i("AddDeviceActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", channelId);

			Message msg = mHandler.obtainMessage();
			// The IO control type is used as msg.what. Its payload bytes are not forwarded, only
			// the channel.
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isInitiald) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe,
			int codecId) {
	}

	@Override
	public void debugChannelInfo(Camera camera, int channelID, int debugLevel) {
		
	}

	@Override
	public void debugIOCtrlData(Camera camera, int channelID, int ioType, int ioTypeLength, byte[] data) {
		
	}

	@Override
	public void debugSessionInfo(Camera camera, int debugLevel) {
		
	}

	/**
	 * Clears mIsSetting so the check button works again after 20 s without an answer, and ends
	 * the attempt's session so that a late connect adds nothing.
	 */
	private Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			// The session is torn down before the UI is reset, so a late callback cannot reach
			// this listener.
			if (mCamera != null) {
				mCamera.disconnect();
				mCamera.unregisterIOTCListener(AddDeviceActivity.this);
			}
			mIsSetting = false;
			mLoadingLayout.setVisibility(View.GONE);
			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AddDeviceActivity.this, getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dialog.show();
		}
	};

	/**
	 * Created as a field, so it runs on the main looper. Connection states and IO control types
	 * share one what space, and any code not listed falls into default.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// This local channel value shadows the field, so the comparison below needs the
			// explicit AddDeviceActivity.this.avChannel.
			int avChannel = data.getInt("avChannel");

			switch (msg.what) {
				case MyCamera.CONNECTION_STATE_WRONG_PASSWORD: {
					Debug_Log.i("AddDeviceActivity", " ==== CONNECTION_STATE_WRONG_PASSWORD ==== mIsSetting = " + mIsSetting);
					// The wrong-password dialog is shown only while an attempt is pending.
					// Teardown and the UI reset below run in every case.
					if (mIsSetting) {

						{
							Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AddDeviceActivity.this,
									getText(R.string.connstus_wrong_password).toString(), getText(R.string.ok).toString());
							dialog.setCanceledOnTouchOutside(false);
							dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							dialog.show();
						}
					}

					if (mCamera != null) {
						mCamera.disconnect();
						mCamera.unregisterIOTCListener(AddDeviceActivity.this);
					}

					cancelTimeout();
					mIsSetting = false;
					mLoadingLayout.setVisibility(View.GONE);
					break;
				}
				case MyCamera.CONNECTION_STATE_CONNECTED: {
					// The session and channel 0 must both be up. If not, nothing happens here and
					// the timeout is left to fire.
					if (mCamera.isSessionConnected() && avChannel == AddDeviceActivity.this.avChannel
							&& mCamera.isChannelConnected(AddDeviceActivity.this.avChannel)) {
						Debug_Log.i("AddDeviceActivity", " ==== CONNECTION_STATE_CONNECTED ====");

						// Any earlier entry for this UID is removed before a fresh
						// CameraAllChannel is added, so the shared list holds at most one entry
						// per UID from this path.
						for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++) {
							if (mCamera.getUID().equals(InitCamActivity.AllChannelArrayList.get(i).devUid)) {
								InitCamActivity.AllChannelArrayList.remove(i);
								break;
							}
						}
						InitCamActivity.AllChannelArrayList.add(new CameraAllChannel(strUID));
						// The timeout is cancelled once the stream-support request is sent, but
						// the loading view stays visible. The flow continues when
						// IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP arrives.
						mCamera.commandGetSupportStremReq();

						cancelTimeout();
						mIsSetting = false;
					}
					break;
				}
				case MyCamera.CONNECTION_STATE_CONNECTING: {
					Debug_Log.i("AddDeviceActivity", " ==== CONNECTION_STATE_CONNECTING ====");
					break;
				}
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP: {
					Debug_Log.i("AddDeviceActivity", "0x5b======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============ ");
					DatabaseManager mDbManager = new DatabaseManager(AddDeviceActivity.this);
					
					ArrayList<ChannelInfo> channelList = null;
					// The channel list is looked up by this camera's UID in the shared list filled
					// on connect.
					for ( int i = 0; i < InitCamActivity.AllChannelArrayList.size(); ++i ) {
						if ( InitCamActivity.AllChannelArrayList.get(i).devUid.equals(mCamera.getUID()) ) {
							channelList = InitCamActivity.AllChannelArrayList.get(i).mChannelInfoList;
							break;
						}
					}
					for (ChannelInfo ch : channelList) {

						// Each channel is stored under its own UID, name and index, with -1 as the
						// last argument.
						mDbManager.addChannel(ch.getUID(), ch.getChannelName(), ch.getChannelIndex(), -1);

					}

					if (mCamera != null) {
						mCamera.disconnect();
						mCamera.unregisterIOTCListener(AddDeviceActivity.this);
					}

					// Example: without "apuid", proceedToNext(false) saves and finishes. With
					// "apuid" and the Yes answer, proceedToNext(true) opens Wi-Fi setup. With
					// "apuid" and No, it saves directly as well.
					if (!isConRouter) {
						proceedToNext(isConRouter);
					}
					else {
						proceedToNext(isAPWiFi);
					}

					mLoadingLayout.setVisibility(View.GONE);
					break;
				}

				default: {
					Debug_Log.i("AddDeviceActivity", " ==== CONNECTION_STATE ==== " + msg.what);
					// The timeout dialog is shown only while an attempt is pending. Once CONNECTED
					// has cleared mIsSetting, an unlisted code here still disconnects the camera,
					// but silently.
					if (mIsSetting) {
						{
							Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(AddDeviceActivity.this, getText(R.string.txtTimeout).toString(),
									getText(R.string.ok).toString());
							dialog.setCanceledOnTouchOutside(false);
							dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							dialog.show();
						}
					}

					if (mCamera != null) {
						mCamera.disconnect();
						mCamera.unregisterIOTCListener(AddDeviceActivity.this);
					}

					cancelTimeout();
					mIsSetting = false;
					mLoadingLayout.setVisibility(View.GONE);
					break;
				}
			}
		}

	};

	@Override
	public void clickyes(int dev_mode) {
		Intent intent = new Intent();
		// The caller gets RESULT_QR_DUPLICATED with an empty intent. dev_mode is not read.
		setResult(NewMultiViewActivity.RESULT_QR_DUPLICATED, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag and the queued timeout first keeps timeoutRunnable from showing a
		// dialog on a destroyed activity.
		mIsSetting = false;
		cancelTimeout();

		if ( mCamera != null ) 
		{
			Debug_Log.d("AddDeviceActivity", " ==== onDestroy ====");	
			mCamera.unregisterIOTCListener(this);
			mCamera.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void ok() {
		// Both answers start the same connection. They differ only in isAPWiFi, which
		// proceedToNext reads after the stream-support response.
		isAPWiFi = true;
		connectCamera();
	}

	@Override
	public void cancel() {
		isAPWiFi = false;
		connectCamera();
	}
}
