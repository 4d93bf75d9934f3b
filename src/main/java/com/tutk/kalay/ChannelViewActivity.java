/*
 * Shows the channels of one multi-channel camera as swipeable pages of video tiles and keeps the
 * connection to that camera. initFromBundle finds the DeviceInfo and MyCamera whose UUID and UID
 * match the intent in the shared static lists, registers this activity as the camera's listener,
 * and then either connects or shows the channels at once when channel 0 is already connected.
 * Camera callbacks are packed into Messages and handled by handler on the main thread, which
 * switches between the loading, retry and error layouts and refreshes the channel lists. The
 * selected channels live in the static mChannelList, which initChannelInfo rebuilds from the
 * SQLite channel table; showChannelView splits them by MonitorIndex into one ChannelFragment per
 * page for the current grid mode. The grid mode is stored per device UID in SharedPreferences, and
 * a password change is sent to the camera from the dialog that clickyes opens.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the grid-mode and settings buttons, as the camera listener,
 * and as the listener for the two custom dialogs. Of the dialog callbacks, ok and cancel are
 * empty; clickyes does the work.
 */
public class ChannelViewActivity extends FragmentActivity implements View.OnClickListener, IRegisterIOTCListener, Custom_OkCancle_Dialog.OkCancelDialogListener, Custom_OkPW_Dialog.DialogListener
{
	/* Fragment stuff */
	public enum MyMode
	{
		/**
		 * saveViewMode stores the ordinal of these values, and the INDEX_VIEW_n constants are
		 * ordinals 0 to 3. loadViewMode's result is turned back into a mode with
		 * MyMode.values()[...].
		 */
		VIEW_2, VIEW_4, VIEW_6, VIEW_9, VIEW_16
	};

	/**
	 * Serves the activity's fragments list as ViewPager pages. As the page-change listener it
	 * keeps only the selected page playing.
	 */
	public class ChannelViewAdapter extends FragmentStatePagerAdapter
	        implements ViewPager.OnPageChangeListener
	{
		/**
		 * Counts how many of the following getItemPosition calls still answer POSITION_NONE, so
		 * the ViewPager drops existing pages instead of keeping them.
		 */
		private int pendingRefresh = 0;
		FragmentManager fragmentManager;

		public ChannelViewAdapter(FragmentManager fm)
		{
			super(fm);
			fragmentManager = fm;
		}

		/**
		 * Returns the prebuilt fragment at i without creating one, so the pages are whatever
		 * showChannelView last put into fragments.
		 */
		@Override
		public Fragment getItem(int i)
		{
			return fragments.get(i);
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			// Sets the counter to the page count, so that many following getItemPosition calls
			// return POSITION_NONE.
			pendingRefresh = getCount();
		}

		/**
		 * While pendingRefresh is above zero, each call counts it down and returns POSITION_NONE,
		 * which makes the ViewPager destroy that page and ask getItem again. After that the base
		 * class answers, which for PagerAdapter is POSITION_UNCHANGED.
		 */
		@Override
		public int getItemPosition(Object o)
		{
			int retval = 0;
			if (pendingRefresh > 0)
			{
				pendingRefresh--;
				retval = POSITION_NONE;
			}
			else
			{
				retval = super.getItemPosition(o);
			}
			return retval;
		}

		@Override
		public void onPageScrolled(int i, float v, int i1)
		{
			Log.i("AAA", "onPageScrolled: position=" + i);
		}

		/**
		 * The ViewPager by default keeps the neighbours at i-1 and i+1 alive off screen, so their
		 * pending start is removed and all their channels are stopped before the page at i starts.
		 * Example: selecting page 2 of 4 stops pages 1 and 3 and starts page 2.
		 */
		@Override
		public void onPageSelected(int i)
		{
			// currentPage is shared with stopshowAllCh, onResume and showChannelView, which all
			// act on fragments.get(currentPage).
			currentPage = i;

			// The bound checks skip the missing neighbour on the first and last page.
			if (i >= 1)
			{
				fragments.get(i - 1).reMoveDelayRunIframe();
				fragments.get(i - 1).stopshowAll();
			}
			if (i + 1 < fragments.size())
			{
				fragments.get(i + 1).reMoveDelayRunIframe();
				fragments.get(i + 1).stopshowAll();
			}

			if (currentPage < fragments.size())
			{
				fragments.get(currentPage).startshowCurrentView();
			}

			Log.i("AAA", "onPageSelected: position=" + i);
		}

		@Override
		public void onPageScrollStateChanged(int i)
		{
			Log.i("AAA", "onPageScrollStateChanged: position=" + i);
		}
	}

	private static final String TAG = "ChannelViewActivity";

	/**
	 * REQUEST_CODE_CAMERA_VIEW is the request code used when an event intent opens
	 * DvrLiveViewActivity.
	 */
	public static final int REQUEST_CODE_CAMERA_ADD = 0;
	public static final int REQUEST_CODE_CAMERA_VIEW = 1;
	public static final int RESULT_CODE_CAMERA_ADD = 3;
	/**
	 * COUNT_VIEW_n is the number of tiles on one page in that mode. It sets the bucket size in
	 * showChannelView and is passed to each ChannelFragment.
	 */
	public final int COUNT_VIEW_2 = 2;
	public final int COUNT_VIEW_4 = 4;
	public final int COUNT_VIEW_6 = 6;
	public final int COUNT_VIEW_9 = 9;
	/**
	 * INDEX_VIEW_n equals the MyMode ordinal that saveViewMode writes and loadViewMode reads back.
	 */
	public final int INDEX_VIEW_2 = 0;
	public final int INDEX_VIEW_4 = 1;
	public final int INDEX_VIEW_6 = 2;
	public final int INDEX_VIEW_9 = 3;
	public MyMode mMode = MyMode.VIEW_4;
	/**
	 * Static, so it is shared with other classes and outlives this instance. initChannelInfo fills
	 * it only with the selected channels of the current device, those whose MonitorIndex is 0 or
	 * above, in cursor order.
	 */
	public static ArrayList<ChannelInfo> mChannelList = new ArrayList<ChannelInfo>();
	public ChannelViewAdapter mAdapter;

	private ChannelFragment currentFragment = null;

	private MyCamera camera = null;
	private DeviceInfo deviceInfo = null;

	/**
	 * Stays false until the first run of connectRunnable. Resetting it to false before posting
	 * that runnable makes its next run disconnect before connecting.
	 */
	private boolean connectRequested = false;
	private boolean autoReconnect = true;

	private Button connectionStatusButton;
	private RelativeLayout retryLayout;
	private RelativeLayout loadingLayout;
	private RelativeLayout errorLayout;
	private ImageButton settingsButton;
	ImageButton retryButton;
	ImageButton errPasswordButton;
	/**
	 * Holds the preferences file "viewmode": the key is the device UID and the value is a MyMode
	 * ordinal.
	 */
	private SharedPreferences viewModePrefs;
	private TextView titleText;

	private ImageButton view2Button = null;
	private ImageButton view4Button = null;
	private ImageButton view6Button = null;
	private ImageButton view9Button = null;
	private LinearLayout viewButtonLayout = null;

	/* fragmen stuff */

	private ViewPager channelViewPager;
	private CirclePageIndicator pageIndicator;
	/**
	 * Holds the ViewPager pages in order. showChannelView replaces the whole list, and currentPage
	 * indexes it.
	 */
	private ArrayList<ChannelFragment> fragments = new ArrayList<ChannelFragment>();

	String devUuid = null;
	String devUid = null;
	String devNickname = null;
	private String statusText = "";
	/**
	 * clickyes takes this snapshot. If the camera refuses the change, newPassword is reset to it.
	 */
	private String currentPassword = "";
	/**
	 * Holds the password sent with the last change request. It reaches deviceInfo and the database
	 * only after a SETPASSWORD response whose result is 0.
	 */
	private String newPassword = "";

	private boolean dialogTimeoutPending = false;
	/**
	 * Set once the change command is sent. handler acts on a SETPASSWORD response only while this
	 * is true, so any other such response only ends the timeout and hides loading.
	 */
	private boolean passwordChangePending = false;
	/**
	 * Once true, connectRunnable stops reposting itself. It is set when an event intent hands off
	 * to the live view.
	 */
	private boolean leavingScreen = false;
	/**
	 * Set by the GETSUPPORTSTREAM response handling when the device's channel list and
	 * mChannelList differ in length or order.
	 */
	private boolean channelListChanged = false;

	private int currentPage = 0;

