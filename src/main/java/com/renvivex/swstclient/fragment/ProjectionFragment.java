/*
 * Drives a grid of function entries and the screen-mirroring session for a connected receiver. Bus
 * events reach messageListener and then dispatchMessage, which updates the MirroringController,
 * the UploadManager dialogs and shared flags such as projecting, screenAskedByServer,
 * rotationChanging and the stored screen size. Mirroring begins when the controller calls
 * onStartRequest: the overlay check passes, startScreenProjection registers the session events,
 * and handleScreenProjection turns a granted capture result into a MediaProjection and posts
 * ACTION_START. stopScreenService, cancelAuthorityRequest and releaseProjection each tear the
 * session down to a different depth. Grid clicks go through permission checks before an activity
 * opens, and show a tips dialog instead while mirroring runs.
 */
package com.renvivex.swstclient.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.renvivex.camera.LogDispatcher;
import com.renvivex.easiair.client.R;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.AvController;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.action.ScreenShareHandler;
import com.renvivex.swstclient.activity.AVActivity;
import com.renvivex.swstclient.activity.AVListActivity;
import com.renvivex.swstclient.activity.CameraActivity;
import com.renvivex.swstclient.activity.ControllerActivity;
import com.renvivex.swstclient.activity.DocumentListActivity;
import com.renvivex.swstclient.activity.PhotoListActivity;
import com.renvivex.swstclient.activity.RemoteDesktopActivity;
import com.renvivex.swstclient.adapter.FunctionAdapter;
import com.renvivex.swstclient.util.ScreenCaptureManager;
import com.renvivex.swstclient.connect.VideoClient;
import com.renvivex.swstclient.controller.MirroringController;
import com.renvivex.swstclient.dialog.HintDialog;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.model.DataStore;
import com.renvivex.swstclient.model.FunctionItem;
import com.renvivex.swstclient.transport.ActivityGuard;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.ClickThrottle;
import com.renvivex.swstclient.transport.DialogStyles;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.FunctionListBuilder;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.upload.UploadListener;
import com.renvivex.swstclient.upload.UploadManager;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.view.ConnectBGAnimationView;
import com.renvivex.swstclient.view.LoadingView;
import com.renvivex.swstclient.view.ScreenMirroringView;

import java.util.ArrayList;
import java.util.List;

public class ProjectionFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        LogDispatcher.LogListener, UploadListener, MirroringController.MirroringCallback, ConnectBGAnimationView.AnimationListener {

    /**
     * Codes 1 to 4 go to requestPermissions and are matched only in onRequestPermissionsResult.
     * AV_LIST_REQUEST and CONTROLLER_REQUEST go to startActivityForResult and are matched only in
     * onActivityResult, so equal values in the two groups reach different switches.
     */
    private static final int CAMERA_REQUEST = 4;

    private static final int CONTROLLER_REQUEST = 3;
    private static final int DOCUMENT_REQUEST = 3;
    private static final int PHOTO_REQUEST = 2;
    private static final int AV_LIST_REQUEST = 2;
    private static final int VIDEO_REQUEST = 1;
    private static final String RECEIVER_TYPE_KEY = "receiver_type";
    /**
     * Holds the last receiver type that applyReceiverType accepted, and stays 0 until then.
     * onSaveInstanceState writes it out so a recreated fragment can rebuild the grid.
     */
    private int receiverType;
    private FunctionAdapter functionAdapter;

    private GridView functionGrid;
    /**
     * Created in onActivityCreated and replaced on each loadFunctionList. Its indexes match grid
     * positions, which onItemClick and openFunctionEntry use directly.
     */
    private List<FunctionItem> functionItems;
    /**
     * Guards a one-time registration in applyReceiverType. Once it is false it is never set back,
     * even after onDestroyView.
     */
    private boolean firstLaunch = true;
    private HintDialog permissionDialog;

    private MediaProjectionManager projectionManager;
    private Animator animator;


    /**
     * Sent to AVListActivity as the key_is_video extra, and overwritten from that activity's
     * result in handleAvListResult.
     */
    private boolean isVideo = true;
    private int videoPattern = AVListActivity.PATTERN_LIST;
    /**
     * Remembered so that a view inflated later in onCreateView starts with the visibility last set
     * through setRootVisibility.
     */
    private int rootVisibility = View.GONE;
    private View rootView;
    /**
     * Refreshed on every onResume by initCanDrawOverlays. checkOverlayPermission reads it only on
     * API 23 and above.
     */
    private boolean canDrawOverlays;//是否有悬浮窗权限
    /**
     * Grid position of the last allowed click, kept so the tips dialog's positive button can open
     * that same entry after mirroring stops.
     */
    private int selectedPosition;
    /**
     * Created when a receiver type arrives or when state is restored; the out-of-range handler
     * shows it and releaseProjection dismisses it.
     */
    private Dialog waitingDialog;

