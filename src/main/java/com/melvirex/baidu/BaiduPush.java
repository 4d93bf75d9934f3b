/*
 * Builds query URLs for the push server and passes each to a TPNSTask, adding the device uid as a
 * second argument for per-device commands. register announces this phone with its Baidu token.
 * mapping and unmapping subscribe the phone to one device or unsubscribe it. syncMapping and
 * unmappingAll replace the whole device list through mapsync. register reads BAIDU_USERID and
 * BAIDU_CHANNELID, which BaiduPushMessageReceiver.onBind sets just before calling it.
 */
package com.melvirex.baidu;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tutk.kalay.DeviceInfo;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPush {

    public static final String BAIDU_PUSH_API_KEY       = "YOUR_BAIDU_PUSH_API_KEY";
    public static final String BAIDU_PUSH_SECRET_KEY    = "YOUR_BAIDU_PUSH_SECRET_KEY";

    private static final String logTag                  = BaiduPush.class.getSimpleName();
    public static String BAIDU_APPID                    = "YOUR_BAIDU_APPID";
    /**
     * Null until BaiduPushMessageReceiver.onBind succeeds; StringBuilder appends a null String as
     * the text null, so register called earlier sends null@null as its token.
     */
    public static String BAIDU_USERID                   = null;
    public static String BAIDU_CHANNELID                = null;
    public static boolean mBindBaidu = false;


    public static void register(Context context) {
        StringBuilder url = new StringBuilder();
        // The token joins the Baidu user id and channel id with an at sign, so user 12 and channel
        // 34 give token=12@34.
        url.append(TPNSManager.URL)
            .append("cmd=client&os=baidu")
            .append("&appid=").append(BAIDU_APPID)
            .append("&udid=").append(TPNSManager.getUDID(context))
            .append("&lang=").append(TPNSManager.getLanguage())
            .append("&token=").append(BAIDU_USERID).append("@").append(BAIDU_CHANNELID)
            .append("&dev=0");
        // The second TPNSTask argument identifies the command sent: 0 for register, 1 for mapping,
        // 2 for rm_mapping and 3 for mapsync.
        new TPNSTask(context, 0).execute(url.toString());
    }
  
    public static void mapping(Context context, String uid) {
        StringBuilder url = new StringBuilder();
        url.append(TPNSManager.URL)
            .append("cmd=mapping&os=baidu")
            .append("&appid=").append(BAIDU_APPID)
            .append("&udid=").append(TPNSManager.getUDID(context))
            .append("&uid=").append(uid)
            .append("&interval=").append("0");
        new TPNSTask(context, 1).execute(url.toString(), uid);
    }
    
    public static void unmapping(Context context, String uid) {
        StringBuilder url = new StringBuilder();
        url.append(TPNSManager.URL)
            .append("cmd=rm_mapping&os=baidu")
            .append("&appid=").append(BAIDU_APPID)
            .append("&udid=").append(TPNSManager.getUDID(context))
            .append("&uid=").append(uid);
        new TPNSTask(context, 2).execute(url.toString(), uid);
    }
    
    public static void syncMapping(Context context) {
        try {
            // Only devices with NotificationMode 1 enter the list, so devices A (mode 1) and B
            // (mode 0) give [{"uid":"A"}]; with none it stays [] and the server gets an empty map.
            JSONArray jsonArray = new JSONArray();
            for (DeviceInfo devInfo : NewMultiViewActivity.DeviceList) {
                if (devInfo.NotificationMode == 1) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uid", devInfo.UID);
                    jsonArray.put(jsonObject);
                }
            }
            
            Log.i(logTag, "jsonArray = " + jsonArray.toString());
            // NO_WRAP keeps the Base64 text on one line, since a line break would end up inside
            // the query string.
            String base64Map = Base64.encodeToString(jsonArray.toString().getBytes(), Base64.NO_WRAP);
            StringBuilder url = new StringBuilder();
            url.append(TPNSManager.URL)
                .append("cmd=mapsync&os=baidu")
                .append("&appid=").append(BAIDU_APPID)
                .append("&udid=").append(TPNSManager.getUDID(context))
                .append("&map=").append(URLEncoder.encode(base64Map, "UTF-8"));
            Log.i(logTag, "syncMapping: " + url.toString());
            new TPNSTask(context, 3).execute(url.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    public static void unmappingAll(Context context) {
        for (MyCamera myCamera : NewMultiViewActivity.CameraList) {
            BaiduPush.unmapping(context, myCamera.getUID());
        }
        
        // an empty map clears all mappings on the server
        JSONArray jsonArray = new JSONArray();
        String base64Map = Base64.encodeToString(jsonArray.toString().getBytes(), Base64.NO_WRAP);
        StringBuilder url = new StringBuilder();
        url.append(TPNSManager.URL)
            .append("cmd=mapsync&os=baidu")
            .append("&appid=").append(BAIDU_APPID)
            .append("&udid=").append(TPNSManager.getUDID(context))
            .append("&map=").append(base64Map)
            .append("&interval=").append("0");
        Log.i(logTag, "unmappingAll: " + url.toString());
        new TPNSTask(context, 3).execute(url.toString());
    }
}
