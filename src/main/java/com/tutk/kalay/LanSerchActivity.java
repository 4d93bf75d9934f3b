/*
 * Searches the local network for devices on a background thread and lists each UID found with its
 * IP, greying out UIDs already in NewMultiViewActivity.CameraList. The user can pick a found
 * device, scan a QR code, type a UID or set up a device; each choice opens a child activity and
 * forwards the dev_tmptype extra. The search thread hands back to the main thread through handler
 * message 100, which builds the adapter and wires the refresh button and row clicks, so these work
 * only after the first search ends. A returned result is passed on to this activity's caller
 * before it finishes.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;
import java.util.List;

public class LanSerchActivity extends Activity {	
	/**
	 * Shared by the search threads and the adapter; the list view reads it by position.
	 */
	private List<SearchResult> result = new ArrayList<SearchResult>();	
	private SearchResultListAdapter mAdapter;	
	private ImageButton mRefreshBtn, mQRCodeBtn, mbtnmanual, mbtnback;	
	private ListView lv ;
	/**
	 * Request codes for the child activities. onActivityResult does not check them, and a row
	 * click uses 101.
	 */
	public static final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
	public static final int REQUEST_CODE_GETUID_BY_MANUAL = 1;
	public static final int REQUEST_IMAGE = 2;
	public static final int REQUEST_CODE_SET_UP_DEVICE = 3;
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 100 is sent once, by the first search thread; refreshes post Runnables
			// instead.
			if(msg.what==100){
				setupViews();				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lan_serch_activity);
		lv = (ListView) findViewById(R.id.lv);
		mbtnback  = (ImageButton) findViewById(R.id.btn_back);
	    mQRCodeBtn = (ImageButton) findViewById(R.id.btn_QRCode);
	    mbtnmanual = (ImageButton) findViewById(R.id.btn_manual);
	    
	    mbtnback.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();				
			}
	    	
	    });
	    
	    mQRCodeBtn.setOnClickListener(new OnClickListener() {
	 			@Override
				public void onClick(View v) {	
	 				// Opens the QR scanner only when Util.cameraIsCanUse passes; otherwise a
	 				// permission toast is shown.
	 				if (Util.cameraIsCanUse()) {
		 				Intent intent = new Intent();	 			
		 				intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));													
						intent.setClass(LanSerchActivity.this, qr_codeActivity.class);
						startActivityForResult(intent, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
	 				}
	 				else {
	 					Toast.makeText(LanSerchActivity.this, getText(R.string.txt_permission),Toast.LENGTH_SHORT).show();
	 				}		 			
				}
	 		});
	    
	    mbtnmanual.setOnClickListener(new OnClickListener() {
 			@Override
			public void onClick(View v) {

 				Intent intent = new Intent();
 				intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
 				intent.setClass(LanSerchActivity.this, AddDeviceActivity.class);
 				startActivityForResult(intent, REQUEST_CODE_GETUID_BY_MANUAL);
			}
 		});		
	    
	    findViewById(R.id.btn_SetUpDevice).setOnClickListener(new OnClickListener() {
 			@Override
			public void onClick(View v) {
 				startActivityForResult(new Intent(LanSerchActivity.this, SetUpDeviceActivity.class)
 						.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0)), REQUEST_CODE_SET_UP_DEVICE);
			}
 		});
	    
	    Thread SearchThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The first search clears and fills result on this background thread, before
				// message 100 creates the adapter.
				result.clear();
				st_LanSearchInfo[] sr = Camera.SearchLAN();
		   		 if(sr !=null && sr.length>0){
		   			 int len = sr.length;
		   			 for(int i =0 ;i< len;i++){
		   				st_LanSearchInfo l = sr[i];
		   				// UID and IP arrive as byte arrays; trim() drops leading and trailing
		   				// characters up to a space, NUL padding included.
		   				result.add(new SearchResult(new String(l.UID).trim(),new String(l.IP).trim(),l.port));
		   			 }
		   			 
		   		 }
		   		
		   		handler.obtainMessage(100).sendToTarget();
		   		
			}
		});
	    SearchThread.start();
	    
	}
	
	/**
	 * Each call makes a new adapter over the same result list and replaces both listeners.
	 */
	private void setupViews() {
		mAdapter = new SearchResultListAdapter();
		lv.setAdapter(mAdapter);
	    mRefreshBtn = (ImageButton) findViewById(R.id.btn_refresh);			
		mRefreshBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A refresh searches off the main thread and fills the list on it. The button stays
				// disabled until 1000 ms after the results to stop repeated taps.
				mRefreshBtn.setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						final st_LanSearchInfo[] sr = Camera.SearchLAN();
						handler.post(new Runnable() {
							public void run() {
								// Clearing and refilling happen on the main thread in the same
								// step as notifyDataSetChanged, so the list is never drawn
								// half-filled.
								result.clear();
						   		 if(sr !=null && sr.length>0){
						   			 for(st_LanSearchInfo l :sr){
						   				result.add(new SearchResult(new String(l.UID).trim(),new String(l.IP).trim(),l.port));
						   			 }
						   		 }
								
								mAdapter.notifyDataSetChanged();

								handler.postDelayed(new Runnable() {

									public void run() {
										mRefreshBtn.setEnabled(true);
									}
								}, 1000);
							}
						});
					}
				}).start();
			}
		});
	    
	    lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Opens AddDeviceActivity with the chosen UID and dev_tmptype; its result comes
				// back through onActivityResult, as for the other children.
				SearchResult r = result.get(position);
				Intent intent_Activity = new Intent();
				Bundle bundle_data = new Bundle();				
				bundle_data.putString("uid", r.uid);
				bundle_data.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
				Debug_Log.i("AAA", "onItemOnclick"+r.uid);
				intent_Activity.putExtras(bundle_data);
				intent_Activity.setClass(LanSerchActivity.this, AddDeviceActivity.class);
				startActivityForResult(intent_Activity, 101);
			}

		});
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
 	super.onActivityResult(requestCode, resultCode, data);
		// A duplicate QR result is passed up with an empty Intent. Otherwise a child that returned
		// data has all its extras copied into a RESULT_OK reply, whatever its own result code.
		// With no data and no duplicate, this screen stays open.
		if(resultCode == NewMultiViewActivity.RESULT_QR_DUPLICATED){
			setResult(NewMultiViewActivity.RESULT_QR_DUPLICATED, new Intent());
			finish();
		}
		else if (data != null) {
			Bundle extras = data.getExtras();
		    
			Intent result_data = new Intent();
			result_data.putExtras(extras);
			setResult(RESULT_OK, result_data);
	 		finish();
		}	 
	}

	/**
	 * One search hit, holding the UID and IP text shown in a row.
	 */
	private class SearchResult {
		public SearchResult(String UID, String IP, int port) {
			this.uid = UID;
			this.ip = IP;

		}

		public String uid;
		public String ip;
	}

	private class SearchResultListAdapter extends BaseAdapter {

		public SearchResultListAdapter() {

		}

		@Override
		public int getCount() {
			return result.size();
		}

		@Override
		public Object getItem(int position) {

			return result.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Rows of devices already in NewMultiViewActivity.CameraList are unclickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			// Compares against each camera's getUID, not getUUID, ignoring case.
			for (MyCamera camera : NewMultiViewActivity.CameraList) {
				if (result.get(position).uid.equalsIgnoreCase(camera.getUID()))
					return false;
			}
			return super.isEnabled(position);
		}

		public final class ViewHolder {
			public TextView uid;
			public TextView ip;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult r = (SearchResult) getItem(position);
			ViewHolder hold = null;

			// Rows are recycled: a view is inflated only when none is passed in, and its
			// ViewHolder is stored as the tag for reuse.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.search_device_result, null);
				hold = new ViewHolder();
				hold.uid = (TextView) convertView.findViewById(R.id.uid);
				hold.ip = (TextView) convertView.findViewById(R.id.ip);
				convertView.setTag(hold);
			} else {
				hold = (ViewHolder) convertView.getTag();
			}
			hold.uid.setText(r.uid);
			hold.ip.setText(r.ip);

			// A UID already in NewMultiViewActivity.CameraList, compared case-insensitively, is
			// greyed out: isEnabled tells.
			boolean existed = !isEnabled(position);
			if (existed) {

				hold.uid.setEnabled(false);
				hold.ip.setEnabled(false);

			} else {
				hold.uid.setEnabled(true);
				hold.ip.setEnabled(true);
			}
			return convertView;
		}

	}
}
