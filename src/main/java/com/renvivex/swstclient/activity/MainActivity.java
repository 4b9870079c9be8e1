/*
 * Main client screen: it switches between a connect view and a projection menu and reacts to
 * actions posted on the event bus by the connection layer. onCreate sends a user without a token
 * to the splash screen. Otherwise it registers handler classes and one listener for a fixed list
 * of actions, builds the views and fragments, and starts AppLauncher. A successful connection sets
 * AppConfig's connected flag, starts the connect manager and the music service, and shows the menu
 * after a short delay; a broken or requested disconnect undoes this through onDisconnectAction,
 * which tears down the socket clients and media caches. The connected flag, the control view's tag
 * and the static grant-pending flag are the state these paths share, and finish reverses the
 * registrations unless this instance was not the task root.
 */
package com.renvivex.swstclient.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.quiz.ModeStateChangeMessage;
import com.renvivex.easiair.protocol.screencast.ScreenCastMessage;
import com.renvivex.library.authlogin.AuthApplication;
import com.renvivex.library.authlogin.AuthManager;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.AvController;
import com.renvivex.swstclient.action.CastEventKeys;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.DesktopCastHandler;
import com.renvivex.swstclient.action.EventKeys;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.action.NotificationController;
import com.renvivex.swstclient.action.PinController;
import com.renvivex.swstclient.action.QuizController;
import com.renvivex.swstclient.action.ScreenShareHandler;
import com.renvivex.swstclient.action.UpdateDialogHandler;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.connect.BroadcastClient;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.connect.RemoteDesktopClient;
import com.renvivex.swstclient.connect.VideoClient;
import com.renvivex.swstclient.controller.AnimationController;
import com.renvivex.swstclient.controller.ClientController;
import com.renvivex.swstclient.view.controller.ConnectKeyboardView;
import com.renvivex.swstclient.core.AppLauncher;
import com.renvivex.swstclient.core.ConnectManager;
import com.renvivex.swstclient.helper.LogDialogHelper;
import com.renvivex.swstclient.fragment.ConnectFragment;
import com.renvivex.swstclient.fragment.ProjectionFragment;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.manager.DesktopCastManager;
import com.renvivex.swstclient.manager.DeviceSessionManager;
import com.renvivex.swstclient.manager.FunctionManager;
import com.renvivex.swstclient.media.ResourceManager;
import com.renvivex.swstclient.media.VideoCache;
import com.renvivex.swstclient.util.VideoLoader;
import com.renvivex.swstclient.model.DataStore;
import com.renvivex.swstclient.service.MusicService;
import com.renvivex.swstclient.upload.UploadManager;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogStyles;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.FragmentUtil;
import com.renvivex.swstclient.transport.ImageFolderManager;
import com.renvivex.swstclient.transport.NotificationHelper;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.view.ConnectBGAnimationView;
import com.renvivex.swstclient.view.DeviceIconDrawable;
import com.renvivex.swstclient.view.granted.GrantedPopupWindow;
import com.tencent.bugly.beta.UpgradeInfo;

import java.util.List;

