package com.renvivex.swstclient.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.library.authlogin.AuthManager;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.BuildConfig;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.CommonActions;
import com.renvivex.swstclient.action.UpdateDialogHandler;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.transport.CrashLogger;
import com.renvivex.swstclient.transport.LifecycleAdapter;
import com.renvivex.swstclient.update.UpdateManager;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

/**
 * The app's start-up: the logger, the sign-in app link, the handlers every screen relies on and
 * the crash log. The instance is set first, since other classes read it in their static init.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    private static final int LOG_KEEP_DAYS = 7;

    private static MyApplication instance;
    /** Started and not yet stopped activities; none means the app is in the background. */
    private static int startedActivities;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static boolean isInBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Logger.init(this, true, true, LOG_KEEP_DAYS);
        AuthManager.init(this);
        EventBus bus = EventBus.getInstance();
        bus.register(ClassRegistry.class);
        bus.register(UserActionHandler.class);
        bus.register(UpdateDialogHandler.class);
        bus.register(CommonActions.class);
        registerActivityLifecycleCallbacks(new StartedCounter());
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            CrashLogger.saveCrashLog(this, Log.getStackTraceString(error));
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, error);
            }
        });
        // Set before Bugly starts, so its first check is already answered to the app's update flow.
        Beta.upgradeListener = UpdateManager.getInstance();
        Bugly.init(this, getString(R.string.bugly_app_id), BuildConfig.DEBUG);
    }

    private static class StartedCounter extends LifecycleAdapter {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }
    }
}
