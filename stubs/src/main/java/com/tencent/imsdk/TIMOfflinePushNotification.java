/**
 * Stand-in for the Tencent IM SDK offline-push notification: made by TIMManager from a message
 * that arrives while the app is in the background; doNotify posts it as an Android notification
 * that opens the app.
 */
package com.tencent.imsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * getGroupReceiveMsgOpt gives receive-and-notify for every message in this stub, even from a group
 * set to another option, where the SDK answers that group's own setting.
 */
public class TIMOfflinePushNotification {
    private static final String CHANNEL_ID = "tim_offline_push";

    private final String title;
    private final String content;
    private final byte[] ext;
    private final int notifyId;

    TIMOfflinePushNotification(TIMMessage msg) {
        TIMConversation conversation = msg.getConversation();
        title = conversation.type == TIMConversationType.C2C ? msg.getSender() : conversation.peer;
        TIMMessageOfflinePushSettings settings = msg.getOfflinePushSettings();
        String text = settings != null ? settings.getDescr() : null;
        for (int i = 0; text == null && i < msg.getElementCount(); i++) {
            TIMElem elem = msg.getElement(i);
            text = elem instanceof TIMTextElem ? ((TIMTextElem) elem).getText() : "[图片]";
        }
        content = text == null ? "" : text;
        ext = settings != null ? settings.getExt() : new byte[0];
        notifyId = (conversation.type + "/" + conversation.peer).hashCode();
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public byte[] getExt() {
        return ext;
    }

    /** A C2C message or a group with default options: receive and notify. */
    public TIMGroupReceiveMessageOpt getGroupReceiveMsgOpt() {
        return TIMGroupReceiveMessageOpt.ReceiveAndNotify;
    }

    public void doNotify(Context context, int iconRes) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "IM", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(iconRes).setContentTitle(title).setContentText(content).setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notifyId, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(notifyId, builder.build());
    }
}
