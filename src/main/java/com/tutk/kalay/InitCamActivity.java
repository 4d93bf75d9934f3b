/*
 * Starts the camera SDK, loads up to 16 saved devices from the SQLite "device" table into the
 * shared static lists, and registers for Baidu push with a custom notification layout. CameraList
 * and DeviceList are filled row by row in step, and AllChannelArrayList gets one entry per UID. As
 * the IOTC listener, the SDK callbacks wrap each event in a Message keyed by the camera's UUID and
 * post it to messageHandler. The handler updates the matching DeviceInfo and then calls an empty
 * protected hook that subclasses override. Destroying the activity disconnects every camera and
 * ends the process.
 */
package com.tutk.kalay;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.melvirex.baidu.BaiduPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InitCamActivity extends FragmentActivity implements IRegisterIOTCListener{

	public static final int DEVICE_TYEP_DVR = 2;
	/**
	 * Shared with other screens. loadDevices fills it in the same order as DeviceList, so each
	 * database row gives one entry in each list, matched later by UUID.
	 */
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>(); 
	/**
	 * Holds one DeviceInfo per loaded row, carrying the display status text and online flag that
	 * messageHandler rewrites on each connection event.
	 */
	public static List<DeviceInfo> DeviceList = Collections.synchronizedList( new ArrayList<DeviceInfo>() );
	/**
	 * loadDevices drops an existing entry with the same UID before adding a new one, so a reload
	 * does not add a second entry for that UID.
	 */
	public static ArrayList<CameraAllChannel> AllChannelArrayList = new ArrayList<CameraAllChannel>();
	
	public static long startTime = 0;
	public static boolean noResetWiFi = true;	
	public static boolean s_cmd700_in_liveview = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		Debug_Log.isDebug = true;
		
		// Session settings and MyCamera.init come before initDeviceList, so every MyCamera built
		// while loading devices is created after the SDK is set up.
		IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20);
		MyCamera.init(InitCamActivity.this);
		IOTCAPIs.IOTC_WakeUp_Setup_Auto_WakeUp(1); // 开启 Wake up 功能
		initDeviceList();
		initPushService();
	}
	 

    
    /**
     * Restarts push registration by stopping and then starting the Baidu push service, then
     * installs a custom notification style. Layout and view ids are looked up by name at run time
     * with getIdentifier, which yields 0 for a name the package does not contain.
     */
    private void initPushService(){
    	
    	Resources resource = this.getResources();
    	String pkgName = this.getPackageName();

    	// Push: 以apikey的方式登录
    	PushManager.stopWork(this);
    	PushManager.startWork(this,
            0, 
            "YOUR_BAIDU_PUSH_API_KEY");
        
        // Push: 设置自定义的通知样式
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
        		resource.getIdentifier("notification_custom_builder", "layout", pkgName), 
        		resource.getIdentifier("notification_icon", "id", pkgName),
        		resource.getIdentifier("notification_title", "id", pkgName),
        		resource.getIdentifier("notification_text", "id", pkgName));
        // Notifications clear when tapped, play the default sound and vibrate, show the app icon
        // in the status bar, and are registered under builder id 1.
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
        PushManager.setNotificationBuilder(this, 1, cBuilder);
    }
    
    protected void onRestart() {
    	super.onRestart();
    };
    
	protected void onPause() {
		super.onPause();

	};
	
	protected void onResume() {
		super.onResume();
	};
	
	 @Override
	 protected void onDestroy() {	 
	    super.onDestroy();
		// Destroying this activity tears down the whole app: killApp disconnects the cameras and
		// calls System.exit(0), so nothing after it runs.
		DatabaseManager.n_mainActivity_Status = 0;
	    killApp();
	 }
	 protected void onStart() {
		 // The flag is 1 from onStart until onStop or onDestroy sets it back to 0; it is set
		 // before the super call in both onStart and onStop.
		 DatabaseManager.n_mainActivity_Status = 1;
		 super.onStart();
	 }
	 
	 protected void onStop(){
		DatabaseManager.n_mainActivity_Status = 0;
		super.onStop();
	 }
	 
	 /**
	  * Disconnects every camera and unregisters this listener from it before MyCamera.uninit,
	  * sends the user to the home screen, then exits the JVM with status 0.
	  */
	 private void killApp(){
			for(MyCamera camera: CameraList){
				camera.disconnect();
				camera.unregisterIOTCListener(InitCamActivity.this);
			}
				
			System.out.println("kill process");  
	        MyCamera.uninit();
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
	        System.exit(0);	 
	 }	
	 private void initDeviceList() {//初始化存储设备列表
		 loadDevices(true);
	 }
	 
	 /**
	  * Only true does anything; false returns without loading. Rows come from the "device" table
	  * ordered by _id, and appending LIMIT 16 to the order-by string also caps the result at 16
	  * rows.
	  */
	 private void loadDevices(boolean activieUrl){
		 
	 	if(activieUrl){	 		
	 		SQLiteDatabase dbmanger = new DatabaseManager(InitCamActivity.this).getReadableDatabase();
	 		Cursor cursor = dbmanger.query("device", new String[] { "_id",  "dev_nickname",
	 				"dev_uid",  "dev_name","dev_pwd", "view_acc", "view_pwd",
	 				"event_notification","camera_channel","snapshot","ask_format_sdcard","audioformat","dev_type","debug_mode","notification_mode" 
	 				}, null, null, null, null, "_id LIMIT 16");
	 		    
	 		while(cursor.moveToNext()){
	 			
	 			//load data from database
				long id = cursor.getLong(0);
				String nickname = cursor.getString(1);
				String uid = cursor.getString(2);
				// The camera login uses the view_acc and view_pwd columns (indexes 5 and 6), not
				// the dev_pwd column.
				String acc = cursor.getString(5);
				String pwd = cursor.getString(6);
				int event_notification = cursor.getInt(7);
				int cameraChannel = cursor.getInt(8);
				byte[] img = cursor.getBlob(9);
				int askformatsdcard = cursor.getInt(10);
				int audioformat = cursor.getInt(11);
				int devicetype = cursor.getInt(12);
				int debug_mode = cursor.getInt(13);
				int notification_mode = cursor.getInt(14);
				
				Debug_Log.i("InitCamActivity", " audioformat = "+audioformat+ " devicetype = "+devicetype);
 				Bitmap bmp = null;
				// A null or zero-length snapshot blob leaves bmp null instead of being decoded.
				if(img!=null && img.length>0)
					bmp = DatabaseManager.getBitmapFromByteArray(img);
				
				//create MyCamera Object and add it to CameraList
				MyCamera camera = new MyCamera(nickname,uid,acc, pwd);
				// DeviceInfo takes its UUID from the new MyCamera, which is the key messageHandler
				// uses to match events back to this row; the status string starts empty.
				DeviceInfo device = new DeviceInfo( id, camera.getUUID(),  nickname,  uid,  acc,  pwd,  "", event_notification, cameraChannel, bmp,audioformat,devicetype,debug_mode,notification_mode);
				// Only the stored value 1 turns the SD-card format tip on; 0 or any other value
				// leaves it off.
				if(askformatsdcard==1)
					device.ShowTipsForFormatSDCard = true;
				else
					device.ShowTipsForFormatSDCard = false;
				
				
				DeviceList.add(device);
				
				camera.LastAudioMode = 1;
				CameraList.add(camera);
			    		   
			    // Removes only the first entry with this UID and then appends a fresh one, so a
			    // UID that was already present moves to the end of the list.
			    for(int i=0;i<AllChannelArrayList.size();i++){
			    	if(uid.equals(AllChannelArrayList.get(i).devUid)){
			    		AllChannelArrayList.remove(i);
			    		break;
			    	}
			    }
		    	AllChannelArrayList.add(new CameraAllChannel(uid));
 	 		    
	 		}
	 		
	 	    cursor.close();
	 	    dbmanger.close(); 	
	 	    
	 	    // Called once, after the cursor and database are closed and every row is in the lists;
	 	    // it is empty here so that subclasses can override it.
	 	    INIT_CAMERA_LIST_OK();
	 	}
	 	
	 }
	 
	  /**
	   * Maps a device event code to its localized label: 0 full-time recording, 1 motion, 0x02
	   * video lost, 0x03 I/O alarm, 0x05 video resume, 0x10 unexpected reboot, 0x11 SD fault. Any
	   * other code, for example 4, returns the empty string.
	   */
	  public static final String getEventType(Context context, int type, boolean isBy6230Mobile) {
		  String ReturnMsg = "";
		  switch(type) {

		  	case 0:
		  		ReturnMsg = context.getText(R.string.txtFullTimeRecording).toString();
		  		break;
		  	case 1:
		  		ReturnMsg = context.getText(R.string.evttype_motion_detection).toString();
		  		break;  		
	        case 0x10:
	        	ReturnMsg = context.getText(R.string.evttype_expt_reboot).toString();
	            break;
	        case 0x11:
	        	ReturnMsg = context.getText(R.string.evttype_sd_fault).toString();
	            break;
	        case 0x02:
	        	ReturnMsg = context.getText(R.string.evttype_video_lost).toString();
	            break;
	        case 0x03:
	        	ReturnMsg = context.getText(R.string.evttype_io_alarm).toString();
	            break;
	        case 0x05:
	        	ReturnMsg = context.getText(R.string.evttype_video_resume).toString();
	            break;

		  }
		  
	       return ReturnMsg;
	    }
	  
	  protected void INIT_CAMERA_LIST_OK(){
		  
	  }
	  
	  @Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
				int frameRate, int onlineNm,int frameCount, int incompleteFrameCount) {
	 }

	 /**
	  * Created together with the activity, so it runs on the main thread's Looper and callback
	  * threads reach the UI through it. msg.what holds either a connection state or an IOCtrl
	  * message type, and both are handled in one switch; data is null for state messages.
	  */
	 private Handler messageHandler = new Handler() {
				
	 @Override
	     public void handleMessage(Message msg) {
				super.handleMessage(msg);
	      
				Bundle bundle = msg.getData();
				String uid = bundle.getString("requestDevice");
				byte[] data = bundle.getByteArray("data");
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				MyCamera cam = null;
				DeviceInfo deviceInfo = null;
				 
				// Both lookups match the UUID case-insensitively. For a UUID not in the lists, cam
				// or deviceInfo stays null and only the null-checked steps run.
				for(int i=0;i < DeviceList.size() ; i++) {
					if( DeviceList.get(i).UUID.equalsIgnoreCase(uid) ) {
						 deviceInfo =  DeviceList.get(i);
						 break;
					}
				}
				
				for(int i=0;i <CameraList.size() ; i++) {
					if( CameraList.get(i).getUUID().equalsIgnoreCase(uid) ) {
						cam =  CameraList.get(i);
						break;
					}
				}
				  
				switch (msg.what) {

				case Camera.CONNECTION_STATE_CONNECTING: 
					// The status is set to connecting only while the session or channel 0 is still
					// down, so a CONNECTING event does not overwrite the status of a device that
					// is fully connected.
					if( cam != null && (!cam.isSessionConnected() || !cam.isChannelConnected(0)) )  
					{
						if( deviceInfo != null )
						{
							deviceInfo.Status=getText(R.string.connstus_connecting).toString(); 	
							deviceInfo.Online = false;
						}
					}
					CONNECTION_STATE_CONNECTING(true);
					break;
				case Camera.CONNECTION_STATE_CONNECTED: 
					
					// The device is marked online only when both the session and channel 0 are up,
					// and its connect counter goes back to 0.
					if( cam != null && cam.isSessionConnected() && cam.isChannelConnected(0) ) 
					{	
						if( deviceInfo != null )
						{
							deviceInfo.Status=getText(R.string.connstus_connected).toString();
							deviceInfo.Online = true; 	
							deviceInfo.connect_count = 0;
							
							// After a password change, the first successful connection re-binds
							// push for the UID and deletes it from the remove list; clearing the
							// flag makes this happen once.
							if( deviceInfo.ChangePassword )
							{	
								deviceInfo.ChangePassword = false;
								BaiduPush.mapping(InitCamActivity.this, deviceInfo.UID);	//重新Bind Push 
								new DatabaseManager(InitCamActivity.this).delete_remove_list( deviceInfo.UID );
							}
						}
					}
					
					// The hook needs the device UID, so it is skipped when no DeviceInfo matched.
					if( deviceInfo != null )
						CONNECTION_STATE_CONNECTED(true, deviceInfo.UID);
					break;	
				case Camera.CONNECTION_STATE_UNKNOWN_DEVICE: 	
					if( deviceInfo != null )
					{
						deviceInfo.Status=getText(R.string.connstus_disconnect).toString();
						deviceInfo.Online = false;
					}
					CONNECTION_STATE_UNKNOWN_DEVICE(true);
					break;
				case Camera.CONNECTION_STATE_DISCONNECTED: 					
					if( deviceInfo != null )
					{
						deviceInfo.Status=getText(R.string.connstus_disconnect).toString();	
						deviceInfo.Online = false;
					}
					
					if( cam != null )
					{	
						// The camera is also disconnected locally, not only marked offline.
						cam.disconnect();
					}
						
					CONNECTION_STATE_DISCONNECTED(true);
					break;
				case Camera.CONNECTION_STATE_TIMEOUT: 
					if( deviceInfo != null )
					{
						deviceInfo.Status=getText(R.string.connstus_disconnect).toString();	
						deviceInfo.Online = false;
						cam.disconnect();
						Debug_Log.d("InitCamActivity", " ==== CONNECTION_STATE_TIMEOUT ==== ");
					}
					CONNECTION_STATE_TIMEOUT(true);
					break;
				case Camera.CONNECTION_STATE_WRONG_PASSWORD: 										
					if( deviceInfo != null )
					{
						deviceInfo.Status=getText(R.string.connstus_wrong_password).toString();
						deviceInfo.Online = false;		
					}	
					
					
					if( cam != null )
					{
						final MyCamera cameraToDisconnect = cam;
						// The disconnect runs 1000 ms later on this thread's Looper, after the
						// CONNECTION_STATE_WRONG_PASSWORD hook below has already been called.
						new Handler().postDelayed( new Runnable() {
						    @Override
						    public void run() {
						    	cameraToDisconnect.disconnect();
						    }
						}, 1000);
					}
					
					CONNECTION_STATE_WRONG_PASSWORD(true);
					break; 
				case Camera.CONNECTION_STATE_CONNECT_FAILED: 					
					if( deviceInfo != null )
					{
						deviceInfo.Status=getText(R.string.connstus_disconnect).toString();		
						deviceInfo.Online = false;
					}
					CONNECTION_STATE_CONNECT_FAILED(true);
					break;
	
				  // IOCtrl responses carry the raw payload from receiveIOCtrlData; parsing it is
				  // left to the hook.
				  case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP:
					  IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(data);
					  break;
	 
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
					
					IOTYPE_USER_IPCAM_SETPASSWORD_RESP(cam,deviceInfo,data);
					
					break;

				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
					IOTYPE_USER_IPCAM_DEVINFO_RESP(cam , deviceInfo ,data);			
					break;
							
				}
	 
			}
	    };
	    
		protected void IOTYPE_USER_IPCAM_DEVINFO_RESP(MyCamera camera, DeviceInfo device, byte []data){
			
		}
			 
		protected void IOTYPE_USER_IPCAM_EVENT_REPORT(DeviceInfo device, byte []data){
			
		}
	    /**
	     * These hooks run on the main thread after DeviceInfo has been updated; ishasmsgbox is
	     * true on every call from messageHandler.
	     */
	    protected void CONNECTION_STATE_CONNECTING(boolean ishasmsgbox){} 
	    protected void CONNECTION_STATE_CONNECTED(boolean ishasmsgbox ,String clientuid){	    	
	    }
	    protected void CONNECTION_STATE_UNKNOWN_DEVICE(boolean ishasmsgbox){}
	    protected void CONNECTION_STATE_DISCONNECTED(boolean ishasmsgbox){}
	    protected void CONNECTION_STATE_TIMEOUT(boolean ishasmsgbox){}
	    protected void CONNECTION_STATE_WRONG_PASSWORD(boolean ishasmsgbox){}
	    protected void CONNECTION_STATE_CONNECT_FAILED(boolean ishasmsgbox){}
	    
	    protected void IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(byte[] data){}
	    
	    protected void IOTYPE_USER_IPCAM_SETPASSWORD_RESP(MyCamera cam ,DeviceInfo deviceInfo ,byte[] data){}
	    
	    /**
	     * Forwards the session state to messageHandler instead of touching DeviceInfo here, with
	     * the MyCamera UUID as the key and resultCode as msg.what.
	     */
	    @Override
	    public void receiveSessionInfo(Camera camera, int resultCode) {
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", (((MyCamera) camera).getUUID()));	
		Message msg = messageHandler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);		
		messageHandler.sendMessage(msg);
	    }


		@Override
		public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
			Bundle bundle = new Bundle();	
			bundle.putString("requestDevice", (((MyCamera) camera).getUUID()));
			bundle.putInt("sessionChannel", sessionChannel);
			Message msg = messageHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);	
			messageHandler.sendMessage(msg);
		}
	 
		/**
		 * Puts the response type in msg.what and the payload under "data", which messageHandler
		 * passes to the matching IOTYPE hook.
		 */
		@Override
		public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] ioCtrlData) {
			Bundle bundle = new Bundle();	
			bundle.putString("requestDevice", (((MyCamera) camera).getUUID()));
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", ioCtrlData);
			Message msg = messageHandler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);		
			messageHandler.sendMessage(msg);
			 
		}

		@Override
		public void debugSessionInfo(Camera camera, int resultCode) {
		 
		}

		@Override
		public void debugChannelInfo(Camera camera, int sessionChannel, int resultCode) {			
		 
		}
	
		@Override
		public void debugIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int dataSize,
				byte[] ioCtrlData) {
		 
		}
		 
		@Override
		public void retStartChannel(Camera camera, int sessionChannel, int result) {
		 
		}

		@Override
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap, boolean isIFrame) {			
		 
		}

		@Override
		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
				byte[] buf, int length, int frameNo, byte[] frameInfo, boolean isIFrame,
				int codecId) {
			
		}
		
		/**
		 * Re-binds push for every UID in the device table, not only the first 16 that loadDevices
		 * reads. An empty table gives a count of 0 and no calls.
		 */
		public static void check_mapping_list(Context c) {
			SQLiteDatabase dbmanger = new DatabaseManager(c).getReadableDatabase();
	 		Cursor cursor = dbmanger.query("device", new String[] { 
	 				"dev_uid"
	 				}, null, null, null, null, null);
			if(cursor != null) {
				cursor.moveToFirst();
				
				for(int i=0;i<cursor.getCount();i++ ){
					BaiduPush.mapping(c, cursor.getString(0));
					cursor.moveToNext();
				}
				cursor.close();
			}
			dbmanger.close(); 	
		}
		
		@Override
		public void retStartListen(Camera camera, int sessionChannel, Boolean isSuccess) {
		 
		}
		
        /**
         * Writes data to path + bitName with no separator between them, so path must end with one:
         * "dir/" and "a.jpg" give "dir/a.jpg". Only the last directory level is created, an
         * existing file is overwritten, and errors are printed rather than thrown.
         */
        public void saveMyBitmap(String path, String bitName,byte[] data){

            FileOutputStream fOut = null;

            try {
            	File b_path = new File(path);
                if (!b_path.exists())
                    b_path.mkdir();
                
            	File f = new File(path + bitName);
            	if (!f.exists())
            		f.createNewFile();
            	
            	fOut = new FileOutputStream(f);
            	fOut.write(data);

            } catch (Exception e) {
                e.printStackTrace();
            }finally
            {
            	// If the stream was opened, it is flushed and closed even after a failed write.
            	if (fOut != null)
					try {
						fOut.flush();
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            }
        }
		
}
