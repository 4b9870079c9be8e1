/*
 * Runs the PIN-entry connection screen. The user types a code on a shared keypad; when the keypad
 * collapses, the fragment requests a PIN lookup, connects CommandClient to the returned address
 * and arms a timeout. Outcomes arrive as framework events that handleEvent routes to success,
 * failure, error and disconnect paths. Each path stops the timeout, re-enables the keypad and
 * shows one of four panels: entry, connecting, connected or Wi-Fi off. The flags connectFailed,
 * tipsShown and connectInProgress carry state between these paths. A ConnectCallback must be set
 * before events arrive, because showConnectSuccess and disconnect call it without a null check.
 */
package com.renvivex.swstclient.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.PinController;
import com.renvivex.swstclient.activity.GuideActivity;
import com.renvivex.swstclient.adapter.KeyboardAdapter;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.controller.AnimationController;
import com.renvivex.swstclient.controller.ClientController;
import com.renvivex.swstclient.view.controller.ConnectKeyboardView;
import com.renvivex.swstclient.controller.ConnectStateHelper;
import com.renvivex.swstclient.dialog.HintDialog;
import com.renvivex.swstclient.upload.UploadManager;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DeviceUtils;
import com.renvivex.swstclient.transport.DialogStyles;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.view.ConnectPasswordDisplayView;
import com.renvivex.swstclient.view.ConnectingIconView;

/**
 * 功能描述： 连接界面
 */

