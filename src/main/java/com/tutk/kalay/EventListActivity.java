/*
 * Lists the recorded events of one device channel, or of all channels, and opens PlaybackActivity
 * for a tapped one. onCreate finds the device's MyCamera in InitCamActivity.CameraList and
 * registers for its IO control replies. requestEvents sends the list request, and
 * receiveIOCtrlData forwards each reply to handler, whose handleMessage parses it into events and
 * rows. Picking a channel in EventSelectChannelActivity sets channelIndex and asks again.
 * onDestroy unregisters the listener.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The recorded events of one channel of the device passed as "dev_uid"/"dev_uuid" (or of all its
 * channels), asked from the device. The channel is picked in EventSelectChannelActivity; a tapped
 * event is played in PlaybackActivity.
 */
public class EventListActivity extends Activity implements IRegisterIOTCListener {

	/**
	 * Request code for EventSelectChannelActivity, checked in onActivityResult.
	 */
	private static final int REQUEST_SELECT_CHANNEL = 0;
	/** the channel of an event list request that asks for every channel */
	private static final int ALL_CHANNELS = -1;

	private MyCamera camera = null;
	private String uid;
	private String uuid;
	private String nickname;
	private String viewAccount;
	private String viewPassword;
	private int channelIndex;
	/**
	 * The device's channel list from InitCamActivity.AllChannelArrayList, used for channel names
	 * and for mapping a picked position to a channel index; it stays null if no entry matches the
	 * UID.
	 */
	private ArrayList<ChannelInfo> channelInfos = null;

