/*
 * Lets the user choose which of one camera's channels are shown, then saves the choice. The camera
 * is found by UID in NewMultiViewActivity.CameraList. Its channel list is taken from
 * InitCamActivity.AllChannelArrayList. If that list is empty, the activity asks the camera for its
 * streams and channel names, and each reply goes through the handler into refreshChannelSelection.
 * The choices live in the select flag of each ChannelInfo, which the adapter shows and toggles.
 * Saving rewrites the channel rows in the database, rebuilds ChannelViewActivity.mChannelList from
 * the selected channels, and sends the "ChangeViewReceiver" broadcast.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;

public class SelectChannelActivity extends Activity implements View.OnClickListener,
		IRegisterIOTCListener {

	private Button selectButton;
	private ListView channelListView;
	private RelativeLayout loadingLayout;
	/**
	 * After lookup this field refers to the same list object held in
	 * InitCamActivity.AllChannelArrayList. Select and monitor-index changes made here therefore
	 * change those shared entries.
	 */
	private ArrayList<ChannelInfo> channelList = new ArrayList<ChannelInfo>();
	private ChannelListAdapter adapter;

	private String devUid, deviceNickname = "";
	
	/**
	 * allSelected is recomputed in getView from every channel's select flag, and it drives the
	 * select-all button's toggle.
	 */
	private boolean isLoaded = false,allSelected=false,hasChannelData=false;

	private MyCamera camera;
	
	private DeviceInfo deviceInfo=null;
	
	/**
	 * Comes from the "MonitorIndex" extra, default 0, and is written into a channel each time its
	 * row is tapped.
	 */
	private int monitorIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.titlebar);

		TextView tView = (TextView) findViewById(R.id.bar_text);
		tView.setVisibility(View.VISIBLE);

		Button right = (Button) findViewById(R.id.bar_right_btn);
		right.setVisibility(View.VISIBLE);
		right.setText(getText(R.string.save));
		right.setTextColor(getResources().getColor(R.color.white));
		right.setOnClickListener(this);

		ImageButton left = (ImageButton) findViewById(R.id.bar_btn);

		setContentView(R.layout.selectchannel_activity);

		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		// The overlay stays visible until channel data is known, either from the cache below or
		// from a camera reply.
		loadingLayout.setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		devUid = intent.getStringExtra("dev_uid");
		monitorIndex = intent.getIntExtra("MonitorIndex", 0);
		deviceNickname = intent.getStringExtra("dev_nickname");
		tView.setText(deviceNickname);

		selectButton = (Button) findViewById(R.id.btn_select);
		selectButton.setOnClickListener(this);

		// The UID comparison ignores case. The channel-list lookup below uses the camera's own UID
		// with an exact equals.
		for (MyCamera myCamera : NewMultiViewActivity.CameraList) {
			if (devUid.equalsIgnoreCase(myCamera.getUID())) {
				camera = myCamera;
				camera.registerIOTCListener(this);
				break;
			}
		}

		if (camera != null) {
			for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++) {
				if (InitCamActivity.AllChannelArrayList.get(i).devUid
						.equals(camera.getUID())) {
					channelList = InitCamActivity.AllChannelArrayList.get(i).mChannelInfoList;
					break;
				}
			}

			// Cached channels hide the overlay at once. Otherwise both requests are sent, and
			// either reply reaches refreshChannelSelection through the handler.
			if (channelList.size() > 0) {
				loadingLayout.setVisibility(View.GONE);
			} else {
				camera.commandGetSupportStremReq();
				camera.commandGetChannelNameReq();
			}
		}

		// The adapter reads the channelList field on every call, so a later reassignment in
		// refreshChannelSelection shows up after notifyDataSetChanged.
		channelListView = (ListView) findViewById(R.id.mChannelList);
		adapter = new ChannelListAdapter(this);
		channelListView.setAdapter(adapter);
	}

	private void saveChannelSelection() {
		DatabaseManager dbMgr = new DatabaseManager(this);

		// Every row for this UID is deleted and then every channel is added back, so the table
		// ends up with exactly one row per channel in the list.
		dbMgr.removeAllChannelByUID(devUid);
		
		// Selected channels get consecutive monitor indexes in list order, and unselected ones get
		// -1. Example: channels 0, 1 and 2 with 0 and 2 selected get indexes 0 and 1, and channel
		// 1 gets -1.
		int CurMonitorIndex = 0;
		
		ChannelViewActivity.mChannelList.clear();
		
		for (ChannelInfo mChannelInfo : channelList) {
			if (mChannelInfo.select) {
				dbMgr.addChannel(mChannelInfo.getUID(),
						mChannelInfo.getChannelName(),
						mChannelInfo.getChannelIndex(), CurMonitorIndex);
				mChannelInfo.setMonitorIndex(CurMonitorIndex);
				ChannelViewActivity.mChannelList.add(mChannelInfo);
				CurMonitorIndex++;
			} else {
				dbMgr.addChannel(mChannelInfo.getUID(),
						mChannelInfo.getChannelName(),
						mChannelInfo.getChannelIndex(), -1);
			}
		}
		
		
		// Receivers listening for this action are told that the channel set has changed.
		sendBroadcast(new Intent("ChangeViewReceiver"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.bar_right_btn:
			saveChannelSelection();
			// Save also returns RESULT_CANCELED. The change is signalled by the broadcast sent in
			// saveChannelSelection.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_select:
			// Toggles the flags of all channels based on the last getView pass. The adapter then
			// redraws the rows, and those rows set the button text and allSelected again.
			if (allSelected){
				selectButton.setText(getString(R.string.txt_Select_all));
				for (ChannelInfo mChannelInfo : channelList) {
					mChannelInfo.select = false;
				}
			}
			else{
				selectButton.setText(getString(R.string.txt_Clear));
				for (ChannelInfo mChannelInfo : channelList) {
					mChannelInfo.select = true;
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp,
			boolean isIFrame) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera,
			int sessionChannel, byte[] dataStream, int dataStreamSize,
			int frameNo, byte[] dataInfo, boolean isKeyFrame, int codecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		Debug_Log.i("SelectChannelActivity", "==== receiveIOCtrlData ====" + " type = " + avIOCtrlMsgType);
		
		// Callbacks from other cameras are ignored. Matching ones are forwarded to the handler
		// with the message type as msg.what.
		if (this.camera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", sessionChannel);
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
	public void debugSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int nChannelID) {

	}

	@Override
	public void debugIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int size, byte[] data) {

	}
	
	/**
	 * Re-reads the channel list from the shared cache and marks as selected every channel whose
	 * ChannelIndex appears in ChannelViewActivity.mChannelList. Flags that are already set are
	 * never cleared here, only added.
	 */
	private void refreshChannelSelection() {
		if (camera != null) {
			loadingLayout.setVisibility(View.GONE);

			for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++) {
				if (InitCamActivity.AllChannelArrayList.get(i).devUid
						.equals(camera.getUID())) {
					channelList = InitCamActivity.AllChannelArrayList.get(i).mChannelInfoList;
					Log.i("SelectChannelActivity", "mDeviceChannelList.size() = " + channelList.size());
					break;
				}
			}

			if (channelList.size() > 0
					&& ChannelViewActivity.mChannelList.size() > 0) {
				for (ChannelInfo mChannelInfo : channelList) {
					for (ChannelInfo mChannelInfo2 : ChannelViewActivity.mChannelList) {
						if (mChannelInfo.ChannelIndex == mChannelInfo2.ChannelIndex) {
							mChannelInfo.select = true;
							break;
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Built on the thread that creates the activity, so refreshChannelSelection and the adapter
	 * refresh run on the view thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			int sessionChannel = bundle.getInt("avChannel", 0);
			byte[] data = bundle.getByteArray("data");

			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP:
				Log.i("SelectChannelActivity", "0x5b1======IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP============");
				// Example: a 60-byte reply gives (60 - 4) / 28 = 2, which triggers a refresh. Any
				// reply shorter than 32 bytes gives 0 and is ignored.
				int count = (data.length - 4) / 28;
				if (count > 0) {
					if (!hasChannelData)
						refreshChannelSelection();
				}
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
				Log.i("SelectChannelActivity", "0x5b======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============");
				refreshChannelSelection();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
	}
	
	/**
	 * Each row binding also updates the select-all button, so the button always matches the last
	 * rows drawn.
	 */
	private class ChannelListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private class ChannelViewHolder {
			public ImageView selectIcon;
			public ImageView thumbnail;
			public TextView nameText;
			public LinearLayout channelLayout;
		}

		public ChannelListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items is the number of channels in the list.
		 */
		public int getCount() {
			return channelList.size();
		}

		public Object getItem(int position) {
			return channelList.get(position);
		}

		/**
		 * Use the list index as the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to the row's child views to avoid
			// repeated calls to findViewById().
			ChannelViewHolder holder;

			// A null entry in the list makes this method return null instead of a row.
			ChannelInfo channelInfo = channelList.get(position);

			if (channelInfo == null)
				return null;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.channel_list, null);

				holder = new ChannelViewHolder();
				holder.selectIcon = (ImageView) convertView
						.findViewById(R.id.channel_select);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.img);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.channel_name);
				holder.channelLayout = (LinearLayout) convertView
						.findViewById(R.id.channel_lyt);
				convertView.setTag(holder);
			} else {
				holder = (ChannelViewHolder) convertView.getTag();
			}

			if (holder != null) {
				holder.nameText.setText(channelInfo.getChannelName());

				// A new listener is attached on each bind so that a recycled row acts on the
				// position it now shows.
				holder.channelLayout.setOnClickListener(new ChannelItemClickListener(
						position, holder));

				if (channelInfo.select) {
					Log.i("TV", "isSelect");
					holder.selectIcon.setVisibility(View.VISIBLE);
				} else
					holder.selectIcon.setVisibility(View.GONE);

				// Scans the whole list on each row bind. One unselected channel is enough to set
				// the button to select-all and clear allSelected.
				boolean NotAllSelect = false;

				for (ChannelInfo mChannelInfo : channelList) {
					if (!mChannelInfo.select) {
						NotAllSelect = true;
						break;
					}
				}

				if (!NotAllSelect) {
					selectButton.setText(getString(R.string.txt_Clear));
					allSelected = true;
				} else {
					selectButton.setText(getString(R.string.txt_Select_all));
					allSelected = false;
				}
			}
			return convertView;
		}

		/**
		 * Holds the position and holder from the bind that created it. A tap changes the item's
		 * flag and icon directly, without notifying the adapter.
		 */
		private class ChannelItemClickListener implements View.OnClickListener {

			private ChannelViewHolder holder;
			private int position;

			public ChannelItemClickListener(int position, ChannelViewHolder holder) {
				this.position = position;
				this.holder = holder;
			}

			@Override
			public void onClick(View v) {

				ChannelInfo channelInfo = channelList.get(position);
				// The monitor index from the intent is written on every tap, select or unselect.
				// For selected channels, saveChannelSelection later replaces it with their order.
				channelInfo.setMonitorIndex(monitorIndex);
				
				// Only this row's icon is updated. The select-all button text is not recomputed
				// until the adapter next binds a row.
				if (channelInfo.select == true) {
					channelInfo.select = false;
					holder.selectIcon.setVisibility(View.GONE);
				} else {
					channelInfo.select = true;
					holder.selectIcon.setVisibility(View.VISIBLE);
				}
			}

		}
	}
}
