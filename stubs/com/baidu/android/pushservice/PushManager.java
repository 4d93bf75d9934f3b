/*
 * Stands in for the Baidu push SDK's PushManager (the SDK and its cloud can't be had here). A plain
 * in-process stand-in: startWork binds this install at once, making up an app id from the API key
 * and a new user id and channel id, and broadcasts the bind result to the app's PushMessageReceiver
 * (onBind); stopWork broadcasts an unbind result (onUnbind). setNotificationBuilder keeps the
 * builder under its id.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.util.Random;

public class PushManager {
    private static final Random random = new Random();
    private static final SparseArray<CustomPushNotificationBuilder> builders = new SparseArray<CustomPushNotificationBuilder>();

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent intent = result(context, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, Integer.toString(apiKey.hashCode() & 0x7fffffff));
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, Long.toString(random.nextLong() & Long.MAX_VALUE));
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, Long.toString(random.nextLong() & Long.MAX_VALUE));
        context.sendBroadcast(intent);
    }

    public static void stopWork(Context context) {
        context.sendBroadcast(result(context, PushMessageReceiver.METHOD_UNBIND));
    }

    public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
        builders.put(id, builder);
    }

    private static Intent result(Context context, String method) {
        return new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_METHOD, method)
                .putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0)
                .putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, Integer.toString(random.nextInt(Integer.MAX_VALUE)));
    }
}
