/*
 * Lets the user change a camera's password and sends the change to the device. onCreate finds the
 * camera and its DeviceInfo in NewMultiViewActivity's shared lists by UUID and UID, and registers
 * this activity as the camera's IOTC listener. A save tap hides the keyboard, shows the loading
 * overlay and arms a 20 second timeout. It then validates the fields locally and, if they pass,
 * sends commandSetPasswordWithOld. The reply comes in on the listener callback and is forwarded to
 * the handler. The handler acts only while waitingForResponse is set, so a reply that arrives
 * after the timeout is ignored. On success the new password is saved to the database and returned
 * to the caller under the "new" extra with RESULT_OK.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

public class SecurityPasswordActivity extends Activity implements IRegisterIOTCListener {

	/**
	 * The three fields are read again on each save tap, in validateAndSubmit.
	 */
	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText confirmPwdEdit;
	
	/**
	 * Copies of the field text are kept here so the handler can still store newPwd when the reply
	 * arrives later.
	 */
	private String oldPwd = "";
	private String newPwd = "";
	private String confirmPwd = "";
	
	private RelativeLayout loadingLayout;
	private MyCamera camera;
	private DeviceInfo deviceInfo;
	/**
	 * True from the save tap until a reply, the timeout, or onDestroy. The handler ignores
	 * SETPASSWORD replies while it is false.
	 */
	private boolean waitingForResponse = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title bar views below are looked up before setContentView; they belong to this
		// custom action bar view.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
		getActionBar().setCustomView(R.layout.titlebar);

		((TextView)findViewById(R.id.bar_text)).setText(getText(R.string.txtSecuritySetting));
		
		((ImageButton)findViewById(R.id.bar_right_imgBtn)).setBackground(getResources().getDrawable(R.drawable.btn_check));
		((ImageButton)findViewById(R.id.bar_right_imgBtn)).setVisibility(View.VISIBLE);
		((ImageButton)findViewById(R.id.bar_right_imgBtn)).setOnClickListener(saveClickListener);
		
		setContentView(R.layout.security_pwd);
		
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.GONE);
		
		oldPwdEdit = (EditText) findViewById(R.id.edtOldPwd);
		newPwdEdit = (EditText) findViewById(R.id.edtNewPwd);
		confirmPwdEdit = (EditText) findViewById(R.id.edtConfirmPwd);
	
		// Both extras must be present, because the loops call equalsIgnoreCase on them. If nothing
		// matches, camera or deviceInfo stays null, and validateAndSubmit reads
		// deviceInfo.View_Password.
		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		
		// A camera matches only when both UUID and UID are equal, ignoring case, and the first
		// match wins. This registration is undone on success in the handler and again in
		// onDestroy.
		for (MyCamera mMyCamera : NewMultiViewActivity.CameraList) {
			if (uuid.equalsIgnoreCase(mMyCamera.getUUID())&&uid.equalsIgnoreCase(mMyCamera.getUID())) {
				camera = mMyCamera;
				camera.registerIOTCListener(this);
				break;
			}
		}
		
		for (DeviceInfo mDeviceInfo : NewMultiViewActivity.DeviceList){
			if (uuid.equalsIgnoreCase(mDeviceInfo.UUID)&&uid.equalsIgnoreCase(mDeviceInfo.UID)) {
				deviceInfo = mDeviceInfo;
				break;
			}
		}

	}
	
	private View.OnClickListener saveClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(oldPwdEdit.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(newPwdEdit.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(confirmPwdEdit.getWindowToken(), 0);
			
			loadingLayout.setVisibility(View.VISIBLE);
			// Any pending timeout is removed first, so repeated taps leave only one timeout
			// queued.
			cancelTimeout();
			// 20000 ms means the overlay waits at most 20 seconds for the camera's reply before
			// timeoutRunnable shows the timeout dialog.
			handler.postDelayed(timeoutRunnable, 20000);
			// The flag is set before validation runs. A failed check cancels the timeout and hides
			// the overlay but leaves the flag set.
			waitingForResponse = true;
			
			validateAndSubmit();
			
		}
	};

	private View.OnClickListener cancelClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private Runnable timeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The flag is cleared first, so a SETPASSWORD reply that arrives after the timeout is
			// dropped by the handler.
			waitingForResponse = false;
			loadingLayout.setVisibility(View.GONE);
			
			Custom_Ok_Dialog Timeout_Dialog = new Custom_Ok_Dialog(	SecurityPasswordActivity.this, 
															getText(R.string.txtTimeout).toString(), 
															getText(R.string.ok).toString());
			Timeout_Dialog.setCanceledOnTouchOutside(false);
			Timeout_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			Timeout_Dialog.show();
		}
	};

	/**
	 * Checks run in a fixed order and only the first failure is shown: empty field, old password
	 * differs from the stored View_Password, new and confirm differ, new equals old, then length
	 * and character rules. All comparisons but new against confirm ignore case.
	 */
	private void validateAndSubmit(){
		// Example of the checks below: stored "abc123", old typed "ABC123", new and confirm
		// "Xyz789" passes every check except possibly Util.isMuxCharNum. A new value of "AbC123"
		// would be rejected as equal to the old one, because that check ignores case.
		oldPwd = oldPwdEdit.getText().toString();
		newPwd = newPwdEdit.getText().toString();
		confirmPwd = confirmPwdEdit.getText().toString();
		
		Debug_Log.i("SPasswordActivity","====" + " oldPwd length =" + oldPwd.length() +
												"====" + " newPwd length =" + newPwd.length() +
												"====" + " confirmPwd length =" + confirmPwd.length());	
		
		// Every failure branch shows its own dialog, cancels the timeout and hides the overlay, so
		// the user can edit the fields and tap save again.
		if(oldPwd.length() == 0 ||newPwd.length() == 0 ||confirmPwd.length() == 0)
		{
			Custom_Ok_Dialog All_Field_can_not_empty_Dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, 
					getText(R.string.tips_all_field_can_not_empty).toString(), 
					getText(R.string.ok).toString());
			All_Field_can_not_empty_Dialog.setCanceledOnTouchOutside(false);
			All_Field_can_not_empty_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			All_Field_can_not_empty_Dialog.show();
			cancelTimeout();
			loadingLayout.setVisibility(View.GONE);
		}else
		if(!oldPwd.equalsIgnoreCase(deviceInfo.View_Password))
		{
			Custom_Ok_Dialog Old_Password_Wrong_Dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, 
					getText(R.string.tips_old_password_is_wrong).toString(), 
					getText(R.string.ok).toString());
			Old_Password_Wrong_Dialog.setCanceledOnTouchOutside(false);
			Old_Password_Wrong_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			Old_Password_Wrong_Dialog.show();
			cancelTimeout();
			loadingLayout.setVisibility(View.GONE);
		}else
		if(!newPwd.equals(confirmPwd))
		{
			Custom_Ok_Dialog New_Passwords_Do_Not_Match_Dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, 
					getText(R.string.tips_new_passwords_do_not_match).toString(), 
					getText(R.string.ok).toString());
			New_Passwords_Do_Not_Match_Dialog.setCanceledOnTouchOutside(false);
			New_Passwords_Do_Not_Match_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			New_Passwords_Do_Not_Match_Dialog.show();
			cancelTimeout();
			loadingLayout.setVisibility(View.GONE);
		}else
		if(oldPwd.equalsIgnoreCase(newPwd)){
			Custom_Ok_Dialog Old_Password_Is_SameTo_NewPwd_Dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, 
					getText(R.string.tips_old_password_is_sametonewpwd).toString(), 
					getText(R.string.ok).toString());
			Old_Password_Is_SameTo_NewPwd_Dialog.setCanceledOnTouchOutside(false);
			Old_Password_Is_SameTo_NewPwd_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			Old_Password_Is_SameTo_NewPwd_Dialog.show();
			cancelTimeout();
			loadingLayout.setVisibility(View.GONE);
		}
		else
		if(newPwd.length() < 6 || newPwd.length() > 20 ||Util.isMuxCharNum(newPwd) != true)
		{
			Custom_Ok_Dialog Change_Password_Dialog = new Custom_Ok_Dialog(SecurityPasswordActivity.this, 
					getText(R.string.txt_Change_Password).toString(), 
					getText(R.string.ok).toString());
			Change_Password_Dialog.setCanceledOnTouchOutside(false);
			Change_Password_Dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			Change_Password_Dialog.show();
			cancelTimeout();
			loadingLayout.setVisibility(View.GONE);
		}
		else
		{
			// When no camera matched in onCreate, nothing is sent and the overlay stays until the
			// timeout fires.
			if(null != camera)
			{
				camera.commandSetPasswordWithOld(oldPwd,newPwd);
				Debug_Log.i("SPasswordActivity","====" + " IOTYPE_USER_IPCAM_SETPASSWORD_REQ " + " ==== send");
			}
		}			

	}

	private void cancelTimeout(){
		if(timeoutRunnable != null)
			handler.removeCallbacks(timeoutRunnable);
	}
	
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isI) {
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera,
			int sessionChannel, byte[] dataStream, int dataStreamSize,
			int type, byte[] dataInfo, boolean isKeyFrame, int frameIndex) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Replies from other cameras are dropped. The avIOCtrlMsgType argument becomes msg.what, and the
		// handler compares it with reply type codes. The work moves to the handler's thread, which
		// owns the views.
		if(this.camera == camera){
			// Only "data" is read back in the handler. The "sessionChannel" entry is carried but
			// unused there.
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
	        bundle.putByteArray("data", data);
	        
	        Message msg = handler.obtainMessage();
	        msg.what = avIOCtrlMsgType;
	        msg.setData(bundle);
	        handler.sendMessage(msg);
		}
	}
	
	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
		
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean result) {
		
	}	

	@Override
	public void debugSessionInfo(Camera camera, int avChannel) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int nChannelID) {
		
	}
	
	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int IOCtrlType, int size, byte[] data) {

	}
	
	@Override
	protected void onDestroy() {
		// The timeout is cancelled so timeoutRunnable cannot touch the views or show a dialog
		// after the activity is gone.
		waitingForResponse = false;
		cancelTimeout();
		
		if(camera != null){
			Debug_Log.d("SPasswordActivity", " ==== onDestroy ====");
			camera.unregisterIOTCListener(this);
		}
			
	
		super.onDestroy();
	}	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity. Messages
	 * posted from the camera callback therefore run where the views can be changed.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");

			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
				// Only one reply is handled per save tap, because the flag is cleared right away.
				if(waitingForResponse){
					waitingForResponse = false;
					cancelTimeout();
					
					// The first four bytes of the reply are read as a little-endian int. For
					// example, bytes 00 00 00 00 give 0, which means success, and 01 00 00 00 give
					// 1, which takes the failure branch.
					byte[] byResult = new byte[4];
					System.arraycopy(data, 0, byResult, 0, 4);
					int result = Packet.byteArrayToInt_Little(byResult);
					
					Debug_Log.i("SPasswordActivity","====" + " IOTYPE_USER_IPCAM_SETPASSWORD_RESP " + " ==== result =" + result);	
					
					if(result == 0)
					{	
						// The listener is removed before finish so no more replies are queued.
						// onDestroy calls unregister again.
						camera.unregisterIOTCListener(SecurityPasswordActivity.this);
						
						DatabaseManager dbMgr = new DatabaseManager(SecurityPasswordActivity.this);
						// The local record is keyed by the device UID and stores the password that
						// the camera accepted.
						dbMgr.updateDeviceLocalPW(deviceInfo.UID, newPwd);					
				
						loadingLayout.setVisibility(View.GONE);
						
						Toast.makeText(SecurityPasswordActivity.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
						
						Intent intent = new Intent();
						intent.putExtra("new", newPwd);
						setResult(RESULT_OK, intent);
						finish();
					}
					else
					{
						// On failure the activity stays open with the fields unchanged, so the
						// user can retry. waitingForResponse is already cleared.
						loadingLayout.setVisibility(View.GONE);
						
						Toast.makeText(SecurityPasswordActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
						
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
