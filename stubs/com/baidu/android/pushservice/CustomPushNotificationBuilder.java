/*
 * Stands in for the Baidu push SDK's CustomPushNotificationBuilder (the SDK can't be had here): the
 * look of the notifications the SDK shows itself, a layout with icon, title and text views plus the
 * flags, defaults and icons that InitCamActivity sets. PushManager.setNotificationBuilder keeps it.
 */
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {
    public final int layoutId, layoutIconId, layoutTitleId, layoutTextId;
    public int notificationFlags, notificationDefaults, statusbarIcon, layoutDrawable;

    public CustomPushNotificationBuilder(int layoutId, int layoutIconId, int layoutTitleId, int layoutTextId) {
        this.layoutId = layoutId;
        this.layoutIconId = layoutIconId;
        this.layoutTitleId = layoutTitleId;
        this.layoutTextId = layoutTextId;
    }

    public void setNotificationFlags(int flags) {
        notificationFlags = flags;
    }

    public void setNotificationDefaults(int defaults) {
        notificationDefaults = defaults;
    }

    public void setStatusbarIcon(int icon) {
        statusbarIcon = icon;
    }

    public void setLayoutDrawable(int drawable) {
        layoutDrawable = drawable;
    }
}