	private Button channelButton;
	private TextView emptyText;
	private SimpleAdapter adapter;
	/**
	 * events and rows are filled together, so row i shows events.get(i) and a tapped list position
	 * indexes events directly.
	 */
	private final ArrayList<AVIOCTRLDEFs.SAvEvent> events = new ArrayList<AVIOCTRLDEFs.SAvEvent>();
	private final ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP:
				// A late reply for a channel no longer chosen is dropped.
				if (Packet.byteArrayToInt_Little(data, 0) != channelIndex)
					break;
				// Cleared again here so that a second reply for the same channel replaces the
				// first instead of appending to it.
				events.clear();
				rows.clear();
				// Payload layout: the channel at offset 0, the count at offset 4, then the records
				// of SAvEvent.SIZE bytes each, starting at offset 8.
				int count = Packet.byteArrayToInt_Little(data, 4);
				// The loop stops at count or at the last whole record in data, whichever comes
				// first: for a payload of 8 + 3×SIZE bytes and a count of 5, three events are
				// read. A zero or negative count reads none.
				for (int i = 0; i < count && 8 + AVIOCTRLDEFs.SAvEvent.SIZE * (i + 1) <= data.length; i++) {
					AVIOCTRLDEFs.SAvEvent event = new AVIOCTRLDEFs.SAvEvent(data, 8 + AVIOCTRLDEFs.SAvEvent.SIZE * i);
					events.add(event);
					Map<String, String> row = new HashMap<String, String>();
					row.put("type", InitCamActivity.getEventType(EventListActivity.this, event.type, false));
					// The second line of a row is the channel name, then the time with zero-padded
					// fields; Locale.US keeps the digits ASCII whatever the phone's language.
					row.put("time", channelName(event.channel) + "   " + String.format(Locale.US, "%d/%02d/%02d %02d:%02d:%02d",
							event.time.year, event.time.month, event.time.day, event.time.hour, event.time.minute, event.time.second));
					rows.add(row);
				}
				Debug_Log.i("EventListActivity", "==== events of channel " + channelIndex + ": " + events.size() + " ====");
				// The empty view switches from the searching text to the no-events text and shows
				// only while rows is empty.
				emptyText.setText(getText(R.string.txt_event_none));
				adapter.notifyDataSetChanged();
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
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.events));

		setContentView(R.layout.event_list_activity);

		Bundle bundle = getIntent().getExtras();
		uid = bundle.getString("dev_uid");
		uuid = bundle.getString("dev_uuid");
		nickname = bundle.getString("dev_nickname");
		viewAccount = bundle.getString("view_acc");
		viewPassword = bundle.getString("view_pwd");
		// The channel defaults to 0 when the intent has no camera_channel extra.
		channelIndex = bundle.getInt("camera_channel", 0);

		// The camera is matched by both UID and UUID, ignoring case. If none matches, camera stays
		// null, requestEvents sends nothing, and the list keeps its searching text.
		for (MyCamera cam : InitCamActivity.CameraList) {
			if (uid.equalsIgnoreCase(cam.getUID()) && uuid.equalsIgnoreCase(cam.getUUID())) {
				camera = cam;
				// Registered here and unregistered in onDestroy; replies from other cameras are
				// filtered out in receiveIOCtrlData.
				camera.registerIOTCListener(this);
				break;
			}
		}
		for (CameraAllChannel all : InitCamActivity.AllChannelArrayList) {
			if (all.devUid.equals(uid)) {
				channelInfos = all.mChannelInfoList;
				break;
			}
		}

		channelButton = (Button) findViewById(R.id.btnEventChannel);
		channelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventListActivity.this, EventSelectChannelActivity.class);
				intent.putExtra("dev_uid", uid);
				// The current channel index goes as "Index"; the chosen list position comes back
				// in onActivityResult.
				intent.putExtra("Index", channelIndex);
				startActivityForResult(intent, REQUEST_SELECT_CHANNEL);
			}
		});

		emptyText = (TextView) findViewById(R.id.txtEventEmpty);
		ListView listView = (ListView) findViewById(R.id.lstEventList);
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] { "type", "time" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyText);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playEvent(events.get(position));
			}
		});

		// The first request uses the channel from the intent.
		requestEvents();
	}

	/** Asks the device for the chosen channel's events; the reply fills the list. */
	private void requestEvents() {
		// The old list is emptied at once, so events of the previous channel can't be tapped while
		// the reply is awaited; handleMessage then accepts only a reply whose channel equals
		// channelIndex.
		channelButton.setText(getString(R.string.txt_event_channel, channelName(channelIndex)));
		events.clear();
		rows.clear();
		adapter.notifyDataSetChanged();
		emptyText.setText(getText(R.string.txt_event_searching));
		// The request always goes on AV channel 0, and the channel to list, -1 for all, is passed
		// into the request payload.
		if (camera != null)
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseContent(channelIndex));
	}

	private String channelName(int channel) {
		// Channel -1 is named by txtAll; a channel missing from channelInfos falls back to CH plus
		// one, so index 2 gives CH3.
		if (channel == ALL_CHANNELS)
			return getText(R.string.txtAll).toString();
		if (channelInfos != null)
			for (ChannelInfo info : channelInfos)
				if (info.ChannelIndex == channel)
					return info.getChannelName();
		return "CH" + (channel + 1);
	}

	private void playEvent(AVIOCTRLDEFs.SAvEvent event) {
		Bundle bd = new Bundle();
		bd.putString("dev_uuid", uuid);
		bd.putString("dev_uid", uid);
		bd.putString("dev_nickname", nickname);
		bd.putInt("camera_channel", event.channel);
		bd.putString("view_acc", viewAccount);
		bd.putString("view_pwd", viewPassword);
		bd.putInt("event_type", event.type);
		// A name-based UUID built from the UID, channel and event time in milliseconds, so the
		// same event always gets the same id.
		bd.putString("event_uuid", UUID.nameUUIDFromBytes((uid + event.channel + event.time.getTimeInMillis()).getBytes()).toString());
		bd.putByteArray("event_time2", event.time.toByteArray());
		Intent intent = new Intent(this, PlaybackActivity.class);
		intent.putExtras(bd);
		startActivity(intent);
	}

	/** clickpos is a position in the channel list; the one after the last channel means all channels. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_CHANNEL && resultCode == RESULT_OK && data != null) {
			int pos = data.getIntExtra("clickpos", 0);
			// With three channels, positions 0 to 2 map to their ChannelIndex and position 3 maps
			// to ALL_CHANNELS; a null channelInfos also means all channels, and a missing clickpos
			// reads as position 0.
			channelIndex = (channelInfos != null && pos < channelInfos.size()) ? channelInfos.get(pos).ChannelIndex : ALL_CHANNELS;
			requestEvents();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops queued replies so that handleMessage can't update the views after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		if (camera != null)
			camera.unregisterIOTCListener(this);
		super.onDestroy();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Only replies from this screen's camera pass; each is posted to handler, so parsing and
		// view updates run on the thread that created the activity.
		if (this.camera == camera) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", avChannel);
			bd.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	/**
	 * This and the callbacks below are not needed for an event list and do nothing.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo,
			byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isSuccess) {
	}

	@Override
	public void debugSessionInfo(Camera camera, int sid) {
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int avIndex) {
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avIndex, int ioType, int ret, byte[] data) {
	}
}
