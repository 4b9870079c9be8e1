/*
 * Mirrors a list of photos: it shows them in a pager and serves the selected file through a local
 * file server while asking ImagePlayController, through event messages, to play it. start()
 * stashes the list in DataStore, and onCreate copies and removes it, registers eventObserver for
 * the controller's actions and builds the pager. Each page selection resets the transmitter to the
 * new file and then sends the play request either directly or after an Lcx address arrives and a
 * Venom client connects. Controller events adjust the photo's scale, hide the progress layer on
 * upload success, or end the screen. finish() undoes the registrations, the tracker and the Venom
 * client.
 */
package com.renvivex.swstclient.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.action.ImagePlayController;
import com.renvivex.swstclient.callback.Finishable;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.model.DataStore;
import com.renvivex.swstclient.model.PhotoItem;
import com.renvivex.swstclient.transport.ActivityUtil;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.upload.UploadListener;
import com.renvivex.swstclient.upload.UploadManager;
import com.renvivex.swstclient.view.FixedViewPager;
import com.renvivex.swstclient.view.PhotoView;
import com.renvivex.swstclient.view.RoundProgressBar2;
import com.renvivex.venom.IVenomClientObserver;
import com.renvivex.venom.Venom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class PhotoActivity extends BaseGrabActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
                                                               UploadListener, Finishable {

    /**
     * Used both as the intent extra and as the saved-state key for the selected index.
     */
    private static final String photoPositionKey = "key_photo_position";
    public static final String photoListKey = "key_photo_list";
    private static final double maxZoom = 3.0;
    /**
     * Derived from the class name so this screen's tracker is looked up and removed under one
     * fixed key.
     */
    private static final String serverTag = PhotoActivity.class.getName() + "/server";
    private FixedViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private PhotoView currentPhotoView;
    private ArrayList<PhotoItem> photoList;
    private PhotoItem currentPhoto;
    private int currentPosition;
    private RoundProgressBar2 loadProgressBar;
    private View loadLayer;
    private Dialog waitDialog;
    /**
     * Sequence of the latest play request; failure events carrying a lower number belong to an
     * earlier request and are ignored.
     */
    private int requestSequence;
    private boolean finishing;
    private LocalFileServer transmitter;
    /**
     * Holds at most one view, because destroyItem clears the list before adding the view it just
     * removed.
     */
    private LinkedList<PhotoView> recycledViews = new LinkedList<>();
    private boolean firstShow = true;
    private UploadManager uploadManager = UploadManager.getInstance();
    /**
     * Skips both Glide caches so each load reads the file from its path again.
     */
    private RequestOptions requestOptions = new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);

    private RequestListener<Drawable> loadListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                boolean isFirstResource) {
            Logger.error(TAG, "load mode: " + model + " on exception", e);
            // In Glide, returning true marks the failure as handled so the target's own failure
            // handling is skipped; returning false in onResourceReady lets the target show the
            // image.
            return true;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable>
                target, DataSource dataSource, boolean isFirstResource) {
            Logger.debug(TAG, "load mode: " + model + " on ready");
            return false;
        }
    };
    private long startTime;
    private Venom venom;
    private ByteBuffer venomClient;

    private EventListener eventObserver = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... results) {
            if (message != null && message.getAction() != null) {
                onRequestEvent(message, results);
            }
        }
    };

    private void onRequestEvent(EventMessage message, Object... results) {
        if (message.equals(ImagePlayController.actionPlay)) {
            // Example: after a play with sequence 5, a failure tagged 4 is dropped while 5 or 6 is
            // handled.
            requestSequence = (int) results[0];
        } else if (message.equals(ImagePlayController.actionResponseFailure) && requestSequence <= (int) results[0]) {
            uploadManager.dismiss(this);
            ToastUtils.show(this, (String) results[1]);
            if (currentPhotoView != null) {
                // Puts the view back to the 0.5, 0.5, 1.0 scale this class uses for every reset.
                currentPhotoView.setScale(0.5, 0.5, 1.0);
            }
            reportPhotoFailure();
        } else if (message.equals(ImagePlayController.actionResponseOutOfRange)) {
            uploadManager.dismiss(this);
            waitDialog.show();
            reportPhotoFailure();
        } else if (message.equals(ImagePlayController.actionServerExit)) {
            uploadManager.dismiss(this);
            // Exit code 2 shows a tip first and finishes only after it closes; any other code
            // finishes at once. Both paths pass true, so actionExit is not posted.
            if ((int) results[0] == 2) {
                DialogUtils.showTipDialog(this, R.string.race_screen, new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult(true);
                    }
                });
            } else {
                finishWithResult(true);
            }
        } else if (message.equals(ImagePlayController.actionGetServerScale)) {
            if (currentPhotoView != null) {
                currentPhotoView.setScale((double) results[0], (double) results[1], (double) results[2]);
            }
        } else if (message.equals(ImagePlayController.actionGetUploadSuccess)) {
            // The timer starts at the first successful upload and is cleared by
            // reportPhotoFailure, so the running time covers one stretch of success.
            if (startTime == 0) {
                startTime = SystemClock.elapsedRealtime();
            }
            onUploadSuccess((String) results[0]);
            if (currentPhotoView != null) {
                currentPhotoView.setScale(0.5, 0.5, 1.0);
            }
        } else if (message.equals(ImagePlayController.actionGetUploadFail) && photoList.get(currentPosition).getPath()
                                                                                           .substring(1).equals(results[0]) && requestSequence <=
                                                                                                                               (int) results[2]) {
            Logger.error(TAG, "upload fail: " + results[0] + ", " + results[1]);
            uploadManager.dismiss(this);
            ToastUtils.show(this, getString(R.string.transmit_failed));
            reportPhotoFailure();
            finishWithResult(false);
        } else if (message.equals(ImagePlayController.actionServerDeny)) {
            uploadManager.dismiss(this);
            uploadManager.showError(this, false);
        } else if (message.equals(ImagePlayController.actionResponseSuccess)) {
            uploadManager.dismiss(this);
        } else if (isAction(message, ImagePlayController.actionResponseLcxIp)) {
            startVenomClient((LcxServerResponse) results[0]);
        }
    }

    /**
     * On the first address Venom is created; on later ones the old client is stopped before
     * startClient runs again with the new address.
     */
    private void startVenomClient(LcxServerResponse response) {
        Logger.debug(TAG, "onResponseLcxIp: " + response.toString());
        if (venom == null) {
            initVenom();
        } else {
            stopVenomClient();
        }
        String localIp = IpUtils.intToIp(ScreenUtils.getIpAddress());
        venom.startClient(venomClient, response.getLcxServerIp(), response.getLcxServerPort(), localIp,
                transmitter.getPort(), 5000);
    }

    private void initVenom() {
        Logger.debug(TAG, "initVenom");
        venom = new Venom();
        venomClient = venom.createClient();
        venom.setClientObserver(venomClient, new IVenomClientObserver() {
            @Override
            public void onConnectStateCallback(boolean success) {
                if (success) {
                    // The connect callback may come on another thread, so the play request is
                    // posted to the UI thread; a failed connect sends nothing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendStartRequest();
                        }
                    });
                }
            }
        });
    }

    /**
     * Tracks the running time only when a timer was started, then clears it so the same stretch is
     * not counted twice.
     */
    private void reportPhotoFailure() {
        Analytics.trackEvent("client_photo_failure");
        if (startTime != 0) {
            Analytics.trackDuration("client_photo_running_time", startTime);
            startTime = 0;
        }
    }

    private void onUploadSuccess(final String key) {
        Logger.debug(TAG, "upload success: " + key);
        // Upload results for a photo the user has already swiped away are ignored.
        if (isCurrentPhoto(key)) {
            loadProgressBar.setVisibility(View.GONE);
            loadLayer.setVisibility(View.GONE);
            cancelTransmit();
            if (currentPhotoView != null) {
                currentPhotoView.setTouchable(true);
            }
        }
    }

    private boolean isCurrentPhoto(String key) {
        // Guards against a null key and a null or empty list before indexing, so the photo's path
        // must not be empty.
        return key != null && photoList != null && photoList.size() != 0 &&
               photoList.get(currentPosition).getPath().substring(1).equals(key);
    }

    public static void start(Context context, int position, ArrayList<PhotoItem> photoList) {
        // Does nothing while the screen is locked; the list goes through DataStore instead of the
        // intent.
        if (!ScreenUtils.isScreenLocked(context)) {
            Analytics.trackFunction("photo");
            Analytics.trackEvent("client_photo_mirror");
            Intent intent = new Intent(context, PhotoActivity.class);
            DataStore.getInstance().put(photoListKey, photoList);
            intent.putExtra(photoPositionKey, position);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.prepare();
        AppConfig.logEnabled = false;
        setContentView(R.layout.activity_photo);
        // Obtained before the pager is built, because instantiateItem can call onPhotoSelected,
        // which needs the transmitter.
        transmitter = TrackerManager.getInstance().getOrCreateTracker(serverTag);
        stopAvIfRunning();
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), ImagePlayController.class);
        registerListener(eventObserver, ImagePlayController.actionPlay, ImagePlayController
                                                                                  .actionResponseFailure, ImagePlayController
                .actionResponseOutOfRange, ImagePlayController.actionServerExit, ImagePlayController
                .actionGetUploadSuccess, ImagePlayController.actionGetUploadFail, ImagePlayController
                .actionGetServerScale, ImagePlayController.actionServerDeny, ImagePlayController
                .actionResponseSuccess, ImagePlayController.actionResponseLcxIp);
        // After recreation the saved index wins over the one in the launching intent.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(photoPositionKey, 0);
        } else {
            currentPosition = getIntent().getIntExtra(photoPositionKey, 0);
        }
        // Needs a list in DataStore, put there by start() or onSaveInstanceState; it is copied and
        // then removed, and the index read above must lie inside it.
        photoList = new ArrayList<>((ArrayList<PhotoItem>) DataStore.getInstance().get(photoListKey));
        DataStore.getInstance().remove(photoListKey);
        currentPhoto = photoList.get(currentPosition);
        ScreenUtils.init(this);
        initViews();
        initViewPager();
        waitDialog = DialogUtils.createWaitingDialog(this, this);
        uploadManager.show(this, false);
        uploadManager.setListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(photoPositionKey, currentPosition);
        // Puts the list back so that onCreate finds it again after recreation.
        DataStore.getInstance().put(photoListKey, photoList);
    }

    private void stopAvIfRunning() {
        if (TrackerManager.getInstance().hasActiveTracker(AVActivity.SERVER_KEY)) {
            AVActivity.release();
        }
    }

    private void initViewPager() {
        viewPager = (FixedViewPager) findViewById(R.id.photo_viewPager);
        viewPager.setOnPageChangeListener(this);
        pagerAdapter = new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                PhotoView photoView = (PhotoView) object;
                Glide.with(PhotoActivity.this).clear(photoView);
                container.removeView(photoView);
                photoView.release(PhotoActivity.this);
                // Keeping only the newest removed view caps the pool at one.
                if (!recycledViews.isEmpty()) {
                    recycledViews.clear();
                }
                recycledViews.addLast(photoView);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView photoView;
                if (!recycledViews.isEmpty()) {
                    photoView = recycledViews.removeFirst();
                } else {
                    photoView = new PhotoView(PhotoActivity.this);
                }
                // The id is set to the position so preloadNeighbors and showPhoto can find the
                // view with viewPager.findViewById(position).
                photoView.setId(position);
                Glide.with(PhotoActivity.this).load(photoList.get(position).getPath()).listener(loadListener).apply(requestOptions).into
                        (photoView);
                container.addView(photoView);
                // ViewPager reports no page change when the start page is already 0, so that page
                // is selected here; for other start pages onPageSelected does the selection, often
                // before this view exists, and this branch only keeps the view and blocks touch
                // until the upload succeeds.
                if (currentPhotoView == null && currentPosition == position) {
                    if (position == 0) {
                        onPhotoSelected(position);
                    } else {
                        currentPhotoView = photoView;
                        currentPhotoView.setTouchable(false);
                    }
                }
                return photoView;
            }

            @Override
            public int getCount() {
                return photoList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
    }

    private void initViews() {
        ImageView backView = (ImageView) findViewById(R.id.photo_back_imageView);
        loadLayer = findViewById(R.id.photo_load_layer);
        loadProgressBar = (RoundProgressBar2) findViewById(R.id.photo_load_progressBar);
        backView.setOnClickListener(this);
    }

    private void notifyExit() {
        // Clears upload state and posts ACTION_LOCK_HEARTBEAT with false on the shared EventBus.
        uploadManager.reset();
        EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_LOCK_HEARTBEAT), false);
    }

    @Override
    protected void finishWithResult(boolean result) {
        super.finishWithResult(result);
        // Setting the flag first stops onPhotoSelected from sending new play requests while the
        // screen closes.
        finishing = true;
        postEvent(new EventMessage(ClientActions.ACTION_EXIT));
        // Only an unsuccessful end also posts actionExit.
        if (!result) {
            postEvent(new EventMessage(ImagePlayController.actionExit));
        }
        cancelTransmit();
        finish();
    }

    private void onPhotoSelected(int position) {
        // Order matters: the neighbours are reset, then the progress layer and current view are
        // set, then the file is served, and only then is the play request sent for it.
        preloadNeighbors(position);
        showPhoto(position);
        loadPhoto(position);
        if (!finishing) {
            // At 11 or more connections the request goes through an Lcx address and a Venom
            // client; sendStartRequest then runs from the connect callback.
            if (AppConfig.maxConnections >= 11) {
                postEvent(new EventMessage(ImagePlayController.actionRequestLcxIp));
            } else {
                sendStartRequest();
            }
        }
    }

    private void sendStartRequest() {
        // Sends the tracker port, the path key without its first character, 0 and the 3.0 zoom
        // limit; the reply arrives through eventObserver.
        sendRequest(new EventMessage(ImagePlayController.actionPlay), eventObserver, transmitter.getPort(), currentPhoto.getPath()
                .substring(1), 0, maxZoom);
        // The first request opens the mirror; each later one is counted as a photo change.
        if (firstShow) {
            firstShow = false;
        } else {
            Analytics.trackEvent("client_photo_mirror_change_photo");
        }
    }

    private void preloadNeighbors(int position) {
        // Bounds checks skip the missing neighbour at either end of the list; a neighbour not
        // currently in the pager is skipped.
        if (position > 0) {
            PhotoView prePhotoView = (PhotoView) viewPager.findViewById(position - 1);
            if (prePhotoView != null) {
                prePhotoView.setScale(0.5, 0.5, 1.0);
            }
        }
        if (position < photoList.size() - 1) {
            PhotoView nextPhotoView = (PhotoView) viewPager.findViewById(position + 1);
            if (nextPhotoView != null) {
                nextPhotoView.setScale(0.5, 0.5, 1.0);
            }
        }
    }

    private void showPhoto(int position) {
        loadProgressBar.setProgress(0);
        loadProgressBar.setVisibility(View.VISIBLE);
        loadLayer.setVisibility(View.VISIBLE);
        currentPhotoView = (PhotoView) viewPager.findViewById(position);
        currentPosition = position;
        // The view can be null if the pager has not built this page yet; instantiateItem then
        // takes it over.
        if (currentPhotoView != null) {
            currentPhotoView.setTouchable(false);
        }
    }

    private void loadPhoto(int position) {
        // Resetting first means the server only ever offers the file for the selected photo.
        cancelTransmit();
        currentPhoto = photoList.get(position);
        transmitter.addFile(currentPhoto.getPath(), currentPhoto.getName(), 3);
        transmitter.setProgressListener(new LocalFileServer.ProgressListener() {
            @Override
            public void onProgress(final int progress) {
                // Progress comes from the server's thread, so the bar is updated on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadProgressBar.setProgress(progress);
                    }
                });
            }
        });
        transmitter.start();
    }

    private void cancelTransmit() {
        // Safe to call after onDestroy, when the transmitter is null, and when nothing is running.
        if (transmitter != null && transmitter.isRunning()) {
            transmitter.reset();
        }
    }

    @Override
    public void finishScreen() {
        cancelTransmit();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_back_imageView:
                finishWithResult(false);
                Analytics.trackEvent("client_photo_mirror_back");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        onPhotoSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void finish() {
        // Order: listeners are removed before the resources are released and the controller is
        // unregistered (ACTION_REMOVE matches ACTION_PUT in onCreate), so no controller event
        // reaches a half-torn-down screen.
        notifyExit();
        TrackerManager.getInstance().removeTracker(serverTag);
        unregisterListener(ImagePlayController.actionPlay, ImagePlayController.actionResponseFailure, ImagePlayController.actionResponseOutOfRange,
                ImagePlayController.actionServerExit, ImagePlayController.actionGetUploadSuccess, ImagePlayController
                                                                                                          .actionGetUploadFail, ImagePlayController.actionGetServerScale,
                ImagePlayController.actionServerDeny, ImagePlayController.actionResponseSuccess,
                ImagePlayController.actionResponseLcxIp);
        releaseResources();
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), ImagePlayController.class);
        // Unlike reportPhotoFailure this does not clear startTime.
        if (startTime != 0) {
            Analytics.trackDuration("client_photo_running_time", startTime);
        }
        releaseVenom();
        super.finish();
    }

    private void stopVenomClient() {
        Logger.debug(TAG, "stopVenom");
        if (venom != null) {
            venom.stopClient(venomClient);
        }
    }

    private void releaseVenom() {
        Logger.debug(TAG, "releaseVenom");
        if (venom != null) {
            // The observer is cleared before stopping so a late connect callback cannot send a
            // play request.
            venom.setClientObserver(venomClient, null);
            venom.stopClient(venomClient);
            venom.releaseClient(venomClient);
        }
    }

    @Override
    public boolean isImmersive() {
        return true;
    }

    @Override
    protected void onBackAction() {
        finishWithResult(false);
        Analytics.trackEvent("client_photo_mirror_back");
    }

    @Override
    protected View getTopBarView() {
        return null;
    }

    @NonNull
    @Override
    protected ImageButton getGrabButton() {
        return (ImageButton) findViewById(R.id.grab_screen_button);
    }

    @Override
    protected int getGrabButtonVisibility() {
        // The grab button is always hidden on this screen.
        return View.GONE;
    }

    @Override
    public void onCancelRequest() {
        finishWithResult(false);
        Analytics.trackEvent("client_photo_cancel_request");
    }

    @Override
    public void onConfirmRequest() {
        finishWithResult(true);
    }

    @Override
    protected void onDestroy() {
        // Clearing the reference makes any later cancelTransmit call do nothing.
        transmitter = null;
        super.onDestroy();
    }
}
