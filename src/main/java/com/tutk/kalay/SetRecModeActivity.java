/*
 * Lets the user pick a recording mode for a camera from the recording_mode_cam list and sends it
 * to that camera. onCreate matches the camera by the uid/uuid extras and registers for IO-control
 * callbacks. A tap on any row other than the current one shows the loading layout, arms a
 * 20-second timeout, moves the check mark and sends the row position as the mode. Replies pass
 * from receiveIOCtrlData to responseHandler. A zero result returns the mode to the caller and
 * closes the screen, while a nonzero result or the timeout puts the mark back on the "mode" extra.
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

public class SetRecModeActivity extends Activity implements IRegisterIOTCListener {
	
	private String modes[];
	/**
	 * Row holding the check mark; it comes from the "mode" extra (0 when absent) and is reset to
	 * that extra after a failed or timed-out request.
	 */
	private int selectedMode;
	private ListView listView;
	private MyCamera camera;
	private RelativeLayout loadingLayout;
	
	/**
	 * True only between sending a request and its reply, timeout or onDestroy; replies that arrive
	 * outside that window are ignored.
	 */
	private boolean waitingForResponse = false;
	/**
	 * Row position sent in the last request, returned as the "mode" extra on success; it is -1
	 * before any tap.
	 */
	private int pendingMode = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = SetRecModeActivity.this.getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.titlebar);
        TextView BarTitle = (TextView)findViewById(R.id.bar_text);
        BarTitle.setText(getText(R.string.txtRecordSetting));
        
		setContentView(R.layout.time_zone_settings);
		
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.GONE);

		// Both ids must be in the extras, since equalsIgnoreCase is called on them; getStringExtra
		// returns null when a key is missing.
		String devUuid = getIntent().getStringExtra("dev_uuid");
		String devUid = getIntent().getStringExtra("dev_uid");
		selectedMode = getIntent().getIntExtra("mode", 0);
		
		modes = getResources().getStringArray(R.array.recording_mode_cam);
		
        // Keeps the first camera whose UUID and UID both match, ignoring case; with none, camera
        // stays null and taps do nothing.
        for (MyCamera _myCam : NewMultiViewActivity.CameraList) {
        	if(devUuid.equalsIgnoreCase(_myCam.getUUID()) && devUid.equalsIgnoreCase(_myCam.getUID()) ){
        		camera = _myCam;
        		camera.registerIOTCListener(this);
        		break;
        	}
        }
		
		listView = (ListView) findViewById(R.id.lvTimeZone);
		
		final NicnameAdapter adapter = new NicnameAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Skip respective command if already set or camera missing 
				if(position != selectedMode && camera != null) {

					// Show loading dialog, timeout after 20 sec
					loadingLayout.setVisibility(View.VISIBLE);
			    	waitingForResponse = true;
			    	// Drops a timeout left from an earlier tap, so just one 20-second countdown is
			    	// pending.
			    	cancelTimeout();
			    	responseHandler.postDelayed(timeoutRunnable, 20000);

					pendingMode = position;
					// The check mark moves before the camera answers. After a failure or a timeout
					// it goes back to the mode the caller gave, so the row can be tapped again.
					selectedMode = position;
			    	adapter.notifyDataSetChanged();
					
					// Channel 0 is always used and the row position itself is the mode value:
					// tapping row 1 sends commandSetRecordReq(0, 1), and a success returns 1.
					camera.commandSetRecordReq(0, position);
				}
			}
		});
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
	 * Handles only the set-record reply, and only while a request is waiting; other message types
	 * reach default and are dropped.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] byData = bundle.getByteArray("data");

            switch(msg.what) {
	            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_RESP:
	            	if(waitingForResponse) { // Check response is expected
		            	cancelTimeout();
		            	waitingForResponse = false;
		            	loadingLayout.setVisibility(View.GONE);
	            		byte[] result = new byte[4];
						// The result is the first four bytes of the payload as a little-endian
						// int, so data must hold at least four bytes; 0 means success.
						System.arraycopy(byData, 0, result, 0, 4);
		                final int res = Packet.byteArrayToInt_Little(result);
	            		Debug_Log.i("SetRecModeActivity", "==== IOTYPE_USER_IPCAM_SETRECORD_RESP ==== result =" + res);
	            		
	            		if( res == 0 ) {
							// Unregistered here as well as in onDestroy, so no further callbacks
							// arrive while the activity finishes.
							camera.unregisterIOTCListener(SetRecModeActivity.this);
							
							// Notify the calling activity which recording mode has been set
							Intent intent = new Intent();
							intent.putExtra("mode", pendingMode);
							setResult(RESULT_OK, intent);
							finish();
		            		
		            		Toast.makeText(SetRecModeActivity.this,
		                			getText(R.string.tips_edit_camera_success).toString(), 
		                			Toast.LENGTH_SHORT).show();
		            	} else {
		            		// Reads the caller's extra again, so the mark returns to the mode the
		            		// screen opened with even after earlier failed taps.
		            		selectedMode = getIntent().getIntExtra("mode", 0);
		            		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		            		Toast.makeText(SetRecModeActivity.this,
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
    		// Same reset as on a failed reply, so the tapped row no longer equals selectedMode and
    		// can be tried again.
    		selectedMode = getIntent().getIntExtra("mode", 0);
    		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    		Custom_Ok_Dialog mOkDialog = new Custom_Ok_Dialog(SetRecModeActivity.this, 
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
    	// Clearing the flag and the pending timeout keeps the timeout dialog and mark reset from
    	// running for a destroyed activity.
    	waitingForResponse = false;
    	cancelTimeout();
    	if(this.camera != null) {
    		Debug_Log.d("SetRecModeActivity", " ==== onDestroy ====");
    		camera.unregisterIOTCListener(this);
    	}
        super.onDestroy();
    }
	
	/**
	 * Builds one row per mode and marks selectedMode; views are reused through a ViewHolder kept
	 * in each view's tag.
	 */
	public class NicnameAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public NicnameAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}
		
		public int getCount() {
			return modes.length;
		}
		
		public Object getItem(int position) {
			return modes[position];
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
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			if (holder != null) {
				holder.Nickname.setText(modes[position]);
				if (position == selectedMode) {
					holder.imgCheck.setVisibility(View.VISIBLE);
				} else {
					holder.imgCheck.setVisibility(View.GONE);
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
