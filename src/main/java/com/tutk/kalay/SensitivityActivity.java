/*
 * Lets the user pick one of four motion-detection sensitivity levels for a camera and sends the
 * choice to that camera. onCreate finds the camera and the device entry that match the uid/uuid
 * extras, then registers for IO-control callbacks. A row tap goes through applySensitivity, which
 * shows the loading layout, arms a 20-second timeout and sends the set request. receiveIOCtrlData
 * hands replies to responseHandler, which acts only while waitingForResponse is set. A zero result
 * returns the chosen row position to the caller and closes the screen; if no reply comes,
 * timeoutRunnable clears the wait and shows a dialog.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

public class SensitivityActivity extends Activity implements IRegisterIOTCListener {
	
	/**
	 * Row labels from the motion_detection_ignore array; applySensitivity maps their positions,
	 * not their text, to levels.
	 */
	private String options[];
	/**
	 * Row that shows the check mark; it starts from the "sens" extra and is set to the tapped row
	 * before any reply arrives.
	 */
	private int selectedIndex;
	private ListView listView;
	private MyCamera camera;
	private DeviceInfo deviceInfo;
	private RelativeLayout loadingLayout;
	/**
	 * Row position of the last request, returned in the "sens" result extra on success; it is -1
	 * until the first tap.
	 */
	private int pendingSensitivity = -1;
	String devUuid = "", devUid = "";
	
	// options accessed by listView: low=0, medlow=1, medhigh=2, high=3
	private final int levelLow = 0;
	private final int levelMediumLow = 1;
	private final int levelMediumHigh = 2;
	private final int levelHigh = 3;
	
	/**
	 * Set when a request goes out and cleared by a reply, the timeout or onDestroy; a reply that
	 * arrives while it is false is ignored, so a late reply after the timeout dialog does not
	 * close the screen.
	 */
	private boolean waitingForResponse = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = SensitivityActivity.this.getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.titlebar);
        TextView BarTitle = (TextView)findViewById(R.id.bar_text);
        BarTitle.setText(getText(R.string.txtSens));
        
		setContentView(R.layout.time_zone_settings);
		
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.GONE);
		
		// The extras bundle and both id strings must be present, since equalsIgnoreCase is called
		// on the ids below.
		Bundle _data = getIntent().getExtras();
		devUid = _data.getString("dev_uid");
		devUuid = _data.getString("dev_uuid");
		selectedIndex = _data.getInt("sens");
		
		Debug_Log.i("SensitivityActivity", "devUID = " + devUid + " devUUID =" + devUuid + "mSelect = " + selectedIndex);
		
        // The first camera in the shared list whose UUID and UID both match, ignoring case, is
        // kept and registered; with no match camera stays null and no request is sent.
        for (MyCamera _myCam : NewMultiViewActivity.CameraList) {
        	if(devUuid.equalsIgnoreCase(_myCam.getUUID()) && devUid.equalsIgnoreCase(_myCam.getUID()) ){
        		camera = _myCam;
        		camera.registerIOTCListener(this);
        		Debug_Log.i("SensitivityActivity", "mCamera.registerIOTCListener(this);");
        		break;
        	}
        }
		
        // get device info 
        for (DeviceInfo _info : NewMultiViewActivity.DeviceList) {
        	if(devUuid.equalsIgnoreCase(_info.UUID) && devUid.equalsIgnoreCase(_info.UID)){
        		deviceInfo = _info;
        		break;
        	}
        }
        
		options = getResources().getStringArray(R.array.motion_detection_ignore);
		
		listView = (ListView) findViewById(R.id.lvTimeZone);
		
		final NicnameAdapter adapter = new NicnameAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The check mark moves before the camera answers and is not moved back on a
				// failure or a timeout.
				selectedIndex = position;
				adapter.notifyDataSetChanged();
				applySensitivity(position);
			}
		});
	}
	
	/**
	 * Arms the wait before sending, so a reply cannot arrive before waitingForResponse is set. pos
	 * is a row index: a tap on row 2 gives sens 75, which goes out as
	 * commandSetMotionDetectReq(channel, 75), and a success returns 2 to the caller.
	 */
	private void applySensitivity(int pos) {

		pendingSensitivity = pos; // save update
		
		// show loading dialog, timeout after 20 sec
		loadingLayout.setVisibility(View.VISIBLE);
    	waitingForResponse = true;
    	// Removes any timeout left from an earlier tap, so just one 20-second countdown is
    	// pending.
    	cancelTimeout();
    	responseHandler.postDelayed(timeoutRunnable, 20000);
		
    	// Stays -1 for a position outside 0..3, and the sens >= 0 test below keeps such a value
    	// from being sent.
    	int sens = -1;
		// get according sensitivity value 
		switch (pos) {
			case levelLow:
				sens = 25;
				break;
			case levelMediumLow:
				sens = 50;
				break;
			case levelMediumHigh:
				sens = 75;
				break;
			case levelHigh:
				sens = 100;
				break;
		
		}
		
		Debug_Log.i("SensitivityActivity", "pos = " + pos + " sens = " + sens);
	    // If different than selected, make setting change request
		if(sens >= 0 && sens != selectedIndex && this.camera != null && deviceInfo != null){
			Debug_Log.i("SensitivityActivity", "sendIOCtrl IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ");
	        camera.commandSetMotionDetectReq(deviceInfo.ChannelIndex, sens);
		}
	}

	@Override
	public void receiveFrameData(final Camera camera, int avChannel, Bitmap bmp, boolean fromPlayback) {
	}
	
	@Override
	public void receiveFrameDataForMediaCodec(final Camera camera, int avChannel, byte[] buf, int length, int nFrameType, byte[] nUID, boolean fromPlayback, int nTimeStamp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(final Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Compared by reference, so callbacks from any other camera are dropped.
		if (this.camera == camera) { // Only forward data from this activity's camera
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", avChannel);
			bd.putByteArray("data", data);
			// Posting moves the work onto the main thread the handler was created on, where the
			// views may be changed.
			Message msg = responseHandler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			responseHandler.sendMessage(msg);
		} 
		
	}
	
	/**
	 * Handles only the set-motion-detect reply; other message types reach default and are dropped.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] byData = bundle.getByteArray("data");

            switch(msg.what) {
	            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP:
	            	if(waitingForResponse) { // Check response is expected
		            	cancelTimeout();
		            	waitingForResponse = false;
		            	loadingLayout.setVisibility(View.GONE);
	            		byte[] result = new byte[4];
						// The result is the first four bytes of the payload read as a
						// little-endian int, so data must hold at least four bytes; 0 means
						// success, and any other value shows the fail toast and keeps the screen
						// open.
						System.arraycopy(byData, 0, result, 0, 4);
		                final int res = Packet.byteArrayToInt_Little(result);
	            		Debug_Log.i("SensitivityActivity", "==== IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP ==== result =" + res);
	            		
	            		if( res == 0 ) {
							// Unregistered here as well as in onDestroy, so no further callbacks
							// reach the activity while it finishes.
							camera.unregisterIOTCListener(SensitivityActivity.this);
							
							// Notify the calling activity which sensitivity has been set 
							Intent intent = new Intent();
							// The caller receives the row position, not the 25..100 value that was
							// sent.
							intent.putExtra("sens", pendingSensitivity);
							setResult(RESULT_OK, intent);
							finish();
		            		
		            		Toast.makeText(SensitivityActivity.this,
		                			getText(R.string.tips_edit_camera_success).toString(), 
		                			Toast.LENGTH_SHORT).show();
		            	} else {
		            		Toast.makeText(SensitivityActivity.this,
		                			getText(R.string.tips_edit_camera_fail).toString(), 
		                			Toast.LENGTH_SHORT).show();
		            	}
	            	}
	            	break;
	            default:
	            	break;
            }
        }
    };
	
	/**
	 * Runs on responseHandler 20 seconds after a request, unless a reply or onDestroy removes it
	 * first.
	 */
	private Runnable timeoutRunnable = new Runnable() {
    	public void run() {
    		// remove dialog
    		waitingForResponse = false;
    		loadingLayout.setVisibility(View.GONE);
    		Custom_Ok_Dialog mOkDialog = new Custom_Ok_Dialog(SensitivityActivity.this, 
					getText(R.string.txtTimeout).toString(),
					getText(R.string.ok).toString());
			mOkDialog.setCanceledOnTouchOutside(false);
			mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			mOkDialog.show();
    	}
	};
	
	/**
	 * removeCallbacks does nothing when the runnable is not queued, so this can be called whether
	 * or not a timeout is pending.
	 */
	private void cancelTimeout() {
		if(timeoutRunnable != null){
			responseHandler.removeCallbacks(timeoutRunnable);
		}
	}
	
	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
		
	}
	
	@Override
	public void retStartListen(Camera camera, int sessionChannel, Boolean result) {
		
	}
	
	@Override
    public void debugSessionInfo(Camera camera, final int nResend) {
        
    }
    
	@Override
    public void debugChannelInfo(Camera camera, final int nResend, final int nFrameCount) {
    }
    
	@Override
    public void debugIOCtrlData(Camera camera, final int nResend, final int nFrameCount, final int avIOCtrlMsgType, final byte[] data ) {
    }
    
	/**
	 * Back finishes without setResult, so the caller gets RESULT_CANCELED.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return false; 
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onDestroy() {
    	// Clearing the flag and the pending timeout keeps the timeout dialog from being shown for
    	// a destroyed activity.
    	waitingForResponse = false;
    	cancelTimeout();
    	if(this.camera != null) {
    		Debug_Log.d("SensitivityActivity", " ==== onDestroy ====");
    		camera.unregisterIOTCListener(this);
    	}
        super.onDestroy();
    }
	
	/**
	 * Builds one row per option and marks selectedIndex; views are reused through a ViewHolder
	 * kept in each view's tag.
	 */
	public class NicnameAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public NicnameAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}
		
		public int getCount() {
			return options.length;
		}
		
		public Object getItem(int position) {
			return options[position];
		}
		
		public long getItemId(int position) {
			return -1;
		}
		
		public View getView(int position, View view, ViewGroup arg2) {
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.item_settings_wifi, null);
				holder = new ViewHolder();
				holder.Nickname = (TextView) view.findViewById(R.id.txtName);
				holder.imgCheck = (ImageView) view.findViewById(R.id.imgRight);
				holder.split = (ImageView) view.findViewById(R.id.split);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			if (holder != null) {
				holder.Nickname.setText(options[position]);
				if (position == selectedIndex) {
					holder.imgCheck.setVisibility(View.VISIBLE);
				} else {
					holder.imgCheck.setVisibility(View.GONE);
				}
				// The last row's divider gets zero margins; the other rows keep their params as
				// inflated.
				if (position == getCount()-1 ) {
					RelativeLayout.LayoutParams spLp = (RelativeLayout.LayoutParams) holder.split.getLayoutParams();
					spLp.setMargins(0, 0, 0, 0);
					holder.split.setLayoutParams(spLp);
					
				} else {
					RelativeLayout.LayoutParams spLp = (RelativeLayout.LayoutParams) holder.split.getLayoutParams();
					holder.split.setLayoutParams(spLp);
				}
			}

			return view;
		}
		
		public class ViewHolder {
			public TextView Nickname;
			public ImageView imgCheck;
			public ImageView split;
		}
	}

}
