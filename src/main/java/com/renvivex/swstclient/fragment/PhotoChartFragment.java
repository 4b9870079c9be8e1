/*
 * Shows a photo grid in one of two modes chosen by the type argument: view mode opens
 * PhotoActivity on a tap, and upload mode lets the user select photos and upload them. Work is
 * driven by events: requests are posted, and onEvent dispatches the photo list, uploadable count,
 * start-upload response, upload result and server address to handlers. An upload first registers
 * the selected files with a local file server, then either sends the start request at once or,
 * when AppConfig.maxConnections is at least 11, asks for a server address, starts a Venom client
 * to it and sends the request once that client connects. Results open dialogs that may finish the
 * host activity, and onDestroyView undoes the registrations, the file server, the upload manager
 * and the Venom client.
 */
package com.renvivex.swstclient.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.image.MultiImageFail;
import com.renvivex.easiair.protocol.image.MultiImageLoadResponse;
import com.renvivex.easiair.protocol.image.MultiImageResponse;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.action.ImageUploadController;
import com.renvivex.swstclient.action.PhotoBrowserModule;
import com.renvivex.swstclient.activity.PhotoActivity;
import com.renvivex.swstclient.adapter.PhotoBrowseAdapter;
import com.renvivex.swstclient.adapter.UploadPhotoAdapter;
import com.renvivex.swstclient.dialog.ConfirmDialog;
import com.renvivex.swstclient.dialog.LoadingDialog;
import com.renvivex.swstclient.dialog.ToastDialog;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.model.PhotoItem;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.upload.UploadListener;
import com.renvivex.swstclient.upload.UploadManager;
import com.renvivex.venom.IVenomClientObserver;
import com.renvivex.venom.Venom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片网格列表，预览和上传二合一 UI
 */
