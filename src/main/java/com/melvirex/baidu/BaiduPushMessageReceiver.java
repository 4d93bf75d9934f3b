/*
 * Handles callbacks from the Baidu push SDK and turns device alarms into Android notifications.
 * onBind stores the SDK's user and channel ids in BaiduPush, registers with the push server, then
 * checks the device mappings. onMessage parses the alarm JSON and looks the uid up in the local
 * device table. It unsubscribes an unknown device, or builds a notification through
 * showPushNotification. onNotificationArrived uses the simpler showNotification, and the tag
 * callbacks and onUnbind only log.
 */
package com.melvirex.baidu;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.tutk.IOTC.R;
import com.tutk.kalay.DatabaseManager;
import com.tutk.kalay.Debug_Log;
import com.tutk.kalay.InitCamActivity;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.camera.MyCamera;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver {
    
    private static final String logTag = BaiduPushMessageReceiver.class.getSimpleName();
   
    String  lastUid = "";
    String  lastAlert = "";
    String  lastEventType = "";
    String  lastMessage = "";
    
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        Log.d(logTag, "onBind: errorCode=" + errorCode + "; appid=" + appid + "; userId=" + userId +
                "; channelId=" + channelId + "; requestId="  + requestId);
        // Only a successful bind stores the ids; they must be set before register, which reads
        // them to build its token.
        if (errorCode == 0) {
			BaiduPush.BAIDU_USERID    = userId;
			BaiduPush.BAIDU_CHANNELID = channelId;
			
			BaiduPush.register(context);
			InitCamActivity.check_mapping_list(context);
		}
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        Log.d(logTag, "onUnbind: errorCode=" + errorCode + "; requestId = " + requestId);
    }
    
    /**
     * Scans at most 16 rows of the device table, ordered by _id, and compares column 2 (dev_uid)
     * without regard to case; a device in a 17th or later row, or an empty table, gives false. The
     * database is opened and closed on every call.
     */
    public boolean isUIDExist(Context context ,String uid)
	{
		boolean ret = false;
		DatabaseManager databaseManager = new DatabaseManager(context);
		SQLiteDatabase db_r = databaseManager.getReadableDatabase();
		Cursor cursor = db_r.query("device",
								   new String[] {"_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd",
												  "event_notification", "camera_channel", "snapshot", "ask_format_sdcard"},
								   null, null, null, null, "_id LIMIT 16");
		for (; cursor.moveToNext();) {
			String db_dev_uid = cursor.getString(2);
			
			if (uid.equalsIgnoreCase(db_dev_uid)) {
				ret = true;
				break;				
			}
		}
		cursor.close();
		db_r.close();
		
		return ret;
	}
    
    /**
     * Uses the same 16-row scan as isUIDExist but returns column 12 of the projection, dev_type,
     * for the first matching uid, or 0 when no row matches.
     */
    public int getDevType(Context context ,String uid)
	{
    	int ret = 0;
		DatabaseManager databaseManager = new DatabaseManager(context);
		SQLiteDatabase db_r = databaseManager.getReadableDatabase();
		Cursor cursor = db_r.query("device",
								   new String[] {"_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd",
												  "event_notification", "camera_channel", "snapshot", "ask_format_sdcard", "audioformat",
												  "dev_type", "debug_mode", "notification_mode"},
								   null, null, null, null, "_id LIMIT 16");
		for (; cursor.moveToNext();) {
			String db_dev_uid = cursor.getString(2);
			
			if (uid.equalsIgnoreCase(db_dev_uid)) {
				ret = cursor.getInt(12);
				break;				
			}
		}
		cursor.close();
		db_r.close();
		
		return ret;
	}

    /**
     * Reads the alarm fields from customContentString, or, when that is null, from the
     * custom_content object inside message. A missing uid, alert, event_type or event_time key, or
     * text that is not JSON, throws JSONException, which is caught and logged, so no notification
     * appears.
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
    	
        Log.d(logTag, "onMessage: message=\"" + message + "\"; customContentString=" + customContentString);
        
        try {
        	
        	JSONObject jb = null;
        	if(customContentString == null){
        		jb = new JSONObject(message).getJSONObject("custom_content");
        	}
        	else
            {
				jb = new JSONObject(customContentString);
            }
            
            
			String uid = jb.getString("uid");
			String alert = jb.getString("alert");
			String event_type = jb.getString("event_type");
			// event_time is read only to require its presence; its value is discarded.
			jb.getString("event_time");
			
			boolean isExitsUID = isUIDExist(context,uid);
			Debug_Log.d(logTag, "isExitsUID = " + isExitsUID);
			if(isExitsUID == false){
				// the device is no longer stored locally, so stop its pushes
				BaiduPush.unmapping(context, uid);
			}else{
				// MSG is needed only for a known device; if it is absent the JSONException skips
				// the notification.
				String event = jb.getString("MSG");
				Log.d(logTag, "event =" + event);
				
				showPushNotification(context, uid, alert, event_type, event);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Debug_Log.d(logTag,"---"+e.getMessage());
		}
        
    }
    
    /**
     * Prefers customContent and falls back to description; showNotification then needs a JSON
     * object with a uid in whichever string is chosen.
     */
    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContent) {
    	Log.d(logTag, "onNotificationArrived: title=\"" + title + "\"; description=\"" + description +
                "\"; customContent=" + customContent);
        if (customContent == null) {
            showNotification(context, description);
        } else {
            showNotification(context, customContent);
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContent) {
        Log.d(logTag, "onNotificationClicked: title=\"" + title + "\"; description=\"" + description +
    			"\"; customContent=" + customContent);
        
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
    	Log.d(logTag, "onSetTags: errorCode=" + errorCode + "; successTags=" + successTags +
                "; failTags=" + failTags + "; requestId=" + requestId);
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
    	Log.d(logTag, "onDelTags: errorCode=" + errorCode + "; successTags=" + successTags +
                "; failTags=" + failTags + "; requestId=" + requestId);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
    	Log.d(logTag, "onListTags: errorCode=" + errorCode + "; tags=" + tags);
    }

    /**
     * Builds a notification only when msg is non-empty JSON with a non-null uid; otherwise it
     * returns without one or logs the parse error. The text is Warning:alert(UID) with the uid
     * upper-cased, so uid ab12 and alert Motion give Warning:Motion(AB12). Tapping it opens
     * NewMultiViewActivity with action notification in its extras.
     */
    public static void showNotification(Context context, String msg) {
        String str = null;
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                if (!jsonObject.isNull("uid")) {
                    String uid = jsonObject.getString("uid");
                    String alert = jsonObject.getString("alert");
                    String event_type = jsonObject.getString("event_type");
                    String msgTitle = null;
                    if (msgTitle != null) {
                        str = msgTitle + " Warning:" + alert + "!";
                    } else {
                        uid = uid.toUpperCase();
                        str = "Warning:" + alert + "(" + uid + ")";
                    }

                    Log.d(logTag, "showNotification: msg=\"" + str + "\"");
                    Intent intent = new Intent(context, NewMultiViewActivity.class);
                    
                    Bundle bundle = new Bundle();
                    bundle.putString("name", msgTitle);
                    bundle.putString("dev_uid", uid);
                    bundle.putString("event_type", event_type);
                    bundle.putString("action", "notification");
                    intent.putExtras(bundle);
                    
                    // With SINGLE_TOP, an existing NewMultiViewActivity at the top of the stack
                    // receives the intent instead of a new instance being started.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Both notification methods use request code 0 and the same activity class, so
                    // they share one PendingIntent, and FLAG_UPDATE_CURRENT makes the latest
                    // extras replace earlier ones.
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    int iconResId = com.tutk.kalay.R.drawable.ic_launcher_s;
                    
                    Notification.Builder builder = new Notification.Builder(context)
                    		.setContentIntent(pIntent)
                    		.setSmallIcon(iconResId)
                    		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.tutk.kalay.R.drawable.ic_launcher_l))
                    		.setAutoCancel(true)
                    		.setDefaults(Notification.DEFAULT_ALL)
                    		.setTicker(str)
                    		.setContentTitle(context.getText(R.string.app_name))
                    		.setContentText(str);
					
                    Notification notification = null;

                    // Notification.Builder.build was added in API 16, so older releases use
                    // getNotification.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    	notification = builder.getNotification();
					} else {
						notification = builder.build();
					}

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 0 makes each new notification from this method replace the previous one.
                    manager.notify(0, notification);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows an alarm for a stored device with the alert text as ticker and content; on Lollipop
     * and later it sets an accent colour and a white small icon. Sound, vibration and lights are
     * all on unless that camera is live on the alarm's channel, in which case only lights remain.
     * Any exception, including a non-numeric channel prefix, is printed and the alarm is not
     * shown.
     */
    private void showPushNotification(Context mContext, String uid, String title,
                                      String event_type, String event){
        try{
            Debug_Log.d(logTag, "baidu push");

            NotificationManager mNoticeMgr = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Bundle bundle = new Bundle();
            
            bundle.putString("dev_uid", uid);
            bundle.putString("event_type", event_type);
            bundle.putString("event", event);

            Intent intent = new Intent(mContext, NewMultiViewActivity.class);
            intent.putExtras(bundle);
            // CLEAR_TOP finishes activities above an existing NewMultiViewActivity so the tap
            // returns to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mPendIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(mContext);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(0xFF2A3548);
				builder.setSmallIcon(com.tutk.kalay.R.drawable.ic_push_white_s).setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), com.tutk.kalay.R.drawable.ic_launcher_l));
			}	else {
				builder.setSmallIcon(com.tutk.kalay.R.drawable.ic_launcher_s).setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), com.tutk.kalay.R.drawable.ic_launcher_l));
			}
			
			builder.setContentIntent(mPendIntent)
				.setTicker(title).setAutoCancel(true)
				.setContentTitle(mContext.getText(R.string.app_name))
				.setContentText(title)
				.setFullScreenIntent(null, true);
			// build() exists only from API 16, as in showNotification
			Notification notify = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? builder.getNotification() : builder.build();

            try{
                notify.defaults = Notification.DEFAULT_ALL;

                // the first two characters of the event carry the channel
                int iChannel = 0;
                if (event.length() >= 2) {
					// Event 03motion gives channel 3; an event shorter than two characters keeps
					// channel 0, and a non-digit prefix throws NumberFormatException, which the
					// inner catch logs before notify is reached.
					iChannel = Integer.valueOf(event.substring(0, 2));
				}
                
                // only flash the light when the channel is already being watched live
                for (MyCamera camera : NewMultiViewActivity.CameraList) {
                    Debug_Log.d(logTag, "uid = " + camera.mUID + " camera.bIsInLive = " + camera.bIsInLive);
                    if (camera.mUID.equalsIgnoreCase(uid)) {
						if (camera.bIsInLive) {
							if (camera.mInLiveChannel == iChannel) {
								notify.defaults = Notification.DEFAULT_LIGHTS;
							}
						}
						
						// The search ends at the first camera with this uid, whether or not it is
						// live.
						break;
					}
				}
                
                // The foreground state is only logged and does not change the notification.
                Boolean bForeground = isAppInForeground(mContext);
                Debug_Log.d(logTag, "mIsForeground = " + bForeground);
                
                // Id 1 keeps these alarms apart from showNotification's id 0, but each new alarm
                // replaces the previous alarm.
                mNoticeMgr.notify(1, notify);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the package of the top activity in the most recent task with this app's package; a
     * null context or an empty task list gives false.
     */
    private boolean isAppInForeground(final Context context) {  
        if (context != null) {  
            ActivityManager am = (ActivityManager) context  
                    .getSystemService(Context.ACTIVITY_SERVICE);  
  
            String packageName = am.getRunningTasks(1).isEmpty() ? null : am.getRunningTasks(1).get(0).topActivity.getPackageName(); // no task of ours: not in front
            return !TextUtils.isEmpty(packageName) && packageName.equals(context.getPackageName());
        }  
  
        return false;  
    }
}
