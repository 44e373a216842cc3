/*
 * Runs a foreground service that keeps the CPU awake for as long as it exists. onCreate takes a
 * partial wake lock and posts an ongoing notification whose tap opens EzChannelActivity. onDestroy
 * releases the lock and removes that notification. The service refuses binding, so it is
 * controlled only by starting and stopping it.
 */
package com.teltetix.warpprism.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.activities.EzChannelActivity;

public class EzMediaPlayerService extends Service {
    /**
     * Held from onCreate until onDestroy; null means no lock is held.
     */
    private PowerManager.WakeLock wakeLock = null;

    public EzMediaPlayerService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives bindService callers no interface, so the service can only be
        // started.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("EzMediaPlayerService", "onDestroy");

        if (wakeLock == null) {
            PowerManager p = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off;
            // "MediaService" is the tag the system reports for this lock.
            wakeLock = p.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaService");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }

        // Display a notification about us starting.  We put an icon in the status bar.
        startForeground(R.string.ez_media_player_service_started, createNotification());
    }

    private Notification createNotification() {
        Intent resultIntent = new Intent(this, EzChannelActivity.class);
        // Tapping the notification launches EzChannelActivity through this intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_play_circle_outline_white_disabled)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(getText(R.string.ez_media_player_service_title))
                .setContentText(getText(R.string.ez_media_player_service_content))
                .setContentIntent(resultPendingIntent)
                .build();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("EzMediaPlayerService", "Received start id " + startId + ": " + intent);
        // Not sticky: the system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
        Log.d("EzMediaPlayerService", "onDestroy");

        // Checking for null covers the case where newWakeLock gave nothing in onCreate, and
        // clearing the field records that the lock is gone.
        if ( wakeLock != null ) {
            wakeLock.release();
            wakeLock = null;
        }
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }
}