    /**
     * 判断当前屏幕信息发生变化
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {

        // rotationChanging is set by a broadcast with a new rotation, which lastRotation then
        // takes, and cleared by the next broadcast whose rotation equals lastRotation.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (lastRotation != ScreenUtils.getRotation()) {
                rotationChanging = true;
                if (projecting) {
                    // The controller is told about the new rotation before lastRotation moves and
                    // before the share handler is notified, so both see the screen in the same
                    // state.
                    mirroringController.onOrientationChanged(ScreenUtils.getRotation(), ScreenUtils.getOrientation());
                    // The direction-change event carries the orientation, then the screen width
                    // and height, all read after the rotation change.
                    postEvent(new EventMessage(ScreenShareHandler.ACTION_CHANGE_DIRECTION), ScreenUtils.getOrientation(), ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
                }
                lastRotation = ScreenUtils.getRotation();
            } else {
                rotationChanging = false;
            }
        }
    };
    private AlertDialog tipsDialog;
    private Activity activity;

    /**
     * Shared UploadManager instance; this fragment dismisses, shows and resets its dialogs and
     * registers itself as its listener in onStart.
     */
    private UploadManager uploadManager = UploadManager.getInstance();

    /**
     * Built in initViews during onCreateView, so every later use depends on the view having been
     * created first.
     */
    private MirroringController mirroringController;
    /**
     * 还受权限影响
     */
    private boolean projecting;
    /**
     * Declared volatile because the thread in askScreenAction spins on it while the receiver
     * writes it on the main thread; without that the spinning thread might never see the change.
     */
    private volatile boolean rotationChanging;


    /**
     * 记录上次的屏幕方向
     */
    private int lastRotation;

    /**
     * 用于后续动态设置屏幕分辨率,跟随方向改变而改变
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set by askScreenAction and cleared only by onStartRequest(false). It picks authMode 1 in
     * handleScreenProjection and decides whether cancelAuthorityRequest sends a deny.
     */
    private boolean screenAskedByServer;
    /**
     * Created on first showLoading and reused after that; hideLoading does nothing before then.
     */
    private LoadingView loadingView;

    public static ProjectionFragment newInstance() {
        return new ProjectionFragment();
    }

