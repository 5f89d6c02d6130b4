/*
 * A started service that promotes itself to the foreground with a low-importance notification and
 * runs one worker thread, which logs a growing count about once per second. Each start request
 * starts the worker, registers the channel, shows the notification and asks to be recreated if
 * killed; onDestroy clears the shared volatile flag, which the worker loop checks.
 */
package com.prinodex.metaplugin.useless;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.prinodex.metaplugin.common.DebugTools;

public class BackgroundService extends Service {

    private static final int NOTIFICATION_ID = 123;

    public static final String[] requiredPermissions = {
            "android.permission.WAKE_LOCK",
            "android.permission.FOREGROUND_SERVICE"
    };


    Thread thread;
    /**
     * Volatile so the worker sees the change made by stop() on the main thread.
     */
    volatile boolean run = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service runs only through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setContentTitle("新消息")
                .setContentText("这是一条定时任务");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must equal the channel id created below, or the notification has no channel on API
            // 26 and later.
            builder.setChannelId("notification_id");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //需要创建 NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Re-creating an existing channel is a no-op, so repeated starts are harmless.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        //前台服务通知：startForeground()
        startForeground(1997, builder.build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public void start() {
        // a repeated or sticky start keeps the one worker that runs already
        if (run) return;
        run = true;
        thread = new Thread(this::task);
        thread.start();
    }

    public void stop() {
        // The thread is not interrupted, so it ends after its current sleep, up to one second
        // later.
        run = false;
    }

    private void task() {
        int i = 0;
        while (run) {
            // Each pass sleeps 1000 ms, so i approximates seconds since start.
            i++;
            log("[BackgroundService] has run " + i + " seconds");

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                log("[" + DebugTools.__Method__() + "] " + e);
            }
        }
    }

    private void log(String txt) {
        DebugTools.log(txt);
    }

}
