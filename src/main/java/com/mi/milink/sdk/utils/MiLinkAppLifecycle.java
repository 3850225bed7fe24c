/* The app is in the foreground while an activity is started; listeners hear each change. */
package com.mi.milink.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A single shared instance that counts activities started but not yet stopped; init must register
 * it with the Application first, or the count stays 0 and isForeground reports background.
 */
public final class MiLinkAppLifecycle implements Application.ActivityLifecycleCallbacks {
    private static final MiLinkAppLifecycle INSTANCE = new MiLinkAppLifecycle();
    private final CopyOnWriteArraySet<OnAppStatusChangedListener> listeners = new CopyOnWriteArraySet<>();
    private volatile int startedActivities;

    public static MiLinkAppLifecycle get() {
        return INSTANCE;
    }

    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * True while at least one activity is started; before init it is always false.
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    public void registerAppStatusChangedListener(OnAppStatusChangedListener listener) {
        listeners.add(listener);
    }

    public void unregisterAppStatusChangedListener(OnAppStatusChangedListener listener) {
        listeners.remove(listener);
    }

    private void tellListeners(boolean isForeground) {
        // The copy-on-write set iterates over a snapshot, so a listener may unregister itself
        // inside the callback, and adding one listener twice stores it once.
        for (OnAppStatusChangedListener listener : listeners) {
            listener.onAppStatusChanged(isForeground);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the 0 to 1 step notifies; starting a second activity while one is already started
        // sends nothing.
        if (++startedActivities == 1) {
            tellListeners(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the step back to 0 notifies, so stopping one of two started activities sends
        // nothing.
        if (--startedActivities == 0) {
            tellListeners(false);
        }
    }

    /**
     * The remaining callbacks leave the count alone.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
