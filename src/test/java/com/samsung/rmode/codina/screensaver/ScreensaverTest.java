/*
 * Robolectric tests that drive the boot receiver, the video activity and the service through fake
 * surfaces, a shadow media player and broadcasts. launch builds the activity from the launcher
 * intent, and play adds a fire of surfaceCreated and then polls until a background player thread
 * is playing. startService resets a static registration flag so each test starts unregistered, and
 * broadcast idles the main looper so receivers have run before assertions. The tests share state
 * through mPlayer and the static VideoPlayerActivity.isRunning flag, which several tests set or
 * check directly.
 */
package com.samsung.rmode.codina.screensaver;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {
    /**
     * ShadowMediaPlayer keys media info and injected exceptions by data source, so this resource
     * URI is the key under which the tests register durations and failures.
     */
    private static final DataSource VIDEO = DataSource.toDataSource(
            "android.resource://com.samsung.rmode.codina.screensaver/" + R.raw.videoloop);

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Written by the create listener on the player thread and read by the polling loops on the
     * test thread, so it is volatile to make the write visible.
     */
    private volatile MediaPlayer mPlayer;

    // Launches the activity the way the launcher icon does.
    private ActivityController<VideoPlayerActivity> launch() {
        // The launch intent from the package manager carries CATEGORY_LAUNCHER, which a later test
        // asserts on.
        return Robolectric.buildActivity(VideoPlayerActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
    }

    /**
     * Robolectric creates no real surface, so tests fire the holder's callbacks by hand through
     * this fake holder.
     */
    private ShadowSurfaceView.FakeSurfaceHolder holder(VideoPlayerActivity activity) {
        return shadowOf((SurfaceView) activity.findViewById(R.id.surface)).getFakeSurfaceHolder();
    }

    // Creates the surface and waits for the player thread to start the video.
    private VideoPlayerActivity play() throws InterruptedException {
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0 ms, so preparing
        // completes at once.
        ShadowMediaPlayer.addMediaInfo(VIDEO, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            mPlayer = player;
            // Starting at full volume means a zero volume sum later can only come from the
            // activity muting the player.
            player.setVolume(1f, 1f); // a new player plays aloud
        });
        VideoPlayerActivity activity = launch().setup().get();
        // Assumes the first registered callback is the activity itself, as the later direct calls
        // on the activity do.
        holder(activity).getCallbacks().iterator().next().surfaceCreated(holder(activity));
        // Polls for at most 500 × 10 ms = 5 s and returns regardless, leaving the caller's
        // assertions to report a player that never started.
        for (int i = 0; i < 500 && (mPlayer == null || !mPlayer.isPlaying()); i++) {
            Thread.sleep(10);
        }
        return activity;
    }

    private void assertPlayerStarted(Intent started) {
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Exact equality, not a mask: NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    private VideoPlayerService startService() {
        // The static flag could otherwise carry over from an earlier test and stop the service
        // registering its receiver.
        ReflectionHelpers.setStaticField(VideoPlayerService.class, "isRegistered", false);
        VideoPlayerService service = Robolectric.buildService(VideoPlayerService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        return service;
    }

    private void broadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    //===========================================================================
    // BootReceiver
    //===========================================================================
    @Test
    public void bootStartsPlayer() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertPlayerStarted(shadowOf(mApp).getNextStartedActivity());

        // A direct call with a null intent must start nothing, so only the boot action launches
        // the player.
        new BootReceiver().onReceive(mApp, null);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    //===========================================================================
    // VideoPlayerActivity
    //===========================================================================
    @Test
    public void launchShowsSurfaceOverKeyguardAndStartsService() {
        VideoPlayerActivity activity = launch().setup().get();
        int flags = FLAG_DISMISS_KEYGUARD | FLAG_TURN_SCREEN_ON | FLAG_SHOW_WHEN_LOCKED | FLAG_KEEP_SCREEN_ON;

        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        // The window may carry other flags, so masking checks only that all four are set.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertTrue(activity.findViewById(R.id.surface) instanceof SurfaceView);
        assertEquals(VideoPlayerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void displayWithNoSizeFinishes() {
        ActivityController<VideoPlayerActivity> controller = launch();
        // Setting the width to 0 before create forces the no-size path that must finish the
        // activity.
        controller.get().getResources().getDisplayMetrics().widthPixels = 0;
        assertTrue(controller.create().get().isFinishing());
    }

    @Test
    public void surfacePlaysMutedLoopUntilDestroyed() throws InterruptedException {
        VideoPlayerActivity activity = play();
        ShadowMediaPlayer shadow = shadowOf(mPlayer);
        assertTrue(mPlayer.isPlaying());
        assertTrue(mPlayer.isLooping());
        assertEquals(0f, shadow.getLeftVolume() + shadow.getRightVolume(), 0f);
        assertTrue(VideoPlayerActivity.isRunning);

        // Destroying the surface must release the player, which puts the shadow in END, and clear
        // isRunning.
        holder(activity).getCallbacks().iterator().next().surfaceDestroyed(holder(activity));
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertFalse(VideoPlayerActivity.isRunning);

        // a surface destroyed before the player thread runs leaves no player behind
        mPlayer = null;
        // Holding the activity's monitor keeps both callbacks ahead of any player thread work that
        // synchronizes on the activity.
        synchronized (activity) {
            activity.surfaceCreated(holder(activity));
            activity.surfaceDestroyed(holder(activity));
        }
        // A fixed wait gives a late player thread the chance to create a player; mPlayer stays
        // null only if none was made.
        Thread.sleep(500);
        assertNull(mPlayer);
    }

    @Test
    public void firstTouchGoesHomeAndLaterTouchesDoNothing() {
        VideoPlayerActivity activity = launch().setup().get();
        // Arguments are downTime 0, eventTime 0, ACTION_DOWN, x 1, y 1 and metaState 0.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);

        activity.onTouchEvent(touch);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertTrue(activity.isFinishing());

        // The activity is already finishing, so a repeat touch must not launch home again.
        activity.onTouchEvent(touch);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playerErrorShowsToastAndReleasesPlayer() throws InterruptedException {
        VideoPlayerActivity activity = play();
        // Fires the error listener as a real player would on a playback error.
        shadowOf(mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertEquals(activity.getString(R.string.media_player_error), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayer).getState());
        assertFalse(VideoPlayerActivity.isRunning);

        // a player that cannot be created does not crash the player thread
        Throwable[] crash = new Throwable[1];
        Thread[] thread = new Thread[1];
        // Makes setting this data source throw IOException, so player creation fails on the player
        // thread.
        ShadowMediaPlayer.addException(VIDEO, new IOException());
        // Records the creating thread so the test can join it and know its run has ended.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> thread[0] = Thread.currentThread());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception escaping the player thread would otherwise go unseen by the test; it is
        // captured here, and the handler is restored after the join.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        activity.surfaceCreated(holder(activity));
        for (int i = 0; i < 500 && thread[0] == null; i++) {
            Thread.sleep(10);
        }
        thread[0].join();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(crash[0]);
    }

    //===========================================================================
    // VideoPlayerService
    //===========================================================================
    @Test
    public void serviceSetsTimeoutAndRegistersOneReceiver() throws Exception {
        // A second start with startId 2 must not register a second receiver, which the count of 1
        // below checks.
        startService().onStartCommand(new Intent(), 0, 2);

        // 60000 ms is a 60 s screen-off timeout.
        assertEquals(60000, Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1, shadowOf(mApp).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
    }

    @Test
    public void screenOffStartsPlayerAndWakesItWhileRunning() {
        startService();
        // Marks the player as already running, the case in which screen-off must also wake the
        // device.
        VideoPlayerActivity.isRunning = true;
        broadcast(Intent.ACTION_SCREEN_OFF);

        assertPlayerStarted(shadowOf(mApp).getNextStartedActivity());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // WakeLock has no public getter for its flags, so they are read by reflection.
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        // Held exactly once and no longer held, so the lock was acquired and then released.
        assertFalse(wakeLock.isHeld());

        VideoPlayerActivity.isRunning = false;
        // Clears the latest wake lock so the null check below reflects only the next broadcast.
        ShadowPowerManager.reset();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertPlayerStarted(shadowOf(mApp).getNextStartedActivity());
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // Calling the registered receiver directly with a null intent must start no activity.
        shadowOf(mApp).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).get(0).onReceive(mApp, null);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