public class ConnectFragment extends BaseFragment implements View.OnClickListener,
        ConnectKeyboardView.OnKeyboardDisplayListener, ClientController.PasswordListener {
    /**
     * Delay in milliseconds before message 277 fires onConnectFailed. The success, failure, error
     * and cancel paths all remove that message first.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;

    /**
     * Code length when advanced mode is off; onResume switches the controller to 9 when AppConfig
     * reports advanced mode.
     */
    private static final int DEFAULT_PASSWORD_LENGTH = 6;
    /**
     * updateSsidState compares ScreenUtils.getSsid() with this text and shows the Wi-Fi guide icon
     * only on an exact match.
     */
    private static final String UNKNOWN_SSID = "unknown ssid";

    private View rootView;
    private TextView wifiTextView;
    private TextView disconnectTextView;
    private TextView cancelTextView;
    private TextView tipsTextView;
    private TextView guideTipsTextView;
    private ImageView wifiGuideImageView;
    /**
     * Together with wifiDisconnectView, these panels are switched by the show* methods at the end
     * of the class, and each of those methods leaves exactly one of the four VISIBLE.
     */
    private volatile View connectPanelView;
    private volatile View connectingView;
    private volatile View connectSuccessView;
    private View wifiDisconnectView;
    private ConnectingIconView connectingIconView;
    private ConnectPasswordDisplayView passwordDisplayView;
    private ConnectKeyboardView keyboardView;
    private AlertDialog errorDialog;
    private ConnectCallback callback;
    private ClientController passwordController;
    private KeyboardAdapter passwordAdapter;
    /**
     * Failure, error and cancel set this to true, and only submitPin clears it. While it is true,
     * showConnectSuccess does nothing, so a success event that arrives after a timeout or cancel
     * is ignored.
     */
    private boolean connectFailed;
    /**
     * When false, updateSsidState rewrites the tips text to the default hint. showTips clears it;
     * success and failure set it so their text is not overwritten.
     */
    private boolean tipsShown;
    /**
     * Set on connect success and cleared by resetConnectFlag whenever the connection is reported
     * broken.
     */
    private boolean connectInProgress;
    private Activity activity;
    private AnimationController animationController;
    private AnimationController.AnimationListener animationListener;
    private Animator currentAnimator;

    private ConnectStateHelper connectStateHelper = new ConnectStateHelper();
    /**
     * Evaluated once at construction, then refreshed by actionNetworkChanged events and by the
     * delayed check in onResume.
     */
    private boolean isNetworkReady = ScreenUtils.isNetworkAvailable(MyApplication.getContext());
    /**
     * Written by onPasswordComplete and consumed by onCollapsed, which starts the attempt with it
     * and then sets it back to null.
     */
    private String pendingCode;
    /**
     * elapsedRealtime at the start of an attempt; showConnectSuccess passes it to
     * Analytics.trackDuration.
     */
    private long connectStartTime;

    /**
     * Any animator still running is cancelled before a new one is returned, so two transitions
     * never drive the view at once. When nextAnim is 0 the default is used; otherwise
     * animationController, created in initViews, builds it, so this relies on onCreateView having
     * run.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        if (nextAnim == 0) {
            currentAnimator = super.onCreateAnimator(transit, enter, nextAnim);
        } else {
            currentAnimator = animationController.createAnimator(enter);
        }
        return currentAnimator;
    }

    /**
     * The listener is stored so that initViews can hand it to a controller created later. If the
     * controller already exists, the listener is applied at once.
     */
    public void setAnimationListener(AnimationController.AnimationListener listener) {
        if (animationController != null) {
            animationController.setAnimationListener(listener);
        }

        animationListener = listener;
    }

    /**
     * Does nothing before onCreateView has set rootView. Hiding also collapses the keyboard. The
     * new visibility is posted as a boolean parameter of actionConnectViewVisibility.
     */
    public void setViewVisible(boolean isVisible) {
        if (null != rootView) {
            if (isVisible) {
                rootView.setAlpha(1);
                rootView.setVisibility(View.VISIBLE);
                postEvent(new EventMessage(ClientActions.actionConnectViewVisibility), true);
            } else {
                rootView.setAlpha(0f);
                rootView.setVisibility(View.GONE);
                keyboardView.collapse();
                postEvent(new EventMessage(ClientActions.actionConnectViewVisibility), false);
            }
        }
    }

    /**
     * Any system locale change ends the session through disconnect(), which calls the callback.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disconnect();
        }
    };

    public static ConnectFragment newInstance() {
        return new ConnectFragment();
    }

    /**
     * Bound to the main looper, so the timeout runs on the UI thread. Only message 277 is acted
     * on: startConnect sends it and the end-of-attempt paths remove it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // connect timeout
                case 277:
                    onConnectFailed();
                    break;
                default:
            }
        }
    };

    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(EventMessage eventMessage, Object... params) {
            if (eventMessage != null && eventMessage.getAction() != null) {
                handleEvent(eventMessage, params);
            }
        }
    };

    /**
     * Compares the event with each action in turn; params carry action-specific values, cast
     * without checks, so each sender must supply the shown types.
     */
    private void handleEvent(EventMessage eventMessage, Object... params) {
        if (eventMessage.equals(PinController.actionGetPin)) {
            handlePinResult(params);
        } else if (eventMessage.equals(ClientActions.actionConnectFailed)) {
            onConnectFailed();
        } else if (eventMessage.equals(ClientActions.actionConnectionClosed)) {
            // With a callback, a supplied reason is reported as the break reason and also shown in
            // a tip dialog; with no params the connect_breaked text is used. Without a callback,
            // only the global connected flag is cleared.
            if (callback != null) {
                if (params == null || params.length == 0) {
                    showError(getString(R.string.connect_breaked));
                } else {
                    showError((String) params[0]);
                    DialogUtils.showTipDialog(getActivity(), (String) params[0], null);
                }
            } else {
                Logger.debug(TAG, "mOnConnectListener is null");
                AppConfig.setConnected(false);
            }
        } else if (eventMessage.equals(ClientActions.actionConnectSuccess)) {
            connectStateHelper.start();
            showConnectSuccess();
        } else if (eventMessage.equals(ClientActions.actionConnectError)) {
            showError(getString(R.string.connect_error));
            // params[0] is the reason text and params[1] an optional Boolean. For example, {"x",
            // true} gives the callback connect_error, then "x", and shows "x" in a dialog. With
            // {"x"} the dialog is skipped.
            if (params != null && params.length > 0) {
                if (params.length > 1 && (Boolean) params[1]) {
                    DialogUtils.showTipDialog(getActivity(), (String) params[0], null);
                }
                showError((String) params[0]);
            }
        } else if (eventMessage.equals(ClientActions.actionConnectionLost)) {
            showError(getString(R.string.connect_breaked));
        } else if (eventMessage.equals(ClientActions.actionNetworkChanged)) {
            // params[0] must be a Boolean; unboxing a missing or null value throws.
            isNetworkReady = (boolean) params[0];
            refreshState();
        } else if (eventMessage.equals(ClientActions.actionActivationState)) {
            // A value of 1 hides the status bar and stops the state helper. Any other value shows
            // connect_unactived formatted with "10".
            boolean enable = ((int) params[0]) == 1;
            AppConfig.setHideStatusBar(enable);
            if (enable) {
                connectStateHelper.stop();
            } else {
                String actiTime = getString(R.string.connect_unactived, "10");
                DialogUtils.showTipDialog(getActivity(), actiTime, null);
            }
        } else if (eventMessage.equals(ClientActions.actionShowErrorDialog)) {
            showErrorDialog((String) params[0]);
        } else if (eventMessage.equals(ClientActions.actionDisconnect)) {
            disconnect();
        }
    }

    /**
     * One dialog instance is reused, so a second error while it is open only replaces the message.
     * It cannot be cancelled, so the button is the only way to clear the field and build a fresh
     * dialog next time.
     */
    private void showErrorDialog(String message) {
        if (errorDialog == null) {
            errorDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog).setMessage
                    (message).setPositiveButton(R.string.common_iknow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    errorDialog = null;
                }
            }).create();
            errorDialog.setCancelable(false);
            errorDialog.setCanceledOnTouchOutside(false);
            DialogUtils.applyStyle(errorDialog, DialogStyles.ERROR_DIALOG);
        } else {
            errorDialog.setMessage(message);
        }

        if (!errorDialog.isShowing()) {
            errorDialog.show();
        }
    }

    /**
     * params[0] is the status: 0 ends the attempt as failed, and 1 connects using params[1] as the
     * host and params[2] as the port. Any other status is ignored, which leaves the pending
     * timeout to end the attempt.
     */
    private void handlePinResult(Object... params) {
        switch ((int) params[0]) {
            case 0:
                onGetPinFailed();
                break;
            case 1:
                String ip = (String) params[1];
                int port = (int) params[2];
                submitPin(ip, port);
                break;
            default:
                break;
        }
    }

    private void onGetPinFailed() {
        Logger.debug(TAG, "onGetPinFailed");
        onConnectFailed();
    }

    private void submitPin(String ip, int port) {
        // Cleared before connecting so that the success event that follows is accepted by
        // showConnectSuccess.
        connectFailed = false;
        CommandClient.getInstance().connect(ip, port);
    }

    /**
     * Also reached from onActivityCreated when AppConfig already reports a connection;
     * connectFailed is still false then, so the connected UI and callback run.
     */
    private void showConnectSuccess() {
        if (!connectFailed) {
            passwordAdapter.setClickDisabled(false);
            // Cancel is made unclickable once connected; restoreState makes it clickable again.
            cancelTextView.setClickable(false);
            handler.removeMessages(277);
            connectingIconView.stopLoading();

            showConnected();
            callback.onConnectSuccess();
            disconnectTextView.setOnClickListener(this);

            connectInProgress = true;
            tipsShown = true;

            Analytics.onEventWithValue("client_connect_success", "channel_band", ScreenUtils.getChannelBand());
            Analytics.trackDuration("client_connect_starting_time", connectStartTime);

            // Runs last, after the callback and analytics, so the device-name prompt appears over
            // the connected panel.
            checkDeviceNameDialog();
        }
    }

    /**
     * Marks tipsShown so that updateSsidState keeps the error text. It returns to the entry panel,
     * which re-expands the keyboard, and tears down any client connection.
     */
    private synchronized void onConnectFailed() {
        Logger.debug(TAG, "onConnectFailed");
        connectFailed = true;
        passwordAdapter.setClickDisabled(false);
        handler.removeMessages(277);
        tipsShown = true;
        showTipsError(getString(R.string.connect_error));
        connectingIconView.stopLoading();
        showConnectPanel();
        CommandClient.getInstance().disconnect();

        Analytics.trackEvent("client_connect_failure");
        Analytics.flush();
    }

    /**
     * Leaves the panels unchanged and reports the break to the callback. It tolerates a null
     * adapter, unlike the failure and cancel paths.
     */
    private void showError(String message) {
        handler.removeMessages(277);
        connectStateHelper.stop();
        connectFailed = true;
        if (passwordAdapter != null) {
            passwordAdapter.setClickDisabled(false);
        }
        resetConnectFlag();

        if (callback != null) {
            callback.onConnectBroken(message);
        }
    }

    /**
     * Follows the failure path but restores the default hint. That hint clears tipsShown, and no
     * failure analytics are sent.
     */
    private void cancelConnect() {
        Logger.debug(TAG, "cancelConnect");
        connectFailed = true;
        passwordAdapter.setClickDisabled(false);
        handler.removeMessages(277);
        showTips(getString(com.renvivex.easiair.client.R.string.connect_tips));
        connectingIconView.stopLoading();
        showConnectPanel();
        CommandClient.getInstance().disconnect();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Removing all handler messages drops both a pending timeout and the delayed network check
     * posted in onResume.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        keyboardView.collapse();
        handler.removeCallbacksAndMessages(null);
    }

    public void setConnectCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The keyboard is a shared instance from ClientController. Registering this fragment as
        // its display listener is what makes a collapse reach onCollapsed and start an attempt.
        rootView = inflater.inflate(R.layout.fragment_connect, container, false);
        keyboardView = ClientController.getKeyboardView();
        keyboardView.setKeyboardDisplayListener(this);

        initViews();
        // Uses getActivity(), so the fragment must already be attached. onDestroyView unregisters
        // it.
        registerLocaleReceiver();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // This action list must match the one in onDestroyView, or a listener is left registered
        // after the view is gone.
        registerListener(eventListener, new String[]{ClientActions.actionConnectSuccess, ClientActions.actionConnectError,
                ClientActions.actionConnectionLost, ClientActions.actionConnectFailed, ClientActions.actionDisconnect,
                ClientActions.actionConnectionClosed, ClientActions.actionNetworkChanged,
                ClientActions.actionActivationState, ClientActions.actionShowErrorDialog});

        if (AppConfig.isConnected()) {
            showConnected();
            showConnectSuccess();
        } else {
            restoreState();
        }
    }

    /**
     * keyboardView must be set before initPasswordViews attaches the adapter. The tips default
     * appears only when no arguments were given.
     */
    private void initViews() {
        wifiDisconnectView = rootView.findViewById(R.id.wifi_disconnect_view);
        connectPanelView = rootView.findViewById(R.id.connect_panel_view);
        connectingView = rootView.findViewById(R.id.connecting_view);

        connectSuccessView = rootView.findViewById(R.id.connect_success_view);

        tipsTextView = (TextView) rootView.findViewById(R.id.connect_tips_textView);

        initGuideTips();

        disconnectTextView = (TextView) rootView.findViewById(R.id.disconnect_textView);
        rootView.findViewById(R.id.wifi_disconnect_imageView).setOnClickListener(this);

        initWifiViews();
        initPasswordViews();

        if (!ScreenUtils.isWifiConnected()) {
            showDisconnected();
        } else {
            showConnectPanel();
        }

        cancelTextView = (TextView) rootView.findViewById(R.id.connecting_cancel_textView);
        cancelTextView.setOnClickListener(this);
        connectingIconView = (ConnectingIconView) rootView.findViewById(R.id.connecting_imageView);

        if (getArguments() == null) {
            showTips(getString(com.renvivex.easiair.client.R.string.connect_tips));
        }

        animationController = new AnimationController(rootView);
        if (animationListener != null) {
            animationController.setAnimationListener(animationListener);
        }
    }

    private void initGuideTips() {
        guideTipsTextView = (TextView) rootView.findViewById(R.id.guide_tips);
        guideTipsTextView.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the layout space of the guide link.
        if (DeviceUtils.isGuideHidden()) {
            guideTipsTextView.setVisibility(TextView.INVISIBLE);
        }
    }

    private void initWifiViews() {
        wifiTextView = (TextView) rootView.findViewById(R.id.connect_wifi_textView);
        wifiTextView.setOnClickListener(this);
        wifiGuideImageView = (ImageView) rootView.findViewById(R.id.wifi_guide_imageView);
        wifiGuideImageView.setOnClickListener(this);
        Drawable wifiIcon = getResources().getDrawable(R.drawable.icon_wifi);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set from
        // the dimension resources first.
        wifiIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.connect_wifi_view_width),
                getResources().getDimensionPixelSize(R.dimen.connect_wifi_view_height));
        wifiTextView.setCompoundDrawables(wifiIcon, null, null, null);
        wifiTextView.setText(ScreenUtils.getSsid());
    }

    /**
     * The adapter is built with the activity stored in onAttach. The controller reports typed
     * input back through onPasswordChanged and onPasswordComplete.
     */
    private void initPasswordViews() {
        passwordDisplayView = (ConnectPasswordDisplayView) rootView.findViewById(R.id.connect_password_gridView);
        passwordController = new ClientController(passwordDisplayView);
        passwordController.setPasswordListener(this);
        passwordAdapter = new KeyboardAdapter(activity);
        passwordAdapter.setController(passwordController);
        keyboardView.setAdapter(passwordAdapter);
    }

    /**
     * Unlike showTips, this leaves tipsShown unchanged.
     */
    public void showTipsError(String error) {
        tipsTextView.setText(error);
        tipsTextView.setBackgroundResource(R.drawable.full_fill_error_text_bg);
    }

    /**
     * Does nothing before the views exist. It re-enables the keypad and cancel, picks the panel
     * from the cached network state, and moves the root back to Y 0.
     */
    public void restoreState() {
        if (null != passwordAdapter) {
            passwordAdapter.setClickDisabled(false);
            enableCancel();
            if (isNetworkReady) {
                showConnectPanel();
            } else {
                showDisconnected();
            }
            postEvent(new EventMessage(ClientActions.actionConnectViewVisibility), true);
            rootView.setY(0);
        }
    }

    public void enableCancel() {
        if (null != cancelTextView) {
            cancelTextView.setClickable(true);
        }
    }

    private void showTips(String tips) {
        tipsTextView.setText(tips);
        tipsTextView.setBackgroundResource(R.color.transparent);
        tipsShown = false;
    }

    /**
     * Any earlier connect future is dropped first. The value passed along is the code typed on the
     * keypad, held in pendingCode. The PIN result returns to eventListener through
     * handlePinResult. The timeout is armed last.
     */
    private void startConnect(String code) {
        // A non-null future is treated as an earlier attempt and disconnected before the new one
        // begins.
        if (CommandClient.getInstance().getConnectFuture() != null) {
            Logger.debug(TAG, "disconnect before connect");
            CommandClient.getInstance().disconnect();
        }

        showConnecting();
        connectingIconView.startLoading();

        sendRequest(new EventMessage(PinController.actionGetPin), eventListener, new Object[]{code});
        postEvent(new EventMessage(ClientActions.actionStartConnect), code);
        handler.sendEmptyMessageDelayed(277, CONNECT_TIMEOUT_MS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_wifi_textView:
            case R.id.wifi_disconnect_imageView:
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // NEW_TASK opens system Wi-Fi settings as a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.connecting_cancel_textView:
                Analytics.trackEvent("client_connect_cancel");
                cancelConnect();
                break;
            case R.id.disconnect_textView:
                Analytics.trackEvent("client_connect_disconnect");
                disconnect();
                break;
            case R.id.guide_tips:
                GuideActivity.start(getActivity());
                break;
            case R.id.wifi_guide_imageView:
                showWifiGuideDialog();
                break;
            default:
                break;

        }
    }

    private void showWifiGuideDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            HintDialog dialog = new HintDialog(activity);
            String appName = activity.getString(R.string.app_name);
            // The app name fills both placeholders of the hint.
            dialog.setHint(activity.getString(R.string.unknown_ssid_hint, appName, appName));
            dialog.setHintListener(new HintDialog.HintDialogListener() {
                @Override
                public void onCancelClick() {

                }

                @Override
                public void onSettingClick() {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
            });
            dialog.show();
        }
    }

    /**
     * Requires a callback; the host decides how to tear down the session.
     */
    private void disconnect() {
        connectStateHelper.stop();
        callback.onDisconnectRequested();
    }

    private void refreshState() {
        // Wi-Fi info is refreshed before either branch reads the SSID.
        ScreenUtils.updateWifiInfo();

        if (!isNetworkReady) {
            showBreakedState();
        } else {
            updateSsidState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keypad, display and controller all read the same advanced flag; the code length becomes
        // 9 in advanced mode and 6 otherwise.
        passwordAdapter.setAdvancedMode(AppConfig.getAdvancedCode());
        passwordDisplayView.setAdvanced(AppConfig.getAdvancedCode());
        passwordController.setAdvancedMode(AppConfig.getAdvancedCode());
        passwordController.setPasswordLength(AppConfig.getAdvancedCode() ? 9 : DEFAULT_PASSWORD_LENGTH);
        // After 300 ms the network state is read again and the UI refreshed; onDetach removes this
        // if it is still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isNetworkReady = ScreenUtils.isNetworkAvailable(MyApplication.getContext());
                refreshState();
            }
        }, 300);
    }

    /**
     * Shows the Wi-Fi-off panel and reports connect_breaked to the callback if one is set.
     */
    private void showBreakedState() {
        showDisconnected();

        if (callback != null) {
            callback.onConnectBroken(getString(R.string.connect_breaked));
        }

        resetConnectFlag();
    }

    private void updateSsidState() {
        // A failure or success has set tipsShown, so their text is left in place here.
        if (!tipsShown) {
            showTips(getString(com.renvivex.easiair.client.R.string.connect_tips));
        }

        String ssid = ScreenUtils.getSsid();
        wifiTextView.setText(ssid);
        if (AppConfig.isConnected()) {
            showConnected();
        } else {
            showConnectPanel();
        }

        if (UNKNOWN_SSID.equals(ssid)) {
            wifiGuideImageView.setVisibility(View.VISIBLE);
        } else {
            wifiGuideImageView.setVisibility(View.GONE);
        }
    }

    /**
     * After a success both flags are true, so only connectInProgress is cleared. tipsShown is set
     * here only when it was false while a connection was up.
     */
    private void resetConnectFlag() {
        if (!tipsShown && connectInProgress) {
            tipsShown = true;
        }

        connectInProgress = false;
    }

    private void checkDeviceNameDialog() {
        if (!DeviceUtils.isDeviceNameDialogDisabled()) {
            // Prompts only when the dialog is not disabled, upload is enabled, and the stored flag
            // was unset.
            if (UploadManager.getInstance().isEnabled() && !hasModifiedDeviceName()) {
                DialogUtils.showDeviceNameDialog(getActivity(), null);
            }
        }
    }

    /**
     * Reads the stored flag and, if unset, stores true. The first call returns false and later
     * calls return true, so the prompt appears at most once per stored preferences.
     */
    private boolean hasModifiedDeviceName() {
        boolean result = PrefsUtils.getBoolean("key_modify_device_name");
        if (!result) {
            PrefsUtils.putBoolean("key_modify_device_name", true);
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        unregisterListener(new String[]{ClientActions.actionConnectSuccess, ClientActions.actionConnectError,
                ClientActions.actionConnectionLost, ClientActions.actionConnectFailed, ClientActions.actionDisconnect,
                ClientActions.actionConnectionClosed, ClientActions.actionNetworkChanged,
                ClientActions.actionActivationState, ClientActions.actionShowErrorDialog});
        unregisterLocaleReceiver();
        super.onDestroyView();
    }

    @Override
    public void onPasswordChanged() {
        // Resets the hint only while the tips text is an error or broken message, so typing clears
        // a stale error.
        if (getString(R.string.connect_error).equals(tipsTextView.getText())
                || getString(R.string.connect_breaked).equals(tipsTextView.getText())) {
            showTips(getString(R.string.connect_tips));
        }
    }

    @Override
    public void onPasswordComplete(String password) {
        // Keypresses are blocked until a result re-enables them. pendingCode is set before
        // collapse because collapsing triggers onCollapsed, which reads it.
        passwordAdapter.setClickDisabled(true);
        pendingCode = password;
        keyboardView.collapse();
    }

    @Override
    public void onExpanded() {
        // do nothing
    }

    @Override
    public void onCollapsed() {
        // pendingCode is cleared after use, so later keyboard hides start no new attempt.
        if (pendingCode != null) {
            startConnect(pendingCode);
            pendingCode = null;
            Analytics.trackEvent("client_connect_try");
            connectStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Implemented by the host. onConnectBroken receives the reason text, onDisconnectRequested
     * asks the host to end the session, and onConnectSuccess reports a completed connection.
     */
    public interface ConnectCallback {
        void onConnectBroken(String reason);

        void onDisconnectRequested();

        void onConnectSuccess();
    }

    private void registerLocaleReceiver() {
        getActivity().registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    private void unregisterLocaleReceiver() {
        getActivity().unregisterReceiver(localeReceiver);
    }

    /**
     * Only the entry panel expands the keyboard; the other three show* methods collapse it.
     */
    private void showConnectPanel() {
        connectPanelView.setVisibility(View.VISIBLE);
        connectingView.setVisibility(View.GONE);
        connectSuccessView.setVisibility(View.GONE);
        wifiDisconnectView.setVisibility(View.GONE);
        if (keyboardView != null) {
            keyboardView.expand();
        }
    }

    private void showConnecting() {
        connectPanelView.setVisibility(View.GONE);
        connectingView.setVisibility(View.VISIBLE);
        connectSuccessView.setVisibility(View.GONE);
        wifiDisconnectView.setVisibility(View.GONE);
        if (keyboardView != null) {
            keyboardView.collapse();
        }
    }

    private void showConnected() {
        connectPanelView.setVisibility(View.GONE);
        connectingView.setVisibility(View.GONE);
        connectSuccessView.setVisibility(View.VISIBLE);
        wifiDisconnectView.setVisibility(View.GONE);
        if (keyboardView != null) {
            keyboardView.collapse();
        }
    }

    private void showDisconnected() {
        connectPanelView.setVisibility(View.GONE);
        connectingView.setVisibility(View.GONE);
        connectSuccessView.setVisibility(View.GONE);
        wifiDisconnectView.setVisibility(View.VISIBLE);
        if (keyboardView != null) {
            keyboardView.collapse();
        }
    }
}
