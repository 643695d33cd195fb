/*
 * Posts a notification that opens MainActivity when tapped, using a notification channel on
 * Android O and later and NotificationCompat before that. The channel is registered just before
 * notify, and the notification id decides whether an earlier notification is replaced.
 */
package com.obrerix.hicamera.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obrerix.hicamera.MainActivity;
import com.obrerix.hicamera.R;

public class NotificationHelper
{
    private static final String CHANNEL_ID = "channel_id";
    public static final String CHANEL_NAME = "chanel_name";

    /**
     * TargetApi only silences lint for the O-only calls; each of them sits behind an SDK_INT
     * check, so notificationChannel stays null on older versions and is not used there.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void show(Context context, int notificationId, long when, String ticker, String msg)
    {
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationChannel = new NotificationChannel(CHANNEL_ID, CHANEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(false);
        }
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which each call updates instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // ticker becomes the title and msg the body, while the status-bar ticker text is
            // fixed.
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
            notification = builder.setContentTitle(ticker)  //通知栏标题
                    .setContentText(msg)    //通知简介
                    .setWhen(System.currentTimeMillis())        //通知产生的时间，会在通知信息里显示
                    .setContentIntent(pendingIntent)    //设置通知点击事件
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_small)      // 通知图标
                    .setColor(Color.parseColor("#FEDA26"))

                    .setTicker("JHCamera")      // 通知时在状态栏显示的内容
                    .build();
        }
        else
        {
            // On versions before O the channel id given to NotificationCompat is ignored.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            notification = builder.setContentTitle(ticker)  //通知栏标题
                    .setContentText(msg)    //通知简介
                    .setWhen(System.currentTimeMillis())        //通知产生的时间，会在通知信息里显示
                    .setContentIntent(pendingIntent)    //设置通知点击事件
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_small)      // 通知图标
                    .setColor(Color.parseColor("#FEDA26"))
                    .setTicker("JHCamera")      // 通知时在状态栏显示的内容
                    .build();
        }


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Called on every show; creating a channel whose id already exists does not reset its
            // importance or other settings the user has changed.
            manager.createNotificationChannel(notificationChannel);
        }
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        manager.notify(notificationId, notification);
    }
}
