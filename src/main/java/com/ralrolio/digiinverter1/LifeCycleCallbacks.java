/*
 * Keeps one app-wide observer of activity lifecycles that manages the device connection in the
 * background. While an activity is resumed and the device given to setConnectedDevice is
 * disconnected, it retries connect every 30 seconds. When an activity pauses and none resumes
 * within CHECK_DELAY, it stops retrying and disconnects. init must run first, because getInstance
 * and get return null before it; pause and resume let callers keep the connection through such a
 * gap.
 */
package com.ralrolio.digiinverter1;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.ralrolio.digiinverter1.module.Device;

/**
 * Help to «LIFE-CYCLE» of application.
 */
public class LifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * A switch between activities resumes the next one within this window, so isForeground is true
     * again when the check runs and the device stays connected.
     */
    public static final long CHECK_DELAY = 500;
    private static LifeCycleCallbacks instance;
    /**
     * Created in the constructor, so it runs on the thread that calls init, which is
     * Application.onCreate in ConverterApplication.
     */
    private Handler handler = new Handler();

    private Device mCurrentConnectedDevice;
    /**
     * While the current device is disconnected, try to reconnect every 30 seconds.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentConnectedDevice != null && !mCurrentConnectedDevice.isConnected()) {
                mCurrentConnectedDevice.connect();
                // Reposts only while still disconnected, so the loop ends by itself once connect
                // succeeds or the device is cleared.
                handler.postDelayed(reconnectRunnable, 30000);
            }
        }
    };

    private boolean isForeground = false;
    private boolean isPause = false;

    private LifeCycleCallbacks() {
    }

    public static LifeCycleCallbacks getInstance() {
        return instance;
    }

    public void setConnectedDevice(Device device) {
        this.mCurrentConnectedDevice = device;
    }

    /**
     * Initiate.
     *
     * @param app application for register activity life-cycle.
     */
    public static void init(Application app) {
        if (instance == null) {
            instance = new LifeCycleCallbacks();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    /**
     * Get instance.
     *
     * @return instance.
     */
    public static LifeCycleCallbacks get() {
        return instance;
    }

    public void pause() {
        isPause = true;
    }

    public void resume() {
        isPause = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityResumed(Activity activity) {
        isForeground = true;
        if (mCurrentConnectedDevice != null && !mCurrentConnectedDevice.isConnected()) {
            // Removing first keeps a single retry chain when several activities resume in turn.
            handler.removeCallbacks(reconnectRunnable);
            handler.post(reconnectRunnable);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isForeground = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isPause, set through pause(), keeps the device connected even when no activity
                // is in front.
                if (!isForeground && !isPause) {
                    handler.removeCallbacks(reconnectRunnable);
                    if (mCurrentConnectedDevice != null) {
                        mCurrentConnectedDevice.disconnect();
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }
}
