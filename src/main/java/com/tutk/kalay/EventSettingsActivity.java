/*
 * Reads and changes a camera's motion-detection sensitivity. onCreate finds the MyCamera and
 * DeviceInfo matching the "dev_uuid" and "dev_uid" extras in NewMultiViewActivity's lists,
 * registers as listener and requests the current setting. Camera replies come in through
 * receiveIOCtrlData and are passed to handler. The handler maps a reported sensitivity to one of
 * four levels and sets the switch and label. A switch tap sends a new sensitivity and starts a 20
 * second timeout; the set reply or the timeout, whichever comes first, hides the loading view and
 * settles the switch. The sensitivity row opens SensitivityActivity to pick a level.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

public class EventSettingsActivity extends Activity implements IRegisterIOTCListener {

	private DeviceInfo deviceInfo = null;
	private MyCamera camera = null;
	private RelativeLayout loadingLayout;
	private Switch motionSwitch;
	private TextView sensText;
	private TextView sensLeftText;
	private LinearLayout sensLayout;
	/**
	 * Labels from R.array.motion_detection_ignore, indexed by level 0 to 3.
	 */
	private String[] sensLevels;
	private final int INDEX_0 = 0;
	private final int INDEX_1 = 1;
	private final int INDEX_2 = 2;
	private final int MODE_0 = 0;
	private final int MODE_1 = 1;
	private final int LEVEL_0 = 0;
	private final int LEVEL_1 = 1;
	private final int LEVEL_2 = 2;
	private final int LEVEL_3 = 3;
	private boolean sensEnabled = true;
	private int sensValue = -1;
	/**
	 * Level 0 to 3 taken from the camera's reading or from SensitivityActivity; stays -1 until one
	 * of them arrives.
	 */
	private int sensLevel = -1;
	String uuid = "";
	String uid = "";
	private boolean commandPending = false;
	/**
	 * Switch state asked for by the last tap, used to confirm the switch on success and to roll it
	 * back on failure or timeout.
	 */
	private boolean motionEnabled = false;
	/**
	 * True only between a switch tap and its reply or timeout; set replies arriving at any other
	 * time are ignored.
	 */
	private boolean waitingResponse = false;
	
	/**
	 * Built during field setup on the main thread, so handleMessage runs where views may be
	 * changed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			Bundle bd = msg.getData();
			byte[] data = bd.getByteArray("data");
			switch (msg.what) {
			
			// motion detection settings received from the camera
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP:
				
				loadingLayout.setVisibility(View.GONE);
				
				// The sensitivity is the little-endian int at byte offset 4 of the reply.
				sensValue = Packet.byteArrayToInt_Little(data, 4);
				if (sensEnabled)
				{
					if (sensValue > 0)
					{
						motionSwitch.setChecked(true);
						sensLayout.setEnabled(true);
						sensText.setEnabled(true);
						sensLeftText.setEnabled(true);
						// Bands: 1 to 35 gives level 0, 36 to 65 level 1, 66 to 95 level 2, above
						// 95 level 3; for example 50 gives level 1, which setMotionDetect sends
						// back as 50.
						if(sensValue <= 35)
						{
							sensText.setText(sensLevels[INDEX_0]);
							sensLevel = LEVEL_0;
						}
						else if (sensValue > 35 && sensValue <= 65)
						{
							sensText.setText(sensLevels[INDEX_1]);
							sensLevel = LEVEL_1;
						}
						else if (sensValue > 65 && sensValue <= 95)
						{
							sensText.setText(sensLevels[INDEX_2]);
							sensLevel = LEVEL_2;
						}
						else if (sensValue > 95)
						{
							sensText.setText(sensLevels[LEVEL_3]);
							sensLevel = LEVEL_3;
						}
					} else {
						// For 0 or less the switch and rows keep their state from onCreate and
						// only the label and level become 3.
						sensText.setText(sensLevels[LEVEL_3]);
						sensLevel = LEVEL_3;
					}
				}
				break;
			// result of setting motion detection
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP:
				
				if (waitingResponse)
				{
					waitingResponse = false;
					// Cancelling the timer stops it from later reverting the switch and showing
					// the timeout dialog.
					cancelTimeout();
					
					loadingLayout.setVisibility(View.GONE);
					
					// The result is the little-endian int in the first 4 bytes; 0 means the camera
					// accepted the change.
					byte[] temp = new byte[4];
			        System.arraycopy(data, 0, temp, 0, 4);
					int result = Packet.byteArrayToInt_Little(temp);
					Debug_Log.i("EventSettingsActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_RESP ==== result ="+result);
					if(result == 0)
					{
						motionSwitch.setChecked(motionEnabled);
						sensLayout.setEnabled(motionEnabled);
						sensText.setEnabled(motionEnabled);
						sensLeftText.setEnabled(motionEnabled);
						
						Toast.makeText(EventSettingsActivity.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// On failure the switch and sensitivity row go back to how they were
						// before the tap.
						motionSwitch.setChecked(!motionEnabled);
						sensLayout.setEnabled(!motionEnabled);
						sensText.setEnabled(!motionEnabled);
						sensLeftText.setEnabled(!motionEnabled);

						Toast.makeText(EventSettingsActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
						
					}
				}
				
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView tv = (TextView)findViewById(R.id.bar_text);
		tv.setText(getText(R.string.txtEventSetting));

		setContentView(R.layout.event_settings);
		
		loadingLayout = (RelativeLayout)findViewById(R.id.layout_loading);
		// Stays shown until the get reply, a set reply or the timeout hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		Bundle bundle = this.getIntent().getExtras();
		uuid = bundle.getString("dev_uuid");
		uid  = bundle.getString("dev_uid");
		for (MyCamera camAdd : NewMultiViewActivity.CameraList) 
		{
			// Both UUID and UID must match, ignoring case; only the first match gets the listener
			// and the get request.
			if(uuid.equalsIgnoreCase(camAdd.getUUID()) && uid.equalsIgnoreCase(camAdd.getUID()) )
			{
				camera = camAdd;
				camera.registerIOTCListener(this);
				camera.commandGetMotionDetect();
				break;
			}
		}
		for (DeviceInfo deviceAdd : NewMultiViewActivity.DeviceList) 
		{
			if(uuid.equalsIgnoreCase(deviceAdd.UUID) && uid.equalsIgnoreCase(deviceAdd.UID) )
			{
				deviceInfo = deviceAdd;
				break;
			}
		}
		
		motionSwitch = (Switch)findViewById(R.id.swMain);
		sensLeftText = (TextView)findViewById(R.id.tvSens_left);
		sensLeftText.setEnabled(false);
		sensText = (TextView)findViewById(R.id.tvSens);
		sensText.setEnabled(false);
		sensLayout = (LinearLayout)findViewById(R.id.layoutSens);
		sensLayout.setEnabled(false);
		sensLevels = getResources().getStringArray(R.array.motion_detection_ignore);
		motionSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Set before sending so the handler accepts the matching set reply.
				waitingResponse = true;
				motionEnabled = motionSwitch.isChecked();
				setMotionDetect(motionEnabled);
			}
		});
		
		sensLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent it = new Intent(EventSettingsActivity.this, SensitivityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", uid);
				bundle.putString("dev_uuid", uuid);
				// Passes the current level, -1 if none is known yet, to the picker.
				bundle.putInt("sens", sensLevel);
				it.putExtras(bundle);
				startActivityForResult(it, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK)
			{
				// Only the local level and label change; the camera receives the level the next
				// time the switch turns detection on. A missing extra gives level 0.
				sensLevel = data.getIntExtra("sens", 0);
				sensText.setText(sensLevels[sensLevel]);
			}
			break;
		}
	}
	
	private Runnable timeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			waitingResponse = false;
			loadingLayout.setVisibility(View.GONE);
			// On timeout the switch and row are rolled back to their state before the tap.
			motionSwitch.setChecked(!motionEnabled);
			sensLayout.setEnabled(!motionEnabled);
			sensText.setEnabled(!motionEnabled);
			sensLeftText.setEnabled(!motionEnabled);
			
			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(EventSettingsActivity.this,  getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
	    	    
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dialog.show();
		}
	};
	
	/**
	 * Removing any pending run first lets a new request restart the 20 second window rather than
	 * run two timers.
	 */
	private void cancelTimeout(){
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}
	
	private void setMotionDetect(Boolean enabled)
	{
		loadingLayout.setVisibility(View.VISIBLE);
		cancelTimeout();
		handler.postDelayed(timeoutRunnable, 20 * 1000);
		// Levels 0 to 3 become 25, 50, 75 and 100, each inside the band the handler reads back as
		// that level; turning off sends 0, and an unknown level leaves -1.
		int sensitivity = -1;
		if(enabled)
		{
			switch(sensLevel)
				{
					case 0: sensitivity = 25; break;
					case 1: sensitivity = 50; break;
					case 2: sensitivity = 75; break;
					case 3: sensitivity = 100; break;
				}
		}
		else
		{
			sensitivity = 0;
		}
		
		// With sensitivity -1 or no matching camera or device, nothing is sent: the timer is
		// cancelled and the switch reverted at once.
		if (sensitivity >= 0 && camera != null && deviceInfo != null) {
			camera.commandSetMotionDetectReq(deviceInfo.ChannelIndex, sensitivity);
			commandPending = true;
		} else {
			cancelTimeout();
			commandPending = false;
			waitingResponse = false;
			motionSwitch.setChecked(!enabled); // nothing was sent: the switch goes back
			loadingLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int sessionChannel,
			Bitmap bmp, boolean bSnapshot) {
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera,
			int sessionChannel, byte[] buf, int length, int size, byte[] infobuf, boolean bIsIframe, int codecId) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Only replies from this activity's camera are passed on; the message type becomes
		// msg.what and the payload travels in a Bundle to the main-thread handler.
		if (this.camera == camera) 
		{
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", sessionChannel);
			bd.putByteArray("data", data);

			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void retStartChannel(Camera camera, int sessionChannel, int arg1) {
		
	}

	@Override
	public void retStartListen(Camera camera, int sessionChannel, Boolean flag) {
		
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag and timer keeps the timeout from touching views after the activity is
		// gone.
		waitingResponse = false;
		cancelTimeout();
		if (camera != null) {
			Debug_Log.d("EventSettingsActivity", " ==== onDestroy ====");
			camera.unregisterIOTCListener(EventSettingsActivity.this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Unregistering here stops replies from reaching the handler while finishing;
				// onDestroy unregisters again if a camera was found.
				if (camera != null)
					camera.unregisterIOTCListener(this);
				EventSettingsActivity.this.setResult(RESULT_OK);
				finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void debugSessionInfo(Camera camera, int nResultCode) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int nChannelID, int nResultCode) {
		
	}

	@Override
	public void debugIOCtrlData(Camera camera, int nChannelID,
			int nAVChannelID, int nIOCtrlType, byte[] pbyteData) {
		
	}

}
