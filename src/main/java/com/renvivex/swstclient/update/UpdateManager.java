package com.renvivex.swstclient.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.UpdateDialogHandler;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;
import com.tencent.bugly.beta.upgrade.UpgradeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's update over Bugly's upgrade module: check, download with pause and resume, install.
 * MyApplication makes this Beta's upgrade listener before Bugly starts. Beta may answer on its own
 * threads, so everything is passed on to the screens on the main thread. A check that fails
 * reports nothing; the screen's own timeout covers it.
 */
public class UpdateManager implements UpgradeListener, DownloadListener {

    public enum UpdateState {
        NORMAL, ERROR, COMPLETE, DOWNLOADING, PAUSED
    }

    /** The answer to a check. */
    public interface UpdateCallback {
        void onUpgradeFound(UpgradeInfo info);

        void onNoUpgrade();
    }

    /** The end of a download. */
    public interface UpdateListener {
        void onUpgradeFinished();

        void onDownloadFailed();
    }

    private static final UpdateManager INSTANCE = new UpdateManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadListener> downloadListeners = new CopyOnWriteArrayList<>();
    private volatile UpdateState state = UpdateState.NORMAL;
    private volatile UpgradeInfo upgradeInfo;
    private UpdateCallback updateCallback;
    private UpdateListener updateListener;

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    public void checkUpdate(boolean manual, boolean silent) {
        Beta.checkUpgrade(manual, silent);
    }

    /**
     * Hooks this manager to the download task Beta made for the version found; notify also
     * shows Beta's progress notification.
     */
    public void prepareDownload(boolean notify) {
        Beta.registerDownloadListener(this);
        DownloadTask task = Beta.getStrategyTask();
        if (task != null) {
            task.setNeededNotify(notify);
        }
    }

    /** Starts the download, or goes on with a paused one from what is saved. */
    public void startDownload(boolean manual) {
        state = UpdateState.DOWNLOADING;
        Beta.startDownload();
    }

    public void pauseDownload() {
        state = UpdateState.PAUSED;
        Beta.cancelDownload();
    }

    public void resetState() {
        state = UpdateState.NORMAL;
    }

    public UpdateState getState() {
        return state;
    }

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setUpdateCallback(UpdateCallback callback) {
        updateCallback = callback;
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void addDownloadListener(DownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void removeDownloadListener(DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    /** Hands the downloaded APK to the system installer. */
    public void installUpdate(Context context) {
        DownloadTask task = Beta.getStrategyTask();
        if (task != null && task.getStatus() == DownloadTask.COMPLETE) {
            Beta.installApk(task.getSaveFile());
        }
    }

    @Override
    public void onUpgrade(int ret, final UpgradeInfo info, boolean manual, boolean silent) {
        if (info != null) {
            upgradeInfo = info;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (updateCallback != null) {
                        updateCallback.onUpgradeFound(info);
                    }
                }
            });
        } else if (ret == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (updateCallback != null) {
                        updateCallback.onNoUpgrade();
                    }
                }
            });
        }
    }

    @Override
    public void onReceive(final DownloadTask task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : downloadListeners) {
                    listener.onReceive(task);
                }
            }
        });
    }

    /** Besides the screens' listeners, any started screen offers the install (UpdateDialogHandler). */
    @Override
    public void onCompleted(final DownloadTask task) {
        state = UpdateState.COMPLETE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : downloadListeners) {
                    listener.onCompleted(task);
                }
                if (updateListener != null) {
                    updateListener.onUpgradeFinished();
                }
            }
        });
        if (upgradeInfo != null) {
            EventBus.getInstance().post(new EventMessage(UpdateDialogHandler.ACTION_SHOW_UPDATE_DIALOG), upgradeInfo);
        }
    }

    @Override
    public void onFailed(final DownloadTask task, final int code, final String extMsg) {
        state = UpdateState.ERROR;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : downloadListeners) {
                    listener.onFailed(task, code, extMsg);
                }
                if (updateListener != null) {
                    updateListener.onDownloadFailed();
                }
            }
        });
    }
}