	/**
	 * All setup, including setContentView inside setupViewPort, runs in initFromBundle. The
	 * launching intent must therefore carry extras, because they are read without a null check.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initFromBundle(this.getIntent().getExtras());

	}

	/**
	 * A new intent delivered to the running instance reruns the whole setup with the new extras.
	 * That rebuilds the layout, looks up the device again and repeats the connect logic.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();

		Debug_Log.i(TAG, "onNewIntent Run ");

		initFromBundle(bundle);
	}

	/**
	 * Reads the device keys, builds the title bar and restores the grid mode, then looks up the
	 * device in both static lists and finishes when either lookup fails. On a match it builds the
	 * pages and reloads the channels from the database. Then, depending on the event extra and on
	 * whether channel 0 is already connected, it starts a delayed connect loop, reconnects at
	 * once, or shows the connected state directly.
	 */
	private void initFromBundle(Bundle bundle)
	{
		devUuid = bundle.getString("dev_uuid", "");
		devUid = bundle.getString("dev_uid", "");
		devNickname = bundle.getString("dev_nickname", "");
		String viewAccount = bundle.getString("view_acc", "");
		String viewPassword = bundle.getString("view_pwd", "");
		String eventType = bundle.getString("event_type", "");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		titleText = (TextView) findViewById(R.id.bar_text);
		titleText.setText(devNickname);
		// Tapping the title opens the rename dialog in nameClickListener.
		titleText.setOnClickListener(nameClickListener);

		ImageButton backButton = (ImageButton) findViewById(R.id.bar_btn);

		settingsButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
		settingsButton.setBackgroundResource(R.drawable.btn_seting_switch);
		// The settings button stays hidden until channel 0 reports connected, and every failure
		// state in handler hides it again.
		settingsButton.setVisibility(View.GONE);
		settingsButton.setOnClickListener(this);

		viewModePrefs = getSharedPreferences("viewmode", MODE_PRIVATE);
		// For a device never set, the default INDEX_VIEW_4 gives VIEW_4.
		mMode = MyMode.values()[loadViewMode()];

		// The receiver reloads the channels and pages on a ChangeViewReceiver broadcast. It is
		// registered before the device lookup and unregistered in onDestroy.
		receiverFilter = new IntentFilter();
		receiverFilter.addAction("ChangeViewReceiver");
		registerReceiver(changeViewReceiver,receiverFilter);

		// Both lookups compare UUID and UID ignoring case and stop at the first match.
		for (DeviceInfo info : InitCamActivity.DeviceList)
		{
			if (!devUuid.equalsIgnoreCase(info.UUID) || !devUid.equalsIgnoreCase(info.UID))
			{
				continue;
			}
			deviceInfo = info;
			break;
		}
		for (MyCamera cam : NewMultiViewActivity.CameraList)
		{
			if (!devUuid.equalsIgnoreCase(cam.getUUID()) || !devUid.equalsIgnoreCase(cam.getUID()))
			{
				continue;
			}
			camera = cam;
			// Registering here routes session, channel and IO-control callbacks of this camera
			// into handler.
			camera.registerIOTCListener(this);
			break;
		}

		// Without both objects nothing else is set up and the screen closes; onResume checks the
		// same pair again.
		if (camera == null || deviceInfo == null)
		{
			finish();
		} else
		{
			// Debug_Log.isDebug is static, so the device's DebugMode value turns logging on or off
			// for every class that uses Debug_Log.
			if (deviceInfo.DebugMode == 1)
			{
				Debug_Log.isDebug = true;
			} else
			{
				Debug_Log.isDebug = false;
			}

			// Must run first: it inflates the layout and creates mAdapter and the views that
			// showChannelView and handler use.
			setupViewPort();

			// Reloads mChannelList from the database. showChannelView rebuilds the pages from it,
			// either below or when the channel-connected callback arrives.
			initChannelInfo();

			handleEventIntent(bundle);

			// With an event, the connect is left to connectRunnable, 500 ms later. Because
			// connectRequested is false, its first run disconnects first.
			if (!eventType.equalsIgnoreCase(""))
			{
				connectRequested = false;
				handler.postDelayed(connectRunnable, 500);
			}

			// If channel 0 is not connected and there is no event, the code reconnects from
			// scratch now. If it is already connected, no connect is started, so the pages and the
			// connected state are shown right away.
			if (camera != null && !camera.isChannelConnected(0))
			{
				if (eventType.equalsIgnoreCase(""))
				{

					camera.disconnect();
					camera.connect(devUid);
					camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
				}

			} else
			{
				showChannelView();

				errorLayout.setVisibility(View.GONE);
				retryLayout.setVisibility(View.GONE);
				settingsButton.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);

				statusText = getText(R.string.connstus_connected).toString();
				if (connectionStatusButton != null)
				{
					connectionStatusButton.setText(statusText);
					connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_online);
				}

				// handler's GETSUPPORTSTREAM_RESP and GET_CHANNEL_NAME_RESP cases rebuild the
				// channel list and pages when those responses arrive.
				camera.commandGetSupportStremReq();
				camera.commandGetChannelNameReq();
			}
		}
	}

	/**
	 * Acts only on an intent that carries both event_type and event. It marks the event's channel
	 * as selected for this device, rewrites the device's channel rows with consecutive monitor
	 * indexes and reloads mChannelList. If the channel exists, it stops the current page and opens
	 * DvrLiveViewActivity on that channel.
	 */
	private void handleEventIntent(Bundle bundle)
	{
		String eventType = bundle.getString("event_type", "");
		Debug_Log.i(TAG, "eventType = " + eventType);
		if (!eventType.equalsIgnoreCase(""))
		{
			String event = bundle.getString("event", "");
			Debug_Log.i(TAG, "event = " + event);
			if (!event.equalsIgnoreCase(""))
			{

				int channel = 0;
				// The first two characters of event are the channel number, read when event has at
				// least two characters; "05xyz" and "05" give channel 5. A non-digit prefix makes
				// Integer.valueOf throw NumberFormatException.
				if (event.length() >= 2)
					channel = Integer.valueOf(event.substring(0, 2));

				// Next monitor index to hand out while renumbering the selected channels below.
				int monitorChannelIndex = 0;

				Boolean isExitChannel = false;
				ArrayList<ChannelInfo> mDeviceChannelList = null;
				Debug_Log.i(TAG, " AllChannelArrayList.size() = " + InitCamActivity.AllChannelArrayList.size());
				// Matches the device's entry with a case-sensitive equals on devUid, unlike the
				// case-insensitive lookups in initFromBundle.
				for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++)
				{

					if (InitCamActivity.AllChannelArrayList.get(i).devUid.equals(devUid))
					{
						mDeviceChannelList = InitCamActivity.AllChannelArrayList.get(i).mChannelInfoList;
						Debug_Log.i(TAG, " mDeviceChannelList.size() = " + mDeviceChannelList.size());
						for (int j = 0; j < mDeviceChannelList.size(); j++)
						{
							if (channel == mDeviceChannelList.get(j).ChannelIndex)
							{
								isExitChannel = true;
								mDeviceChannelList.get(j).select = true;
								// This index is written to the row only for the moment. The
								// renumbering loop below gives every selected channel, this one
								// included, a consecutive index in list order.
								mDeviceChannelList.get(j).MonitorIndex = mDeviceChannelList.size() - 1;

								new DatabaseManager(this).updateChannelInfoByUID(devUid, mDeviceChannelList.get(j).ChannelIndex,
										mDeviceChannelList.get(j).MonitorIndex, mDeviceChannelList.get(j).ChannelName);

								Debug_Log.i(TAG, "isExitChannel =: " + isExitChannel + " mDeviceChannelList.size() = " + mDeviceChannelList.size());
								break;
							}
						}
						break;
					}

				}
				// Deletes and re-adds every channel row of the device. Selected channels get
				// MonitorIndex 0, 1, 2 … in list order, and the others get -1. Example: channels
				// 1, 3 and 5 selected among 0 to 5 give 1→0, 3→1, 5→2 and -1 for the rest.
				DatabaseManager mgr = new DatabaseManager(this);
				mgr.removeAllChannelByUID(devUid);
				ChannelViewActivity.mChannelList.clear();
				for (ChannelInfo info : mDeviceChannelList)
				{
					if (info.select == true)
					{
						mgr.addChannel(info.getUID(), info.getChannelName(), info.getChannelIndex(), monitorChannelIndex);
						info.setMonitorIndex(monitorChannelIndex);
						ChannelViewActivity.mChannelList.add(info);
						monitorChannelIndex++;
					} else
					{
						mgr.addChannel(info.getUID(), info.getChannelName(), info.getChannelIndex(), -1);
					}

				}

				// Rebuilds mChannelList and the device's entry from the rows just written.
				initChannelInfo();
				if (isExitChannel)
				{
					// leavingScreen ends the connect loop. stopshowAllCh reads
					// fragments.get(currentPage), which relies on the pages setupViewPort already
					// built.
					leavingScreen=true;
					Log.i("TAG", "stopshowAllCh run");
					stopshowAllCh();
					{
						if (camera != null) camera.unregisterIOTCListener(this);
						Bundle newBundle = new Bundle();
						newBundle.putString("dev_uid", deviceInfo.UID);
						newBundle.putString("dev_uuid", deviceInfo.UUID);
						newBundle.putString("dev_nickname", deviceInfo.NickName);
						String connStatus = getString(R.string.connstus_connecting);
						newBundle.putString("conn_status", connStatus);
						newBundle.putString("view_acc", deviceInfo.View_Account);
						newBundle.putString("view_pwd", deviceInfo.View_Password);
						// The live view opens on the channel number taken from the event string.
						newBundle.putInt("camera_channel", channel);
						newBundle.putString("event_type", eventType);

						Intent intent = new Intent();
						intent.putExtras(newBundle);
						intent.setClass(ChannelViewActivity.this, DvrLiveViewActivity.class);
						startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);
					}
				}
			}
		}
	}

	/**
	 * Reloads the device's channels from the channel table. Every row goes into the device's list
	 * in InitCamActivity.AllChannelArrayList, which is cleared first; rows with MonitorIndex 0 or
	 * above are also marked select and added to mChannelList. If the device has no entry there,
	 * only mChannelList is filled.
	 */
	public void initChannelInfo()
	{
		ChannelViewActivity.mChannelList.clear();
		ArrayList<ChannelInfo> mDeviceChannelList = null;
		for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++)
		{
			if (InitCamActivity.AllChannelArrayList.get(i).devUid.equals(devUid))
			{
				mDeviceChannelList = InitCamActivity.AllChannelArrayList.get(i).mChannelInfoList;
				// The list is cleared in place rather than replaced, so every other holder of that
				// list object sees the reloaded rows.
				if (mDeviceChannelList.size() > 0)
					mDeviceChannelList.clear();
				break;
			}
		}

		DatabaseManager dbManager = new DatabaseManager(this);
		SQLiteDatabase sqlDB = dbManager.getReadableDatabase();
		// The UID is passed as a bound argument, and there is no orderBy, so rows arrive in
		// whatever order the table returns them.
		Cursor cursor = sqlDB.query("channel", new String[] { "_id", "dev_uid", "channel_name", "channel_index",
		        "channel_monitor" }, "dev_uid = ?", new String[] { devUid }, null, null, null);
		while (cursor.moveToNext())
		{
			long DBID = cursor.getLong(0);
			String UID = cursor.getString(1);
			String ChannelName = cursor.getString(2);
			int ChannelIndex = cursor.getInt(3);
			int MonitorIndex = cursor.getInt(4);

			ChannelInfo c = new ChannelInfo(DBID, UID, ChannelName, ChannelIndex, MonitorIndex);
			// A negative MonitorIndex marks a channel that appears on no page.
			if (MonitorIndex >= 0)
			{
				c.select = true;
				ChannelViewActivity.mChannelList.add(c);
			} else
			{
				c.select = false;
			}
			if (mDeviceChannelList != null)
			{
				mDeviceChannelList.add(c);
			}
		}
		// Both the cursor and the database handle are closed once all rows are read.
		cursor.close();
		sqlDB.close();
	}

	/**
	 * Inflates the portrait layout, binds the views and their listeners, attaches a new adapter
	 * and builds the first pages. Any handler message that touches the layouts depends on this
	 * having run.
	 */
	public void setupViewPort()
	{
		setContentView(R.layout.activity_channelview_port);

		connectionStatusButton = (Button) findViewById(R.id.btn_ConnectionStatus);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout = (RelativeLayout) findViewById(R.id.layout_err);
		retryLayout = (RelativeLayout) findViewById(R.id.layout_retry);
		errorLayout.setVisibility(View.GONE);
		retryLayout.setVisibility(View.GONE);
		retryButton = (ImageButton) findViewById(R.id.btn_retry);
		// The retry and error-password buttons must have AnimationDrawable backgrounds; any other
		// drawable makes this cast throw ClassCastException.
		AnimationDrawable rocketAnimation = (AnimationDrawable) retryButton.getBackground();
		rocketAnimation.start();

		errPasswordButton = (ImageButton) findViewById(R.id.btn_errPW);
		AnimationDrawable rocketErrAnimation = (AnimationDrawable) errPasswordButton.getBackground();
		rocketErrAnimation.start();

		view4Button = (ImageButton) findViewById(R.id.view4_btn);
		view6Button = (ImageButton) findViewById(R.id.view6_btn);
		view9Button = (ImageButton) findViewById(R.id.view9_btn);
		view2Button = (ImageButton) findViewById(R.id.view2_btn);

		viewButtonLayout = (LinearLayout) findViewById(R.id.btn_view_lyt);

		view4Button.setOnClickListener(this);
		view6Button.setOnClickListener(this);
		view9Button.setOnClickListener(this);
		view2Button.setOnClickListener(this);
		retryButton.setOnClickListener(retryClickListener);
		errPasswordButton.setOnClickListener(errPasswordClickListener);
		channelViewPager = (ViewPager) findViewById(R.id.channelviewpager);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// A new adapter is created on each call, over the support FragmentManager. showChannelView
		// fills fragments and notifies it.
		mAdapter = new ChannelViewAdapter(getSupportFragmentManager());
		channelViewPager.setAdapter(mAdapter);
		channelViewPager.setCurrentItem(0);
		showChannelView();
		updateViewButtons();

	}

	/**
	 * Reposts itself every 500 ms. The first run tears the connection down; every run opens it
	 * and starts channel 0, which the camera skips while a connect or start is under way. It
	 * stops only when leavingScreen is set or cancelDelayConnect runs on a channel-connected
	 * result or on leaving.
	 */
	private Runnable connectRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			Debug_Log.i(TAG, "==== delayRunConnect Run ====");
			if (!leavingScreen)
			{
				if (!connectRequested)
					camera.disconnect();
				connectRequested = true;
				camera.connect(camera.getUID());
				camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                handler.postDelayed(this, 500);
			}

		}
	};

	/**
	 * Opens a rename dialog. An empty name shows a tip. A name that differs from NickName,
	 * ignoring case, updates the title, deviceInfo and the device row. An unchanged name only
	 * closes the dialog.
	 */
	private OnClickListener nameClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (deviceInfo != null)
			{
				AlertDialog modifyDialog = new AlertDialog.Builder(new ContextThemeWrapper(ChannelViewActivity.this, R.style.HoloAlertDialog)).create();
				modifyDialog.setIcon(android.R.drawable.ic_menu_more);
				LayoutInflater inflater = modifyDialog.getLayoutInflater();
				View layout = inflater.inflate(R.layout.modify_dev_name, null);
				modifyDialog.setView(layout);

				TextView text = (TextView) layout.findViewById(R.id.txt_titiletip);
				text.setText(getText(R.string.txtName));

				final EditText edittext = (EditText) layout.findViewById(R.id.edtText);
				Button okButton = (Button) layout.findViewById(R.id.btnOK);
				Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);

				okButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{

						String devName = edittext.getText().toString();
						if (devName.length() == 0)
						{
							Custom_Ok_Dialog mdialog = new Custom_Ok_Dialog(ChannelViewActivity.this, getText(R.string.tips_all_field_can_not_empty).toString(),
							        getText(R.string.ok).toString());
							mdialog.setCanceledOnTouchOutside(false);
							mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							mdialog.show();
							if (!edittext.isFocused())
							{
								edittext.requestFocus();
								mdialog.dismiss();
							}
						} else if (!devName.equalsIgnoreCase(deviceInfo.NickName))
						{
							titleText.setText(devName);
							deviceInfo.NickName = devName;
							DatabaseManager mgr = new DatabaseManager(ChannelViewActivity.this);
							// updateDeviceInfoByDBID takes the full set of fields, so the
							// unchanged ones are passed back from deviceInfo.
							mgr.updateDeviceInfoByDBID(deviceInfo.DBID, deviceInfo.UID, deviceInfo.NickName, "", "", deviceInfo.View_Account, deviceInfo.View_Password,
							        deviceInfo.EventNotification, deviceInfo.ChannelIndex);
							modifyDialog.dismiss();
						} else
						{
							modifyDialog.dismiss();
						}
					}
				});

				cancelButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						modifyDialog.dismiss();
					}
				});

				modifyDialog.show();
			}
		}
	};
	/**
	 * Hides the retry screen and reconnects from scratch. A delay of 0 runs the reconnect on a
	 * later turn of handler, after this click has returned.
	 */
	private OnClickListener retryClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			retryLayout.setVisibility(View.GONE);
			if (camera != null)
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						camera.disconnect();
						camera.connect(devUid);
						camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
					}
				}, 0);
		}
	};

	/**
	 * Prompts for the view password after a wrong-password result. Saving stores the password in
	 * deviceInfo and the device row and reconnects with it; Back or Cancel bring the error screen
	 * back so the user can try again.
	 */
	private OnClickListener errPasswordClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			errorLayout.setVisibility(View.GONE);
			final AlertDialog modifyDialog = new AlertDialog.Builder(new ContextThemeWrapper(ChannelViewActivity.this, R.style.HoloAlertDialog)).create();
			modifyDialog.setIcon(android.R.drawable.ic_menu_more);
			modifyDialog.setCanceledOnTouchOutside(false);

			modifyDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
				{
					// On key-up of Back, restores the error layout that was hidden when the dialog
					// opened.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					{
						errorLayout.setVisibility(View.VISIBLE);
					}
					return false; // Pass on to the activity
				}
			});
			LayoutInflater inflater = modifyDialog.getLayoutInflater();
			View layout = inflater.inflate(R.layout.modify_dev_password, null);
			modifyDialog.setView(layout);

			TextView text = (TextView) layout.findViewById(R.id.txt_titiletip);
			text.setText(getText(R.string.txt_input_password));

			final EditText edittext = (EditText) layout.findViewById(R.id.edtText);
			Button okButton = (Button) layout.findViewById(R.id.btnOK);
			Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);

			okButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{

					// Here devName holds the typed password.
					String devName = edittext.getText().toString();
					if (devName.length() == 0)
					{
						Custom_Ok_Dialog mdialog = new Custom_Ok_Dialog(ChannelViewActivity.this, getText(R.string.tips_all_field_can_not_empty).toString(),
						        getText(R.string.ok).toString());
						mdialog.setCanceledOnTouchOutside(false);
						mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						mdialog.show();
						if (!edittext.isFocused())
						{
							edittext.requestFocus();
							mdialog.dismiss();
						}
					} else
					{
						deviceInfo.View_Password = devName;
						DatabaseManager mgr = new DatabaseManager(ChannelViewActivity.this);
						mgr.updateDeviceInfoByDBID(deviceInfo.DBID, deviceInfo.UID, deviceInfo.NickName, "", "", deviceInfo.View_Account, deviceInfo.View_Password,
						        deviceInfo.EventNotification, deviceInfo.ChannelIndex);

						// A full disconnect and connect is used because the wrong-password case in
						// handler has already disconnected the camera.
						camera.disconnect();
						camera.connect(deviceInfo.UID);
						camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);

						modifyDialog.dismiss();
					}
				}
			});

			cancelButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					errorLayout.setVisibility(View.VISIBLE);
					modifyDialog.dismiss();
				}
			});

			modifyDialog.show();
		}
	};

	/**
	 * Runs on the main thread and handles every forwarded camera callback. msg.what is either a
	 * connection state or an IO-control type, and the bundle carries avChannel, data and
	 * isChannelret. States and types share one switch, so a state value equal to a type would take
	 * the wrong case.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			int chanel = bundle.getInt("avChannel", 0);
			byte[] data = bundle.getByteArray("data");
			// isChannelret is true only for messages from receiveChannelInfo. Session messages set
			// it to false, and IO-control messages leave it out, which reads as false.
			Boolean isChannelret = bundle.getBoolean("isChannelret", false);

			Debug_Log.i("channelView", "==== msg.what = " + msg.what);
			switch (msg.what)
			{

				case Camera.CONNECTION_STATE_CONNECTING: // connecting
                    Debug_Log.i(TAG, "==== CONNECTION_STATE_CONNECTING run ==== ");
					// Once the session is up, a connecting report leaves the layouts as they are.
					if (!camera.isSessionConnected())
					{
						errorLayout.setVisibility(View.GONE);
						retryLayout.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.VISIBLE);
						statusText = getText(R.string.connstus_connecting).toString();
						if (connectionStatusButton != null)
						{
							connectionStatusButton.setText(statusText);
							connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
						}
					}
					break;

				case Camera.CONNECTION_STATE_CONNECTED: // connected
					Debug_Log.i("channelView", "==== CONNECTION_STATE_CONNECTED run ==== isChannelret = " + isChannelret);
					// Only the channel-0 result counts as connected; a session-level CONNECTED
					// message changes nothing. It stops connectRunnable, rebuilds the pages, shows
					// the connected state and asks for stream and channel-name data.
					if (isChannelret)
					{
						cancelDelayConnect();
						showChannelView();
						errorLayout.setVisibility(View.GONE);
						retryLayout.setVisibility(View.GONE);
						settingsButton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						statusText = getText(R.string.connstus_connected).toString();
						if (connectionStatusButton != null)
						{
							connectionStatusButton.setText(statusText);
							connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_online);
						}
						camera.commandGetSupportStremReq();
						camera.commandGetChannelNameReq();
					}
					break;

				// states 3, 4, 6 and 8 all show the retry screen as disconnected
				case Camera.CONNECTION_STATE_DISCONNECTED:
					loadingLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.GONE);
					retryLayout.setVisibility(View.VISIBLE);
					settingsButton.setVisibility(View.GONE);
					statusText = getText(R.string.connstus_disconnect).toString();
					if (connectionStatusButton != null)
					{
						connectionStatusButton.setText(statusText);
						connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
					}
					break;

				// Failed and timed-out connects show the same retry screen as a disconnect.
				case Camera.CONNECTION_STATE_CONNECT_FAILED:
				case Camera.CONNECTION_STATE_TIMEOUT:
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                    settingsButton.setVisibility(View.GONE);
                    statusText = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusButton != null)
                    {
                        connectionStatusButton.setText(statusText);
                        connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
					break;

				// Disconnects and shows the error layout. That layout's button opens
				// errPasswordClickListener's prompt, which reconnects with a new password.
				case Camera.CONNECTION_STATE_WRONG_PASSWORD: // wrong password
					camera.disconnect();
					loadingLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
					retryLayout.setVisibility(View.GONE);
					settingsButton.setVisibility(View.GONE);
					statusText = getText(R.string.connstus_wrong_password).toString();
					if (connectionStatusButton != null)
					{
						connectionStatusButton.setText(statusText);
						connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
					}

					break;

				// An unknown device also shows the retry screen with the disconnected status.
				case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
					loadingLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.GONE);
					retryLayout.setVisibility(View.VISIBLE);
					settingsButton.setVisibility(View.GONE);
					statusText = getText(R.string.connstus_disconnect).toString();
					if (connectionStatusButton != null)
					{
						connectionStatusButton.setText(statusText);
						connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
					}
					break;

				// Every such response ends clickyes's 20-second timeout and hides loading. Only
				// while passwordChangePending is set are the first 4 bytes of data read as a
				// little-endian int, with 0 meaning accepted; bytes 01 00 00 00 read as 1.
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP: // set password response
					cancelDelayDialog();
					loadingLayout.setVisibility(View.GONE);

					if (passwordChangePending)
					{
						passwordChangePending = false;

						byte[] result = new byte[4];
						// The response must carry at least 4 bytes, otherwise arraycopy throws.
						System.arraycopy(data, 0, result, 0, 4);
						int newPwdResult = Packet.byteArrayToInt_Little(result);

						Debug_Log.i(TAG, " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + newPwdResult);
						if (newPwdResult == 0)
						{
							// On success, the new password goes to memory and to the local
							// database, and channel 0 is stopped and started again with it.
							deviceInfo.View_Password = newPassword;
							new DatabaseManager(ChannelViewActivity.this).updateDeviceLocalPW(deviceInfo.UID, newPassword);
							camera.stopShow(0);
							camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);

							Custom_Ok_Dialog mdialog = new Custom_Ok_Dialog(ChannelViewActivity.this, getText(R.string.txt_Change_Password_Success).toString(),
							        getText(R.string.ok).toString());
							mdialog.setCanceledOnTouchOutside(false);
							mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							mdialog.show();
							Button btnClickSingle = (Button) mdialog.findViewById(R.id.btnSingle);
							btnClickSingle.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View arg0)
								{
									mdialog.dismiss();
								}
							});
						} else
						{
							// On refusal, newPassword is reset to the password that was in use
							// before.
							newPassword = currentPassword;
							Custom_Ok_Dialog mdialog = new Custom_Ok_Dialog(ChannelViewActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(),
							        getText(R.string.ok).toString());
							mdialog.setCanceledOnTouchOutside(false);
							mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							mdialog.show();
						}
					}
					break;

				// Compares the device's full channel list with mChannelList position by position,
				// and marks every device channel whose ChannelIndex appears in mChannelList as
				// select. Only on a difference are the rows rewritten and the pages rebuilt.
				// Example: device channels 0,1,2,3 and mChannelList 0,2 differ in size, giving
				// rows 0→0, 1→-1, 2→1, 3→-1. The payload in data is not read.
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP: // supported stream response
				{
					Log.i(TAG, "0x5b======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============");
					channelListChanged = false;
					{
						int j = 0;
						ArrayList<ChannelInfo> mChannelInfoList = null;
						Debug_Log.i(TAG, " AllChannelArrayList.size() = " + InitCamActivity.AllChannelArrayList.size());
						for (j = 0; j < InitCamActivity.AllChannelArrayList.size(); j++)
						{
							if (InitCamActivity.AllChannelArrayList.get(j).devUid.equals(devUid))
							{
								mChannelInfoList = InitCamActivity.AllChannelArrayList.get(j).mChannelInfoList;
								for (int i = 0; i < mChannelInfoList.size(); i++)
								{
									// Once the sizes differ, every iteration sets the flag. With
									// equal sizes, the first index mismatch sets it and later
									// positions are no longer compared.
									if(mChannelInfoList.size()==mChannelList.size()&&!channelListChanged){
										if (!(mChannelInfoList.get(i).ChannelIndex==mChannelList.get(i).ChannelIndex))
											channelListChanged = true;
									}
									else
										channelListChanged = true;
									for (int j2 = 0; j2 < mChannelList.size(); j2++)
									{
										if (mChannelInfoList.get(i).ChannelIndex == mChannelList.get(j2).ChannelIndex)
										{
											mChannelInfoList.get(i).select = true;
											break;
										}
									}
								}
								break;
							}
						}

						// If the device has no entry in AllChannelArrayList, the flag stays false
						// and nothing is rewritten.
						if(channelListChanged){
							DatabaseManager mgr = new DatabaseManager(ChannelViewActivity.this);
							mgr.removeAllChannelByUID(devUid);


							// Renumbers the selected channels 0, 1, 2 … in list order, the same
							// way handleEventIntent does.
							int MonitorIndex = 0;
							mChannelList.clear();
							for (ChannelInfo info : mChannelInfoList)
							{
								if (info.select == true)
								{
									mgr.addChannel(info.getUID(), info.getChannelName(), info.getChannelIndex(), MonitorIndex);
									info.setMonitorIndex(MonitorIndex);
									mChannelList.add(info);
									MonitorIndex++;
								} else
								{
									mgr.addChannel(info.getUID(), info.getChannelName(), info.getChannelIndex(), -1);
								}

							}

						// Reloads both lists from the rows just written before the pages are
						// rebuilt.
						initChannelInfo();
						showChannelView();

						}

					}
					break;
				}

				// Only data.length is used from the payload. Each of the device's channels has its
				// row updated with the name, index and monitor index already held in memory, and
				// then the lists and pages are reloaded.
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP: // channel name response
				{
					Log.i("TAG", "0x5b======thisChannelName============ChannelView");
					// Passes only when data has at least 32 bytes: a length of 31 gives 27/28 = 0,
					// and 32 gives 28/28 = 1.
					if ((data.length - 4) / 28 > 0)
					{
						int j = 0;
						ArrayList<ChannelInfo> mChannelInfoList = null;
						for (j = 0; j < InitCamActivity.AllChannelArrayList.size(); j++)
						{
							// This lookup matches on camera.getUID(), while the other lookups use
							// devUid.
							if (InitCamActivity.AllChannelArrayList.get(j).devUid.equals(camera.getUID()))
							{
								mChannelInfoList = InitCamActivity.AllChannelArrayList.get(j).mChannelInfoList;
								break;
							}
						}

						if (mChannelInfoList != null && mChannelInfoList.size() > 0)
						{

							DatabaseManager mgr = new DatabaseManager(ChannelViewActivity.this);
							for (int i = 0; i < mChannelInfoList.size(); i++)
							{
								Debug_Log.i("VT", "AllChannelArrayList.get(i).mChannelNameList.get(i).channelName" + mChannelInfoList.get(i).ChannelName);
								mgr.updateChannelInfoByUID(camera.getUID(), mChannelInfoList.get(i).ChannelIndex, mChannelInfoList.get(i).MonitorIndex,
								        mChannelInfoList.get(i).ChannelName);
							}

							initChannelInfo();
							showChannelView();
						}
					}
					break;
				}

			}
		}
	};

	/**
	 * Removes every pending post of connectRunnable, which ends its 500 ms loop. It has no effect
	 * when nothing is pending.
	 */
	private void cancelDelayConnect()
	{
		if (connectRunnable != null)
		{
			Debug_Log.i(TAG, "==== reMoveDelayRunConnect ====");
			handler.removeCallbacks(connectRunnable);
		}
	}

	/**
	 * Throws away all pages and rebuilds them from mChannelList for mMode. Channels are bucketed
	 * by MonitorIndex in blocks of the page size n, so page k holds indexes k·n to k·n+n-1. Page 0
	 * is always built in the four handled modes. Page k+1 is added when page k is full or any
	 * later bucket has a channel. Afterwards the pager goes to item 0 and the page at currentPage
	 * is started.
	 */
	public void showChannelView()
	{
		for (Fragment existingFragment : fragments)
		{
			((ChannelFragment) existingFragment).reMoveDelayRunIframe(); // its pending start would show its channels again
			if (existingFragment.isAdded())
			{
				Log.i("ChannelView", "fragment" + existingFragment.getTag());
				// commitAllowingStateLoss lets the removal run even after onSaveInstanceState, for
				// instance when a camera callback arrives while the screen is paused; the removal
				// is then not kept in the saved state.
				getSupportFragmentManager().beginTransaction().remove(existingFragment).commitAllowingStateLoss();
			}

		}
		System.gc();
		fragments.clear();
		switch (mMode)
		{
			case VIEW_2:
			{
				ArrayList<ChannelInfo> mVIEW_2List1 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List2 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List3 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List4 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List5 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List6 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List7 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List8 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List9 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List10 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List11 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List12 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List13 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List14 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List15 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List16 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_2List17 = new ArrayList<ChannelInfo>();

				for (ChannelInfo info : mChannelList)
				{
					// Bucket k holds MonitorIndex 2k and 2k+1, so index 5 goes to mVIEW_2List3.
					// Indexes of 34 and above fit no bucket and are not shown.
					if (info.getMonitorIndex() < 2)
						mVIEW_2List1.add(info);
					else if (info.getMonitorIndex() >= 2 && info.getMonitorIndex() < 4)
						mVIEW_2List2.add(info);
					else if (info.getMonitorIndex() >= 4 && info.getMonitorIndex() < 6)
						mVIEW_2List3.add(info);
					else if (info.getMonitorIndex() >= 6 && info.getMonitorIndex() < 8)
						mVIEW_2List4.add(info);
					else if (info.getMonitorIndex() >= 8 && info.getMonitorIndex() < 10)
						mVIEW_2List5.add(info);
					else if (info.getMonitorIndex() >= 10 && info.getMonitorIndex() < 12)
						mVIEW_2List6.add(info);
					else if (info.getMonitorIndex() >= 12 && info.getMonitorIndex() < 14)
						mVIEW_2List7.add(info);
					else if (info.getMonitorIndex() >= 14 && info.getMonitorIndex() < 16)
						mVIEW_2List8.add(info);
					else if (info.getMonitorIndex() >= 16 && info.getMonitorIndex() < 18)
						mVIEW_2List9.add(info);
					else if (info.getMonitorIndex() >= 18 && info.getMonitorIndex() < 20)
						mVIEW_2List10.add(info);
					else if (info.getMonitorIndex() >= 20 && info.getMonitorIndex() < 22)
						mVIEW_2List11.add(info);
					else if (info.getMonitorIndex() >= 22 && info.getMonitorIndex() < 24)
						mVIEW_2List12.add(info);
					else if (info.getMonitorIndex() >= 24 && info.getMonitorIndex() < 26)
						mVIEW_2List13.add(info);
					else if (info.getMonitorIndex() >= 26 && info.getMonitorIndex() < 28)
						mVIEW_2List14.add(info);
					else if (info.getMonitorIndex() >= 28 && info.getMonitorIndex() < 30)
						mVIEW_2List15.add(info);
					else if (info.getMonitorIndex() >= 30 && info.getMonitorIndex() < 32)
						mVIEW_2List16.add(info);
					else if (info.getMonitorIndex() >= 32 && info.getMonitorIndex() < 34)
						mVIEW_2List17.add(info);
				}

				// Each page gets its bucket, its page number and COUNT_VIEW_2.
				currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List1, 0, COUNT_VIEW_2, mMode));
				fragments.add(currentFragment);

				// Example: indexes 0, 1 and 6 give a full first bucket and a non-empty fourth one.
				// Pages 1 and 2 are added even though their buckets are empty, and page 3 holds
				// index 6.
				if (mVIEW_2List1.size() == COUNT_VIEW_2 || mVIEW_2List2.size() + mVIEW_2List3.size() + mVIEW_2List4.size() + mVIEW_2List5.size() + mVIEW_2List6.size()
				        + mVIEW_2List7.size() + mVIEW_2List8.size() + mVIEW_2List9.size() + mVIEW_2List10.size() + mVIEW_2List11.size() + mVIEW_2List12.size()
						+ mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List2, 1, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List2.size() == COUNT_VIEW_2 || mVIEW_2List3.size() + mVIEW_2List4.size() + mVIEW_2List5.size() + mVIEW_2List6.size() + mVIEW_2List7.size()
				        + mVIEW_2List8.size() + mVIEW_2List9.size() + mVIEW_2List10.size() + mVIEW_2List11.size() + mVIEW_2List12.size() + mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List3, 2, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}

				if (mVIEW_2List3.size() == COUNT_VIEW_2 || mVIEW_2List4.size() + mVIEW_2List5.size() + mVIEW_2List6.size() + mVIEW_2List7.size() + mVIEW_2List8.size()
				        + mVIEW_2List9.size() + mVIEW_2List10.size() + mVIEW_2List11.size() + mVIEW_2List12.size() + mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List4, 3, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);

				}

				if (mVIEW_2List4.size() == COUNT_VIEW_2 || mVIEW_2List5.size() + mVIEW_2List6.size() + mVIEW_2List7.size() + mVIEW_2List8.size() + mVIEW_2List9.size()
				        + mVIEW_2List10.size() + mVIEW_2List11.size() + mVIEW_2List12.size() + mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List5, 4, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);

				}
				if (mVIEW_2List5.size() == COUNT_VIEW_2 || mVIEW_2List6.size() + mVIEW_2List7.size() + mVIEW_2List8.size() + mVIEW_2List9.size() + mVIEW_2List10.size()
				        + mVIEW_2List11.size() + mVIEW_2List12.size() + mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List6, 5, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);

				}
				if (mVIEW_2List6.size() == COUNT_VIEW_2 || mVIEW_2List7.size() + mVIEW_2List8.size() + mVIEW_2List9.size() + mVIEW_2List10.size() + mVIEW_2List11.size()
				        + mVIEW_2List12.size() + mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List7, 6, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List7.size() == COUNT_VIEW_2 || mVIEW_2List8.size() + mVIEW_2List9.size() + mVIEW_2List10.size() + mVIEW_2List11.size() + mVIEW_2List12.size()
				        + mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List8, 7, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List8.size() == COUNT_VIEW_2 || mVIEW_2List9.size() + mVIEW_2List10.size() + mVIEW_2List11.size() + mVIEW_2List12.size() + mVIEW_2List13.size()
				        + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List9, 8, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List9.size() == COUNT_VIEW_2 || mVIEW_2List10.size() + mVIEW_2List11.size() + mVIEW_2List12.size() + mVIEW_2List13.size() + mVIEW_2List14.size()
				        + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List10, 9, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List10.size() == COUNT_VIEW_2 || mVIEW_2List11.size() + mVIEW_2List12.size() + mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size()
				        + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List11, 10, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List11.size() == COUNT_VIEW_2 || mVIEW_2List12.size() + mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List12, 11, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List12.size() == COUNT_VIEW_2 || mVIEW_2List13.size() + mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List13, 12, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List13.size() == COUNT_VIEW_2 || mVIEW_2List14.size() + mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List14, 13, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List14.size() == COUNT_VIEW_2 || mVIEW_2List15.size() + mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List15, 14, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List15.size() == COUNT_VIEW_2 || mVIEW_2List16.size() + mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List16, 15, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_2List16.size() == COUNT_VIEW_2 || mVIEW_2List17.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_2List17, 16, COUNT_VIEW_2, mMode));
					fragments.add(currentFragment);
				}

				break;
			}
			case VIEW_4:
			{
				ArrayList<ChannelInfo> mVIEW_4List1 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_4List2 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_4List3 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_4List4 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_4List5= new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_4List6 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_4List7= new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_4List8= new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_4List9= new ArrayList<ChannelInfo>();
				for (ChannelInfo info : mChannelList)
				{
					// Blocks of four: index 5 goes to mVIEW_4List2, and 36 and above go nowhere.
					if (info.getMonitorIndex() < 4)
						mVIEW_4List1.add(info);
					else if (info.getMonitorIndex() >= 4 && info.getMonitorIndex() < 8)
						mVIEW_4List2.add(info);
					else if (info.getMonitorIndex() >= 8 && info.getMonitorIndex() < 12)
						mVIEW_4List3.add(info);
					else if (info.getMonitorIndex() >= 12 && info.getMonitorIndex() < 16)
						mVIEW_4List4.add(info);
					else if (info.getMonitorIndex() >= 16 && info.getMonitorIndex() < 20)
						mVIEW_4List5.add(info);
					else if (info.getMonitorIndex() >= 20 && info.getMonitorIndex() < 24)
						mVIEW_4List6.add(info);
					else if (info.getMonitorIndex() >= 24 && info.getMonitorIndex() < 28)
						mVIEW_4List7.add(info);
					else if (info.getMonitorIndex() >= 28 && info.getMonitorIndex() < 32)
						mVIEW_4List8.add(info);
					else if (info.getMonitorIndex() >= 32 && info.getMonitorIndex() < 36)
						mVIEW_4List9.add(info);
				}

				currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List1, 0, COUNT_VIEW_4, mMode));
				fragments.add(currentFragment);

				// Example: indexes 0 to 3 fill the first bucket, so page 1 is added even though it
				// is empty. No page follows, because that bucket is not full and all later ones
				// are empty.
				if(mVIEW_4List1.size() == COUNT_VIEW_4 || mVIEW_4List2.size() + mVIEW_4List3.size() + mVIEW_4List4.size() + mVIEW_4List5.size() + mVIEW_4List6.size()
						+ mVIEW_4List7.size() + mVIEW_4List8.size() + mVIEW_4List9.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List2, 1, COUNT_VIEW_4, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_4List2.size() == COUNT_VIEW_4 || mVIEW_4List3.size() + mVIEW_4List4.size() + mVIEW_4List5.size() + mVIEW_4List6.size() + mVIEW_4List7.size()
				        + mVIEW_4List8.size() + mVIEW_4List9.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List3, 2, COUNT_VIEW_4, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_4List3.size() == COUNT_VIEW_4 || mVIEW_4List4.size() + mVIEW_4List5.size() + mVIEW_4List6.size() + mVIEW_4List7.size() + mVIEW_4List8.size()
				        + mVIEW_4List9.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List4, 3, COUNT_VIEW_4, mMode));
					fragments.add(currentFragment);

				}

				if (mVIEW_4List4.size() == COUNT_VIEW_4 || mVIEW_4List5.size() + mVIEW_4List6.size() + mVIEW_4List7.size() + mVIEW_4List8.size() + mVIEW_4List9.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List5, 4, COUNT_VIEW_4, mMode));
					fragments.add(currentFragment);

				}
				if (mVIEW_4List5.size() == COUNT_VIEW_4 || mVIEW_4List6.size() + mVIEW_4List7.size() + mVIEW_4List8.size() + mVIEW_4List9.size() > 0)
				{
				currentFragment = null;
				currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List6, 5, COUNT_VIEW_4,
				        mMode));
				fragments.add(currentFragment);

				}
				if (mVIEW_4List6.size() == COUNT_VIEW_4 || mVIEW_4List7.size() + mVIEW_4List8.size() + mVIEW_4List9.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List7, 6, COUNT_VIEW_4, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_4List7.size() == COUNT_VIEW_4 || mVIEW_4List8.size() + mVIEW_4List9.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List8, 7, COUNT_VIEW_4, mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_4List8.size() == COUNT_VIEW_4 || mVIEW_4List9.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_4List9, 8, COUNT_VIEW_4, mMode));
					fragments.add(currentFragment);
				}


				break;
			}
			case VIEW_6:
			{
				ArrayList<ChannelInfo> mVIEW_6List1 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_6List2 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_6List3 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_6List4 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_6List5= new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_6List6 = new ArrayList<ChannelInfo>();

				for (ChannelInfo info : mChannelList)
				{
					// Blocks of six: index 13 goes to mVIEW_6List3, and 36 and above go nowhere.
					if (info.getMonitorIndex() < 6)
						mVIEW_6List1.add(info);
					else if (info.getMonitorIndex() >= 6 && info.getMonitorIndex() < 12)
						mVIEW_6List2.add(info);
					else if (info.getMonitorIndex() >= 12 && info.getMonitorIndex() < 18)
						mVIEW_6List3.add(info);
					else if (info.getMonitorIndex() >= 18 && info.getMonitorIndex() < 24)
						mVIEW_6List4.add(info);
					else if (info.getMonitorIndex() >= 24 && info.getMonitorIndex() < 30)
						mVIEW_6List5.add(info);
					else if (info.getMonitorIndex() >= 30 && info.getMonitorIndex() < 36)
						mVIEW_6List6.add(info);
				}

				currentFragment = null;
				currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_6List1, 0, COUNT_VIEW_6,
				        mMode));
				fragments.add(currentFragment);

				if (mVIEW_6List1.size() == COUNT_VIEW_6 || mVIEW_6List2.size() + mVIEW_6List3.size()
				        + mVIEW_6List4.size() + mVIEW_6List5.size() + mVIEW_6List6.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_6List2, 1, COUNT_VIEW_6,
					        mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_6List2.size() == COUNT_VIEW_6 || mVIEW_6List3.size() + mVIEW_6List4.size()
				        + mVIEW_6List5.size() + mVIEW_6List6.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_6List3, 2, COUNT_VIEW_6,
					        mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_6List3.size() == COUNT_VIEW_6 || mVIEW_6List4.size() + mVIEW_6List5.size()
				        + mVIEW_6List6.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_6List4, 3, COUNT_VIEW_6,
					        mMode));
					fragments.add(currentFragment);

				}

				if (mVIEW_6List4.size() == COUNT_VIEW_6 || mVIEW_6List5.size() + mVIEW_6List6.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_6List5, 4, COUNT_VIEW_6,
					        mMode));
					fragments.add(currentFragment);
					Log.i("toco", "VIEW_6:  mVIEW_6List4.size:" + mVIEW_6List4.size());
				}
				if (mVIEW_6List5.size() == COUNT_VIEW_6 || mVIEW_6List6.size() > 0)
				{
				currentFragment = null;
				currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_6List6, 5, COUNT_VIEW_6,
				        mMode));
				fragments.add(currentFragment);
				}

				break;
			}
			case VIEW_9:
			{
				ArrayList<ChannelInfo> mVIEW_9List1 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_9List2 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_9List3 = new ArrayList<ChannelInfo>();
				ArrayList<ChannelInfo> mVIEW_9List4 = new ArrayList<ChannelInfo>();

				for (ChannelInfo info : mChannelList)
				{
					// Blocks of nine: index 20 goes to mVIEW_9List3, and 36 and above go nowhere.
					if (info.getMonitorIndex() < 9)
						mVIEW_9List1.add(info);
					else if (info.getMonitorIndex() >= 9 && info.getMonitorIndex() < 18)
						mVIEW_9List2.add(info);
					else if (info.getMonitorIndex() >= 18 && info.getMonitorIndex() < 27)
						mVIEW_9List3.add(info);
					else if (info.getMonitorIndex() >= 27 && info.getMonitorIndex() < 36)
						mVIEW_9List4.add(info);
				}

				currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_9List1, 0, COUNT_VIEW_9,
				        mMode));
				fragments.add(currentFragment);

				if (mVIEW_9List1.size() == COUNT_VIEW_9 || mVIEW_9List2.size() + mVIEW_9List3.size()
				        + mVIEW_9List4.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_9List2, 1, COUNT_VIEW_9,
					        mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_9List2.size() == COUNT_VIEW_9 || mVIEW_9List3.size() + mVIEW_9List4.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_9List3, 2, COUNT_VIEW_9,
					        mMode));
					fragments.add(currentFragment);
				}
				if (mVIEW_9List3.size() == COUNT_VIEW_9 || mVIEW_9List4.size() > 0)
				{
					currentFragment = null;
					currentFragment = (ChannelFragment.newInstance(camera, deviceInfo, mVIEW_9List4, 3, COUNT_VIEW_9,
					        mMode));
					fragments.add(currentFragment);

				}
				break;
			}
			default:
				break;
		}
		// fragments already holds the new pages here. The notify makes the pager drop the old ones
		// through pendingRefresh.
		mAdapter.notifyDataSetChanged();

		channelViewPager.setCurrentItem(0);
		// mAdapter receives page changes only through the indicator, and the indicator is wired up
		// only when there are at least two pages.
		if (fragments.size() > 1)
		{
			pageIndicator.setViewPager(channelViewPager);
			pageIndicator.setOnPageChangeListener(mAdapter);
			pageIndicator.setVisibility(View.VISIBLE);
		} else
		{
			pageIndicator.setVisibility(View.GONE);
		}
		// Starts the page at currentPage if it still exists in the new list.
		if (currentPage < fragments.size())
			fragments.get(currentPage).startshowCurrentView();
	}

	/**
	 * A grid button stores its mode even when unchanged, but returns early when that mode is
	 * already current, which leaves the pages untouched. A new mode reloads the channels and
	 * rebuilds pages and button states. The settings button opens EditDeviceActivity, then stops
	 * and rebuilds the current pages without reloading.
	 */
	@Override
	public void onClick(View v)
	{
		boolean reload = true;
		switch (v.getId())
		{
			case R.id.view2_btn:
			// The buttons are disabled for one second before the check, so this happens even when
			// the mode turns out unchanged.
			disableViewButtons();
				saveViewMode(INDEX_VIEW_2);
				if (mMode != MyMode.VIEW_2)
					mMode = MyMode.VIEW_2;
				else
					return;
				break;

			case R.id.view4_btn:
			disableViewButtons();
				saveViewMode(INDEX_VIEW_4);
				if (mMode != MyMode.VIEW_4)
					mMode = MyMode.VIEW_4;
				else
					return;
				break;

			case R.id.view6_btn:
			disableViewButtons();
				saveViewMode(INDEX_VIEW_6);
				if (mMode != MyMode.VIEW_6)
					mMode = MyMode.VIEW_6;
				else
					return;
				break;

			case R.id.view9_btn:
			disableViewButtons();
				saveViewMode(INDEX_VIEW_9);
				if (mMode != MyMode.VIEW_9)
					mMode = MyMode.VIEW_9;
				else
					return;
				break;

			case R.id.bar_right_imgBtn:
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", deviceInfo.UID);
				bundle.putString("dev_uuid", deviceInfo.UUID);
				bundle.putString("dev_nickname", deviceInfo.NickName);
				bundle.putString("conn_status", deviceInfo.Status);
				bundle.putString("view_acc", deviceInfo.View_Account);
				bundle.putString("view_pwd", deviceInfo.View_Password);
				bundle.putInt("camera_channel", deviceInfo.ChannelIndex);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, EditDeviceActivity.class);
				startActivityForResult(intent, NewMultiViewActivity.REQUEST_CODE_CAMERA_EDIT);
				reload = false;
				break;

			default:
				break;
		}
		Log.i("toco", "onClick: stopshowAllCh");
		stopshowAllCh();
		if (reload)
			initChannelInfo();
		showChannelView();
		updateViewButtons();
	}

	/**
	 * Turns off all four grid buttons and re-enables them with a 1000 ms handler post, which
	 * blocks repeated taps while pages are rebuilt.
	 */
	private void disableViewButtons()
	{
		view2Button.setEnabled(false);
		view4Button.setEnabled(false);
		view6Button.setEnabled(false);
		view9Button.setEnabled(false);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				view2Button.setEnabled(true);
				view4Button.setEnabled(true);
				view6Button.setEnabled(true);
				view9Button.setEnabled(true);
			}
		},1000);
	}

	/**
	 * Resets all four buttons to their normal backgrounds, then highlights only the one for mMode.
	 */
	private void updateViewButtons()
	{
		view2Button.setBackgroundResource(R.drawable.bg_btn_view2);
		view4Button.setBackgroundResource(R.drawable.bg_btn_view4);
		view6Button.setBackgroundResource(R.drawable.bg_btn_view6);
		view9Button.setBackgroundResource(R.drawable.bg_btn_view9);

		switch (mMode)
		{
			case VIEW_2:
				view2Button.setBackgroundResource(R.drawable.btn_dvr_screen2_h);
				break;

			case VIEW_4:
				view4Button.setBackgroundResource(R.drawable.btn_dvr_screen4_h);
				break;

			case VIEW_6:
				view6Button.setBackgroundResource(R.drawable.btn_dvr_screen6_h);
				break;

			case VIEW_9:
				view9Button.setBackgroundResource(R.drawable.btn_dvr_screen9_h);
				break;

			default:
				break;
		}
	}

	/**
	 * Stops only the page at currentPage. currentPage must be a valid index into fragments,
	 * because get is called before the null check.
	 */
	public void stopshowAllCh()
	{
		Log.i("AAA", "stopshowAll: stopshowAllCh");
		if (fragments.get(currentPage) != null)
		{
			Log.i("AAA", "stopshowAll: channelFragment != null");
			fragments.get(currentPage).reMoveDelayRunIframe();
			fragments.get(currentPage).stopshowAll();
		}
	}


	/**
	 * This screen ignores frame data and frame statistics.
	 */
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp, boolean isIframe)
	{
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf, int length, int frameNo,
	        byte[] frameInfo, boolean isIFrame, int codecId)
	{
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNum,
	        int frameCount, int incompleteFrameCount)
	{
	}

	/**
	 * Forwards the session state to handler with isChannelret set to false, so a session-level
	 * CONNECTED does not count as connected.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode)
	{
		Debug_Log.i("ChannelView", "==== receiveSessionInfo ==== stat = " + resultCode);
		if (camera == this.camera)
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("isChannelret", false);
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Only results for this camera's channel 0 are forwarded, with isChannelret set to true.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode)
	{
		Debug_Log.i(TAG, "==== receiveChannelInfo ==== chanel = " + sessionChannel);
		if (camera == this.camera && sessionChannel == 0)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", sessionChannel);
			bundle.putBoolean("isChannelret", true);
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Forwards the IO-control type as msg.what and the raw payload as data for handler's response
	 * cases.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data)
	{
		Debug_Log.i(TAG, "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
		if (this.camera == camera)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);

			handler.sendMessage(msg);
		}
	}

	/**
	 * The start, listen and debug callbacks are not used by this screen.
	 */
	@Override
	public void retStartChannel(Camera camera, int sessionChannel, int result)
	{
	}

	@Override
	public void retStartListen(Camera camera, int sessionChannel, Boolean isListen)
	{
	}

	@Override
	public void debugSessionInfo(Camera iotcCamera, int resultCode)
	{
	}

	@Override
	public void debugChannelInfo(Camera iotcCamera, int avChannel, int resultCode)
	{
	}

	@Override
	public void debugIOCtrlData(Camera iotcCamera, int avChannel, int avIOCtrlMsgType, int dataSize, byte[] data)
	{
	}

	/**
	 * Both dialog callbacks are empty here.
	 */
	@Override
	public void ok()
	{

	}

	@Override
	public void cancel()
	{

	}

	/**
	 * Posted for 20 s when a password change is submitted. If no SETPASSWORD response cancels it
	 * first, it hides loading and shows a timeout dialog. It runs on handler's main thread, so
	 * runOnUiThread executes its block at once.
	 */
	private Runnable timeoutRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			Debug_Log.i(TAG, "==== delayRunDlg Run ====");
			dialogTimeoutPending = false;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					loadingLayout.setVisibility(View.GONE);
				}
			});

			Custom_Ok_Dialog mdialog = new Custom_Ok_Dialog(ChannelViewActivity.this, getText(R.string.txtTimeout).toString(),
			        getText(R.string.ok).toString());
			mdialog.setCanceledOnTouchOutside(false);
			mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			mdialog.show();
		}
	};

	/**
	 * Removes any pending timeoutRunnable, and has no effect when none is pending.
	 */
	private void cancelDelayDialog()
	{
		if (timeoutRunnable != null)
		{
			Debug_Log.i(TAG, "==== reMoveDelayRunDlg ====");
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * Stops the visible page while paused; onResume starts it again.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i("TAG", "onPause run");
		stopshowAllCh();
	}

	/**
	 * On every resume, registers this activity with Custom_OkCancle_Dialog.SetDialogListener so
	 * that dialog's callbacks reach this instance, then restarts the current page.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (camera == null || deviceInfo == null) {
			finish();
		}
		Custom_OkCancle_Dialog.SetDialogListener(this);
		if (currentPage<fragments.size())
			fragments.get(currentPage).startshowCurrentView();
	}

	/**
	 * exitViewer already finishes the screen, and super then handles the key as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				Log.i("AAA", "onKeyDown");
				exitViewer();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the connect loop, disconnects the camera, drops the listener and finishes with
	 * RESULT_OK.
	 */
	private void exitViewer()
	{
		cancelDelayConnect();
		if (camera != null)
		{
			camera.disconnect();
			camera.unregisterIOTCListener(this);
		}
		System.gc();

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The listener dropped before opening the live view is registered again when the child returns
	 * RESULT_OK. Settings (request 2) return 1 when they removed the device, which closes this
	 * screen too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{

			camera.registerIOTCListener(this);

		} else if (requestCode == NewMultiViewActivity.REQUEST_CODE_CAMERA_EDIT && resultCode == NewMultiViewActivity.REQUEST_CODE_CAMERA_EDIT_DELETE_OK)
			exitViewer();
	}

	/**
	 * Unregisters the receiver registered in initFromBundle and drops the camera listener if one
	 * was found.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		cancelDelayDialog();
		unregisterReceiver(changeViewReceiver);
		if (camera != null) {
			Log.i("TAG", "onDestroy run");
			camera.unregisterIOTCListener(this);
		}

	}

	/**
	 * Only ChangeViewReceiver is in the filter; it reloads the channel rows and rebuilds the
	 * pages. The pushReceiver branch does nothing.
	 */
	private BroadcastReceiver changeViewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("pushReceiver")){

			}else if(action.equals("ChangeViewReceiver")){
				initChannelInfo();
				showChannelView();
			}

		}
	};
	private IntentFilter receiverFilter;

	/**
	 * Keyed by devUid, so each device keeps its own mode. Returns a MyMode ordinal.
	 */
	private int loadViewMode() {
		return viewModePrefs.getInt(devUid,INDEX_VIEW_4);
	}
	/**
	 * commit writes the value synchronously on the calling thread.
	 */
	private void saveViewMode(int mode) {
		SharedPreferences.Editor editor = viewModePrefs.edit();
		editor.putInt(devUid, mode);
		editor.commit();
	}

	/**
	 * Tag -10 leaves the screen. Any other tag opens the change-password dialog, where Back or
	 * Cancel also leave the screen. OK validates the three fields, then sends
	 * commandSetPasswordWithOld, and handler's SETPASSWORD case handles the answer.
	 */
	@Override
	public void clickyes(int tag) {
		if(tag==-10){
			exitViewer();
			return;
		}
		Debug_Log.i(TAG, "==== clickyes ====");

		 passwordChangePending = false;
		 currentPassword = deviceInfo.View_Password; // the password this screen connects with

		final AlertDialog modifyDialog = new AlertDialog.Builder(new ContextThemeWrapper(ChannelViewActivity.this, R.style.HoloAlertDialog)).create();
		modifyDialog.setIcon(android.R.drawable.ic_menu_more);
		modifyDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					exitViewer();
				}
				return false; // Pass on to the activity
			}
		});

		LayoutInflater inflater = modifyDialog.getLayoutInflater();
		View layout = inflater.inflate(R.layout.modify_security_code, null);
		modifyDialog.setView(layout);
		modifyDialog.setCanceledOnTouchOutside(false);

		final EditText oldPwd = (EditText) layout.findViewById(R.id.edtOldPassword);
		final EditText newPwd = (EditText) layout.findViewById(R.id.edtNewPassword);
		final EditText confirmNewPwd = (EditText) layout.findViewById(R.id.edtConfirmPassword);
		Button okButton = (Button) layout.findViewById(R.id.btnOK);
		Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);

		okButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Loading and the 20-second timeout start before validation, and every failed
				// check below undoes both.
				loadingLayout.setVisibility(View.VISIBLE);
				cancelDelayDialog();
				handler.postDelayed(timeoutRunnable, 20000);

				String oldPw = oldPwd.getText().toString();
				String newPw = newPwd.getText().toString();
				String confirmNewPw = confirmNewPwd.getText().toString();
				Debug_Log.i(TAG, "==== CheckPw easy password ====");

				// The checks run in this order: no empty field; old matches currentPassword; new
				// equals confirm; old differs from new; new has 6 to 20 characters and passes
				// Util.isMuxCharNum. All comparisons but new against confirm ignore case, so there
				// "Abc123" and "abc123" count as the same.
				if (oldPw.length() == 0 || newPw.length() == 0 || confirmNewPw.length() == 0)
				{
					cancelDelayDialog();
					loadingLayout.setVisibility(View.GONE);
					modifyDialog.dismiss();
					Custom_OkPW_Dialog mdialog = new Custom_OkPW_Dialog(ChannelViewActivity.this, getText(R.string.tips_all_field_can_not_empty).toString(),
					        getText(R.string.ok).toString());
					mdialog.setCanceledOnTouchOutside(false);
					mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mdialog.show();
				} else if (!oldPw.equalsIgnoreCase(currentPassword))
				{
					cancelDelayDialog();
					loadingLayout.setVisibility(View.GONE);
					modifyDialog.dismiss();
					Custom_OkPW_Dialog mdialog = new Custom_OkPW_Dialog(ChannelViewActivity.this, getText(R.string.tips_old_password_is_wrong).toString(),
					        getText(R.string.ok).toString());
					mdialog.setCanceledOnTouchOutside(false);
					mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mdialog.show();
				} else if (!newPw.equals(confirmNewPw))
				{
					cancelDelayDialog();
					loadingLayout.setVisibility(View.GONE);
					modifyDialog.dismiss();
					Custom_OkPW_Dialog mdialog = new Custom_OkPW_Dialog(ChannelViewActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(),
					        getText(R.string.ok).toString());
					mdialog.setCanceledOnTouchOutside(false);
					mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mdialog.show();
				} else if (oldPw.equalsIgnoreCase(confirmNewPw))
				{
					cancelDelayDialog();
					loadingLayout.setVisibility(View.GONE);
					modifyDialog.dismiss();
					Custom_OkPW_Dialog mdialog = new Custom_OkPW_Dialog(ChannelViewActivity.this, getText(R.string.tips_old_password_is_sametonewpwd).toString(),
					        getText(R.string.ok).toString());
					mdialog.setCanceledOnTouchOutside(false);
					mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mdialog.show();
				} else if (newPw.length() < 6 || newPw.length() > 20 || !Util.isMuxCharNum(newPw))
				{
					cancelDelayDialog();
					loadingLayout.setVisibility(View.GONE);
					modifyDialog.dismiss();
					Custom_OkPW_Dialog mdialog = new Custom_OkPW_Dialog(ChannelViewActivity.this, getText(R.string.txt_Change_Password).toString(),
					        getText(R.string.ok).toString());
					mdialog.setCanceledOnTouchOutside(false);
					mdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mdialog.show();
				} else
				{
					if (camera != null)
					{
						camera.commandSetPasswordWithOld(oldPw, newPw);
						// newPassword and the pending flag let handler commit the password only
						// when the camera's answer arrives.
						newPassword = newPw;

						passwordChangePending = true;
						Debug_Log.i(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
					}
					modifyDialog.dismiss();
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Cancelling the password dialog closes the whole viewer, not just the dialog.
				exitViewer();
				modifyDialog.dismiss();
			}
		});

		modifyDialog.show();

	}
}
