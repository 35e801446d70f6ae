/*
 * Writes a fixed screen-off timeout of 60000 ms, one minute, into system settings; the service
 * calls apply on every start command.
 */
package com.samsung.rmode.codina.screensaver;

import android.content.Context;
import android.provider.Settings;

public class SettingsManager {
    Context mContext;

    SettingsManager(Context context){
        mContext = context;
    }

    public void apply(){
        int time=60000; // screen timeout in ms.
        Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, time);
    }
}