    /**
     * 消息处理中心
     */
    private EventListener messageListener = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... objects) {
            // Messages without an action are dropped here, so dispatchMessage can call equals on a
            // non-null message.
            if (message == null || message.getAction() == null) {
                return;
            }
            dispatchMessage(message, objects);
        }

    };

    /**
     * Routes each bus event by action. Payloads are read positionally from objects, and their
     * casts assume the poster sent the types used in each branch.
     */
    private void dispatchMessage(EventMessage message, Object... objects) {
        if (message.equals(ScreenShareHandler.ACTION_RESPONSE_FAILURE)) {
            showMirrorFailure(objects);
        } else if (message.equals(ScreenShareHandler.ACTION_CONNECT_FAILED)) {
            showMirrorFailure(objects);
            mirroringController.onConnectFailed();
        } else if (message.equals(ScreenShareHandler.ACTION_RESPONSE_OUT_OF_RANGE)) {
            uploadManager.dismiss(activity);
            // Out of range dismisses the upload dialog and shows the waiting dialog.
            // handleMirrorFailure then stops the session with fromServer false, so ACTION_EXIT is
            // posted.
            waitingDialog.show();
            handleMirrorFailure();
        } else if (message.equals(ScreenShareHandler.ACTION_CHANGE_RESOLUTION)) {
            // objects[0] is the width and objects[1] the height. changeResolution keeps them for
            // resending after a later connect success.
            changeResolution((Integer) objects[0], (Integer) objects[1]);
        } else if (message.equals(ScreenShareHandler.ACTION_SERVER_EXIT)) {
            uploadManager.dismiss(activity);
            hideTipsDialog();
            // The exit code picks the extra handling. A negative code posts ACTION_EXIT here and
            // offers a retry dialog, 2 shows the race_screen tip, and any other code shows nothing
            // extra.
            int exitCode = (Integer) objects[0];
            if (exitCode < 0) {
                postEvent(new EventMessage(ScreenShareHandler.ACTION_EXIT));
                showTransmitFailedDialog();
            } else if (exitCode == 2) {
                DialogUtils.showTipDialog(getActivity(), R.string.race_screen, null);
            }
            // fromServer is true, so stopScreenService does not post ACTION_EXIT again; for a
            // negative code it was already posted once above.
            stopScreenService(true);
            mirroringController.hideProgress();
        } else if (message.equals(ScreenShareHandler.ACTION_CONNECT_SUCCESS)) {// 2.连接投屏服务成功后，应主动向接收端上报分辨率
            startScreenService();
        } else if (message.equals(ScreenShareHandler.ACTION_START_SUCCESS)) {
            showMirroringStarted();
            // The start time is stored only when absent, so a repeated start success keeps the
            // first timestamp. handleMirrorFailure removes it.
            if (DataStore.getInstance().get("client_push_screen_running_time") == null) {
                DataStore.getInstance().put("client_push_screen_running_time", Long.valueOf(SystemClock.elapsedRealtime()));
            }
        } else if (message.equals(ClientActions.ACTION_SET_MIRRORING_MODE)) {
            setMirroringMode((Integer) objects[0]);
        } else if (message.equals(ClientActions.ACTION_RECEIVER_TYPE)) {
            mirroringController.onReceiverTypeReceived();
            // The receiver id is stored before applyReceiverType runs because that method returns
            // early when AppConfig.receiverId is 0.
            AppConfig.setReceiverId((Integer) objects[1]);
            applyReceiverType((Integer) objects[0]);
            // Creates a new waiting dialog for every receiver-type message, replacing the
            // reference to any earlier one.
            waitingDialog = DialogUtils.createWaitingDialog(getActivity(), null);
        } else if (message.equals(ScreenShareHandler.ACTION_SERVER_DENY)) {
            // A server deny clears projecting and hides the loading view and progress, but it does
            // not unregister session events or disconnect the VideoClient.
            projecting = false;
            hideLoading();
            uploadManager.dismiss(activity);
            mirroringController.hideProgress();
            uploadManager.showError(getActivity(),false);
        } else if (message.equals(ScreenShareHandler.ACTION_RESPONSE_SUCCESS)) {
            uploadManager.dismiss(activity);
            mirroringController.onResponseSuccess();
            mirroringController.startStreaming();
            // Progress is shown here only in auto mode. handleScreenProjection shows it earlier in
            // the other mode, so each mode shows it at one point.
            if (uploadManager.isAutoMode()) {
                mirroringController.showProgress();
            }
        } else if (message.equals(ScreenShareHandler.ACTION_SERVER_ASK_SCREEN)) {
            askScreenAction();
        } else if (message.equals(ClientActions.ACTION_SET_MIRRORING_ENABLED)) {
            mirroringController.setMirroringEnabled((Boolean) objects[0]);
        } else if (isAction(message, ClientActions.ACTION_REFRESH_FUNCTIONS)) {
            refreshFunctionAdapter();
        }
    }

    private void refreshFunctionAdapter() {
        Logger.debug(tag, "onRefreshFunctionAdapter");
        // The grid is rebuilt only when a list has already been loaded. Before the first receiver
        // type the list is empty, so a refresh does nothing.
        if (functionItems != null && !functionItems.isEmpty()) {
            setupAdapter();
            registerFunctionEntries();
        } else {
            Logger.debug(tag, "onRefreshFunctionAdapter return");
        }
    }

    /**
     * The first payload element, when present, is shown as a String toast; with no payload the
     * mirror_failed text is shown.
     */
    private void showMirrorFailure(Object... objects) {
        uploadManager.dismiss(activity);
        handleMirrorFailure();
        if (objects != null && objects.length > 0) {
            ToastUtils.show(activity, (String) objects[0]);
        } else {
            ToastUtils.show(activity, getString(R.string.mirror_failed));
        }
    }

    /**
     * When not projecting, the start request is made at once, or deferred until the rotation flag
     * clears. The deferred path returns early, so screenAskedByServer is set only after its
     * requestStart has run on the UI thread.
     */
    private void askScreenAction() {
        Logger.debug(tag, "onAskScreenAction");
        // When already projecting, only screenAskedByServer is set and no start is requested. The
        // deferred path spins off the main thread, then uses runOnUiThread to call requestStart.
        if (!projecting) {
            if (rotationChanging) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (rotationChanging){
                            //wait for the change done;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mirroringController.requestStart();
                                screenAskedByServer = true;
                            }
                        });
                    }
                }).start();
                return;
            }
            mirroringController.requestStart();
        }
        screenAskedByServer = true;
    }

    private void showMirroringStarted() {
        mirroringController.hideProgress();
        mirroringController.showMirroring();
    }

    private void setMirroringMode(int mode) {
        mirroringController.setMirroringMode(mode);
    }

    /**
     * A type of 0, or a receiver id of 0, leaves the grid untouched. For example, restoring saved
     * state with type 0 builds no list.
     */
    private void applyReceiverType(int type) {
        if (type == 0 || AppConfig.receiverId == 0) {
            return;
        }
        receiverType = type;
        loadFunctionList(type);
        if (firstLaunch) {
            // These three actions are registered only on the first accepted receiver type; the
            // other registrations happen in onActivityCreated and startScreenProjection.
            registerListener(messageListener, new String[]{ClientActions.ACTION_SET_MIRRORING_MODE, ClientActions.ACTION_SET_MIRRORING_ENABLED, ClientActions.ACTION_REFRESH_FUNCTIONS});
            firstLaunch = false;
        }
    }

    /**
     * Failure teardown posts ACTION_EXIT through stopScreenService(false), records the failure
     * event and drops the stored start time.
     */
    private void handleMirrorFailure() {
        stopScreenService(false);
        Analytics.trackEvent("client_push_screen_failure");
        DataStore.getInstance().remove("client_push_screen_running_time");
        mirroringController.hideProgress();
    }

    /**
     * Runs on connect success. A non-zero screenWidth means a resolution was received earlier, so
     * it is resent: after a change to 1280x720, connecting again sends 1280 and 720. With width 0
     * nothing is sent.
     */
    private void startScreenService() {
        Logger.debug(tag, "startScreenService: " + screenWidth);
        if (screenWidth != 0) {//表明是用户已经模拟投屏，需要重新发送分辨率而已
            mirroringController.sendResolution(screenWidth, screenHeight);
        }
    }

    /**
     * The controller applies the size first, and the size is then stored for startScreenService to
     * resend.
     */
    private void changeResolution(int width, int height) {
        Logger.debug(tag, "changeResolution: " + width);
        mirroringController.changeResolution(width, height);
        screenWidth = width;
        screenHeight = height;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_function, container, false);
        // initViews must run before restoreState, because it creates the mirroringController that
        // restoreState is called on.
        initViews();
        if (savedInstanceState != null) {
            mirroringController.restoreState();
        }
        // Applies whatever setRootVisibility stored before this view existed; the default is GONE.
        rootView.setVisibility(rootVisibility);
        return rootView;
    }

    /**
     * On vivo the vendor check sets the flag for every API level. On other brands the flag is read
     * only on API 23 and above, and it keeps its previous value below that.
     */
    private void initCanDrawOverlays() {
        if ("vivo".equals(Build.BRAND)) {
            // Only a result of 0 counts as permitted; any other value leaves the flag false.
            canDrawOverlays = ScreenUtils.checkVivoFloatPermission(getActivity())==0;
            Logger.debug(tag, "initCanDrawOverlays vivo: " + canDrawOverlays);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(getActivity());
            Logger.debug(tag, "initCanDrawOverlays: " + canDrawOverlays);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initCanDrawOverlays();
    }

    /**
     * Builds and shows the dialog only when none is open. dismissPermissionDialog clears the
     * field, so the next call builds a new one.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            String msg = getString(R.string.mirror_permission_msg);
            // Made final so the listener below can capture it; it tells openPermissionSettings
            // whether to use the vivo floating-window path.
            final boolean vivoFlag;
            if ("vivo".equals(Build.BRAND)) {
                vivoFlag = true;
                msg = getString(R.string.mirror_permission_msg_for_float);
            } else {
                vivoFlag = false;
            }
            permissionDialog = new HintDialog(getActivity());
            permissionDialog.setTitle(R.string.mirror_permission_title);
            permissionDialog.setHint(msg);
            permissionDialog.setHintListener(new HintDialog.HintDialogListener() {
                @Override
                public void onCancelClick() {
                    cancelAuthorityRequest();
                    dismissPermissionDialog();
                }

                @Override
                public void onSettingClick() {
                    cancelAuthorityRequest();
                    ScreenUtils.openPermissionSettings(getActivity(), getActivity().getPackageName(), vivoFlag);
                    dismissPermissionDialog();
                }
            });
            // Back presses and outside taps cannot close the dialog, so the user has to pick a
            // button, and both buttons call cancelAuthorityRequest.
            permissionDialog.setCancelable(false);
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.show();
        }
    }

    /**
     * The field is nulled so that showPermissionDialog can build the dialog again.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Only stores the visibility while the view is not yet inflated; onCreateView applies it
     * later.
     */
    public void setRootVisibility(boolean visible) {
        if (visible) {
            rootVisibility = View.VISIBLE;
        } else {
            rootVisibility = View.GONE;
        }
        if (rootView != null) {
            rootView.setVisibility(rootVisibility);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A running animator is cancelled first. When nextAnim is 0, no animator is returned.
        if (animator != null) {
            animator.cancel();
        }
        if (nextAnim != 0) {
            animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        } else {
            animator = null;
        }
        return animator;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the controller already exists. The activity is cached here,
        // and later calls such as registerConfigReceiver and createTipsDialog depend on it.
        super.onActivityCreated(savedInstanceState);
        LogDispatcher.addListener(this);
        functionItems = new ArrayList<>();
        activity = getActivity();
        // These are the only actions heard before mirroring; session events are added by
        // startScreenProjection.
        registerListener(messageListener, new String[]{ClientActions.ACTION_RECEIVER_TYPE, ScreenShareHandler.ACTION_SERVER_ASK_SCREEN});
        if (savedInstanceState != null) {
            // Rebuilds the grid from the saved type. This takes effect only if
            // AppConfig.receiverId is already non-zero.
            applyReceiverType(savedInstanceState.getInt(RECEIVER_TYPE_KEY));
            waitingDialog = DialogUtils.createWaitingDialog(getActivity(), null);
        }
        // Must follow the caching of activity above, since the receiver is registered on it.
        registerConfigReceiver();
        initTipsDialog();
        ScreenCaptureManager.getInstance().init(activity);
    }

    /**
     * Creates the controller on the mirroring view, registers this fragment as its callback and
     * starts it in the idle state.
     */
    private void initViews() {
        functionGrid = (GridView) rootView.findViewById(R.id.screen_projection_function_gridView);
        mirroringController = new MirroringController((ScreenMirroringView) rootView.findViewById(R.id.screen_mirroring_view));
        mirroringController.setCallback(this);
        mirroringController.showIdle();
    }

    private void initTipsDialog() {
        createTipsDialog();
    }

    private void createTipsDialog() {
        // Shown when an entry is tapped during mirroring; the negative button only closes the
        // dialog.
        tipsDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog)
                .setMessage(activity.getString(R.string.function_tips))
                .setPositiveButton(activity.getString(R.string.screen_disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diaolog, int position) {
                        // Stops mirroring locally (ACTION_EXIT is posted), then opens the entry
                        // saved in selectedPosition by onItemClick.
                        stopScreenService(false);
                        openFunctionEntry(selectedPosition);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // do nothing
                    }
                })
                .create();
        tipsDialog.setCanceledOnTouchOutside(false);
    }

    private void registerConfigReceiver() {
        // lastRotation is seeded before registering, so the first configuration broadcast compares
        // against the rotation at registration.
        lastRotation = ScreenUtils.getRotation();
        activity.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /**
     * Builds entries for the receiver type with the column count from resources. It then filters,
     * replaces the adapter and registers the adapter's listener, in that order.
     */
    private void loadFunctionList(int type) {
        int numColumn = activity.getResources().getInteger(R.integer.menu_function_num_columns);
        functionItems.clear();
        functionItems = FunctionListBuilder.build(activity.getApplication(), type, numColumn);
        removeUnsupportedEntries();
        setupAdapter();
        registerFunctionEntries();
    }

    private void removeUnsupportedEntries() {
        // For a student session the controller and desktop entries are removed, so those entries
        // are not offered to students.
        if (UserSession.getInstance().isStudent()) {
            removeFunctionByKey("controller_entrance");
            removeFunctionByKey("desktop_entrance");
        }
    }

    /**
     * Removes only the first item whose key matches. The loop stops right after removal, so
     * shifted indexes are never read, and an absent key leaves the list unchanged.
     */
    private void removeFunctionByKey(String key){
        for (int i = 0; i < functionItems.size(); i++) {
            if (key.equals(functionItems.get(i).getKey())) {
                functionItems.remove(i);
                break;
            }
        }
    }

    /**
     * Each call makes a new adapter over the current list and attaches it. registerFunctionEntries
     * must come after this because it reads functionAdapter.
     */
    private void setupAdapter() {
        functionAdapter = new FunctionAdapter(activity, functionItems);
        functionGrid.setAdapter(functionAdapter);
        functionGrid.setOnItemClickListener(this);
    }

    /**
     * Called from onStartRequest once the overlay check passes. It marks the session active and
     * listens for session events before capture is turned on.
     */
    private void startScreenProjection() {
        Logger.debug(tag, "startScreenProjection");
        projecting = true;
        showLoading();
        registerMessageListeners();
        // Kept so handleScreenProjection can turn the capture result into a projection; that
        // method fetches the manager again if a teardown has cleared it.
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ScreenCaptureManager.getInstance().updateService();
        ScreenCaptureManager.getInstance().setCapturing(true);

    }

    /**
     * fromServer false posts ACTION_EXIT for the receiver; a server-initiated stop skips that.
     * Every path posts ACTION_STOP_SCREEN, stops the controller, disconnects and unregisters the
     * session events.
     */
    private void stopScreenService(boolean fromServer) {
        if (!fromServer) {
            postEvent(new EventMessage(ScreenShareHandler.ACTION_EXIT));
        }
        postEvent(new EventMessage(ClientActions.ACTION_STOP_SCREEN));
        mirroringController.stop();
        VideoClient.getInstance().disconnect();
        projectionManager = null;
        mirroringController.showIdle();
        unregisterMessages();
        projecting = false;
        hideLoading();
    }

    private void cancelAuthorityRequest() {
        // ACTION_CLIENT_SCREEN_DENY is sent only when the server had asked for the screen. Local
        // state is reset in every case.
        if (screenAskedByServer) {
            postEvent(new EventMessage(ScreenShareHandler.ACTION_CLIENT_SCREEN_DENY));
        }
        // Unlike stopScreenService, this path does not post ACTION_STOP_SCREEN or stop the
        // controller; it only returns the UI to idle and drops the connection.
        projecting = false;
        hideLoading();
        mirroringController.showIdle();
        VideoClient.getInstance().disconnect();
        projectionManager = null;
        unregisterMessages();
        Analytics.trackEvent("client_push_screen_authority_cancel");
    }

    /**
     * Does nothing before onActivityCreated has built the dialog.
     */
    private void showTipsDialog() {
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.show();
        // Buttons are styled after show(), because an AlertDialog's buttons are available only
        // once the dialog has been shown.
        tipsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        tipsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        tipsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.text_devices));
        DialogUtils.applyStyle(tipsDialog, DialogStyles.BUTTON_TEXT_SIZE);
    }

    private void hideTipsDialog() {
        if (tipsDialog != null) {
            tipsDialog.dismiss();
        }
    }

    /**
     * The fullest teardown. It also turns capture off, resets the upload state and the grid
     * adapter, closes dialogs and stops listening for AV events.
     */
    public void releaseProjection() {
        if (ScreenCaptureManager.getInstance().isCapturing()) {//表示已经在截屏了
            // Capture is switched off in the same order it was switched on in
            // startScreenProjection: updateService first, then the capturing flag.
            ScreenCaptureManager.getInstance().updateService();
            ScreenCaptureManager.getInstance().setCapturing(false);
        }
        resetProjectionUi();
        mirroringController.showIdle();
        mirroringController.hideProgress();
        mirroringController.stop();
        unregisterMessages();
        VideoClient.getInstance().disconnect();
        projectionManager = null;
        // The adapter exists only after a receiver type has been applied, and onDestroyView sets
        // it to null.
        if (functionAdapter != null) {
            functionAdapter.reset();
        }
        projecting = false;
        hideLoading();
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        unregisterFunctionEntries();
    }

    /**
     * TrackerManager.isCreated is checked first, so getInstance is not called when no tracker
     * exists.
     */
    private void stopAVServer() {
        if (TrackerManager.isCreated()) {
            if (TrackerManager.getInstance().hasActiveTracker("AVActivity/server")) {
                AVActivity.release();
            }
        }
    }

    /**
     * Usage is reported before the lock check, so a blocked open is still counted. Every page
     * except the AV list is refused while the screen is locked.
     */
    private void openFunctionEntry(int position) {
        Class openPage = functionItems.get(position).getActivityClass();
        reportPageUsage(openPage);
        if (!AVListActivity.class.equals(openPage)) {
            if (ScreenUtils.isScreenLocked(activity)) {
                return;
            }
        }
        if (AVListActivity.class.equals(openPage)) {
            openAVList();
        } else if (ControllerActivity.class.equals(openPage)) {
            openController();
        } else if (RemoteDesktopActivity.class.equals(openPage)) {
            openRemoteDesktop();
        } else if (PhotoListActivity.class.equals(openPage)) {
            openPhotoList();
        } else if (DocumentListActivity.class.equals(openPage)) {
            openDocumentList();
        } else if (CameraActivity.class.equals(openPage)) {
            openCamera();
        } else {
            // Any class without a dedicated branch is opened directly, with no permission check.
            startActivity(new Intent(activity, functionItems.get(position).getActivityClass()));
        }
    }

    private void openCamera() {
        if (checkCameraPermission()) {
            startActivity(new Intent(activity, CameraActivity.class));
        }
    }

    /**
     * Returns true only when the permission is already held. On API 23 and above it asks, and
     * onRequestPermissionsResult opens the camera if granted; below that it only shows a toast.
     * Either way the caller does not open anything now.
     */
    private boolean checkCameraPermission() {
        // 先检查是否已经获得了访问相机权限,如果已经获得权限则直接进入相机界面,否则首先去获取相机权限
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            } else {
                ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.camera_permission_tips), Toast.LENGTH_SHORT);
            }
            return false;
        }
    }

    /**
     * Example: on API 26 with canDrawOverlays false, the dialog is shown, the request is cancelled
     * and false is returned. Below API 23 it always returns true.
     */
    private boolean checkOverlayPermission() {
        Logger.debug(tag, "checkSystemAlertPermission");
        boolean canDraw = true;//6.0版本以上才存在此权限问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0以上需要动态求取
            if (!canDrawOverlays) {
                showPermissionDialog();
                canDraw = false;
                // Resets the pending request at once, while the permission dialog stays open for
                // the user.
                cancelAuthorityRequest();
            }
        }
        return canDraw;
    }

    private void openDocumentList() {
        if (checkStoragePermission(DOCUMENT_REQUEST)) {
            startActivity(new Intent(activity, DocumentListActivity.class));
        }
    }

    private void openPhotoList() {
        if (checkStoragePermission(PHOTO_REQUEST)) {
            startActivity(new Intent(activity, PhotoListActivity.class));
        }
    }

    /**
     * If the guard returns false the controller opens at once; otherwise opening is left to the
     * runnable passed to the guard.
     */
    private void openController() {
        if (!ActivityGuard.guard(activity, new Runnable() {
            @Override
            public void run() {
                openControllerForResult();
            }
        }, null)) {
            openControllerForResult();
        }
    }

    private void openRemoteDesktop() {
        if (!ActivityGuard.guard(activity, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, RemoteDesktopActivity.class));
            }
        }, null)) {
            startActivity(new Intent(activity, RemoteDesktopActivity.class));
        }
    }

    /**
     * Pages are compared by simple class name. A page with no matching branch reports nothing.
     */
    private void reportPageUsage(Class page) {
        String className = page.getSimpleName();
        if (className.equals(AVListActivity.class.getSimpleName())) {
            Analytics.trackEvent("client_media_use");
        } else if (className.equals(PhotoListActivity.class.getSimpleName())) {
            Analytics.trackEvent("client_photo_use");
        } else if (className.equals(DocumentListActivity.class.getSimpleName())) {
            Analytics.trackEvent("client_document_use");
        } else if (className.equals(CameraActivity.class.getSimpleName())) {
            Analytics.trackEvent("client_camera_use");
        } else if (className.equals(ControllerActivity.class.getSimpleName())) {
            Analytics.trackEvent("client_remote_use");
        } else if (className.equals(RemoteDesktopActivity.class.getSimpleName())) {
            Analytics.trackEvent("client_desktop_mirror_use");
        }
    }

    /**
     * The stored controller pattern is sent along, and handleControllerResult saves whatever
     * pattern comes back.
     */
    private void openControllerForResult() {
        Intent intent = new Intent(activity, ControllerActivity.class);
        intent.putExtra("key_pattern", AppConfig.getControllerPattern());
        startActivityForResult(intent, CONTROLLER_REQUEST);
    }

    private void openAVList() {
        if (checkStoragePermission(VIDEO_REQUEST)) {
            openAVListForResult();
        }
    }

    /**
     * The list opens when the AV server tracker is active, even on a locked screen; otherwise it
     * opens only while unlocked.
     */
    private void openAVListForResult() {
        if (TrackerManager.getInstance().hasActiveTracker("AVActivity/server") || !ScreenUtils.isScreenLocked(activity)) {
            Intent intent = new Intent(activity, AVListActivity.class);
            intent.putExtra("key_is_video", isVideo);
            intent.putExtra("key_video_pattern", videoPattern);
            startActivityForResult(intent, AV_LIST_REQUEST);
        }
    }

    /**
     * The code argument tells onRequestPermissionsResult which page to open after a grant: 1 is
     * the AV list, 2 photos, 3 documents.
     */
    private boolean checkStoragePermission(int code) {
        // 先检查是否已经获得了访问外部存储读取权限,如果已经获得权限则直接获取本地视频文件,否则首先去获取外部存储读取权限
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, code);
            } else {
                ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.storage_permission_tips), Toast.LENGTH_SHORT);
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug(tag, "onRequestPermissionsResult: " + requestCode);
        switch (requestCode) {
            case VIDEO_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openAVListForResult();
                } else {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.storage_permission_tips), Toast.LENGTH_SHORT);
                }
                break;
            case PHOTO_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(activity, PhotoListActivity.class));
                } else {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.storage_permission_tips), Toast.LENGTH_SHORT);
                }
                break;
            case DOCUMENT_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(activity, DocumentListActivity.class));
                } else {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.storage_permission_tips), Toast.LENGTH_SHORT);
                }
                break;
            case CAMERA_REQUEST:// 获取相机权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(activity, CameraActivity.class));
                } else {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.camera_permission_tips), Toast.LENGTH_SHORT);
                }
                break;
            default:
                break;
        }
    }

    private void resetProjectionUi() {
        uploadManager.reset();
        if (tipsDialog != null) {
            tipsDialog.dismiss();
        }
        postEvent(new EventMessage(HeartbeatModule.ACTION_LOCK_HEARTBEAT), false);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only AV list and controller results are handled; other codes are ignored.
        switch (requestCode) {
            case AV_LIST_REQUEST:
                handleAvListResult(resultCode, data);
                break;
            case CONTROLLER_REQUEST:
                handleControllerResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Public entry for the result of a screen capture request. Null data counts as a refusal and
     * resets state through cancelAuthorityRequest; otherwise the projection is built and
     * ACTION_START is posted.
     */
    public void handleScreenProjection(final int resultCode, final Intent data) {
        Logger.debug(tag, "onHandleScreenProjection: " + resultCode);
        if (data == null) {
            cancelAuthorityRequest();
        } else {
            Analytics.trackEvent("client_push_screen_authority_start");
            // authMode is 1 when the server asked for the screen and 0 when the user started it;
            // only the user-started case shows the upload dialog.
            int authMode = 0;
            if (screenAskedByServer) {
                authMode = 1;
            } else {
                uploadManager.show(activity,false);
            }

            if (!uploadManager.isAutoMode()) {
                mirroringController.showProgress();
            }
            // The manager may have been cleared by a teardown since startScreenProjection, so it
            // is fetched again here when needed.
            if (projectionManager == null) {
                projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
            mirroringController.setMediaProjection(projection);
            // Any running AV server activity is released before the start event, so both are not
            // active at once.
            stopAVServer();
            postEvent(new EventMessage(ScreenShareHandler.ACTION_START), authMode);
        }
    }

    private void handleControllerResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // When the result lacks the extra, pattern 1 is stored.
            AppConfig.setControllerPattern(data.getIntExtra("key_pattern", 1));
        }
    }

    private void handleAvListResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Missing extras fall back to video and the list pattern, the same as the field
            // defaults.
            isVideo = data.getBooleanExtra("key_is_video", true);
            videoPattern = data.getIntExtra("key_video_pattern", AVListActivity.PATTERN_LIST);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickThrottle.isClickAllowed()) {
            selectedPosition = position;
            if (functionItems.get(position) != null) {
                if (projecting) {// 如果在投屏过程中
                    showTipsDialog();
                    return;
                }
                openFunctionEntry(position);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the receiver type is saved; onActivityCreated feeds it back to applyReceiverType.
        outState.putInt(RECEIVER_TYPE_KEY, receiverType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made since onActivityCreated, including the configuration
        // receiver, every listened action and the AV events.
        LogDispatcher.removeListener(this);
        activity.unregisterReceiver(configReceiver);
        unregisterListener(new String[]{ClientActions.ACTION_SET_MIRRORING_MODE, ClientActions.ACTION_RECEIVER_TYPE,
                ScreenShareHandler.ACTION_SERVER_ASK_SCREEN, ClientActions.ACTION_SET_MIRRORING_ENABLED, ClientActions.ACTION_REFRESH_FUNCTIONS});
        unregisterMessages();
        unregisterFunctionEntries();
        // The listener and adapter are dropped; onStart and onStop skip the adapter while it is
        // null.
        messageListener = null;
        functionAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is resumed and paused with the fragment's start and stop. The upload
        // listener is set again on every start.
        if (functionAdapter != null) {
            functionAdapter.resume();
        }
        uploadManager.setListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (functionAdapter != null) {
            functionAdapter.pause();
        }
    }

    @Override
    public void onStartRequest(boolean auth) {
        Logger.debug(tag, "onStartRequest: " + auth);
        // Only a false auth clears screenAskedByServer. A true one leaves it as askScreenAction set
        // it.
        if (!auth) {
            screenAskedByServer = false;
        }
        if (projecting) {
            Logger.debug(tag, "onStartRequest return");
        } else {
            if (checkOverlayPermission()) {
                startScreenProjection();
            }
        }
    }

    @Override
    public void onConfirmRequest() {
        stopScreenService(false);
    }

    @Override
    public void onMessage(String tag, String message) {
        Logger.debug(tag, message);
    }

    /**
     * Animation callbacks do no work here.
     */
    @Override
    public void onAnimatingChanged(boolean animating) {

    }

    @Override
    public void onExpanded() {

    }

    @Override
    public void onCollapsed() {

    }

    /**
     * A new dialog is built on each server exit with a negative code. Retry asks the controller to
     * start again; both buttons record their choice.
     */
    private void showTransmitFailedDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.transmit_failed)
                .setPositiveButton(R.string.desktop_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mirroringController.requestStart();
                        Analytics.trackEvent("client_push_screen_restart");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.trackEvent("client_push_screen_cancel");
                    }
                })
                .create();
        dialog.show();
        // The negative text colour is set after show() so the button exists.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.text_devices));
    }

    /**
     * Registers the nine session actions; unregisterMessages removes the same list, so the two
     * must change together.
     */
    private void registerMessageListeners() {
        registerListener(messageListener, new String[]{ScreenShareHandler.ACTION_RESPONSE_FAILURE, ScreenShareHandler.ACTION_SERVER_EXIT,
                ScreenShareHandler.ACTION_RESPONSE_OUT_OF_RANGE, ScreenShareHandler.ACTION_CHANGE_RESOLUTION,
                ScreenShareHandler.ACTION_START_SUCCESS, ScreenShareHandler.ACTION_CONNECT_FAILED,
                ScreenShareHandler.ACTION_CONNECT_SUCCESS,ScreenShareHandler.ACTION_SERVER_DENY,ScreenShareHandler.ACTION_RESPONSE_SUCCESS});
    }

    private void unregisterMessages(){
        unregisterListener( new String[]{ScreenShareHandler.ACTION_RESPONSE_FAILURE, ScreenShareHandler.ACTION_SERVER_EXIT,
                ScreenShareHandler.ACTION_RESPONSE_OUT_OF_RANGE, ScreenShareHandler.ACTION_CHANGE_RESOLUTION,
                ScreenShareHandler.ACTION_START_SUCCESS, ScreenShareHandler.ACTION_CONNECT_FAILED,
                ScreenShareHandler.ACTION_CONNECT_SUCCESS,ScreenShareHandler.ACTION_SERVER_DENY,ScreenShareHandler.ACTION_RESPONSE_SUCCESS});
    }

    /**
     * Requires functionAdapter to be set, so it is called only after setupAdapter.
     */
    private void registerFunctionEntries() {
        registerListener(functionAdapter.getEventListener(), new String[]{AvController.ACTION_AV_PLAY, AvController.ACTION_RECEIVE, AvController.ACTION_AV_FINISH_EXIT,
                AvController.ACTION_AV_EXIT, AvController.ACTION_AV_PLAYING, AvController.SERVER_EXIT,
                AvController.ACTION_AV_TRANSMISSION, AvController.ACTION_AV_PROGRESS_CHANGE, AvController.ACTION_AV_FAILED});
    }

    private void unregisterFunctionEntries(){
        unregisterListener(  new String[]{AvController.ACTION_AV_PLAY, AvController.ACTION_RECEIVE, AvController.ACTION_AV_FINISH_EXIT,
                AvController.ACTION_AV_EXIT, AvController.ACTION_AV_PLAYING, AvController.SERVER_EXIT,
                AvController.ACTION_AV_TRANSMISSION, AvController.ACTION_AV_PROGRESS_CHANGE, AvController.ACTION_AV_FAILED});
    }

    @Override
    public void onCancelRequest() {
        stopScreenService(false);
        Analytics.trackEvent("client_push_screen_cancel_request");
    }

    @Override
    public void onRetryRequest() {
        if (!projecting) {
            stopScreenService(true);
        }
    }

    /**
     * The view is created once on first use and shown again on every later call.
     */
    private void showLoading() {
        if (loadingView == null) {
            loadingView = new LoadingView(getActivity());
        }
        loadingView.showView();
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.hideView();
        }
    }

}
