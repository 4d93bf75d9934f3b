/*
 * Drives the push flow end to end in Robolectric against a local TPNSServer. Storing a device and
 * starting the device list makes the app register the phone and map the stored UID, and setup
 * waits for that. The tests then check the registered token and mapping, and switch notifications
 * off and on from the settings screen. They also check that a push broadcast posts a notification
 * that opens the device, while a push for a UID the app does not store gets that UID unmapped.
 */
package com.melvirex.baidu;

import static com.melvirex.baidu.TPNSTaskTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.tutk.kalay.ChannelViewActivity;
import com.tutk.kalay.DatabaseManager;
import com.tutk.kalay.DeviceInfo;
import com.tutk.kalay.EditDeviceActivity;
import com.tutk.kalay.InitCamActivity;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.R;
import com.tutk.kalay.push.TPNSManager;
import com.tutk.kalay.push.TPNSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Push: Baidu bind -> TPNS register and mappings, the settings switch, push message -> notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * DVR is the UID stored in the database; GONE is only ever mapped on the server, never stored.
     */
    private static final String DVR = "SIMDVR00000000000001", GONE = "GONE0000000000000009";
    private final Application app = RuntimeEnvironment.getApplication();
    private TPNSServer server;
    private TPNSServer.Phone phone;

    @Before
    public void startAppWithStoredDevice() throws Exception {
        // The app's static device lists, TPNSTask's listener and the server URL are reset so that
        // no earlier test's state carries over.
        InitCamActivity.CameraList.clear();
        InitCamActivity.DeviceList.clear();
        InitCamActivity.AllChannelArrayList.clear();
        TPNSTask.registResponseListener(null);
        // Port 0 lets the server pick a free port, and TPNSManager.URL is pointed at it before the
        // app sends its first request.
        server = TPNSServer.start(0);
        TPNSManager.URL = server.url();
        // The device is stored before NewMultiViewActivity starts, so the list loads it and the
        // app maps it.
        new DatabaseManager(app).addDevice("Shop", DVR, "", "", "admin", "888888", 3, 0, 2);
        Robolectric.buildActivity(NewMultiViewActivity.class).setup();
        String udid = TPNSManager.getUDID(app);
        // Waits until the server knows this phone's UDID and has at least one UID mapped for it.
        // phone keeps that server entry, so the later checks see the server's updates.
        settle(() -> server.phones.containsKey(udid) && !server.phones.get(udid).uids.isEmpty());
        phone = server.phones.get(udid);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void bindRegistersPhoneAndMapsStoredDevices() {
        assertNotNull(BaiduPush.BAIDU_CHANNELID);
        // The registered token is the Baidu user id and channel id joined by "@".
        assertEquals(BaiduPush.BAIDU_USERID + "@" + BaiduPush.BAIDU_CHANNELID, phone.token);
        assertEquals(Collections.singleton(DVR), phone.uids);
    }

    @Test
    public void settingsSwitchUnmapsAndMapsShowingServerAnswer() throws Exception {
        DeviceInfo device = InitCamActivity.DeviceList.get(0);
        // Opens the settings screen with the extras it reads for this device.
        Intent intent = new Intent(app, EditDeviceActivity.class).putExtra("dev_uuid", device.UUID)
                .putExtra("dev_uid", device.UID).putExtra("view_pwd", device.View_Password).putExtra("conn_status", device.Status);
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
        Switch notifications = edit.findViewById(R.id.swNotificationMode);
        TextView progress = edit.findViewById(R.id.progress_txt);
        assertTrue(notifications.isChecked());

        // Switching off unmaps DVR. The progress text reads "processing" until the server answers,
        // which is what settle waits out.
        notifications.performClick();
        settle(() -> !progress.getText().toString().equals(app.getString(R.string.txt_processing)));
        assertEquals(app.getString(R.string.tips_edit_camera_success), progress.getText().toString());
        assertTrue(phone.uids.isEmpty());
        assertFalse(notifications.isChecked());
        assertEquals(0, device.NotificationMode);

        server.phones.clear(); // the server no longer knows this phone, so it refuses the mapping
        // With the phone unknown to the server, switching back on fails: the fail text shows, and
        // both the switch and NotificationMode stay off.
        notifications.performClick();
        settle(() -> !progress.getText().toString().equals(app.getString(R.string.txt_processing)));
        assertEquals(app.getString(R.string.tips_edit_camera_fail), progress.getText().toString());
        assertFalse(notifications.isChecked());
        assertEquals(0, device.NotificationMode);
    }

    @Test
    public void pushForStoredDeviceNotifiesAndOpensItAndUnknownDeviceIsUnmapped() throws Exception {
        // GONE is mapped on the server only, so a push for it names a device the app does not
        // store.
        phone.uids.add(GONE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(message(DVR));
        // The notification is posted with id 1. Replaying its content intent into the device list
        // must start ChannelViewActivity for DVR.
        settle(() -> shadowOf(manager).getNotification(1) != null);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NewMultiViewActivity list = Robolectric.buildActivity(NewMultiViewActivity.class, tap).setup().get();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ChannelViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(DVR, opened.getStringExtra("dev_uid"));

        // A push for GONE must lead the app to remove that mapping, leaving DVR as the only mapped
        // UID.
        app.sendBroadcast(message(GONE));
        settle(() -> !phone.uids.contains(GONE));
        assertEquals(Collections.singleton(DVR), phone.uids);
    }

    /**
     * Builds the broadcast the Baidu receiver handles: the message text plus custom-content JSON
     * naming the device UID and the event.
     */
    private Intent message(String uid) {
        return new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, "Motion")
                .putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, "{\"uid\":\"" + uid
                        + "\",\"alert\":\"Motion\",\"event_type\":\"1\",\"event_time\":\"1700000000\",\"MSG\":\"01 motion\"}");
    }
}
