package com.dorvibex.appstore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

// Posts and cancels the app's notifications; the channel is named by its caller.
class Notif {

    static void post(Context ctx, int id, String channel, String title, String text, PendingIntent tap) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Creating an existing channel again changes nothing, so no check is needed.
        nm.createNotificationChannel(
                new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(id, new Notification.Builder(ctx, channel)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    static void cancel(Context ctx, int id) {
        ctx.getSystemService(NotificationManager.class).cancel(id);
    }
}