public class PhotoChartFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, EventListener,
        UploadPhotoAdapter.AdapterListener, UploadListener {

    /**
     * Browse mode: tapping a photo opens it, and the bottom upload bar is hidden.
     */
    public static final int TYPE_VIEW = 1;

    /**
     * Upload mode: the grid selects photos and the bottom bar shows the count and the upload
     * button.
     */
    public static final int TYPE_UPLOAD = 2;

    private static final String KEY_TYPE = "key_type";

    /**
     * TrackerManager key for the local file server; the same key removes it in onDestroyView.
     */
    private static final String SERVER_TAG = PhotoChartFragment.class.getName() + "/server";

    private View rootView;

    /**
     * Filled from the photo-list event and shared with the grid adapter and PhotoActivity.
     */
    private ArrayList<PhotoItem> photos;

    /**
     * The latest selection passed to uploadPhotos, kept so that the Venom connect callback can
     * send the upload request later.
     */
    private List<PhotoItem> selectedPhotos;

    private GridView photoGrid;

    private BaseAdapter adapter;

    private AnimationDrawable loadingAnimation;

    private TextView uploadableSizeText;

    private TextView uploadButton;

    private TextView clickHintText;

    private int type;

    private LoadingDialog loadingDialog;

    private ToastDialog successDialog;

    private LocalFileServer uploader;

    private Venom venom;

    /**
     * Handle from createClient that identifies this client in every later Venom call.
     */
    private ByteBuffer clientHandle;

    /**
     * Models Glide failed to load, with no duplicates; an entry is removed when a later load of
     * the same model succeeds. Checked on tap in view mode.
     */
    private List<String> failedImages = new ArrayList<>();

    /**
     * -1 until the controller reports a count; only a positive value is pushed into the adapter.
     */
    private int uploadableCount = -1;

    private UploadManager uploadManager = UploadManager.getInstance();

    /**
     * Both callbacks return false, so Glide still delivers the error or the bitmap to its target
     * as usual. The model is cast to String, so the browse adapter must load string models.
     */
    private RequestListener<Bitmap> imageLoadListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean
                isFirstResource) {
            if (!failedImages.contains(model)) {
                failedImages.add((String) model);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource
                dataSource, boolean isFirstResource) {
            if (failedImages.contains(model)) {
                failedImages.remove(model);
            }
            return false;
        }
    };

    /**
     * The photo-list branch stops the loading animation and either shows the empty view or builds
     * the grid; each other branch unpacks the first parameter for its handler.
     */
    @Override
    public void onEvent(EventMessage event, Object... params) {
        if (event.equals(PhotoBrowserModule.ACTION_FIND_PHOTO_LIST)) {
            rootView.findViewById(R.id.file_loading_layout).setVisibility(View.GONE);
            loadingAnimation.stop();
            photos = (ArrayList<PhotoItem>) params[0];
            if (photos.isEmpty()) {
                rootView.findViewById(R.id.document_list_empty_view).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.empty_file_hint_view))
                        .setText(R.string.image_nophoto);
                ((ImageView) rootView.findViewById(R.id.empty_file_hint_icon))
                        .setImageResource(R.drawable.image_list_empty);
            } else {
                setupGrid();
                rootView.findViewById(R.id.document_list_empty_view).setVisibility(View.GONE);
                // The tap hint only appears in view mode and only when there is at least one
                // photo.
                if (type == TYPE_VIEW) {
                    clickHintText.setVisibility(View.VISIBLE);
                }
            }
        } else if (isAction(event, ImageUploadController.actionResponseUploadableSize)) {
            handleUploadCount(params);
        } else if (isAction(event, ImageUploadController.actionResponseUpload)) {
            handleLoadResult((MultiImageLoadResponse) params[0]);
        } else if (isAction(event, ImageUploadController.actionResponseStartUpload)) {
            handleUploadResponse((MultiImageResponse) params[0]);
        } else if (isAction(event, ImageUploadController.actionResponseLcxIp)) {
            startVenomClient((LcxServerResponse) params[0]);
        }
    }

    /**
     * Creates the Venom client if needed, then connects it to the address in the response, passing
     * the device's local IP and the file server's port. The upload request is sent later from the
     * connect callback.
     */
    private void startVenomClient(LcxServerResponse lcxServerResponse) {
        Logger.debug(tag, "onResponseLcxIp: " + lcxServerResponse.toString());
        initVenom();
        String localIp = IpUtils.intToIp(ScreenUtils.getIpAddress());
        Logger.debug(tag, "startClient: " + uploader.getPort() + " ," + lcxServerResponse
                .getLcxServerIp() + " , " + lcxServerResponse.getLcxServerPort() + " ," + localIp);
        venom.startClient(clientHandle, lcxServerResponse.getLcxServerIp(), lcxServerResponse
                .getLcxServerPort(), localIp, uploader.getPort(), 5000);
    }

    /**
     * Runs its body only once, while venom is null. The observer sends the upload request on the
     * UI thread after a successful connection, and only while the fragment is still attached to an
     * activity.
     */
    private void initVenom() {
        if (venom == null) {
            Logger.debug(tag, "initVenom");
            venom = new Venom();
            clientHandle = venom.createClient();
            venom.setClientObserver(clientHandle, new IVenomClientObserver() {
                @Override
                public void onConnectStateCallback(boolean success) {
                    Logger.debug(tag, "onConnectStateCallback: " + success);
                    if (success && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads selectedPhotos when the callback fires, so it sends the
                                // selection stored by the most recent uploadPhotos call.
                                sendUploadRequest(selectedPhotos);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Hides the upload manager before acting on the result. Codes -102, -101 and any unlisted code
     * stop the Venom client and show a dialog; code 1 keeps it running and shows the uploading
     * hint.
     */
    private void handleUploadResponse(MultiImageResponse response) {
        uploadManager.dismiss(getActivity());

        switch (response.getResultType()) {
            case -102:
                stopVenom();
                showUploadNotice();
                break;
            case -101:
                stopVenom();
                handleUploadableCount(response.getSupportCount());
                break;
            case 1:
                showUploadingHint();
                break;
            default:
                stopVenom();
                showUploadError();
                break;
        }
    }

    /**
     * Both callbacks only log, so the dialog just informs and the screen stays open.
     */
    private void showUploadError() {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), false);
        dialog.setMessage(getString(R.string.picture_request_exception));
        dialog.setActionText(getString(R.string.confirm));

        dialog.setCallback(new ConfirmDialog.ConfirmDialogCallback() {
            @Override
            public void onAction() {
                Logger.debug(tag, "onAction");
            }

            @Override
            public void onRetry() {
                Logger.debug(tag, "onRetry");
            }
        });
        dialog.show();
    }

    /**
     * The loading dialog is dropped after dismissal so that the next showLoadingDialog builds a
     * fresh one. A count of 0 toasts and closes the screen, a positive count updates the label and
     * the adapter if the grid exists, and a negative value is stored but changes nothing on
     * screen.
     */
    private void handleUploadCount(Object[] params) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;

        uploadableCount = (int) params[0];
        if (uploadableCount == 0) {
            ToastUtils.show(getActivity(), R.string.full_of_upload_photo);
            finishIfAttached(false);
        } else if (uploadableCount > 0) {
            uploadableSizeText.setText(getString(R.string.uploadable_size_of_photo,
                    String.valueOf(uploadableCount)));
            // The count can arrive before the photo list; in that case setupGrid applies the
            // stored count when it builds the adapter.
            if (adapter != null) {
                ((UploadPhotoAdapter) adapter).setUploadableCount(uploadableCount);
            }
        }
    }

    /**
     * A result type of 1 means success; any other type opens the retry dialog with this response.
     */
    private void handleLoadResult(MultiImageLoadResponse response) {
        if (response.getResultType() == 1) {
            showUploadSuccess();
        } else {
            handleLoadFailure(response);
        }
    }

    private void handleLoadFailure(MultiImageLoadResponse response) {
        showUploadFailureDialog(response);
    }

    /**
     * Cancel finishes the activity; retry uploads again the photos named in this failure.
     */
    private void showUploadFailureDialog(final MultiImageLoadResponse failure) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), false);
        dialog.setMessage(getString(R.string.upload_photo_failure));
        dialog.setActionText(getString(R.string.cancel));
        dialog.setRetryText(getString(R.string.about_retry_update));

        dialog.setCallback(new ConfirmDialog.ConfirmDialogCallback() {
            @Override
            public void onAction() {
                Logger.debug(tag, "onAction");
                finishIfAttached(false);
            }

            @Override
            public void onRetry() {
                Logger.debug(tag, "onRetry");
                retryUpload(failure);
            }
        });
        dialog.show();
    }

    /**
     * Maps each failed URI back to a currently selected item; failures with no matching item are
     * dropped. The Venom client is stopped before uploadPhotos, so a new connection is made if the
     * relay path is taken.
     */
    private void retryUpload(MultiImageLoadResponse response) {
        if (adapter == null) {
            Logger.error(tag, "onRetryUpload adapter null");
        } else {
            List<PhotoItem> adapterList = ((UploadPhotoAdapter) adapter).getSelectedItems();
            List<PhotoItem> selectedItems = new ArrayList<>();
            for (int index = 0; index < response.getFailPictures().length; index++) {
                PhotoItem item = findPhotoByUri(response.getFailPictures()[index], adapterList);
                if (item != null) {
                    selectedItems.add(item);
                }
            }

            stopVenom();
            uploadPhotos(selectedItems);
        }
    }

    private PhotoItem findPhotoByUri(MultiImageFail failInfo, List<PhotoItem> adapterList) {
        for (int i = 0; i < adapterList.size(); i++) {
            // The item's path without its first character must equal the failure URI: a path of
            // /sdcard/a.jpg matches the URI sdcard/a.jpg.
            if (adapterList.get(i).getPath().substring(1).equals(failInfo.getUri())) {
                return adapterList.get(i);
            }
        }
        return null;
    }

    /**
     * The dismiss is posted on the upload button so it runs on the UI thread after 1000 ms, and
     * the activity is finished only if the success dialog is still showing at that time.
     */
    private void showUploadSuccess() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;

        // The success dialog is built and shown only once per fragment; a later success skips
        // showing it and relies on the one already created.
        if (successDialog == null) {
            successDialog = new ToastDialog(getActivity(), false);
            successDialog.setMessage(getString(R.string.upload_photo_success));
            successDialog.show();
        }

        uploadButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (successDialog != null && successDialog.isShowing()) {
                    successDialog.dismiss();
                    finishIfAttached(false);
                }
            }
        }, 1000);
    }

    private void showUploadNotice() {
        uploadManager.showError(getActivity(), false);
    }

    /**
     * Zero opens the full dialog, a positive count opens the limit dialog, and a negative count
     * does nothing.
     */
    private void handleUploadableCount(int count) {
        if (count == 0) {
            showUploadFullDialog();
        } else if (count > 0) {
            showUploadLimitDialog(count);
        }
    }

    private void showUploadFullDialog() {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), false);
        dialog.setMessage(getString(R.string.full_of_upload_photo));
        dialog.setActionText(getString(R.string.confirm));

        dialog.setCallback(new ConfirmDialog.ConfirmDialogCallback() {
            @Override
            public void onAction() {
                Logger.debug(tag, "onAction");
                finishIfAttached(false);
            }

            @Override
            public void onRetry() {
                Logger.debug(tag, "onRetry");
            }
        });
        dialog.show();
    }

    /**
     * Stores the server's count, colours the label as a warning and disables the upload button
     * until onSelectionChanged re-enables it. Assumes upload mode with the grid already built,
     * since the adapter is cast without a check.
     */
    private void showUploadLimitDialog(int count) {
        uploadableCount = count;
        uploadableSizeText.setText(getString(R.string.uploadable_size_of_photo, String.valueOf
                (uploadableCount)));
        uploadableSizeText.setTextColor(getResources().getColor(R.color.warning_color));
        uploadButton.setEnabled(false);

        ((UploadPhotoAdapter) adapter).setUploadableCount(count);

        ConfirmDialog dialog = new ConfirmDialog(getActivity(), false);
        dialog.setMessage(getString(R.string.upload_photo_failure_for_limit, String.valueOf(count)));
        dialog.setActionText(getString(R.string.confirm));

        dialog.setCallback(new ConfirmDialog.ConfirmDialogCallback() {
            @Override
            public void onAction() {
                Logger.debug(tag, "onAction");
            }

            @Override
            public void onRetry() {
                Logger.debug(tag, "onRetry");
            }
        });
        dialog.show();
    }

    private void showUploadingHint() {
        showLoadingDialog(getString(R.string.in_upload_photo));
    }

    /**
     * The file server is fetched from TrackerManager once and reused. A server still running is
     * reset before the new files are added, so each upload starts from the files added here.
     */
    private void startUploadTask(List<PhotoItem> items) {
        if (uploader == null) {
            uploader = TrackerManager.getInstance().getOrCreateTracker(SERVER_TAG);
        } else if (uploader != null && uploader.isRunning()) {
            uploader.reset();
        }

        for (PhotoItem item : items) {
            uploader.addFile(item.getPath(), item.getName(), 3);
        }
        // A failed start is only logged by the server, and the upload request is still sent afterwards.
        uploader.start();
    }

    /**
     * View mode sets the tap listener and a browse adapter that reports load failures; upload mode
     * builds a selectable adapter, applies any count already received, and disables the button
     * until a selection is made.
     */
    private void setupGrid() {
        if (type == PhotoChartFragment.TYPE_VIEW) {
            photoGrid.setOnItemClickListener(this);
            adapter = new PhotoBrowseAdapter(getActivity(), photos, imageLoadListener);
        } else {
            adapter = new UploadPhotoAdapter(getActivity(), photos, 4);
            if (uploadableCount > 0) {
                ((UploadPhotoAdapter) adapter).setUploadableCount(uploadableCount);
            }
            ((UploadPhotoAdapter) adapter).setAdapterListener(this);
            uploadButton.setText(getString(R.string.upload_photo));
            uploadButton.setEnabled(false);
        }

        photoGrid.setAdapter(adapter);
    }

    /**
     * The type goes into the arguments so it survives recreation; onCreateView reads it back.
     */
    public static PhotoChartFragment newInstance(int type) {
        PhotoChartFragment fragment = new PhotoChartFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Read before initViews, which picks which bars to hide by type. A missing key falls back
        // to TYPE_VIEW.
        type = getArguments().getInt(KEY_TYPE, TYPE_VIEW);

        rootView = inflater.inflate(R.layout.fragment_photo_chart, container, false);

        initViews();

        photoGrid = (GridView) rootView.findViewById(R.id.photo_chart_gridView);

        // The spinner is the ImageView's animated background; it is stopped when the photo list
        // arrives.
        loadingAnimation = (AnimationDrawable)
                ((ImageView) rootView.findViewById(R.id.file_loading_view)).getBackground();
        loadingAnimation.start();

        return rootView;
    }

    /**
     * Reuses one dialog and only updates its message, so repeated calls never stack dialogs.
     */
    private void showLoadingDialog(String hint) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), false);
        }
        loadingDialog.setMessage(hint);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Puts ImageUploadController in the class registry; onDestroyView removes it with the matching
     * remove action.
     */
    private void registerUploadController() {
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), ImageUploadController.class);
    }

    private void initViews() {
        clickHintText = (TextView) rootView.findViewById(R.id.click_photo_hint_view);
        uploadableSizeText = (TextView) rootView.findViewById(R.id.size_of_uploadable);
        uploadButton = (TextView) rootView.findViewById(R.id.upload_photo);

        uploadButton.setOnClickListener(this);
        uploadButton.setEnabled(false);

        if (type == TYPE_VIEW) {
            rootView.findViewById(R.id.photo_bottom_bar).setVisibility(View.GONE);
        } else {
            clickHintText.setVisibility(View.GONE);
        }
    }

    /**
     * In upload mode the loading dialog and controller registration come first, then listeners are
     * registered before the photo-list and uploadable-count requests are posted, so responses find
     * this fragment already registered.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (type == TYPE_UPLOAD) {
            showLoadingDialog(getActivity().getString(R.string.request_size_of_upload_photo));
            registerUploadController();
        }

        registerListener(PhotoChartFragment.this, PhotoBrowserModule.ACTION_FIND_PHOTO_LIST,
                ImageUploadController.actionResponseUploadableSize,
                ImageUploadController.actionResponseUpload,
                ImageUploadController.actionResponseStartUpload,
                ImageUploadController.actionResponseLcxIp);
        Logger.debug(tag, "onActivityCreated");
        postEvent(new EventMessage(PhotoBrowserModule.ACTION_FIND_PHOTO_LIST), 0);
        if (type == TYPE_UPLOAD) {
            requestUploadableCount();
        }
    }

    private void requestUploadableCount() {
        postEvent(new EventMessage(ImageUploadController.actionRequestUploadableSize));
    }

    /**
     * Only set as a listener in view mode. Photos whose image failed to load show a toast instead
     * of opening.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isFailedImage(photos.get(position).getPath())) {
            ToastUtils.show(getActivity(), getString(R.string.image_bad));
            Analytics.trackEvent("client_photo_failure");
        } else {
            PhotoActivity.start(getActivity(), position, photos);
        }
    }

    private boolean isFailedImage(String uri) {
        for (String imageUri : failedImages) {
            if (imageUri.contains(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the adapter, removes the controller in upload mode, unregisters every event this
     * fragment listens for, drops the file server, resets the upload manager, posts the heartbeat
     * lock action with false and releases Venom before the view goes away.
     */
    @Override
    public void onDestroyView() {
        adapter = null;
        if (type == TYPE_UPLOAD) {
            postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), ImageUploadController.class);
        }
        unregisterListener(PhotoBrowserModule.ACTION_FIND_PHOTO_LIST,
                ImageUploadController.actionResponseUploadableSize,
                ImageUploadController.actionResponseUpload,
                ImageUploadController.actionResponseStartUpload,
                ImageUploadController.actionResponseLcxIp);
        TrackerManager.getInstance().removeTracker(SERVER_TAG);
        uploadManager.reset();
        postEvent(new EventMessage(HeartbeatModule.ACTION_LOCK_HEARTBEAT), false);
        releaseVenom();
        super.onDestroyView();
    }

    /**
     * Stops the connection but keeps the client and its observer, so a later startVenomClient
     * reuses them.
     */
    private void stopVenom() {
        Logger.debug(tag, "stopVenom");
        if (venom != null) {
            venom.stopClient(clientHandle);
        }
    }

    /**
     * Clears the observer first so no connect callback reaches the fragment, then stops and frees
     * the client.
     */
    private void releaseVenom() {
        Logger.debug(tag, "releaseVenom");
        if (venom != null) {
            venom.setClientObserver(clientHandle, null);
            venom.stopClient(clientHandle);
            venom.releaseClient(clientHandle);
        }
    }

    /**
     * Only the upload button has this listener, and it is only enabled in upload mode.
     */
    @Override
    public void onClick(View v) {
        uploadPhotos(((UploadPhotoAdapter) adapter).getSelectedItems());
    }

    /**
     * Public entry for the host to clear the selection; does nothing in view mode.
     */
    public void clearSelection() {
        if (type == TYPE_UPLOAD) {
            ((UploadPhotoAdapter) adapter).clearSelection();
        }
    }

    /**
     * The file server is started before either path so its port is ready when the start request is
     * sent.
     */
    private void uploadPhotos(List<PhotoItem> selections) {
        selectedPhotos = selections;
        startUploadTask(selections);

        if (AppConfig.maxConnections >= 11) {
            postEvent(new EventMessage(ImageUploadController.actionRequestLcxIp));
        } else {
            sendUploadRequest(selections);
        }
    }

    private void sendUploadRequest(List<PhotoItem> selections) {
        // Carries the local server port and the selections. The listener is set so that cancel and
        // deny reach this fragment.
        postEvent(new EventMessage(ImageUploadController.actionRequestStartUpload), uploader
                .getPort(), selections);
        // The upload manager is shown after the request is posted, so handleUploadResponse can
        // dismiss it.
        uploadManager.show(getActivity(), false);
        uploadManager.setListener(this);
    }

    /**
     * The button is enabled only when 1 to uploadableSize photos are picked: 2 of 3 allowed shows
     * the count, 4 of 3 disables it and turns the label to the warning colour, and 0 disables it
     * with a white label.
     */
    @Override
    public void onSelectionChanged(int count, int uploadableSize) {
        if (count <= 0 || count > uploadableSize) {
            uploadButton.setText(getString(R.string.upload_photo));
            uploadButton.setEnabled(false);
        } else {
            uploadButton.setText(getString(R.string.upload_photo_count, String.valueOf(count)));
            uploadButton.setEnabled(true);
        }

        if (count > uploadableSize) {
            uploadableSizeText.setTextColor(getResources().getColor(R.color.warning_color));
        } else {
            uploadableSizeText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Posts the cancel request before finishing, while this fragment is still attached.
     */
    @Override
    public void onCancelRequest() {
        postEvent(new EventMessage(ImageUploadController.actionRequestCancelUpload));
        finishIfAttached(false);
    }

    /**
     * getActivity is null once detached, so delayed callbacks and dialog buttons can call this
     * safely after the fragment leaves.
     */
    private void finishIfAttached(boolean finishAnimate) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Only stops the Venom client; the screen stays open.
     */
    @Override
    public void onConfirmRequest() {
        Logger.debug(tag, "onConfirmRequest");
        stopVenom();
    }
}
