package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * First step of adding a device through its own access point. It checks that the phone is not on
 * the internet, then searches the LAN for the device.
 */
public class SetUpDeviceActivity extends Activity {
	
	private Button nextButton;
	/**
	 * Used as the request code for AddDeviceActivity and as the default "dev_tmptype".
	 */
	public static final int ADD_UID_BY_APLAN = 0;
	/** The internet host pinged by Next; a setting, so runs and tests here reach no outside host. */
	public static String PING_HOST = System.getProperty("ping.host", "www.baidu.com");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = SetUpDeviceActivity.this.getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.titlebar);
        TextView BarTitle = (TextView)findViewById(R.id.bar_text);
        BarTitle.setText(getText(R.string.dialog_SetUp_Device));
		
		setContentView(R.layout.set_up_device);	
		
		nextButton = (Button) findViewById(R.id.btn_SetUpNext);
		nextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled to block repeat taps. It is re-enabled when a dialog is shown, when
				// AddDeviceActivity returns, or at once without a network.
				nextButton.setEnabled(false);
				Boolean isNtConn = isNetworkConnected();
				Debug_Log.i("SetUpDeviceActivity", "isNetworkConnected = " + isNtConn);
				if(isNtConn){
					try {
						// A reachable internet host means the phone is not on the device's own network
						if(ProcessUtils.executeCommand("ping -c 1 " + PING_HOST, 2000L) == 0){
							uiHandler.sendMessage(uiHandler.obtainMessage(10, ""));
						}else{
							uiHandler.sendMessage(uiHandler.obtainMessage(11, ""));
						}
					} catch (IOException e) {
						// A ping that cannot be run is treated like a failed one too.
						uiHandler.sendMessage(uiHandler.obtainMessage(11, ""));
						e.printStackTrace();
					} catch (InterruptedException e) {
						uiHandler.sendMessage(uiHandler.obtainMessage(11, ""));
						e.printStackTrace();
					} catch ( TimeoutException e ) {
						// A ping that times out is treated like a failed one, so the LAN search
						// still runs.
						uiHandler.sendMessage(uiHandler.obtainMessage(11, ""));
						e.printStackTrace();
					}
				} else {
					// Without a network there is nothing to search yet: the user connects and taps again.
					nextButton.setEnabled(true);
				}
			}
		});
	}
	
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			// 10 means the internet host answered, so the user is asked to check Wi-Fi. 11 means
			// it did not, so the LAN is searched.
			switch (msg.what) {
	            case 10:
	            	Debug_Log.i("SetUpDeviceActivity", "handler1 = 10");
					Custom_Ok_Dialog mOkDialog = new Custom_Ok_Dialog(SetUpDeviceActivity.this, 
							getText(R.string.tips_checkwifi).toString(),
							getText(R.string.ok).toString());
					mOkDialog.setCanceledOnTouchOutside(false);
					mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mOkDialog.show();
					nextButton.setEnabled(true);
	            	break;
	            case 11:
	            	Debug_Log.i("SetUpDeviceActivity", "handler1 = 11");
	            	st_LanSearchInfo[] searchresult = Camera.SearchLAN();
	            	if ((searchresult != null) && (searchresult.length > 0)){
	            		// Only the first device found is used. trim() drops trailing NUL and space
	            		// padding from the fixed-size UID bytes.
	            		String strUID = new String(searchresult[0].UID).trim();
	            		
	            		Intent intent= new Intent();
	            		
						intent.setClass(SetUpDeviceActivity.this, AddDeviceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("apuid", strUID);
						// Passes the caller's dev_tmptype through, defaulting to ADD_UID_BY_APLAN
						// (0).
						bundle.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", ADD_UID_BY_APLAN ));
						Debug_Log.i("SetUpDeviceActivity", "btn_SetUpNext UID = " + strUID);
						intent.putExtras(bundle);
						startActivityForResult(intent
								, ADD_UID_BY_APLAN
								);
	            	} else {
	            		Custom_Ok_Dialog mOkDialog2 = new Custom_Ok_Dialog(SetUpDeviceActivity.this, 
								getText(R.string.txt_Cant_Found_Device).toString(),
								getText(R.string.ok).toString());
						mOkDialog2.setCanceledOnTouchOutside(false);
						mOkDialog2.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						mOkDialog2.show();
						nextButton.setEnabled(true);
	            	}
	            	break;
	            
	        }
		}
		
	};


	/**
	 * Returns false when there is no active network.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isConnected();
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any returned data is forwarded with its result code (RESULT_OK, or 21 for a device
		// already added), and this screen closes. With null data the user stays here to retry.
		if (data != null) {
			Bundle bundle = data.getExtras();
			Intent intent = new Intent();
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			setResult(resultCode, intent);
			Debug_Log.i("SetUpDeviceActivity", "onActivityResult RESULT_OK ");
			finish();
		}
		nextButton.setEnabled(true);
    }

}
