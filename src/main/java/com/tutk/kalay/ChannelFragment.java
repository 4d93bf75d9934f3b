/*
 * Shows one page of a multi-channel camera grid. onCreate places each channel record in a slot by
 * its global monitor index, onCreateView inflates a layout sized to the slot count, and onResume
 * binds every filled slot's Monitor to the shared camera, starting any channel that is not yet
 * connected. Empty slots show an add button that opens channel selection, and tapping a filled
 * slot opens full-screen live view after stopping all playback on the page. The host activity
 * drives playback through startshowCurrentView and the stop methods. A Handler message sent five
 * seconds after each channel start tears that channel down if it still has not connected, and
 * onSuccess hides a slot's snapshot placeholder once live video plays.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.OnPlaySuccessListener;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.util.ArrayList;

/**
 * Registered as an IOTC listener on the camera in onCreate and unregistered in onDestroy; of the
 * listener callbacks, only onSuccess does any work.
 */
public class ChannelFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, IRegisterIOTCListener, OnPlaySuccessListener {

	private View rootView;         //根布局-->所有视图的持有者
	/**
	 * Slots per page, taken from the "count" argument; it picks the layout and bounds every
	 * per-slot loop, and the id tables below hold nine slots.
	 */
	private int viewCount = 0;     //当前界面上显示的控件的数目
	/**
	 * Used with viewCount to turn a global monitor index into a slot; for example, page 1 with 4
	 * slots maps MonitorIndex 6 to slot 2.
	 */
	private int pageIndex = 0;     //当前界面的索引
	
	private MyCamera camera;
	private DeviceInfo deviceInfo;
	/**
	 * Sizes the per-slot arrays, though only the first viewCount entries are filled by the code
	 * here.
	 */
	private final int maxChannels = 32;
	private TextView[] channelNameViews = new TextView[maxChannels];
	private Monitor[] monitors = new Monitor[maxChannels];
	private ImageView[] imageViews = new ImageView[maxChannels];
	private ChannelInfo[] channelInfos = new ChannelInfo[maxChannels];
	/**
	 * AV channel index per slot, copied from ChannelInfo.ChannelIndex; empty slots keep 0, so
	 * callers read it only where channelInfos holds a record.
	 */
	private int[] channelIndexes = new int[maxChannels];
	
	private ChannelViewActivity.MyMode viewMode = ChannelViewActivity.MyMode.VIEW_4;

	private ArrayList<Boolean> deleteFlags = new ArrayList<Boolean>();
	private ArrayList<Boolean> selectedFlags = new ArrayList<Boolean>();
	private boolean deleteMode = false;	
	private Activity activity = null;
	private int pendingIndex = 0;
	private int pendingCount = 0;
	private String labelKey = "lable";
	private boolean frameReady = false;
	private Rect[] monitorRects = new Rect[maxChannels];
	
	private int lastIndex = 0;
	private boolean started = false;
	
	/**
	 * Message "what" for the delayed connection check; arg1 carries the slot index.
	 */
	private final int delayedStopWhat = 10;

	//初始化各控件的id
	private int[] channelNameIds = { R.id.channel_name0, R.id.channel_name1 ,R.id.channel_name2,
			R.id.channel_name3, R.id.channel_name4, R.id.channel_name5, R.id.channel_name6, R.id.channel_name7, R.id.channel_name8,};
	/**
	 * The id tables are parallel: position i in each one names a view of slot i, in the same order
	 * as the onClick cases.
	 */
	private int[] monitorIds = {R.id.mv_monitor_0, R.id.mv_monitor_1, R.id.mv_monitor_2, R.id.mv_monitor_3, R.id.mv_monitor_4, R.id.mv_monitor_5,
			R.id.mv_monitor_6, R.id.mv_monitor_7, R.id.mv_monitor_8};
	private int[] imageIds = {R.id.image_0, R.id.image_1, R.id.image_2,R.id.image_3, R.id.image_4, R.id.image_5, R.id.image_6, R.id.image_7, R.id.image_8};
	private int[] buttonIds = {R.id.btn_monitor_place_1, R.id.btn_monitor_place_2, R.id.btn_monitor_place_3, R.id.btn_monitor_place_4,
			R.id.btn_monitor_place_5, R.id.btn_monitor_place_6, R.id.btn_monitor_place_7, R.id.btn_monitor_place_8, R.id.btn_monitor_place_9};
	private int[] newImageIds = {R.id.img_new_0, R.id.img_new_1, R.id.img_new_2, R.id.img_new_3, R.id.img_new_4, R.id.img_new_5, R.id.img_new_6,
			R.id.img_new_7, R.id.img_new_8};