/**
 * MainActivity，主界面，负责功能的入口和提供方式。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        AnimationController.AnimationListener, ConnectFragment.ConnectCallback {

    /**
     * Message code for the delayed menu reveal posted by onConnectSuccess. It is removed in
     * onDisconnectAction and finish so a reveal that is still queued cannot run after teardown.
     */
    private static final int MSG_SHOW_CONNECT_VIEW = 0x123;

    /**
     * Request code sent with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Delay between a successful connection and the menu reveal, in milliseconds.
     */
    private static final long SHOW_DELAY_MS = 500;

    /**
     * Tag values stored on the control view. toggleConnectView and the back key read this tag, not
     * the view's visibility; "hide" means the menu is hidden and the connect view is in front.
     */
    private static final String VIEW_STATE_HIDE = "hide";

    private static final String VIEW_STATE_SHOW = "show";

    /**
     * Bundle keys under which onSaveInstanceState stores the two fragment tags, read back in
     * restoreOrCreateFragments.
     */
    private static String CONNECT_FRAGMENT_TAG = "connect_fragment";

    private static String MENU_FRAGMENT_TAG = "menu_fragment";

    /**
     * Static, so it outlives a recreated activity. It is set when a prompt result reports not
     * handled, and onResume turns it back into the device icon badge.
     */
    private static boolean mGrantPending;

    /**
     * Control that switches between the connect view and the menu. It stays hidden until a
     * connection is made, and its tag holds one of the VIEW_STATE values.
     */
    private ImageView mConnectControlView;

    private ConnectFragment mConnectFragment;

    private FragmentManager mFragmentManager;

    private ProjectionFragment mMenuFragment;

    private GrantedPopupWindow mGrantedGuide;

    private ConnectBGAnimationView mBgAnimationView;

    private ConnectKeyboardView mKeyboardView;

    /**
     * Singleton held from construction on. onConnectSuccess starts it and onDisconnectAction
     * resets it.
     */
    private ConnectManager mConnectManager = ConnectManager.getInstance();

    /**
     * Created without an explicit Looper, so it runs on the thread that constructs the activity,
     * which is the main thread. It handles only the delayed reveal: it makes the control visible
     * and then expands the menu.
     */
    private Handler mShowViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_CONNECT_VIEW:
                    mConnectControlView.setVisibility(View.VISIBLE);
                    showMenuView();
                    break;
            }
        }
    };

    /**
     * Device icon drawable whose badge marks a prompt that was not handled. Cleared by
     * clearGrantFlag.
     */
    private DeviceIconDrawable mDeviceDrawable;

    /**
     * Tag the fragment manager gave the connect fragment. attachFragments refreshes it, and it is
     * saved across recreation so the same fragment instance can be found again.
     */
    private String mConnectFragmentTag;

    /**
     * Partial wake lock created in onCreate but not acquired there. onStop acquires it while
     * connected, and onStart, onDisconnectAction and onDestroy release it.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * False only when onCreate finishes a second, non-root instance, so that its finish leaves the
     * shared connections and registrations alone. finish sets it back to true.
     */
    private boolean mReleaseOnFinish = true;

    private String mMenuFragmentTag;

    private LogDialogHelper mLoggerHelper;

    private ImageView mDeviceImageView;

    /**
     * True from onResume until onStop; a media play error dialog is only shown while it is set.
     */
    private boolean mActivityVisible;

    /**
     * elapsedRealtime recorded at connection success. Zero means no connecting time is waiting to
     * be reported; reportSessionStats reads it and sets it back to zero.
     */
    private long mConnectStartTime;

    /**
     * Kept while it is on screen so that repeated start messages reuse one dialog. The dialog's
     * button sets it to null.
     */
    private Dialog mUpdateReceiverDialog;

    /**
     * Message handed to DesktopCastManager when startDesktopCast opens the desktop cast activity.
     */
    private ScreenCastMessage mPendingCastMessage;

    /**
     * Registered in registerEventHandlers for the listed actions. It dispatches on the action name
     * and casts args[0] to the type that action carries, so a sender must supply that argument in
     * the first position. A null message or action is ignored.
     */
    private EventListener mEventListener = new EventListener() {
        @Override
        public void onEvent(EventMessage msg, Object... args) {
            if (msg == null || msg.getAction() == null) {
                return;
            }
            // Logout finishes the activity, and finish releases sockets, listeners and handler
            // registrations.
            if (isAction(msg, ClientActions.ACTION_LOGOUT)) {
                finish();
            } else if (isAction(msg, ClientActions.ACTION_GRANT_RESULT)) {
                onGrantResult(args);
            } else if (isAction(msg, ClientActions.ACTION_ACCESS_DENIED)) {
                onAccessDenied();
            } else if (isAction(msg, EventKeys.ACTION_PROMPT_RESULT)) {
                onPromptResult(args);
            } else if (isAction(msg, EventKeys.ACTION_SHOW_TOAST)) {
                ToastUtils.show(MainActivity.this, (String) args[0]);
            } else if (isAction(msg, QuizController.startQuiz)) {
                onStartQuiz((ModeStateChangeMessage) args[0]);
            } else if (isAction(msg, QuizController.exitQuiz)) {
                onExitQuiz((ModeStateChangeMessage) args[0]);
            } else if (isAction(msg, ClientActions.ACTION_LOCK_HINT)) {
                // The lock hint only shows a toast while UploadManager reports the locked state;
                // otherwise the event is ignored.
                if (UploadManager.getInstance().isLocked()) {
                    ToastUtils.show(MainActivity.this, getString(R.string.lock_mode_locked_hint));
                }
            } else if (isAction(msg, CastEventKeys.ACTION_START_DESKTOP_CAST_MESSAGE)) {
                onStartDesktopCast((ScreenCastMessage) args[0]);
            } else if (isAction(msg, CastEventKeys.ACTION_STOP_DESKTOP_CAST)) {
                stopDesktopCast();
            } else if (isAction(msg, CastEventKeys.ACTION_START_DESKTOP_CAST)) {
                startDesktopCast();
            } else if (isAction(msg, AvController.SERVER_ERROR)) {
                showMediaPlayError();
            } else if (isAction(msg, DesktopCastHandler.ACTION_START_SCREEN_CAST)) {
                onStartScreenCast((com.renvivex.easiair.protocol.Message) args[0]);
            }else if (isAction(msg, DesktopCastHandler.ACTION_STOP_SCREEN_CAST)) {
                onStopScreenCast((com.renvivex.easiair.protocol.Message) args[0]);
            }
        }
    };

    /**
     * Returns without storing anything unless UploadManager reports capability 13. Otherwise the
     * message is always saved. In the background it is also queued as the pending function, which
     * startFunction in onResume launches. In the foreground QuizActivity opens at once unless
     * FunctionManager is paused, in which case the message is only stored.
     */
    private void onStartQuiz(ModeStateChangeMessage quizMode) {
        Logger.debug(TAG, "onStartQuiz: " + quizMode);
        if (!UploadManager.getInstance().hasCapability(13)) {
            Logger.error(TAG, "onStartQuiz receiver non support");
            return;
        }
        FunctionManager.getInstance().saveQuizMessage(quizMode);
        if (MyApplication.isInBackground()) {
            Logger.debug(TAG, "onStartQuiz on app background");
            FunctionManager.getInstance().saveFunction(quizMode);
        } else if (!FunctionManager.getInstance().isPaused()) {
            Logger.debug(TAG, "QuizActivity.startMe");
            QuizActivity.launch(this, quizMode.getMode(), quizMode.getCount());
        }
    }

    private void onExitQuiz(ModeStateChangeMessage quizMode) {
        Logger.debug(TAG, "onExitQuiz");
        // Clears any pending function saved while in the background. If FunctionManager is paused,
        // the quiz activity is finished.
        FunctionManager.getInstance().saveQuizMessage(quizMode);
        FunctionManager.getInstance().saveFunction(null);
        if (FunctionManager.getInstance().isPaused()) {
            FunctionManager.getInstance().finishQuizActivity();
        }
    }

    /**
     * Ignored completely while UploadManager is locked. Otherwise it follows onStartQuiz: store
     * the message, queue it as the pending function when in the background, or open
     * ScreenCastActivity in the foreground unless FunctionManager is busy.
     */
    private void onStartScreenCast(com.renvivex.easiair.protocol.Message msg) {
        Logger.debug(TAG, "start screenCast");
        if (UploadManager.getInstance().isLocked()) {
            Logger.debug(TAG, "onStartScreenCast return");
            return;
        }
        FunctionManager.getInstance().saveScreenCastMessage(msg);
        if (MyApplication.isInBackground()) {
            Logger.debug(TAG, "start screenCast on app background");
            FunctionManager.getInstance().saveFunction(msg);
        } else if (!FunctionManager.getInstance().isBusy()) {
            Logger.debug(TAG, "screenCast is started");
            ScreenCastActivity.start(this);
        }
    }

    /**
     * Like the start path, this does nothing while UploadManager is locked.
     */
    private void onStopScreenCast(com.renvivex.easiair.protocol.Message msg) {
        Logger.debug(TAG, "onStopScreenCast: " + msg);
        if (UploadManager.getInstance().isLocked()) {
            Logger.debug(TAG, "onStopScreenCast return");
            return;
        }
        // The pending function is cleared before the stop message is stored. If FunctionManager is
        // busy, its screen cast activity is finished.
        FunctionManager.getInstance().saveFunction(null);
        FunctionManager.getInstance().saveScreenCastMessage(msg);

        if (FunctionManager.getInstance().isBusy()) {
            FunctionManager.getInstance().finishScreenCastActivity();
        }
    }

    /**
     * A play error that arrives while the activity is not visible is dropped and no dialog is
     * shown.
     */
    private void showMediaPlayError() {
        if (mActivityVisible) {
            DialogUtils.showTipDialog(this, R.string.media_play_error, createExitPlaybackRunnable());
        }
    }

    @NonNull
    private Runnable createExitPlaybackRunnable() {
        // The dialog's action ends the playback that failed on the display.
        return new Runnable() {
            @Override
            public void run() {
                postEvent(new EventMessage(AvController.ACTION_AV_EXIT));
            }
        };
    }

    /**
     * Opens the desktop cast activity only when DesktopCastManager is not stopped and AppConfig
     * reports a connection; in any other case the event has no effect.
     */
    private void startDesktopCast() {
        if (!DesktopCastManager.getInstance().isStopped()) {
            if (AppConfig.isConnected()) {
                DesktopCastManager.getInstance().startDesktopCastActivity(this, mPendingCastMessage);
            }
        }
    }

    /**
     * Stop requests are dropped while UploadManager is locked, the same as the start requests.
     */
    private void stopDesktopCast() {
        Logger.debug(TAG, "onStopDesktopCast");
        if (UploadManager.getInstance().isLocked()) {
            Logger.debug(TAG, "onStopDesktopCast return");
            return;
        }
        DesktopCastManager.getInstance().stopDesktopCastActivity();
    }

    /**
     * A start message does not start a cast here: after the lock check it only shows the dialog
     * asking for a receiver update, and the message itself is just logged.
     */
    private void onStartDesktopCast(ScreenCastMessage msg) {
        Logger.debug(TAG, "onStartDesktopCast: " + msg);
        if (UploadManager.getInstance().isLocked()) {
            Logger.debug(TAG, "onStartDesktopCast return");
            return;
        }
        showUpdateReceiverDialog();
    }

    /**
     * Builds the dialog lazily and makes it non-cancelable, so only its button closes it, and the
     * button clears the field so the next call builds a new one. The isShowing check stops dialogs
     * from stacking. For example, with two start messages before any tap, the first builds and
     * shows the dialog, and the second finds it showing and does nothing.
     */
    private void showUpdateReceiverDialog() {
        if (mUpdateReceiverDialog == null) {
            mUpdateReceiverDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                    .setMessage(getString(R.string.update_receiver_for_broadcast))
                    .setPositiveButton(R.string.common_iknow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUpdateReceiverDialog = null;
                        }
                    }).create();
            mUpdateReceiverDialog.setCancelable(false);
            mUpdateReceiverDialog.setCanceledOnTouchOutside(false);
            DialogUtils.applyStyle(mUpdateReceiverDialog, DialogStyles.UPDATE_RECEIVER);
        }
        if (!mUpdateReceiverDialog.isShowing()) {
            mUpdateReceiverDialog.show();
        }
    }

    /**
     * Only the task root instance goes on to build the screen. A user without a token has the auth
     * callbacks cleared and is sent to the splash screen, and setup stops there. The order
     * matters: initViews must run before initBackgroundAndKeyboard, because fragment restoration
     * may make mConnectControlView visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // A second instance that is not the task root finishes at once. Clearing mReleaseOnFinish
        // first keeps its finish from tearing down the connections that the root instance owns.
        if (!isTaskRoot()) {
            Logger.debug(TAG, "isn`t task root");
            mReleaseOnFinish = false;
            finish();
        } else {
            // The permission request comes before the token check, so the path that leads to the
            // splash screen also asks for location.
            checkLocationPermission();
            if (UserSession.getInstance().getToken() == null) {
                AuthManager.clearCallbacks();
                startActivity(new Intent(this, SplashScreenActivity.class));
                finish();
                return;
            }
            setContentView(R.layout.activity_main);
            mLoggerHelper = new LogDialogHelper(this);
            // Handler classes and the bus listener are registered before the views exist, and then
            // views and fragments are built.
            registerEventHandlers();
            initViews();
            initBackgroundAndKeyboard(savedInstanceState);
            AppLauncher.getInstance().start(false, false);
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The lock is only created here; it is held while connected in the background, from
            // onStop until the activity returns or disconnects.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            initAuthListeners();
        }
    }

    /**
     * When the user is not logged in, the session listener is cleared and no listener or callback
     * is installed. Otherwise, a cleared session clears the auth callbacks and logs out. An auth
     * result whose current application is null or not authorized logs out and opens LoginActivity.
     */
    private void initAuthListeners() {
        if (!UserSession.getInstance().isLoggedIn()) {
            AuthManager.setSessionListener(null);
            return;
        }
        AuthManager.setSessionListener(new AuthManager.SessionListener() {
            @Override
            public void onSessionCreated(String sessionId) {
                super.onSessionCreated(sessionId);

            }

            @Override
            public void onSessionCleared() {
                Logger.debug(TAG, " OnAuthStateChangedListener onLogout");
                super.onSessionCleared();
                AuthManager.clearCallbacks();
                handleLogout();
            }
        });
        AuthManager.setAuthStateCallback(new AuthManager.AuthStateCallback() {
            @Override
            public void onAuthResult(AuthApplication currentApplication,
                    List<AuthApplication> authApplications) {
                Logger.debug(TAG, "onStateReturned");
                if (currentApplication == null || !currentApplication.isAuthorized()) {
                    handleLogout();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            }
        });
    }

    /**
     * Removes the two login preference keys, then posts ACTION_LOGOUT. mEventListener receives
     * that action and calls finish, so logout reaches teardown through the event bus.
     */
    private void handleLogout() {
        Logger.debug(TAG, "onLogout");
        PrefsUtils.remove("key_is_login");
        PrefsUtils.remove("key_is_quick_login");
        postEvent(new EventMessage(ClientActions.ACTION_LOGOUT));
    }

    /**
     * Asks only when fine location is not already granted. The answer is only logged, so a refusal
     * blocks nothing on this screen.
     */
    private void checkLocationPermission() {
        Logger.debug(TAG, "checkLocationPermission");
        int hasLocationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // An empty result array, which arrives when the request was interrupted, counts as
                // not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "PERMISSION_GRANTED");
                } else {
                    Logger.debug(TAG, "NOT PERMISSION_GRANTED");
                }
                break;
            default:
                break;
        }
    }

    /**
     * A new update-dialog listener is registered on each start; onStop unregisters it by its
     * action name.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerListener(new EventListener() {
            @Override
            public void onEvent(EventMessage msg, Object... args) {
                // The update event carries an UpgradeInfo as its first argument.
                if (msg.equals(UpdateDialogHandler.ACTION_SHOW_UPDATE_DIALOG)) {
                    DialogUtils.showUpgradeDialog((UpgradeInfo) args[0], MainActivity.this);
                }

            }
        }, new String[] {UpdateDialogHandler.ACTION_SHOW_UPDATE_DIALOG});
        // Coming back to the foreground drops the wake lock that onStop takes while connected.
        // onDisconnectAction and onDestroy release it too.
        releaseWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityVisible = true;
        Analytics.onPageResume(this);
        // A quiz or broadcast the display started while the app was in the background.
        FunctionManager.getInstance().startFunction(this);
        // While UploadManager is locked, the device icon is always made visible when the activity
        // returns.
        if (UploadManager.getInstance().isLocked()) {
            mDeviceImageView.setVisibility(View.VISIBLE);
        }
        // A prompt that was not handled before the activity went away gets its badge back from the
        // static flag.
        if (mGrantPending) {
            mDeviceDrawable.setBadgeVisible(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPagePause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActivityVisible = false;
        unregisterListener(new String[] {UpdateDialogHandler.ACTION_SHOW_UPDATE_DIALOG});
        // keep the CPU awake while connected in the background
        if (AppConfig.isConnected()) {
            mWakeLock.acquire();
            // Only while connected, the grant guide popup may also be dismissed when the activity
            // leaves the foreground.
            dismissGrantedDialogIfNeeded();
        }

    }

    /**
     * Releases the media resources held by ResourceManager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResourceManager.getInstance().release();
        // The wake lock onStop took while connected, if the activity ends in the background.
        releaseWakeLock();
    }

    /**
     * Dismisses the popup only when all three conditions hold: it exists, the screen is on, and
     * MainActivity is not the top activity. If the screen is off or this activity is still on top,
     * the popup stays. The field is not cleared here, unlike in onAccessDenied.
     */
    private void dismissGrantedDialogIfNeeded() {
        if (mGrantedGuide != null && ScreenUtils.isScreenOn(this) && !ScreenUtils
                .isTopActivity(this, MainActivity.class.getName())) {
            mGrantedGuide.dismiss();
        }
    }

    /**
     * ACTION_PUT registers these handler classes with ClassRegistry, and finish removes the same
     * list with ACTION_REMOVE. The listener's action list is repeated in finish's unregister call,
     * so any added action has to go into both lists and into the dispatch in mEventListener.
     */
    private void registerEventHandlers() {
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), PinController.class,
                ClientActions.class, HeartbeatModule.class, EventKeys.class,
                ScreenShareHandler.class, NotificationController.class, QuizController.class,
                CastEventKeys.class, DesktopCastHandler.class);
        registerListener(mEventListener, new String[] {ClientActions.ACTION_LOGOUT,
                ClientActions.ACTION_GRANT_RESULT, ClientActions.ACTION_ACCESS_DENIED,
                EventKeys.ACTION_PROMPT_RESULT, EventKeys.ACTION_SHOW_TOAST,
                QuizController.startQuiz, QuizController.exitQuiz, ClientActions.ACTION_LOCK_HINT,
                CastEventKeys.ACTION_START_DESKTOP_CAST_MESSAGE, CastEventKeys.ACTION_STOP_DESKTOP_CAST,
                CastEventKeys.ACTION_START_DESKTOP_CAST, AvController.SERVER_ERROR,
                DesktopCastHandler.ACTION_START_SCREEN_CAST, DesktopCastHandler.ACTION_STOP_SCREEN_CAST});
    }

    /**
     * The control starts tagged as hidden, so its first tap opens the menu. The device icon is
     * wrapped in DeviceIconDrawable so the grant badge can be switched on and off without
     * replacing the image.
     */
    private void initViews() {
        mConnectControlView = (ImageView) findViewById(R.id.connect_control_imageView);
        mConnectControlView.setTag(VIEW_STATE_HIDE);
        mConnectControlView.setOnClickListener(this);
        ImageView aboutImageView = (ImageView) findViewById(R.id.ic_about);

        aboutImageView.setImageResource(R.drawable.settings_icon);
        aboutImageView.setOnClickListener(this);

        mDeviceImageView = (ImageView) findViewById(R.id.device_imageView);
        mDeviceDrawable = DeviceIconDrawable.create(this, getDrawable(R.drawable.icon_device));
        mDeviceImageView.setImageDrawable(mDeviceDrawable);
        mDeviceImageView.setOnClickListener(this);
    }

    /**
     * The menu fragment only becomes the background animator listener after
     * restoreOrCreateFragments has assigned mMenuFragment.
     */
    private void initBackgroundAndKeyboard(Bundle savedInstanceState) {
        mBgAnimationView = (ConnectBGAnimationView) findViewById(R.id.bg_animation_view);
        mKeyboardView = (ConnectKeyboardView) findViewById(R.id.connect_keyboard_gridView);
        ClientController.bindKeyboard(mKeyboardView);
        restoreOrCreateFragments(savedInstanceState);
        mBgAnimationView.setAnimatorListener(mMenuFragment);
    }

    /**
     * Fragments的复用、返回功能的实现
     * 连接前需显示ConnectFragment，连接后需要显示MenuFragment
     *
     * @param savedInstanceState if savedInstanceState != null,means return MainActivity from other
     * Activity
     */
    private void restoreOrCreateFragments(Bundle savedInstanceState) {
        mFragmentManager = getFragmentManager();
        // On recreation the existing fragments are found by their saved tags, and the connect
        // fragment's callback and animation listener are attached again, since they are set on the
        // fragment instance and not restored with it.
        if (savedInstanceState != null) {
            mConnectFragmentTag = savedInstanceState.getString(CONNECT_FRAGMENT_TAG);
            mMenuFragmentTag = savedInstanceState.getString(MENU_FRAGMENT_TAG);

            Fragment connectFragmentTmp = mFragmentManager.findFragmentByTag(
                    mConnectFragmentTag);
            if (connectFragmentTmp != null && connectFragmentTmp instanceof ConnectFragment) {
                mConnectFragment = (ConnectFragment) connectFragmentTmp;
                mConnectFragment.setConnectCallback(this);
                mConnectFragment.setAnimationListener(this);
            } else {
                Logger.error(TAG,
                        "cannot find connectFragment on savedInstanceState: " + mConnectFragmentTag);
            }

            Fragment menuFragmentTmp = mFragmentManager.findFragmentByTag(
                    mMenuFragmentTag);
            if (menuFragmentTmp != null && menuFragmentTmp instanceof ProjectionFragment) {
                mMenuFragment = (ProjectionFragment) menuFragmentTmp;
            } else {
                Logger.error(TAG,
                        "cannot find menuFragment on savedInstanceState: " + mMenuFragmentTag);
            }
        } else {
            // On a fresh create the connected flag is cleared and any sockets left from before are
            // released before new fragments are built.
            mConnectFragment = ConnectFragment.newInstance();
            mConnectFragment.setConnectCallback(this);
            mConnectFragment.setAnimationListener(this);
            AppConfig.setConnected(false);
            Logger.debug(TAG, "ConnectFragment newInstance");
            releaseSockets();
            mMenuFragment = ProjectionFragment.newInstance();
        }
        // Fragments are attached first and their tags read afterwards, since a fragment's tag is
        // only known once it has been added.
        attachFragments();
        // If the activity was recreated while still connected, the control is made visible in its
        // "show" state, the connect fragment is shown and the menu root is made visible. In every
        // other case the connect fragment restores its state and the menu fragment is shown.
        if (savedInstanceState != null && AppConfig.isConnected()) {
            mConnectControlView.setVisibility(View.VISIBLE);
            setControlStateShow();
            FragmentUtil.showFragment(mFragmentManager, mConnectFragment);
            mMenuFragment.setRootVisibility(true);
        } else {
            mConnectFragment.restoreState();
            FragmentUtil.showFragment(mFragmentManager, mMenuFragment);
        }
    }

    /**
     * Attaches the menu fragment and then the connect fragment to the same container, and records
     * the tags the fragment manager assigned.
     */
    private void attachFragments() {
        FragmentUtil.attachFragment(R.id.activity_content, mFragmentManager, mMenuFragment);
        FragmentUtil.attachFragment(R.id.activity_content, mFragmentManager, mConnectFragment);
        if (mMenuFragment != null) {
            mMenuFragmentTag = mMenuFragment.getTag();
        }
        if (mConnectFragment != null) {
            mConnectFragmentTag = mConnectFragment.getTag();
        }
    }

    /**
     * Image, tag and content description change together; the tag is what toggleConnectView and
     * onKeyDown read.
     */
    private void setControlStateHide() {
        mConnectControlView.setImageResource(R.drawable.bg_hide);
        mConnectControlView.setTag(VIEW_STATE_HIDE);
        mConnectControlView.setContentDescription(VIEW_STATE_HIDE);
    }

    private void setControlStateShow() {
        mConnectControlView.setImageResource(R.drawable.bg_show);
        mConnectControlView.setTag(VIEW_STATE_SHOW);
        mConnectControlView.setContentDescription(VIEW_STATE_SHOW);
    }

    /**
     * Expands the background animation, hides the connect fragment, shows the menu with animation,
     * and marks the control as "show".
     */
    private void showMenuView() {
        mBgAnimationView.animateExpand();
        FragmentUtil.hideFragment(mFragmentManager, mConnectFragment);
        FragmentUtil.showFragmentWithAnim(R.id.activity_content,
                mFragmentManager, mMenuFragment, R.animator.framgment_show, R.animator.framgment_hide);
        setControlStateShow();
    }

    /**
     * Reverses showMenuView: collapses the background, brings the connect fragment back into the
     * container, hides the menu with animation, and marks the control as "hide".
     */
    private void showConnectView() {
        mBgAnimationView.animateCollapse();
        FragmentUtil.showFragmentInContainer(R.id.activity_content,
                mFragmentManager, mConnectFragment);
        FragmentUtil.hideFragmentWithAnim(
                mFragmentManager, mMenuFragment, R.animator.framgment_show, R.animator.framgment_hide);
        setControlStateHide();
    }

    public ProjectionFragment getMenuFragment() {
        return mMenuFragment;
    }

    /**
     * Resets the views first, then closes the network clients, then empties the media caches.
     */
    private void resetState() {
        Logger.debug(TAG, "reset");
        resetViews();
        releaseSockets();
        releaseMediaCaches();
    }

    /**
     * Hides the control, releases the menu's projection, attaches the connect fragment again and
     * makes it visible, hides the menu root and clears the background's blank height. This puts
     * the screen back in its pre-connection layout.
     */
    private void resetViews() {
        mConnectControlView.setVisibility(View.GONE);
        mMenuFragment.releaseProjection();
        FragmentUtil.attachFragment(R.id.activity_content, mFragmentManager,
                mConnectFragment);
        mConnectFragment.setViewVisible(true);
        mMenuFragment.setRootVisibility(false);
        mBgAnimationView.clearBlankHeight();
    }

    private void releaseMediaCaches() {
        VideoLoader.getInstance().release();
        VideoCache.getInstance().release();
        ImageFolderManager.getInstance().clearCache();
    }

    /**
     * Public and takes a View, so it can serve as an onClick handler declared in the layout; each
     * tap is passed to LogDialogHelper.
     */
    public void loggerClick(View view) {
        mLoggerHelper.onTap();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The control toggles between views; the device icon and the settings icon each open
            // another activity and record an analytics event.
            case R.id.connect_control_imageView:
                toggleConnectView();
                break;
            case R.id.device_imageView:
                startActivity(new Intent(this, DeviceListActivity.class));
                Analytics.trackEvent("client_enter_device_list");
                break;

            case R.id.ic_about:
                startActivity(new Intent(this, SettingsActivity.class));
                Analytics.trackEvent("client_settings_use");
                break;
            default:
                break;
        }
    }

    /**
     * Chooses by the tag. For example, after showConnectView the tag is "hide", so a tap calls
     * showMenuView, which sets the tag to "show", and the next tap goes back to the connect view.
     */
    private void toggleConnectView() {
        if (mConnectControlView.getTag().equals(VIEW_STATE_HIDE)) {
            showMenuView();
            Analytics.trackEvent("client_connect_hide_view");
        } else {
            showConnectView();
            Analytics.trackEvent("client_connect_show_view");
        }
    }

    /**
     * The remote desktop, video and broadcast clients are destroyed only if they are running, and
     * TrackerManager is reset only if it was created. The command client and ConnectManager are
     * reset every time. Last, AvController is removed from ClassRegistry. This runs on a fresh
     * create, on each reset and in finish.
     */
    private void releaseSockets() {
        Logger.debug(TAG, "releaseSocket");
        if (TrackerManager.isCreated()) {
            TrackerManager.getInstance().reset();
        }
        if (RemoteDesktopClient.isRunning()) {
            RemoteDesktopClient.getInstance().destroy();
        }
        if (VideoClient.isRunning()) {
            VideoClient.getInstance().destroy();
        }
        if (BroadcastClient.isRunning()) {
            BroadcastClient.getInstance().destroy();
        }
        CommandClient.getInstance().destroy();
        ConnectManager.getInstance().reset();
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), AvController.class);
    }

    /**
     * Stops the music service, then cancels any queued menu reveal so the menu cannot appear after
     * the disconnect. It then resets the manager and the flag, rebuilds the pre-connection layout
     * and releases the wake lock. Finally it runs the access-denied path, so grant state, device
     * sessions and the badge are cleared as well.
     */
    private void onDisconnectAction() {
        Logger.debug(TAG, "onDisconnectAction");
        stopMusicService();
        mShowViewHandler.removeMessages(MSG_SHOW_CONNECT_VIEW);
        mConnectManager.reset();
        AppConfig.setConnected(false);
        resetState();
        releaseWakeLock();
        onAccessDenied();
    }

    /**
     * The connecting time is reported at most once per connection: mConnectStartTime is set back
     * to zero, so a second call before the next connect skips it.
     */
    private void reportSessionStats() {
        Analytics.reportRunningTime("client_push_screen_running_time");
        DataStore.getInstance().setFlag("client_first_use_function");
        if (mConnectStartTime != 0) {
            Analytics.trackDuration("client_connect_connecting_time", mConnectStartTime);
            mConnectStartTime = 0;
        }
    }

    /**
     * Checks isHeld because releasing a reference-counted wake lock that is not held throws. The
     * null check covers a lock that onCreate never created, such as in a finished non-root
     * instance.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * args[0] is a Boolean. When granted, the grant state is stored, the device icon appears and
     * the first-time guide is shown; a refusal goes through the same path as access denied.
     */
    private void onGrantResult(Object... args) {
        boolean isGranted = (Boolean) args[0];
        if (isGranted) {
            UploadManager.getInstance().setGrantState(UploadManager.GRANT_STATE_GRANTED);
            mDeviceImageView.setVisibility(View.VISIBLE);
            showGrantedGuide();
        } else {
            onAccessDenied();
        }
    }

    /**
     * Shows the guide only while the "key_granted" preference is false, then sets it, so the guide
     * never returns after being shown once.
     */
    private void showGrantedGuide() {
        if (!PrefsUtils.getBoolean("key_granted")) {
            mGrantedGuide = new GrantedPopupWindow(this);
            mGrantedGuide.showPopup(mDeviceImageView);
            PrefsUtils.putBoolean("key_granted", true);
        }
    }

    /**
     * Resets the upload grant state, clears all device sessions, hides the device icon, refreshes
     * the top bar and cancels the notification. It then dismisses and drops the guide popup and
     * clears the badge. Both grant refusals and disconnects use this path.
     */
    private void onAccessDenied() {
        UploadManager.getInstance().setGrantState(1);
        DeviceSessionManager.getInstance().clearAll();
        mDeviceImageView.setVisibility(View.GONE);
        refreshTopBar();
        NotificationHelper.cancelNotification(NotificationHelper.NOTIFICATION_ID);
        if (mGrantedGuide != null) {
            mGrantedGuide.dismiss();
            mGrantedGuide = null;
        }
        clearGrantFlag();
    }

    /**
     * args[0] is a Boolean. A handled prompt clears the badge; an unhandled one shows it and sets
     * the static flag so onResume can show it again.
     */
    private void onPromptResult(Object... args) {
        boolean handled = (Boolean) args[0];
        if (handled) {
            clearGrantFlag();
        } else {
            mDeviceDrawable.setBadgeVisible(true);
            mGrantPending = true;
        }
    }

    private void clearGrantFlag() {
        mDeviceDrawable.setBadgeVisible(false);
        mGrantPending = false;
    }

    /**
     * Back never finishes this activity. When connected with the connect view in front it opens
     * the menu; otherwise it moves the whole task to the background and keeps the connection.
     * Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mConnectControlView.getTag().equals(VIEW_STATE_HIDE)
                    && AppConfig.isConnected()) {
                showMenuView();
            } else {
                moveTaskToBack(false);
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * The UI reset is posted to the main thread, while the stats are reported on the calling
     * thread right away, so they may run before the reset has happened.
     */
    @Override
    public void onConnectBroken(final String reason) {
        Logger.debug(TAG, "onServerDisconnect");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDisconnectAction();
                mConnectFragment.showTipsError(reason);
                mConnectFragment.restoreState();
            }
        });
        reportSessionStats();
        Analytics.flush();
    }

    /**
     * Unlike onConnectBroken, this runs the reset directly on the calling thread. A fresh connect
     * fragment with its callbacks is put in place before the reset, so that resetViews attaches
     * the new instance and not the removed one.
     */
    @Override
    public void onDisconnectRequested() {
        Logger.debug(TAG, "onDisconnect");
        FragmentUtil.removeFragment(mFragmentManager, mConnectFragment);
        mConnectFragment = ConnectFragment.newInstance();
        mConnectFragment.setConnectCallback(MainActivity.this);
        mConnectFragment.setAnimationListener(this);
        onDisconnectAction();
        reportSessionStats();
        Analytics.flush();
    }

    @Override
    public void onConnectSuccess() {
        // The connected flag is set here and cleared on disconnect and on a fresh create. A second
        // onConnect while it is set only logs.
        if (!AppConfig.isConnected()) {
            mConnectManager.start();
            AppConfig.setConnected(true);
            mBgAnimationView.markNotExpanded();
            // The menu appears only after SHOW_DELAY_MS, and the queued reveal is cancelled if a
            // disconnect or finish comes first.
            mShowViewHandler.sendEmptyMessageDelayed(MSG_SHOW_CONNECT_VIEW, SHOW_DELAY_MS);
            // Start point for the connecting time that reportSessionStats records when the
            // connection ends.
            mConnectStartTime = SystemClock.elapsedRealtime();
            startMusicService();
        } else {
            Logger.error(TAG, "has already connected");
        }
    }

    /**
     * Started on connect and stopped by onDisconnectAction.
     */
    private void startMusicService() {
        startService(new Intent(this, MusicService.class));
    }

    private void stopMusicService() {
        stopService(new Intent(this, MusicService.class));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tags are written before the superclass saves its state.
        outState.putString(CONNECT_FRAGMENT_TAG, mConnectFragmentTag);
        outState.putString(MENU_FRAGMENT_TAG, mMenuFragmentTag);
        super.onSaveInstanceState(outState);
    }

    /**
     * With mReleaseOnFinish set, this closes the clients and reverses both registrations from
     * registerEventHandlers, which need the same action and class lists. It then removes both
     * fragments and cancels any queued reveal. The session listener is cleared in every case, and
     * the flag is set back to true.
     */
    @Override
    public void finish() {
        Logger.debug(TAG, "finish");
        if (mReleaseOnFinish) {
            Logger.debug(TAG, "disconnect on MainActivity finish");
            releaseSockets();
            unregisterListener(new String[] {ClientActions.ACTION_LOGOUT,
                    ClientActions.ACTION_GRANT_RESULT, ClientActions.ACTION_ACCESS_DENIED,
                    EventKeys.ACTION_PROMPT_RESULT, EventKeys.ACTION_SHOW_TOAST,
                    QuizController.startQuiz, QuizController.exitQuiz, ClientActions.ACTION_LOCK_HINT,
                    CastEventKeys.ACTION_START_DESKTOP_CAST_MESSAGE,
                    CastEventKeys.ACTION_STOP_DESKTOP_CAST, CastEventKeys.ACTION_START_DESKTOP_CAST,
                    AvController.SERVER_ERROR, DesktopCastHandler.ACTION_START_SCREEN_CAST,
                    DesktopCastHandler.ACTION_STOP_SCREEN_CAST});
            postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), PinController.class,
                    ClientActions.class, HeartbeatModule.class, EventKeys.class,
                    ScreenShareHandler.class, NotificationController.class, QuizController.class,
                    CastEventKeys.class, DesktopCastHandler.class);
            FragmentUtil.removeFragment(mFragmentManager, mConnectFragment);
            FragmentUtil.removeFragment(mFragmentManager, mMenuFragment);
            // The menu's delayed expansion would reach the removed fragments.
            mShowViewHandler.removeMessages(MSG_SHOW_CONNECT_VIEW);
            // Nulled after the fragments are removed.
            mFragmentManager = null;
        }
        AuthManager.setSessionListener(null);

        mReleaseOnFinish = true;
        super.finish();
    }

    /**
     * A "not visible" report makes the menu fragment's root visible; a "visible" report changes
     * nothing.
     */
    @Override
    public void onMenuVisibilityChanged(boolean visible) {
        if (mMenuFragment != null && !visible) {
            mMenuFragment.setRootVisibility(true);
        }
    }

    /**
     * When the connect view reports visible, the menu root is hidden and cancel is enabled on the
     * connect fragment; a "not visible" report changes nothing.
     */
    @Override
    public void onConnectVisibilityChanged(boolean visible) {
        if (mMenuFragment != null && visible) {
            mMenuFragment.setRootVisibility(false);
        }
        if (mConnectFragment != null && visible) {
            mConnectFragment.enableCancel();
        }
    }

    /**
     * Gives BaseActivity the layout's top bar view.
     */
    @Override
    protected View getTopBarView() {
        return findViewById(R.id.top_bar);
    }
}
