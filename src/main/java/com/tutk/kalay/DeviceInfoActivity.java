/*
 * Shows a camera's model, vendor and IP address, and records whether the device reported an SD
 * card state of zero. onCreate picks the matching MyCamera from NewMultiViewActivity.CameraList
 * using the intent's uuid and uid, registers this activity as its IOTC listener and sends the
 * device-info command. receiveIOCtrlData parses the reply, writes the per-UID SD flag to shared
 * preferences and posts the texts to the views on the UI thread. onDestroy unregisters the
 * listener; the other listener callbacks do nothing here.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

public class DeviceInfoActivity extends Activity implements IRegisterIOTCListener {
	private MyCamera mCamera;
	private TextView txtDeviceModel, txtDeviceVersion, txtVenderName;

	private final int zero = 0;
	private SharedPreferences Devsd;
	private String IP = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.titlebar);
		((TextView) findViewById(R.id.bar_text))
				.setText(getText(R.string.txtDeviceInfo));
		setContentView(R.layout.device_info);
		
		// The "SDcard" preferences hold one boolean per camera UID, written each time a
		// device-info reply arrives.
		Devsd=getSharedPreferences("SDcard",Activity.MODE_MULTI_PROCESS);

		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		// Both identifiers must match, ignoring case; if no camera matches, mCamera stays null and
		// the null checks in requestDeviceInfo and onDestroy skip the camera calls.
		for (MyCamera camera : NewMultiViewActivity.CameraList) {
			if (uuid.equalsIgnoreCase(camera.getUUID())
					&& uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		txtDeviceModel = (TextView) findViewById(R.id.txtDeviceModel);
		txtDeviceVersion = (TextView) findViewById(R.id.txtDeviceVersion);
		txtVenderName = (TextView) findViewById(R.id.txtVenderName);

		requestDeviceInfo();
	}

	private void requestDeviceInfo() {
		// Placeholder texts stay visible until a device-info reply is parsed.
		txtDeviceModel.setText(getText(R.string.txt_processing));
		txtDeviceVersion.setText(getText(R.string.txt_processing));
		txtVenderName.setText(getText(R.string.txt_processing));

		if (mCamera != null)
			mCamera.commandGetDeviceInfo();
	}

	@Override
	protected void onDestroy() {

		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);

		super.onDestroy();
	};

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp,
			boolean motionSource) {}

	@Override
	public void receiveFrameDataForMediaCodec(Camera mCamera, int nOffset,
		 byte[] arg0, int length,int index1, byte[] info,boolean isHD, int index2) {}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Device info response: model (0..15), vendor (16..31), IP (32), SD state (40), port (44)
		if (avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP) {
			// The last field read is the 4-byte int at offset 44, so 48 bytes is the smallest
			// payload that can be parsed.
			if (data == null || data.length < 48)
				return;
			final byte[] model = new byte[16];
			final byte[] vender = new byte[16];
			System.arraycopy(data, 0, model, 0, 16);
			System.arraycopy(data, 16, vender, 0, 16);
			final String modelText = bytesToString(model);
			final String vendorText = bytesToString(vender);
			final int ip = Packet.byteArrayToInt_Little(data, 32);
			int port = Packet.byteArrayToInt_Little(data, 44);
		    int sd= Packet.byteArrayToInt_Little(data, 40);
		    // A zero word at offset 40 stores true for this UID, and any other value stores false;
		    // commit writes the value before the log line reads it back.
		    if(sd==zero)
		    {
		    	Devsd.edit().putBoolean(mCamera.getUID(), true).commit();
		    	Debug_Log.d("devinfo", "Devsd: "+Devsd.getBoolean(mCamera.getUID(), false));
		    }
		    else
		    {
		    	Devsd.edit().putBoolean(mCamera.getUID(), false).commit();
		    	Debug_Log.d("devinfo", "Devsd: "+Devsd.getBoolean(mCamera.getUID(), false));
		    }
			IP = intToIpString(ip);

			// The views are changed through runOnUiThread so that, whichever thread delivers the
			// callback, the TextViews are touched only on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtDeviceModel.setText(modelText);
					// The version field shows the IP string built from the int at offset 32.
					txtDeviceVersion.setText(IP);
					
					txtVenderName.setText(vendorText);
				}
			});

		}
	}

	/**
	 * Copies bytes as characters up to the first NUL; a field with no NUL yields all 16 bytes.
	 */
	private static String bytesToString(byte[] bs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bs.length; i++) {
			if (bs[i] == '\0')
				break;
			sb.append((char) bs[i]);
		}
		return sb.toString();
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int nResult) {}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean nResult) {}

	private String intToIpString(int i) {
		byte[] b = new byte[4];
		StringBuffer sb = new StringBuffer();
		b[3] = (byte) i;
		b[2] = (byte) (i >>> 8);
		b[1] = (byte) (i >>> 16);
		b[0] = (byte) (i >>> 24);
		sb.append(b[0] & 0xFF);
		sb.append('.');
		sb.append(b[1] & 0xFF);
		sb.append('.');
		sb.append(b[2] & 0xFF);
		sb.append('.');
		sb.append(b[3] & 0xFF);
		return sb.toString();
	}

	@Override
	public void debugSessionInfo(Camera camera, int session) {}
	
	@Override
	public void debugChannelInfo(Camera camera, int avIndex, int session) {}
	
	@Override
	public void debugIOCtrlData(Camera camera, int avIndex, int channel,int iotype, byte[] data) {}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity and returns false rather than passing the key to the
		// superclass.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
