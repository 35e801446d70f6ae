/*
 * On the boot-completed broadcast, opens the looping video activity in a new task; other actions
 * are ignored and a null intent is only logged.
 */
package com.samsung.rmode.codina.screensaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private final static String TAG = "EventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onReceive null intent");
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // That activity starts the screen-off service in turn, so boot brings the whole loop
            // up.
            Intent i = new Intent(context, VideoPlayerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
