/*
 * Runs sticky in the background, listening for the screen turning off and then bringing the video
 * activity to the front. Each start command registers the screen-off receiver once, tracked by a
 * static flag, and reapplies the screen timeout. When the activity reports itself running, the
 * receiver also briefly takes a wake lock that wakes the device.
 */
package com.samsung.rmode.codina.screensaver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

//===========================================================================
//VideoPlayerService
/**
* Starts VideoPlay Activity on screen off event.
**/
//===========================================================================

public class VideoPlayerService extends Service {
    private static final String TAG = "VideoPlayerService";

    /**
     * Once registerReceiver has run, this stays true for the life of the process.
     */
    private static boolean isRegistered = false;

    // broadcast receiver for screen off event
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "Null intent");
            } else {
                Log.d(TAG, "onReceive : " + intent.getAction());
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Intent i = new Intent(context, VideoPlayerActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                    // isRunning is true only between surface creation and player release, so this
                    // branch runs only when the video was already showing.
                    if (VideoPlayerActivity.isRunning) {
                        Log.d(TAG, "Video Player Running");
                        PowerManager powerManager = (PowerManager) context
                                .getSystemService(Context.POWER_SERVICE);
                        // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on; the lock is
                        // released at once, leaving the screen to the normal timeout and the
                        // activity's keep-screen-on flag.
                        PowerManager.WakeLock wl = powerManager
                                .newWakeLock(PowerManager.FULL_WAKE_LOCK
                                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                        "tag");
                        wl.acquire();
                        wl.release();
                    }
                }
            }
        }
    };

    @Override
    public synchronized int onStartCommand(Intent intent, int flags,
            int startId) {
        Log.d(TAG, "onStartCommand");
        if (!isRegistered) {
            registerReceiver();
        }
        new SettingsManager(this).apply();

        return START_STICKY;
    }

    private void registerReceiver() {
        Log.d(TAG, "registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        // Screen-off broadcasts reach only receivers registered at runtime, hence registration
        // here rather than in the manifest.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(mScreenReceiver, intentFilter);
        isRegistered = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
