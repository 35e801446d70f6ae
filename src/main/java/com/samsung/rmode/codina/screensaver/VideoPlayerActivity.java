/*
 * Plays a muted, endlessly looping bundled video full screen over the lock screen and goes home at
 * the first touch. onCreate sets the window flags, registers the activity as the surface callback
 * and starts the screen-off service. Playback starts on its own thread once the surface exists,
 * and ends when the surface is destroyed or the player reports an error. The static isRunning flag
 * is read by the service and by the player thread, and the two synchronized methods keep player
 * creation and release from interleaving.
 */
package com.samsung.rmode.codina.screensaver;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnErrorListener {
    private final static String TAG = "VideoPlayerActivity";

//===========================================================================
    // True if View is running
//===========================================================================
    static boolean isRunning = false;

    private SurfaceView mSurfaceView;

    private SurfaceHolder mSurfaceHolder;

    private MediaPlayer mMediaPlayer;

    /**
     * Keeps a second touch from calling closeVideo again while the activity is finishing.
     */
    private boolean mTouched = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//===========================================================================
        // Show over the keyguard, turn the screen on and keep it on.
//===========================================================================
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.videoplayer);

        mSurfaceView = findViewById(R.id.surface);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);

        // Each create sends a start command; the service registers its receiver only once but
        // reapplies the timeout each time.
        startService(new Intent(this, VideoPlayerService.class));

        mTouched = false; // set flag to false (true when user touched the screen)

        // close if the display reports no size
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics.widthPixels == 0 || metrics.heightPixels == 0) {
            finish();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Set before the thread starts; startMediaPlayer treats it as its go-ahead and
        // releaseMediaPlayer clears it.
        isRunning = true;
        // MediaPlayer.create prepares the resource synchronously, so it runs off the main thread.
        new Thread(new Runnable() {

            public void run() {
                startMediaPlayer();
            }
        }).start();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the player from a surface that is going away and clears isRunning for any
        // pending start thread.
        releaseMediaPlayer();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouched) {
            closeVideo();
            mTouched = true;
        }
        return true;
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError : " + what + " extra : " + extra);
        showToast(getString(R.string.media_player_error));
        releaseMediaPlayer();
        // Returning true marks the error as handled, so no completion callback follows.
        return true;
    }

    private synchronized void startMediaPlayer() {
        if (!isRunning) {
            return; // the surface was destroyed before this thread ran
        }
        // Null if the raw resource cannot be opened or prepared; playback then simply does not
        // start.
        mMediaPlayer = MediaPlayer.create(this, R.raw.videoloop);
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setVolume(0f, 0f);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.start();
    }

    private synchronized void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            // Nulling the field after release makes a later call skip straight to clearing the
            // flag.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isRunning = false;
    }

    private void closeVideo() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        // Finishing after launching home takes the video activity off the back stack.
        finish();
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

}
