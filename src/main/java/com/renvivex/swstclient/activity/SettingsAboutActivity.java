package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.BuildConfig;
import com.renvivex.swstclient.action.UpdateDialogHandler;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.update.UpdateManager;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.view.DownloadProgressView;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

/**
 * Registered as the update callback in onCreate, but as the update listener only once a check or
 * download starts.
 */
public class SettingsAboutActivity extends BaseActivity implements View.OnClickListener,
        UpdateManager.UpdateListener, UpdateManager.UpdateCallback {

    private static final String COPYRIGHT_TEXT = "Copyright\u00a92019 Example Tech Co. All Rights Reserved.";
    private DownloadProgressView progressView;
    private TextView hintView;
    private TextView actionButton;
    private TextView protocolView;
    /**
     * Set by the timeout message and cleared when a new check starts; while it is true,
     * onUpgradeFound and onNoUpgrade drop their answers.
     */
    private boolean isTimedOut;
    /**
     * Set on the first download tap and never cleared here; it decides whether the retry button
     * repeats the download or the check.
     */
    private boolean isDownloadRequested;
    /**
     * Created at most once per instance, so repeated registerDownloadListener calls add it to the
     * manager only once.
     */
    private DownloadListener downloadListener;
    /**
     * A check with no answer within 3000 ms is handled as a network error.
     */
    private static final int UPDATE_TIMEOUT_MS = 3000;
    /**
     * Tag action for the check button; with no network it goes straight to the retry state instead
     * of starting a check.
     */
    private Runnable checkClickAction = new Runnable() {

        @Override
        public void run() {
            if (!ScreenUtils.isNetworkAvailable(SettingsAboutActivity.this)) {
                showNetworkError();
                return;
            }
            // The check is requested before the timeout is armed in startCheckingUpdate.
            UpdateManager.getInstance().checkUpdate(true, false);
            startCheckingUpdate();
            registerDownloadListener();
        }
    };
    /**
     * Tag action shared by the first download, resume after pause, and retry after a failed
     * download.
     */
    private Runnable downloadClickAction = new Runnable() {

        @Override
        public void run() {
            if (!ScreenUtils.isNetworkAvailable(SettingsAboutActivity.this)) {
                showNetworkError();
                return;
            }

            // Lets showRedownloadState offer a new download rather than a new check.
            isDownloadRequested = true;
            UpdateManager.getInstance().prepareDownload(true);
            progressView.setVisibility(View.VISIBLE);
            UpdateManager.getInstance().startDownload(true);
            actionButton.setText(R.string.update_pause);
            hintView.setVisibility(View.GONE);
            // The next tap pauses; showPausedState then re-tags the button with
            // downloadClickAction, so the tap after that resumes.
            actionButton.setTag(new Runnable() {
                @Override
                public void run() {
                    showPausedState();
                    UpdateManager.getInstance().pauseDownload();
                }
            });
        }
    };

    /**
     * showRedownloadState sets only the button, the icon and visibility, so the hint text has to
     * be set after it.
     */
    private void showNetworkError() {
        UpdateManager.getInstance().resetState();
        showRedownloadState();
        hintView.setText(R.string.update_netfailed);
    }

    // Message 275 fires when the update check gets no answer in time
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The flag is set first so that an answer arriving after the timeout is ignored; the
            // handler runs on the main looper, so touching views here is allowed.
            if (msg.what == 275) {
                isTimedOut = true;
                showRedownloadState();
                // Overrides the recheck label that showRedownloadState has just set.
                actionButton.setText(R.string.update_redownload);
                hintView.setText(R.string.network_error);
                hintView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Registers as callback before the button is restored from the manager's state, so a download
     * still running on reopen shows pause, and a finished one shows install; with no network, the
     * error state replaces that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_about);
        UpdateManager.getInstance().setUpdateCallback(this);
        initViews();
        applyUpdateState(UpdateManager.getInstance().getState());
        if (!ScreenUtils.isNetworkAvailable(this)) {
            showNetworkError();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Active only from onStart to onStop, so the upgrade dialog appears only while the screen
        // is visible; args[0] must be an UpgradeInfo.
        registerListener(new EventListener() {
            @Override
            public void onEvent(EventMessage action, Object... args) {
                if (action.equals(UpdateDialogHandler.ACTION_SHOW_UPDATE_DIALOG)) {
                    DialogUtils.showUpgradeDialog(((UpgradeInfo) args[0]), SettingsAboutActivity.this);
                    showInstallState();
                }
            }
        }, UpdateDialogHandler.ACTION_SHOW_UPDATE_DIALOG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPagePause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterListener(UpdateDialogHandler.ACTION_SHOW_UPDATE_DIALOG);
    }

    /**
     * Every clickable view is wired to this activity's onClick, which branches on the view id.
     */
    private void initViews() {
        ImageView back = findViewById(R.id.back_imageView);
        back.setOnClickListener(this);
        TextView title = findViewById(R.id.title_textView);
        title.setText(getString(R.string.about));
        TextView versionView = findViewById(R.id.about_version_view);
        // Tapping this view later replaces this label with the version and build hash, dropping
        // the app name.
        String version = getString(R.string.app_name) + " v" + ScreenUtils.getVersionName(this);
        versionView.setText(version);
        versionView.setOnClickListener(this);
        actionButton = findViewById(R.id.about_action_button);
        actionButton.setOnClickListener(this);
        hintView = findViewById(R.id.about_action_hint);
        TextView copyrightView = findViewById(R.id.about_copyright);
        copyrightView.setText(COPYRIGHT_TEXT);
        progressView = findViewById(R.id.about_action_progress);
        protocolView = findViewById(R.id.about_protocol);
        protocolView.setText("\u300a" + getString(R.string.ac_register_easiair_agree) + "\u300b");
        protocolView.setOnClickListener(this);
        TextView softwareCopyRightProtocolView = findViewById(R.id.tv_software_copyright_protocol);
        softwareCopyRightProtocolView.setText("\u300a" + getString(R.string.about_software_copyright) + "\u300b");
        softwareCopyRightProtocolView.setOnClickListener(this);

    }

    /**
     * Sets this activity as update listener on every call, but creates and adds the download
     * listener only on the first.
     */
    private void registerDownloadListener() {
        UpdateManager.getInstance().setUpdateListener(this);
        if (downloadListener == null) {
            downloadListener = new DownloadListener() {
                @Override
                public void onReceive(DownloadTask task) {
                    if (task.getTotalLength() != 0) {
                        // Multiplying before dividing keeps the percentage: 2,500,000 saved of
                        // 10,000,000 gives 250,000,000 / 10,000,000 = 25, where dividing first
                        // would give 0. The zero-length guard above prevents division by zero.
                        progressView.setProgress((int) (task.getSavedLength() * 100 / task.getTotalLength()));
                    }
                }

                @Override
                public void onCompleted(DownloadTask task) {
                    showInstallState();
                }

                @Override
                public void onFailed(DownloadTask task, int code, String extMsg) {
                    showRedownloadState();
                    actionButton.setText(R.string.update_redownload);
                    hintView.setText(R.string.network_error);
                }
            };
            UpdateManager.getInstance().addDownloadListener(downloadListener);
        }
    }

    /**
     * NORMAL and ERROR both start again from the check button.
     */
    private void applyUpdateState(UpdateManager.UpdateState state) {
        switch (state) {
            case NORMAL:
            case ERROR:
                showCheckState();
                break;
            case COMPLETE:
                showInstallState();
                break;
            case DOWNLOADING:
                showDownloadingState();
                break;
            case PAUSED:
                showPausedState();
                break;
        }
    }

    private void showCheckState() {
        actionButton.setText(R.string.update_check);
        actionButton.setEnabled(true);
        actionButton.setTag(checkClickAction);
        hintView.setVisibility(View.GONE);
    }

    /**
     * The button is disabled while checking and is enabled again only by onUpgradeFound or by the
     * timeout's retry state.
     */
    private void startCheckingUpdate() {
        isTimedOut = false;
        actionButton.setText(R.string.about_checking_update);
        actionButton.setEnabled(false);
        hintView.setVisibility(View.GONE);
        timeoutHandler.sendEmptyMessageDelayed(275, UPDATE_TIMEOUT_MS);
    }

    /**
     * Used when the screen opens during a running download; this instance has no download listener
     * yet, so one is registered here.
     */
    private void showDownloadingState() {
        actionButton.setText(R.string.update_pause);
        actionButton.setEnabled(true);
        progressView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.GONE);
        actionButton.setTag(new Runnable() {
            @Override
            public void run() {
                showPausedState();
                UpdateManager.getInstance().pauseDownload();
            }
        });
        registerDownloadListener();
    }

    /**
     * Retry state for failed checks and failed downloads; callers set the hint text afterwards.
     */
    private void showRedownloadState() {
        actionButton.setText(R.string.update_recheck);
        actionButton.setEnabled(true);
        progressView.setVisibility(View.GONE);
        if (isDownloadRequested) {
            actionButton.setTag(downloadClickAction);
        } else {
            actionButton.setTag(checkClickAction);
        }
        showErrorHint();
    }

    /**
     * Registers the listener because a reopened screen can start in this state; a tap resumes
     * through downloadClickAction.
     */
    private void showPausedState() {
        registerDownloadListener();
        hintView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.update_continue);
        actionButton.setTag(downloadClickAction);
    }

    /**
     * setCompoundDrawables draws nothing without bounds, so the icon is given a square of the
     * dimension, and half of that as padding.
     */
    private void showErrorHint() {
        Drawable errorDrawable = getDrawable(R.drawable.about_update_error_hint);
        errorDrawable.setBounds(0, 0,
                getResources().getDimensionPixelSize(R.dimen.about_update_error_icon_size),
                getResources().getDimensionPixelSize(R.dimen.about_update_error_icon_size));
        hintView.setCompoundDrawables(errorDrawable, null, null, null);
        hintView.setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(R.dimen.about_update_error_icon_size) / 2);
        hintView.setVisibility(View.VISIBLE);
    }

    /**
     * Install is started with the application instance rather than this activity; the hint shows
     * the version name from the manager's upgrade info.
     */
    private void showInstallState() {
        actionButton.setText(R.string.about_update_and_install);
        actionButton.setEnabled(true);
        progressView.setVisibility(View.GONE);
        actionButton.setTag(new Runnable() {
            @Override
            public void run() {
                UpdateManager.getInstance().installUpdate(MyApplication.getInstance());
            }
        });
        hintView.setText(getString(R.string.about_update_finish, UpdateManager.getInstance().getUpgradeInfo().versionName));
        hintView.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        // Detaches from the singleton manager so it stops calling back into this activity, and
        // drops any pending timeout.
        timeoutHandler.removeMessages(275);
        UpdateManager.getInstance().removeDownloadListener(downloadListener);
        UpdateManager.getInstance().setUpdateListener(null);
        UpdateManager.getInstance().setUpdateCallback(null);
        super.finish();
    }

    /**
     * Destroyed without finish, as when recreated after a rotation: detached here, before the new
     * instance attaches itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            timeoutHandler.removeMessages(275);
            UpdateManager.getInstance().removeDownloadListener(downloadListener);
            UpdateManager.getInstance().setUpdateListener(null);
            UpdateManager.getInstance().setUpdateCallback(null);
        }
    }

    @Override
    public void onClick(View v) {
        // The click is tracked before the tag runs, while the text still names the step being
        // left.
        switch (v.getId()) {
            case R.id.about_action_button:
                trackButtonClick();
                ((Runnable) actionButton.getTag()).run();
                break;
            case R.id.about_version_view:
                ((TextView) v).setText("v" + ScreenUtils.getVersionName(this) + getVersionTag());
                Analytics.trackEvent("client_settings_about_detail_version");
                break;
            case R.id.back_imageView:
                finish();
                Analytics.trackEvent("client_settings_about_back");
                break;
            case R.id.about_protocol:
                openProtocolPage();
                break;
            case R.id.tv_software_copyright_protocol:
                openCopyrightPage();
                break;
        }
    }

    private void openCopyrightPage() {
        // 打开软件版权政策界面
        Intent intent = new Intent(SettingsAboutActivity.this, BrowserActivity.class);
        intent.putExtra(BrowserActivity.EXTRA_URL, getResources().getString(R.string.software_copyright_url));
        intent.putExtra(BrowserActivity.EXTRA_TITLE, getResources().getString(R.string.about_software_copyright));
        intent.putExtra(BrowserActivity.EXTRA_TITLE_BG, BrowserActivity.TITLE_BG_DARK);
        startActivity(intent);
    }

    private void openProtocolPage() {
        // 打开用户协议界面
        Intent intent = new Intent(SettingsAboutActivity.this, BrowserActivity.class);
        intent.putExtra(BrowserActivity.EXTRA_URL, getResources().getString(R.string.user_protocol_url));
        intent.putExtra(BrowserActivity.EXTRA_TITLE, getResources().getString(R.string.ac_register_easiair_agree));
        intent.putExtra(BrowserActivity.EXTRA_TITLE_BG, BrowserActivity.TITLE_BG_DARK);
        startActivity(intent);
    }

    /**
     * Picks the event by comparing the current button text with string resources; labels such as
     * checking, recheck, install or the upgrade label match none of them, so nothing is tracked.
     */
    private void trackButtonClick() {
        String text = actionButton.getText().toString();
        String eventKey = null;
        if (text.equals(getString(R.string.update_check))) {
            eventKey = "client_settings_about_update";
        } else if (text.equals(getString(R.string.update_redownload))) {
            eventKey = "client_settings_about_download_again";
        } else if (text.equals(getString(R.string.update_pause))) {
            eventKey = "client_settings_about_download_pause";
        } else if (text.equals(getString(R.string.update_continue))) {
            eventKey = "client_settings_about_download_resume";
        }
        if (!TextUtils.isEmpty(eventKey)) {
            Analytics.trackEvent(eventKey);
        }
    }

    private String getVersionTag() {
        return "(" + BuildConfig.GIT_HASH + ")";
    }

    /**
     * Does nothing once the timeout has fired; otherwise it cancels the timeout and turns the
     * button into a download button.
     */
    @Override
    public void onUpgradeFound(final UpgradeInfo info) {
        if (!isTimedOut) {
            timeoutHandler.removeMessages(275);
            final String text = getString(R.string.about_downloading_upgrade, info.versionName);
            final SpannableString spannableString = new SpannableString(text);
            // Text before the first '(' gets the enabled color and the rest the pressed color; for
            // "Download (12MB)" the split is at index 9. With no '(' or a '(' at index 0, plain
            // text is used.
            int colorSpanEndIndex = text.indexOf('(');
            if (colorSpanEndIndex > 0) {
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.about_action_button_enable_color)), 0, colorSpanEndIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.about_action_button_pressed_color)), colorSpanEndIndex, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionButton.setText(spannableString);
            } else {
                actionButton.setText(text);
            }
            actionButton.setEnabled(true);
            actionButton.setTag(downloadClickAction);
            hintView.setText(getString(R.string.update_newtips, info.versionName));
            hintView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Leaves the button disabled with the no-upgrade label.
     */
    @Override
    public void onNoUpgrade() {
        if (!isTimedOut) {
            timeoutHandler.removeMessages(275);
            actionButton.setText(R.string.about_no_upgrade);
            actionButton.setEnabled(false);
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Not guarded by isTimedOut, so a finished download always leads to the install state.
     */
    @Override
    public void onUpgradeFinished() {
        timeoutHandler.removeMessages(275);
        showInstallState();
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.activity_about_top_bar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sends the same event as the back arrow, then is handled normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Analytics.trackEvent("client_settings_about_back");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same result as the download listener's onFailed.
     */
    @Override
    public void onDownloadFailed() {
        showRedownloadState();
        actionButton.setText(R.string.update_redownload);
        hintView.setText(R.string.network_error);
    }


}
