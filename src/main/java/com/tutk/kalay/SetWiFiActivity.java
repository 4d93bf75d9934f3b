/*
 * Lets the user pick or type a Wi-Fi network and password and sends them to a camera over its IOTC
 * session, after asking the camera which access points it sees. onCreate connects and sends the
 * first list request. Camera replies reach receiveIOCtrlData, which posts them to the handler.
 * There a list reply fills m_wifiList and the list view, and a set-Wi-Fi reply saves the device
 * and returns the chosen network to the caller. One 20-second timeoutRunnable is shared by
 * listing, refreshing and connecting: each request restarts it, and the matching reply or
 * onDestroy removes it, while the refreshing and connecting flags tell the handler which request
 * is pending.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirex.baidu.BaiduPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;
import java.util.List;

// implements 继承  Custom_OkCancle_Dialog.OkCancelDialogListener
public class SetWiFiActivity extends Activity implements IRegisterIOTCListener,Custom_OkCancle_Dialog.OkCancelDialogListener {
	// wifi 热点列表
	public static List<AVIOCTRLDEFs.SWifiAp> m_wifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
	// wifi 热点名称列表
	private String wifiSsidNames[] = null;

	/**
	 * Compared with the little-endian status int at the start of a set-Wi-Fi reply; any other
	 * value leaves the 20-second timer to report failure.
	 */
	public static final int RESULT_SUCCESS = 0;

	private String devUid;
	private String viewAccount;
	private String viewPassword;
	private String devNickname;
	private int devType;
	/**
	 * Filled from the text boxes, trimmed, on each connect click, and handed back in the result
	 * Intent as ssid and ssidpw on success.
	 */
	private String ssid;
	private String ssidPassword;
	/**
	 * Index into both m_wifiList and wifiSsidNames; -1 means the SSID was typed by hand, which
	 * makes the send fall back to fixed mode and encryption bytes, as does an SSID typed over the
	 * chosen one. A new list clears it.
	 */
	private int selectedWifiIndex = -1; // 被选择的wifi 热点索引

	private EditText ssidEdit;// SSID文件框
	private EditText passwordEdit;// 密码输入框

	Boolean passwordVisable = false;// 密码是否显示
	private Button connectButton;// 链接按钮
	private ImageButton showPasswordButton;// 显示密码按钮
	private ImageButton refreshButton;// 刷新按钮

	private RelativeLayout loadingLayout;// 正在获取WIFI列表界面
	/**
	 * True only between a refresh click and the list reply or timeout; it is what tells the
	 * handler to hide the loader.
	 */
	Boolean refreshing = false;// 正处于获取WIFI列表状态
	/**
	 * Set by the connect button, cancel() and refresh; while it is true, a list reply does not
	 * cancel the pending timer.
	 */
	Boolean connecting = false;// 正处于链接摄像机状态
	private boolean wifiFound = false; //从摄像机得到的wifi 列表中发现匹配wifi
	private ListView wifiListView;// WIFI列表
	NicnameAdapter adapter;// WIFILISTVIEW数据源
	/**
	 * Built in onCreate from the Intent extras; its listener is removed and its session
	 * disconnected in onDestroy.
	 */
	private MyCamera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置标题栏
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		((TextView) findViewById(R.id.bar_text))
				.setText(getText(R.string.txtWiFiSetting));
		setContentView(R.layout.wifi_setting_activity);
		ssidEdit = (EditText) findViewById(R.id.edtSSID);
		passwordEdit = (EditText) findViewById(R.id.edtPW);// 密码文件框
		connectButton = (Button) findViewById(R.id.btn_WifiCon);// 连接按钮
		showPasswordButton = (ImageButton) findViewById(R.id.btnSeePW);// 显示密码按钮
		refreshButton = (ImageButton) findViewById(R.id.btn_refreshWifi);// 刷新按钮
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);// 正在获取WIFI列表界面
		loadingLayout.setVisibility(View.GONE);
		wifiListView = (ListView) findViewById(R.id.lvWiFi);
		// 为 显示密码按钮 设置监听事件
		showPasswordButton.setOnClickListener(showPasswordListener);
		// 为 刷新按钮 设置监听事件
		refreshButton.setOnClickListener(refreshClickListener);
		// 为 连接按钮 设置监听事件
		connectButton.setOnClickListener(connectClickListener);
		// These extras both build the camera session and are written to the database on a
		// successful set-Wi-Fi reply.
		devUid = getIntent().getStringExtra("dev_uid");// 设备ID
		devNickname = getIntent().getStringExtra("dev_nickname");// 摄像机名称
		viewAccount = getIntent().getStringExtra("view_acc");// 用户名
		viewPassword = getIntent().getStringExtra("view_pwd");// 密码
		devType = getIntent().getIntExtra("dev_type", 0);// 设备类型
		Log.i("SetWiFiActivity", " devUID = " + devUid + " dev_nickname = "
				+ devNickname + " view_acc = " + viewAccount
				+ " dev_type = " + devType);// Log记录

		camera = new MyCamera(devNickname, devUid, viewAccount, viewPassword);
		if (camera != null) {
			Debug_Log.i("SetWiFiActivity", "==== mCamera.registerIOTCListener(this) =====");
			// 注册监听事件
			camera.registerIOTCListener(this);
			// Connect, then start channel 0 with the view credentials, before the list request
			// goes out; the same pair is repeated before later requests whenever the session has
			// dropped.
			camera.connect(devUid);
			camera.start(0, viewAccount, viewPassword);
			camera.commandListWifiApReq();// 获取摄像机扫描到的WiFiList
			Debug_Log.i("SetWiFiActivity",
					"==== IOTYPE_USER_IPCAM_LISTWIFIAP_REQ send =====");
			// Stays disabled until refreshWifiList or timeoutRunnable re-enables it.
			refreshButton.setEnabled(false);
			// Starts the shared timer for this first request; if no list reply arrives within 20
			// seconds, timeoutRunnable re-enables refresh and shows the failure dialog.
			handler.postDelayed(timeoutRunnable, 20000);
		}
	}


	/**
	 * 接收摄像机返回的IO控制消息--》取消计时，显示操作结果
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message carries the raw reply bytes under data, put there by
			// receiveIOCtrlData.
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			// 根据消息类别做出相应的处理
			Debug_Log.i("SetWiFiActivity", "==== recvice handleMessage run ==== + msg.what" + msg.what);
			switch (msg.what) {
			// 得到的是设备支持的wifi 列表
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
				// 前4字节是wifilist的个数
				int wifiNum = data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : 0;
				// 单个wifi热点信息总字节数
				int block_size = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				Debug_Log.i("SetWiFiActivity",
						"  recvice IOTYPE_USER_IPCAM_LISTWIFIAP_RESP");
				// 清空wifi 热点列表
				m_wifiList.clear();
				// 40 bytes is the count plus the 36 bytes read from one entry, so a zero count or
				// a reply too short for one entry goes to the failure dialog instead.
				if ((wifiNum > 0) && (data.length >= 40)) {
					for (int i = 0; i < wifiNum; i++) {
						// Entry i starts at byte 4 + i * block_size and 36 bytes of it are read:
						// 32 for the SSID, then mode, enctype, signal and status at offsets 32 to
						// 35. For i = 2 that is bytes 4 + 2 * block_size through 39 + 2 *
						// block_size. The long product keeps a large count from wrapping, and a
						// reply shorter than its count claims just yields fewer entries.
						if ((long) i * block_size + 4 + 36 > data.length)
							break;
						byte[] _ssid = new byte[32];//wifi的ssid名
						System.arraycopy(data, i * block_size + 4, _ssid, 0,
								32);
						byte mode = data[i * block_size + 4 + 32];//wifi工作模式
						byte enctype = data[i * block_size + 4 + 33];//安全设置
						byte signal = data[i * block_size + 4 + 34];//信号强度
						byte status = data[i * block_size + 4 + 35];//连接状态
						// 将单个wifi热点信息添加到wifi热点列表
						m_wifiList.add(new AVIOCTRLDEFs.SWifiAp(_ssid, mode, enctype, signal,
								status));
						// 连接状态在1~4之间
						if (status>=1 && status<=4)
						{
							wifiFound = true;
							// During a refresh the current adapter is notified; refreshWifiList
							// below then replaces it anyway.
							if (refreshing)
								adapter.notifyDataSetChanged();//发公告通知调整数据源发生改变
						} 
					}
					if (!wifiFound) {
							
						
						}
					
				} else {//若摄像机中未得到wifi信息
					// The camera reported no entries or too little data; the list is still rebuilt
					// below, now empty.
					Custom_Ok_Dialog FailedGetWifiListDialog = new Custom_Ok_Dialog(
							SetWiFiActivity.this,
							getText(R.string.tips_failed_get_wifilist)
									.toString(), getText(R.string.ok).toString());
					FailedGetWifiListDialog.setCanceledOnTouchOutside(false);
					FailedGetWifiListDialog.getWindow()
							.setWindowAnimations(
									R.style.setting_dailog_animstyle);
					FailedGetWifiListDialog.show();
					}
				// Only a refresh-button request showed the loader, so only that case clears it.
				// The first request's timeout and a refresh's are both cancelled.
				if (refreshing) {
					// 隐藏正在读取界面
					loadingLayout.setVisibility(View.GONE);
					refreshing = false;
					connecting = false;
				}
				// While a connect attempt is pending, the list reply leaves its timer running, so
				// the set-Wi-Fi reply or the timeout still decides the outcome.
				if (!connecting)
					cancelTimeout();
				// 将扫描到的wifi热点名称显示在列表上
				refreshWifiList();
				break;
			// 设置成功手就结束当前的 Activity
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
				// The set-Wi-Fi reply starts with a 4-byte little-endian status; shorter replies
				// and a non-zero status are ignored, so only the timer reports a failure.
				if (data.length < 4)
					break;
				byte[] result = new byte[4];
				System.arraycopy(data, 0, result, 0, 4);
				if (Packet.byteArrayToInt_Little(result) == RESULT_SUCCESS) {
					cancelTimeout();
					// The timer is stopped first so no failure dialog follows; the uid is then
					// mapped with BaiduPush and the device is added.
					BaiduPush.mapping(SetWiFiActivity.this,devUid);
					// 自动添加摄像机到数据库
					DatabaseManager dbManager = new DatabaseManager(
							SetWiFiActivity.this);
					// The returned row id goes back to the caller as db_id.
					long db_id = dbManager.addDevice(devNickname, devUid, "",
							"", viewAccount, viewPassword, 3, 0, devType);
					Debug_Log.i("SetWiFiActivity", "==== dev_nickname ==== "
							+ devNickname);
					Bundle bd = new Bundle();
					bd.putLong("db_id", db_id);
					bd.putString("ssid", ssid);
					bd.putString("ssidpw", ssidPassword);
					Intent myIntent = new Intent();
					myIntent.putExtras(bd);
					SetWiFiActivity.this.setResult(RESULT_OK, myIntent);

					refreshing = false;
					connecting = false;
					// 等待10秒，等摄像机连接上，再结束Activity
					Debug_Log.i("SetWiFiActivity", "10s finish() start");
					// The result is already set, so the caller receives it once finishRunnable
					// calls finish ten seconds later.
					handler.postDelayed(finishRunnable, 10000);
				}
				break;
			default:
				break;
			}
		}
	};

	private void refreshWifiList() {
		// Indexes from an earlier list no longer match, so the selection is cleared whenever the
		// list is rebuilt.
		selectedWifiIndex = -1;
		// 为wifiSsidNames数组初始化（分配空间）
		wifiSsidNames = new String[m_wifiList.size()];
		// 将wifi热点的ssid转化为字符串，放入wifiSsidNames数组
		for (int i = 0; i < m_wifiList.size(); i++) {
			// wifiSsidNames stays parallel to m_wifiList, so a list position is also an index into
			// m_wifiList.
			wifiSsidNames[i] = bytesToSsid(m_wifiList.get(i).ssid);
		}

		// A fresh adapter each time; it reads wifiSsidNames directly, so that array must be set
		// before the adapter is created.
		adapter = new NicnameAdapter(this);
		wifiListView.setAdapter(adapter);

		wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position becomes selectedWifiIndex and the SSID box is filled; the
				// connect button uses this entry's mode and enctype only while the box still holds
				// this name.
				selectedWifiIndex = position;
				ssidEdit.setText(wifiSsidNames[selectedWifiIndex]); // 设置SSID文件框显示
				Debug_Log.i("SetWiFiActivity", "wifi mode = "+m_wifiList.get(selectedWifiIndex).mode+
					" enctype = "+m_wifiList.get(selectedWifiIndex).enctype+" signal = "+
					m_wifiList.get(selectedWifiIndex).signal);//进行选中WIFI  显示
			}
		});
		// Ends the disabled state set by onCreate or a refresh click.
		refreshButton.setEnabled(true);
	}

	/**
	 * Reads up to the first zero byte, using the platform default charset. A buffer with no zero
	 * byte is read whole.
	 */
	private static String bytesToSsid(byte[] bytes) {
		// Example: the bytes h, o, m, e, 0, ... stop the loop at i = 4 and give home.
		int i;
		for (i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0)
				break;
		}
		return new String(bytes, 0, i);
	}

	/**
	 * Shows wifiSsidNames one per row using item_wifi_list, with a ViewHolder cached in each
	 * recycled row's tag.
	 */
	public class NicnameAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		/**
		 * 每当创建一个适配器时，需要得到一个LayoutInflater对象来导入布局
		 * 
		 * @param context
		 */
		public NicnameAdapter(Context context) {
			inflater = LayoutInflater.from(context);// 获取XML的布局文件设置给inflater
		}

		@Override
		public int getCount() {
			// wifiSsidNames is read at call time; refreshWifiList assigns it before creating the
			// adapter, so it is never null here.
			return wifiSsidNames.length;
		}

		@Override
		public Object getItem(int position) {
			return wifiSsidNames[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id -1; rows are told apart by position only.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// 观察convertView随ListView滚动情况
			if (convertView == null) {
				// Inflating only when no recycled row is offered avoids building a new view for
				// every row while scrolling.
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				holder = new ViewHolder();
				holder.Nickname = (TextView) convertView
						.findViewById(R.id.txtName);// 获取XML中的组件

				convertView.setTag(holder);// 通过setTag将ViewHolder和convertView绑定
			} else {
				holder = (ViewHolder) convertView.getTag();// 重新获取ViewHolder
			}

			if (holder != null) {
				holder.Nickname.setText(wifiSsidNames[position]);
			}

			return convertView;
		}

		// 类ViewHolder用于缓存控件
		public class ViewHolder {
			public TextView Nickname;
		}
	}

	/**
	 * 取消超时计时
	 */
	private void cancelTimeout() {
		// Removes only pending timeoutRunnable posts; finishRunnable and queued messages are left
		// alone.
		if (null != timeoutRunnable) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * Posted ten seconds after a successful set-Wi-Fi reply.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			// 结束当前Activity
			Toast.makeText(SetWiFiActivity.this,
					getText(R.string.tips_add_camera_ok).toString(),
					Toast.LENGTH_SHORT).show();
			loadingLayout.setVisibility(View.GONE);

			Debug_Log.i("SetWiFiActivity", "10s finish() end");
			SetWiFiActivity.this.finish();
		}
	};
	/**
	 * Runs 20 seconds after the last restart if no reply cancelled it. It resets both flags and
	 * re-enables refresh for every kind of request, and it shows the same list-failure message
	 * whether a list or a connect request timed out.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			loadingLayout.setVisibility(View.GONE);// 消失layout_loading
			refreshing = false;
			refreshButton.setEnabled(true);
			Custom_Ok_Dialog connectFailedDialog = new Custom_Ok_Dialog(
					SetWiFiActivity.this,
					getText(R.string.tips_failed_get_wifilist).toString(),
					getText(R.string.ok).toString());
			connectFailedDialog.setCanceledOnTouchOutside(false);
			connectFailedDialog.getWindow().setWindowAnimations(
					R.style.setting_dailog_animstyle);
			connectFailedDialog.show();
		}
	};
	/**
	 * 点击链接
	 */
	private View.OnClickListener connectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cleared on every click, before the input is checked.
			NewMultiViewActivity.noResetWiFi = false;

			// 获取SSID文件框和密码文件框中的密码
			ssid = ssidEdit.getText().toString().trim();
			ssidPassword = passwordEdit.getText().toString().trim();
			// 检测输入字符是否合法
			if (ssid.length() == 0) {
				// An empty SSID only shows a prompt; nothing is sent.
				Custom_Ok_Dialog emptySSIDDialog = new Custom_Ok_Dialog(
						SetWiFiActivity.this, getText(R.string.txt_select_Wifi)
								.toString(), getText(R.string.ok).toString());
				emptySSIDDialog.setCanceledOnTouchOutside(false);
				emptySSIDDialog.getWindow().setWindowAnimations(
						R.style.setting_dailog_animstyle);
				emptySSIDDialog.show();
			}
			else if (ssidPassword.length() == 0) {
				// Registers this activity as the dialog's listener, so the choice comes back
				// through ok() or cancel(); cancel() goes on to send with the empty password.
				Custom_OkCancle_Dialog.SetDialogListener(SetWiFiActivity.this);
				Custom_OkCancle_Dialog emptyPasswordDialog = new Custom_OkCancle_Dialog(
						SetWiFiActivity.this, getText(
								R.string.txtWifiPasswordInNeed).toString(),
						getText(R.string.btnYes).toString(), getText(
								R.string.btnNo).toString());
				emptyPasswordDialog.setCanceledOnTouchOutside(false);
				emptyPasswordDialog.getWindow().setWindowAnimations(
						R.style.setting_dailog_animstyle);
				emptyPasswordDialog.show();
			}
			// Both fields being non-empty is the only case that sends from here; the
			// empty-password case is sent, if at all, from cancel().
			if (ssid.length() > 0 && ssidPassword.length() > 0) {// 合法
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ssidEdit.getWindowToken(),0);
				imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),0);
				// 弹出界面，设置正在链接
				loadingLayout.setVisibility(View.VISIBLE);
				connecting = true;
				// 超时（20秒）后关闭加载等待界面并提示失败
				cancelTimeout();
				// Cancelling first keeps a single pending timer, so a leftover list or refresh
				// timer cannot fire during this attempt.
				handler.postDelayed(timeoutRunnable, 20000);
				// 链接一次
				if (!camera.isSessionConnected()) {
					Debug_Log.i("SetWiFiActivity", "==== ! mCamera.isSessionConnected() ====");
					// Reconnects the same way as onCreate when the session has dropped, before the
					// request goes out.
					camera.connect(devUid);
					camera.start(0, viewAccount, viewPassword);
				}
				// 得到输入wifi 下标不为-1
				if (selectedWifiIndex > -1 && wifiSsidNames[selectedWifiIndex].trim().equals(ssid)) {
					
					// For example, picking home and then editing the box to home2 fails the name
					// check and sends the fixed bytes instead of this entry's mode and enctype.
					AVIOCTRLDEFs.SWifiAp selectedWifi = m_wifiList// 得到要链接的wifi
							.get(selectedWifiIndex);

					if (camera != null) {
						// 使用所选热点的wifi模式和加密方式
						camera.commandSetWifiReq(ssid.getBytes(),// ssid转化为字节数组
								ssidPassword.getBytes(),// 密码转化为字节数组
								selectedWifi.mode,// 当前wifi模式
								selectedWifi.enctype);// 当前wifi加密方式
					}
				} else {// 未从列表选择热点，使用默认的模式和加密方式
					if (camera != null) {
						// Fixed mode 1 and encryption 6 are used for any SSID not matched to a
						// list entry; the SSID and password are encoded with the platform default
						// charset.
						camera.commandSetWifiReq(ssid.getBytes(),
								ssidPassword.getBytes(), (byte) 1, (byte) 6);
					}
				}
			}
		}
	};

	/**
	 * 设置密码是否可见
	 */
	private View.OnClickListener showPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cursor position is saved before the transformation switch and put back after it.
			int i = passwordEdit.getSelectionStart();
			passwordVisable = !passwordVisable;
			if (passwordVisable) {
				passwordEdit// 将密码显示
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				showPasswordButton.setBackgroundResource(R.drawable.bt_see_n);
			} else {
				passwordEdit// 将密码隐藏
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				showPasswordButton.setBackgroundResource(R.drawable.bt_see_h);
			}
			passwordEdit.setSelection(i);
		}
	};

	/**
	 * 刷新
	 */
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera != null) {
				if (!camera.isSessionConnected()) {
					Debug_Log.i("SetWiFiActivity", "==== ! myCamera.isSessionConnected() ====");
					camera.connect(devUid);// 连接摄像机
					camera.start(0, viewAccount, viewPassword);
				}
				camera.commandListWifiApReq();
				Debug_Log.i("SetWiFiActivity", "==== clickrefreshWifi IOTYPE_USER_IPCAM_LISTWIFIAP_REQ send =====");
				// connecting is also set here; the list reply clears both flags in its refreshing
				// branch, which lets it cancel this timer.
				refreshing = true;
				refreshButton.setEnabled(false);// 按钮暂时失能
				loadingLayout.setVisibility(View.VISIBLE);
				connecting = true;
				cancelTimeout();
				handler.postDelayed(timeoutRunnable, 20000);
			}
		}
	};

	/**
	 * The frame, session, channel and debug callbacks have no role here; only receiveIOCtrlData
	 * drives this screen.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean b) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel,long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		Debug_Log.i("SetWiFiActivity", "==== IOTYPE_USER_IPCAM_LISTWIFIAP_REQ send =====");
		// Only replies from this screen's camera are passed on, through the handler, so
		// handleMessage runs on the thread the handler was created on, the activity's main thread.
		if (this.camera == camera) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", avChannel);
			bd.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);// 往消息池里增加数据
		}
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void retStartListen(Camera camera, int nAVchannelID,Boolean bSuccess) {
		
	}

	@Override
	public void debugSessionInfo(Camera camera, int nSimpleState) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int nAVChannelID, int nStatTime) {
		
	}

	@Override
	public void debugIOCtrlData(Camera camera, int nAVChannelID, int nIOTyep, int nSeq, byte[] pByte) {
		
	}

	/**
	 * Empty: after this choice nothing is sent, and the user can type a password and press connect
	 * again.
	 */
	@Override
	public void ok() {  //不做任何动作
	}

	/**
	 * Sends with the empty password from the last connect click, following the connect button's
	 * steps after its checks but without the reconnect.
	 */
	@Override
	public void cancel() {
		
				
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ssidEdit.getWindowToken(),0);
		imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),0);
		// 弹出界面，设置正在链接
		loadingLayout.setVisibility(View.VISIBLE);
		connecting = true;
		// 超时（20秒）后关闭加载等待界面并提示失败
		cancelTimeout();
		handler.postDelayed(timeoutRunnable, 20000);
		// 得到输入wifi 下标不为-1
		if (selectedWifiIndex > -1 && wifiSsidNames[selectedWifiIndex].trim().equals(ssid)) {
			
			AVIOCTRLDEFs.SWifiAp selectedWifi = m_wifiList// 得到要链接的wifi
					.get(selectedWifiIndex);

			if (camera != null) {
				// 使用所选热点的wifi模式和加密方式
				camera.commandSetWifiReq(ssid.getBytes(),// ssid转化为字节数组
						ssidPassword.getBytes(),// 密码转化为字节数组
						selectedWifi.mode,// 当前wifi模式
						selectedWifi.enctype);// 当前wifi加密方式
			}
		} else {// 未从列表选择热点，使用默认的模式和加密方式
			if (camera != null) {
				camera.commandSetWifiReq(ssid.getBytes(),
						ssidPassword.getBytes(), (byte) 1, (byte) 6);
			}
		}
			
	}

	/**
	 * Sends using the selected entry's mode and enctype and finishes at once, returning the
	 * entry's name as ssid without waiting for the camera's reply; selectedWifiIndex must point
	 * into m_wifiList.
	 */
	public void ok(String mString) {
		AVIOCTRLDEFs.SWifiAp selectedWifi = m_wifiList// 得到要链接的wifi
				.get(selectedWifiIndex);
		NewMultiViewActivity.noResetWiFi = false;
       if (camera != null) {
    	// 使用所选热点的wifi模式和加密方式
		camera.commandSetWifiReq(ssid.getBytes(),// ssid转化为字节数组
				ssidPassword.getBytes(),// 密码转化为字节数组
				selectedWifi.mode,// 当前wifi模式
				selectedWifi.enctype);// 当前wifi加密方式
		}
		
     
        Intent intent = new Intent();  
        intent.putExtra("ssid", wifiSsidNames[selectedWifiIndex]);  
        this.setResult(RESULT_OK, intent);  
         
        finish();
		
	
		
	}
	
	/**
	 * 结束当前Activity
	 */
	@Override
	protected void onDestroy() {
		// The timer is removed so its dialog cannot show after the screen is gone, and the
		// listener is unregistered before the session is disconnected.
		connecting = false;
		cancelTimeout();
		if (camera != null) {
			Debug_Log.d("SetWiFiActivity", " ==== onDestroy ====");
			// 取消注册监听事件
			camera.unregisterIOTCListener(this);
			camera.disconnect();
		}
		super.onDestroy();
	}
}
