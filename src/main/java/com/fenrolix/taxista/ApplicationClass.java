package com.fenrolix.taxista;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.taximeter.FloatingViewService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Application entry: holds the app-wide instance and flags, and follows the activity lifecycle to
 * know whether the app is in the foreground. Going to the background starts the floating widget
 * (when the driver enabled it); coming back sends "APP_ON_FOREGROUND", which stops it.
 */
public class ApplicationClass extends Application {

    public static FirebaseCrashlytics crashlytics;
    /** True while at least one activity of the app is started. */
    public static boolean isForeground = false;
    public static boolean isLoggedIn = false;
    public static boolean taximeterFromNormalFlow = false;
    public static boolean isServiceInprocess = false;

    private static ApplicationClass instance;

    private int startedActivities = 0;
    private boolean changingConfiguration = false;

    public static ApplicationClass getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        crashlytics = FirebaseCrashlytics.getInstance();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // A restart for a configuration change is not a return from the background.
                if (++startedActivities == 1 && !changingConfiguration) {
                    onAppForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                changingConfiguration = activity.isChangingConfigurations();
                if (--startedActivities == 0 && !changingConfiguration) {
                    onAppBackground();
                }
            }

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
        });
    }

    private void onAppForeground() {
        isForeground = true;
        sendBroadcast(new Intent(Tags.BROADCAST_APP_FOREGROUND).setPackage(getPackageName()));
    }

    private void onAppBackground() {
        isForeground = false;
        SessionManager sessionManager = SessionManager.getInstance(this);
        // "Service only" shows the widget only while a service is in progress.
        if (isLoggedIn && sessionManager.isWidgetOn()
                && (!sessionManager.isWidgetOnServiceOnly() || ValoresEstaticos.IN_SERVICE)) {
            try {
                startService(new Intent(this, FloatingViewService.class));
            } catch (IllegalStateException e) {
                // Android 8+ refuses background service starts when the app is no longer allowed.
                Log.e("ApplicationClass", e.getMessage());
            }
        }
    }
}