	/**
	 * Only the UID, channel list, page and count go into the arguments; onCreate resolves the
	 * device and camera again by UID from the static lists.
	 */
	public static ChannelFragment newInstance(MyCamera camera, DeviceInfo info, ArrayList<ChannelInfo> channelInfos, int pageIndex, int viewCount, ChannelViewActivity.MyMode viewMode) {
		ChannelFragment fragment = new ChannelFragment();
		Bundle args = new Bundle();
		args.putString("uid", info.UID);
		args.putParcelableArrayList("list", channelInfos);
		args.putInt("page", pageIndex);
		args.putInt("count", viewCount);
		fragment.setArguments(args);
		Log.e("toco","ChannelFragment----mChannelInfo_List.size()"+ channelInfos.size());
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the slot arrays and the camera listener registration across
		// configuration changes instead of rebuilding them.
		setRetainInstance(true);
		Bundle bundle = getArguments();
		ArrayList<ChannelInfo> channelList = null;
		String uid = null;

		//拿到各项所需信息然后进行下一步
		if (bundle != null) {
			uid = bundle.getString("uid");
			channelList = bundle.getParcelableArrayList("list");
			pageIndex = bundle.getInt("page");
			viewCount = bundle.getInt("count");
		}

		//通过uid找到对应的设备和camera
		for (DeviceInfo info : NewMultiViewActivity.DeviceList) {
			// The UID match ignores case and the first match wins; if nothing matches, deviceInfo
			// stays null.
			if (uid.equalsIgnoreCase(info.UID)) {
				deviceInfo = info;
				break;
			}
		}

		for (MyCamera c : NewMultiViewActivity.CameraList) {
			if (uid.equalsIgnoreCase(c.getUID())) {
				camera = c;
				// Paired with the unregister call in onDestroy.
				camera.registerIOTCListener(this);
				Log.i("AAA", "ChannelFragment: registerIOTCListener");
				break;
			}
		}
 
		if (camera != null && deviceInfo != null && !camera.isSessionConnected()) {
			

		}

		
		for (ChannelInfo info : channelList) {
			// Converts the global monitor index to a slot on this page; for example, pageIndex 2
			// with viewCount 4 and MonitorIndex 9 gives slot 1.
			int index = info.MonitorIndex - pageIndex * viewCount;
			channelInfos[index] = info;
			channelIndexes[index] = info.ChannelIndex;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated here, but the views are bound only in onResume.
		rootView = inflateLayout(viewCount, inflater, container);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("AAA", "onResume");
		// Binding runs on every resume; bindMonitors first detaches any monitor it bound before,
		// so a second resume does not attach a slot twice.
		bindMonitors(rootView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onCreate registered this page with the camera
		if (camera != null)
			camera.unregisterIOTCListener(this);
	}

	@Override
	public void onClick(View v) {
		Debug_Log.i("VT", "v.getId() = " + v.getId());

		// Each slot has an add button and a monitor view. Add buttons go to addChannel, which acts
		// only on empty slots, and monitors go to openLiveView, which acts only on filled slots.
		switch (v.getId()) {
			case R.id.btn_monitor_place_1:
				addChannel(0);
				break;
			case R.id.mv_monitor_0:
				openLiveView(0);
				break;
			case R.id.btn_monitor_place_2:
				addChannel(1);
				break;
			case R.id.mv_monitor_1:
				openLiveView(1);
				break;
			case R.id.btn_monitor_place_3:
				addChannel(2);
				break;
			case R.id.mv_monitor_2:
				openLiveView(2);
				break;
			case R.id.btn_monitor_place_4:
				addChannel(3);
				break;
			case R.id.mv_monitor_3:
				openLiveView(3);
				break;
			case R.id.btn_monitor_place_5:
				addChannel(4);
				break;
			case R.id.mv_monitor_4:
				openLiveView(4);
				break;
			case R.id.btn_monitor_place_6:
				addChannel(5);
				break;
			case R.id.mv_monitor_5:
				openLiveView(5);
				break;
			case R.id.btn_monitor_place_7:
				addChannel(6);
				break;
			case R.id.mv_monitor_6:
				openLiveView(6);
				break;
			case R.id.btn_monitor_place_8:
				addChannel(7);
				break;
			case R.id.mv_monitor_7:
				openLiveView(7);
				break;
			case R.id.btn_monitor_place_9:
				addChannel(8);
				break;
			case R.id.mv_monitor_8:
				openLiveView(8);
				break;
			default:
				break;
		}
	}

    //绑定当前页面的各个控件；有通道信息的显示视频，没有的隐藏
	private void bindMonitors(View layout) {
		// Walks only the slots of the current layout, filling those that have a record and hiding
		// the rest.
		for (int i = 0; i < viewCount; i++) {
			
			//先释放先前的视频播放
			if (monitors[i] != null) {
				// Releases the camera binding left from an earlier pass before the view is looked
				// up again.
				monitors[i].deattachCamera();
			}
			
			//视频控件
			monitors[i] = (Monitor) layout.findViewById(monitorIds[i]);
			imageViews[i] = (ImageView) layout.findViewById(imageIds[i]);
			//监听和回调
			monitors[i].setOnClickListener(this);
			monitors[i].setOnLongClickListener(this);
			monitors[i].setOnPlaySuccessListener(this);
			//文字部分
			channelNameViews[i] = (TextView) layout.findViewById(channelNameIds[i]);
            //有通道信息才会去填充之
			if (channelInfos[i] != null) {
				if (monitors[i] != null && camera != null) {
				    //获取历史快照图片
					Bitmap bitmap = camera.getLastBitmap(channelInfos[i].ChannelIndex);
					Log.i("zed_test", "setBackground: avindex = " + channelInfos[i].ChannelIndex + " bitmap == " + bitmap + " mImageViews == " + imageViews[i].getId() + "  getChannelName:"+ channelInfos[i].getChannelName());
					if (bitmap != null) {
						imageViews[i].setBackground(new BitmapDrawable(getResources(), bitmap));
					}
					//显示通道名称
					channelNameViews[i].setText(channelInfos[i].getChannelName());
					channelNameViews[i].setVisibility(View.VISIBLE);

					int avIndex = channelIndexes[i];
					//视频控件-->自定义控件Monitor
					monitors[i].setPTZ(false);
					monitors[i].setFixXY(true);
					monitors[i].setMaxZoom(3);
					//抖动设置
					monitors[i].mEnableDither = camera.mEnableDither;
					//核心-->视频代理部分
					monitors[i].attachCamera(camera, avIndex);
					
					// An unconnected channel is started with the device's viewer credentials, and
					// a check is queued five seconds later; handleMessage stops the channel then
					// if it still is not connected.
					if (!camera.isChannelConnected(avIndex)) {
						//如果该通道没有连接的话就去试着连接一下
						camera.start(avIndex, deviceInfo.View_Account, deviceInfo.View_Password);
						//5s后看看是否连接上了
						//若到时候一直没连接上，那么延迟函数里会停止掉这个连接的
						Message msg = handler.obtainMessage(delayedStopWhat);
						// The slot index, not the channel, travels in the message; handleMessage
						// looks up the channel from it.
						msg.arg1 = i;
						handler.sendMessageDelayed(msg, 5000);
					}
					Log.i("AAA", "init nSelectedChannel = " + avIndex);
					//UI刷新显示视频监控控件
					final Monitor monitor = monitors[i];
					// Visibility changes are posted through the activity's UI thread.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							monitor.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			
			else{
				//如果通道部分没数据的话就把几个控件隐藏掉
				channelNameViews[i].setVisibility(View.GONE);
				final Monitor monitor = monitors[i];
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						monitor.setVisibility(View.GONE);
					}
				});
				
			}
			// Every slot's add button gets this fragment as its click listener, filled slots
			// included; addChannel ignores clicks on filled slots.
			final ImageButton button = (ImageButton) layout.findViewById(buttonIds[i]);
			final int index = i;
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					button.setOnClickListener(ChannelFragment.this);
					// Does nothing for filled slots.
					hideEmptySlot(index);
				}
			});
		}
	}

	//没有通道信息的位置：隐藏视频和名称，显示添加按钮
	private void hideEmptySlot(int index) {
		// Only empty slots are changed: video and name are hidden, the button shows the add icon,
		// and the "new" marker is hidden.
		if (channelInfos[index] == null) {
			if(monitors[index] != null){
				monitors[index].setVisibility(View.GONE);
			}
			
			if (channelNameViews[index] != null) {
				channelNameViews[index].setVisibility(View.GONE);
			} else {
				
				//查找找到页面上的某个控件对其进行处理
				channelNameViews[index] = (TextView) rootView.findViewById(channelNameIds[index]);
				channelNameViews[index].setVisibility(View.GONE);
			}
			
			ImageButton button = (ImageButton) rootView.findViewById(buttonIds[index]);
			if (button != null) {
				button.setImageResource(R.drawable.btn_add_dvr_device_switch);
			}
			ImageView newImage = (ImageView) rootView.findViewById(newImageIds[index]);
			if (newImage != null) {
				newImage.setVisibility(View.GONE);
			}
		}
	}

	private View inflateLayout(int cnt, LayoutInflater inflater, ViewGroup container) {
		View v;
		// Only 2, 4, 6 and 9 have their own layouts; any other count, such as 3, gets the
		// four-slot layout while viewCount stays 3, so only three slots are bound.
		switch (cnt) {
			case 2:
			v = inflater.inflate(R.layout.multi_monitor_2, container, false);
				break;
			case 4:
				v = inflater.inflate(R.layout.multi_monitor_4, container, false);
				break;
			case 6:
				v = inflater.inflate(R.layout.multi_monitor_6, container, false);
				break;
			case 9:
				v = inflater.inflate(R.layout.multi_monitor_9, container, false);
				break;

			default:
				v = inflater.inflate(R.layout.multi_monitor_4, container, false);
				break;
		}
		return v;
	}

	/**
	 * Despite its name, this stops nothing: it builds a folder tree under external storage,
	 * Thumbnail/<UID>/Snapshot and Thumbnail/<UID>/CH<n>/Snapshot, and hands the camera the
	 * channel path. The folder number is one-based, so channel 0 uses CH1.
	 */
	public void StopShowSnapshot(int channel) {
        //拿到文件系统中的一些文件路径
		String default_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/";
		File folder = new File(default_path);

		File device_info = new File(folder.getAbsolutePath() + File.separator + camera.getUID());
		File device_info_snapshot = new File(device_info.getAbsolutePath() + File.separator + "Snapshot");

		File folder_info = new File(device_info.getAbsolutePath() + File.separator + "CH" + (channel + 1));
		File folder_info_snapshot = new File(folder_info.getAbsolutePath() + File.separator + "Snapshot");

        //之前没保存过快照说明就得创建之
		if(!folder.exists()){
			try{
				folder.mkdir();
			}catch(SecurityException se){

			}
		}

		if (!device_info.exists()) {
			try {
				device_info.mkdir();
			} catch (SecurityException se) {

			}
		}

		if( !folder_info.exists()){
			try{
				folder_info.mkdir();
			}
			catch(SecurityException se){

			}
		}

		if (!device_info_snapshot.exists()) {
			try {
				device_info_snapshot.mkdir();
			} catch (SecurityException se) {

			}
		}

		if (!folder_info_snapshot.exists()) {
			try {
				folder_info_snapshot.mkdir();
			} catch (SecurityException se) {

			}
		}
		String default_snapshot_path1 = device_info_snapshot.getAbsoluteFile() + File.separator + "Snapshot.png";
		String default_snapshot_path2 = folder_info_snapshot.getAbsoluteFile() + File.separator + "Snapshot.png";
         
		//设置快照保存路径
		camera.setSnapshot(getActivity(),channel, default_snapshot_path2);

		Debug_Log.i("channelfrg", "==== StopShowSnapshot setSnapshot ==== mViewCount = " + viewCount + "  mSelectedChannel = " + channel);
	}

    //解除所有视频控件与camera的绑定
	public void stopMonitor() {
		// Runs on a new thread and returns at once. It detaches the filled slots' monitors without
		// calling stopShow, unlike stopshowAll.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (camera != null) {
					for (int i = 0; i < viewCount; i++) {
						if (channelInfos[i] != null) {
							monitors[i].deattachCamera();
							Log.i("AAA", "onpause: stop mnSelChannel=" + channelIndexes[i]);
						}
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Stops each filled, bound slot's stream and detaches its monitor on a background thread, so
	 * the caller goes on before the stop is finished.
	 */
	public void stopshowAll(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (camera != null) {
					for (int i = 0; i < viewCount; i++) {
						if (channelInfos[i] != null && monitors[i] != null) {
							camera.stopShow(channelIndexes[i]);
							monitors[i].deattachCamera();
							Log.i("toco", "stopshowAll: stop mnSelChannel=" + channelIndexes[i]);
						}
					}
					
				}
				else{
					Log.i("toco", "stopshowAll: mCamera==null");
				}
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread; i is a slot index, and monitors[i] must already be bound
	 * whenever that slot has a record.
	 */
	public void stopOneChannel(int i){
		if (camera != null) {
			if(channelInfos[i] != null) {
				camera.stopShow(channelIndexes[i]);
				monitors[i].deattachCamera();
			}
		}
	}

    /// 开始显示当前View
	public void startshowCurrentView(){
		// Removing any pending run first means repeated calls within one second give a single
		// start, one second after the last call.
		reMoveDelayRunIframe();
		handler.postDelayed(showRunnable, 1000);
	}

    //取消尚未执行的延时显示
	public void reMoveDelayRunIframe() {
		if (showRunnable != null) {
			Debug_Log.i("AAA", "==== reMoveDelayRunIframe ====");
			handler.removeCallbacks(showRunnable);
		}
	}

    //延时开启当前页所有通道的视频显示
	private Runnable showRunnable = new Runnable() {

		@Override
		public void run() {
			Debug_Log.i("AAA", "==== delayRunstartshow Run ====");
			new Thread(new Runnable() {					
				@Override
				public void run() {
					// Starts only channels whose session is connected at that moment; skipped
					// slots are not retried by this runnable.
					for (int i = 0; i < viewCount; i++) {
						if (camera != null && channelInfos[i]!=null&&camera.isSessionConnected()) {
							Log.i("AAA", "startshowCurrentView: " + channelIndexes[i]);
							camera.startShow(channelIndexes[i], true, true, false);
							Log.i("toco", "startShow:  mnSelChannel=" + channelIndexes[i]);
						}
					}
				}
			}).start();
		};
	};

	/**
	 * Takes the channel from the ChannelInfo record rather than channelIndexes, stops its stream,
	 * and detaches the monitor if it is bound.
	 */
	public void deleteOneMonitor(int i){
		if(channelInfos[i] != null) {
			if (camera != null) {
				if (channelInfos[i] != null) {
					camera.stopShow(channelInfos[i].getChannelIndex());
					Log.i("AAA", "deleteOneMonitor: stopshow(" + channelInfos[i].getChannelIndex() + ")");
					if (monitors[i] != null) {
						monitors[i].deattachCamera();
					}
				}
			}
		}
	}
	
	//打开单通道全屏监控
	private void openLiveView(final int i) {
		// The order matters: the snapshot path is set for the channel, all playback on the page is
		// stopped, and then live view is opened.
		if(channelInfos[i] != null){
			// 保存快照
			StopShowSnapshot(channelIndexes[i]);
			//停止当前页所有通道的视频显示
			stopshowAll();

			// 切换监控全屏
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", deviceInfo.UID);
			bundle.putString("dev_uuid", deviceInfo.UUID);
			bundle.putString("dev_nickname", deviceInfo.NickName);
			// The connected status text is sent whether or not the session is actually connected.
			bundle.putString("conn_status", getString(R.string.connstus_connected));
			bundle.putString("view_acc", deviceInfo.View_Account);
			bundle.putString("view_pwd", deviceInfo.View_Password);
			bundle.putInt("camera_channel", channelIndexes[i]);
			// This is the slot index within the page, whereas addChannel sends the global index.
			bundle.putInt("MonitorIndex", i);
			bundle.putString("OriginallyUID", deviceInfo.UID);
			bundle.putInt("OriginallyChannelIndex", channelIndexes[i]);

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(getActivity(), DvrLiveViewActivity.class);

			// Started through the host activity, so the result arrives there with the live-view
			// request code, not in this fragment.
			getActivity().startActivityForResult(intent, ChannelViewActivity.REQUEST_CODE_CAMERA_VIEW);
		}
	}

    //在指定的i处添加通道
	private void addChannel(int i) {
		if (channelInfos[i] == null) {
			// Global index across pages; for example, slot 2 on page 1 with 4 slots is 6.
			Log.i("AAA", "addChannel: index=" + (pageIndex * viewCount + i));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", deviceInfo.UID);
			//在好几个界面的通道里面的索引
			bundle.putInt("MonitorIndex", pageIndex * viewCount + i);
			bundle.putString("dev_nickname", deviceInfo.NickName);
			intent.putExtras(bundle);
			intent.setClass(getActivity(), SelectChannelActivity.class);
			// Started through the fragment with request code 0.
			startActivityForResult(intent, 0);
		}
	}

	public ArrayList<Boolean> showDelelteLayout(){
		// Clears the flags and enters delete mode, then returns the same list instance, so the
		// caller's reference reflects later changes to it.
		deleteFlags.clear();
		deleteMode = true;
		if(rootView != null){
			Log.i("AAA", "showDelelteLayout layout != null   "+viewCount);
			for (int i = 0; i < viewCount; i++) {
			}
		}
		else{
			try {
				throw new Exception("layout == null");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deleteFlags;
	}
	
	/**
	 * True if any flag is set; false for an empty list.
	 */
	public boolean checkDelete(){
		boolean flag = false;
		for(int i = 0; i < deleteFlags.size(); i++){
			if(deleteFlags.get(i)){
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	public void clearView(){
		if(getFragmentManager() != null){
			// commitAllowingStateLoss lets the removal go through even after the activity has
			// saved its state.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}


	//--------(原生提供的回调函数--未实际有用)--------

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
		
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isSuccess) {
		
	}

	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int dataSize, byte[] data) {
		
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame) {


	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] bytes, int length, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {

	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onSuccess(final int channelIndex) {
		// Finds the first slot showing this channel and hides its placeholder on the UI thread,
		// only if it is still visible; if the same channel fills two slots, only the first is
		// handled.
		for (int i = 0; i < channelInfos.length; i++) {
			if (channelInfos[i] != null && channelInfos[i].ChannelIndex == channelIndex) {
				final ImageView imageView = imageViews[i];

				if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
					FragmentActivity activity = getActivity();
					// Skipped when the fragment is no longer attached to an activity.
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.i("zed_test", "receiveFrameData: avindex = " + channelIndex + " mImageViews == " + imageView.getId());
								imageView.setVisibility(View.GONE);
							}
						});
					}
				}
				break;
			}
		}

	}

	/**
	 * Handles the delayed connection check queued by bindMonitors.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == delayedStopWhat){
				final int index = msg.arg1;
				// The channel is read when the message fires, not when it was sent.
				final int channelIndex = channelIndexes[index];

				// The check is dropped if the fragment has been detached before the five seconds
				// end.
				if (getActivity() == null) {
					return;
				}

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//判断通道是否已连接上
						if (camera != null && !camera.isChannelConnected(channelIndex) && monitors[index] != null) {
							//取消绑定camera
							monitors[index].deattachCamera();
							//停止该通道的显示
							camera.stopShow(channelIndex);
						}
					}
				});
			}

		}
	};
}
