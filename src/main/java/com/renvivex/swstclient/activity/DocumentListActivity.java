/*
 * Shows the user's documents and uploads a chosen one by serving it from a local file server.
 * onCreate registers DocumentEvents and FileUploadModule with ClassRegistry, subscribes
 * eventListener to their actions and asks for the document list, which comes back as
 * ACTION_LOAD_DOCUMENTS. On ACTION_UPLOAD, prepareUpload starts the LocalFileServer and then
 * either posts ACTION_REQUEST_UPLOAD at once or first asks for an Lcx server; in that case a Venom
 * client connects to it and sends the request when it reports a connection. Progress, success,
 * failure, deny and accept events then drive the overlay and UploadManager. Success opens
 * ControllerActivity, and finish() undoes the registrations and releases the server and the Venom
 * client.
 */
package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.DocumentEvents;
import com.renvivex.swstclient.action.FileUploadModule;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.adapter.DocumentAdapter;
import com.renvivex.swstclient.upload.UploadListener;
import com.renvivex.swstclient.upload.UploadManager;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.model.Document;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.Md5Utils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.view.RoundProgressBar2;
import com.renvivex.venom.IVenomClientObserver;
import com.renvivex.venom.Venom;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 文档列表界面
 */
public class DocumentListActivity extends BaseFunctionActivity implements View.OnClickListener,
        UploadListener {

    /**
     * Key under which TrackerManager keeps this screen's LocalFileServer. onCreate gets or creates
     * the server under it and finish removes it, so every instance of this activity uses the same
     * key.
     */
    private static final String serverKey = DocumentListActivity.class.getName() + "/server";
    private StickyListHeadersListView listView;
    private DocumentAdapter adapter;
    /**
     * Shared UploadManager singleton. onCreate registers this activity as its UploadListener, and
     * its show, dismiss and showError calls drive the dialog side of an upload.
     */
    private UploadManager loadingDialog = UploadManager.getInstance();
    private LocalFileServer fileServer;
    private View uploadProgressView;
    private RoundProgressBar2 roundUploadProgressView;
    /**
     * Set when the user cancels and cleared when the next upload starts. While set, the failure
     * toast and the upload overlay are suppressed.
     */
    private volatile boolean uploadCancelled;
    /**
     * File path without its leading slash, as returned by startFileServer; sendUploadRequest adds
     * the slash back to hash the file. For example, "/sdcard/a.pdf" is stored as "sdcard/a.pdf".
     */
    private String uploadPath;
    private String fileName;
    private AnimationDrawable loadingAnimation;
    /**
     * Created lazily by initVenom. venomClient is the handle from createClient and is passed to
     * every later Venom call.
     */
    private Venom venom;
    private ByteBuffer venomClient;

    /**
     * One listener handles every action registered in onCreate and picks the branch by message
     * equality. The meaning of params depends on the action.
     */
    private EventListener eventListener = new EventListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onEvent(EventMessage msg, Object... params) {
            if (msg.equals(DocumentEvents.ACTION_LOAD_DOCUMENTS)) {
                // For ACTION_LOAD_DOCUMENTS, params[0] is the document list; the loading layout is
                // hidden and its animation stopped before the list is shown.
                List<Document> documents = (List<Document>) params[0];
                findViewById(R.id.file_loading_layout).setVisibility(View.GONE);
                loadingAnimation.stop();
                showDocuments(documents);
            } else if (msg.equals(DocumentEvents.ACTION_SHOW_UPLOADING)) {
                // The overlay is made visible only when UploadManager is not already showing, so a
                // repeated show event while the dialog is up only calls show again.
                if (!loadingDialog.isShowing()) {
                    uploadProgressView.setVisibility(View.VISIBLE);
                }

                loadingDialog.show(DocumentListActivity.this, false);
            } else if (msg.equals(DocumentEvents.ACTION_HIDE_UPLOADING)) {
                loadingDialog.dismiss(DocumentListActivity.this);
                uploadProgressView.setVisibility(View.GONE);
            } else if (msg.equals(FileUploadModule.ACTION_FAILURE)) {
                // Any failure ends the serving session: the server is reset, the overlay hidden
                // and the dialog dismissed, and then showErrorDialog shows params[0] when a
                // message was passed.
                fileServer.reset();
                uploadProgressView.setVisibility(View.GONE);
                // The generic failure toast and tracking appear only for a failure the user did
                // not cause that carries no message. A failure with a message is shown by
                // showErrorDialog instead.
                if (!uploadCancelled && (params == null || params.length == 0)) {
                    ToastUtils.show(DocumentListActivity.this, R.string.screen_failed,
                            Toast.LENGTH_SHORT);
                    Analytics.trackEvent("client_document_failure");
                }

                loadingDialog.dismiss(DocumentListActivity.this);
                showErrorDialog(params);
            } else if (msg.equals(FileUploadModule.ACTION_PROGRESS)) {
                // params[0] is the Integer percentage that the file server's ProgressListener
                // posts through startFileServer.
                roundUploadProgressView.setProgress((Integer) params[0]);
            } else if (msg.equals(FileUploadModule.ACTION_SUCCESS)) {
                // On success the server is reset and ControllerActivity is started with mode and
                // pattern extras. This activity then finishes, and finish() unregisters
                // eventListener.
                fileServer.reset();
                Intent intent = new Intent(DocumentListActivity.this, ControllerActivity.class);
                intent.putExtra("key_mode", 3);
                intent.putExtra("key_pattern", AppConfig.getControllerPattern());
                startActivity(intent);
                finish();
                uploadProgressView.setVisibility(View.GONE);
                uploadCancelled = false;
            } else if (msg.equals(DocumentEvents.ACTION_REFRESH_DOCUMENTS)) {
                // Unlike showDocuments, a refresh keeps an existing adapter and only swaps its
                // data, and it makes the list visible again after it was empty.
                List<Document> documentList = (List<Document>) params[0];

                if (documentList.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    findViewById(R.id.document_list_empty_view).setVisibility(View.VISIBLE);
                } else {
                    if (adapter == null) {
                        adapter = new DocumentAdapter(documentList, DocumentListActivity.this);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.setDocuments(documentList);
                    }

                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.document_list_empty_view).setVisibility(View.GONE);
                }

            } else if (msg.equals(FileUploadModule.ACTION_SERVER_DENY)) {
                // A denied request gets the same teardown as a failure, and then UploadManager
                // shows its error instead of a toast.
                fileServer.reset();
                uploadProgressView.setVisibility(View.GONE);
                loadingDialog.dismiss(DocumentListActivity.this);
                loadingDialog.showError(DocumentListActivity.this, false);
            } else if (msg.equals(FileUploadModule.ACTION_SERVER_ACCEPT)) {
                // On acceptance the overlay is shown only if the dialog was still up and the user
                // had not cancelled; the dialog is dismissed in either case.
                if (loadingDialog.isShowing() && !uploadCancelled) {
                    uploadProgressView.setVisibility(View.VISIBLE);
                }

                loadingDialog.dismiss(DocumentListActivity.this);
            } else if (isAction(msg, FileUploadModule.ACTION_UPLOAD)) {
                // ACTION_UPLOAD carries the file path in params[0] and its display name in
                // params[1].
                prepareUpload((String) params[0], (String) params[1]);
            } else if (isAction(msg, FileUploadModule.ACTION_RESPONSE_LCX_IP)) {
                connectLcxServer((LcxServerResponse) params[0]);
            }
        }
    };

    /**
     * Starts the Venom client toward the Lcx server in the response, passing this device's IP and
     * the local file server port with a 5000 argument. The upload request is not sent here but
     * from the connect callback set in initVenom.
     */
    private void connectLcxServer(LcxServerResponse response) {
        Logger.debug(TAG, "onResponseLcxIp: " + response.toString());
        initVenom();
        String ip = IpUtils.intToIp(ScreenUtils.getIpAddress());
        venom.startClient(venomClient, response.getLcxServerIp(), response.getLcxServerPort(),
                ip, fileServer.getPort(), 5000);
    }

    /**
     * Creates the Venom instance and client only once, and later calls reuse them. The observer
     * sends the upload request on every callback whose state is true; a false state is only
     * logged.
     */
    private void initVenom() {
        Logger.debug(TAG, "initVenom");
        if (venom == null) {
            venom = new Venom();
            venomClient = venom.createClient();
            venom.setClientObserver(venomClient, new IVenomClientObserver() {
                @Override
                public void onConnectStateCallback(boolean state) {
                    Logger.debug(TAG, "onConnectStateCallback: " + state);
                    if (state) {
                        sendUploadRequest();
                    }
                }
            });
        }
    }

    /**
     * startFileServer must run first, because sendUploadRequest reads uploadPath and the server
     * port. Clearing uploadCancelled lets failure toasts show again. When AppConfig.maxConnections
     * is 11 or more, the request goes through the Lcx lookup; below that it is sent directly.
     */
    private void prepareUpload(String path, String name) {
        uploadPath = startFileServer(path);
        fileName = name;
        uploadCancelled = false;
        if ((AppConfig.maxConnections >= 11)) {
            postEvent(new EventMessage(FileUploadModule.ACTION_REQUEST_LCX_IP));
        } else {
            sendUploadRequest();
        }
    }

    private void sendUploadRequest() {
        // Posts the served path, the server port, a literal 1 and the MD5 of the file. The file is
        // found again by putting "/" in front of uploadPath.
        postEvent(new EventMessage(FileUploadModule.ACTION_REQUEST_UPLOAD), uploadPath, fileServer.getPort(), 1,
                Md5Utils.getFileMd5(new File("/" + uploadPath)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        initViews();
        // The animation is the ImageView's background. It is stopped when ACTION_LOAD_DOCUMENTS
        // arrives.
        loadingAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.file_loading_view)).getBackground();
        loadingAnimation.start();

        // The module classes and the listener are registered before the load request is posted.
        // finish() removes both in the reverse way.
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), DocumentEvents.class, FileUploadModule.class);
        registerListener(eventListener, DocumentEvents.ACTION_LOAD_DOCUMENTS, DocumentEvents.ACTION_SHOW_UPLOADING,
                DocumentEvents.ACTION_HIDE_UPLOADING, FileUploadModule.ACTION_PROGRESS,
                FileUploadModule.ACTION_SUCCESS, FileUploadModule.ACTION_FAILURE, DocumentEvents.ACTION_REFRESH_DOCUMENTS,
                FileUploadModule.ACTION_SERVER_DENY, FileUploadModule.ACTION_SERVER_ACCEPT,
                FileUploadModule.ACTION_UPLOAD, FileUploadModule.ACTION_RESPONSE_LCX_IP);
        postEvent(new EventMessage(DocumentEvents.ACTION_LOAD_DOCUMENTS));
        loadingDialog.setListener(this);
        // fileServer is assigned only here, and the event handlers call fileServer.reset() on it
        // without a null check.
        fileServer = TrackerManager.getInstance().getOrCreateTracker(serverKey);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter stays null until a non-empty list has been shown. Notifying on resume redraws
        // the rows that are already bound.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isBackHandled() {
        return false;
    }

    @Override
    protected void onBackClicked() {
        Analytics.trackEvent("client_document_back");
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.activity_doc_top_bar);
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.back_imageView)).setOnClickListener(this);
        listView = (StickyListHeadersListView) findViewById(R.id.document_list);
        uploadProgressView = findViewById(R.id.upload_progress_view);
        // The listener consumes every touch, so while the overlay is visible it blocks taps on the
        // list below it.
        uploadProgressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        roundUploadProgressView = (RoundProgressBar2)
                findViewById(R.id.round_upload_progress_view);
        findViewById(R.id.cancel_uploading_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpload();
                Analytics.trackEvent("client_document_cancel");
            }
        });
    }

    /**
     * The Venom client is stopped first so a later connect callback is less likely to send a
     * request. The flag is set before HIDE is posted. fileServer is null-checked because finish()
     * clears it. ACTION_CANCEL is posted last.
     */
    private void cancelUpload() {
        stopVenom();
        uploadCancelled = true;
        postEvent(new EventMessage(DocumentEvents.ACTION_HIDE_UPLOADING));
        if (fileServer != null) {
            fileServer.reset();
        }

        postEvent(new EventMessage(FileUploadModule.ACTION_CANCEL));
    }

    private void stopVenom() {
        Logger.debug(TAG, "stopVenom");
        if (venom != null) {
            venom.stopClient(venomClient);
        }
    }

    /**
     * Each load replaces the adapter. An empty list switches to the empty view, and unlike the
     * refresh branch this path does not make the list visible again.
     */
    private void showDocuments(List<Document> documents) {
        if (documents.isEmpty()) {
            listView.setVisibility(View.GONE);
            findViewById(R.id.document_list_empty_view).setVisibility(View.VISIBLE);
        } else {
            adapter = new DocumentAdapter(documents, this);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Called from finish(): it resets UploadManager and posts ACTION_LOCK_HEARTBEAT with false.
     */
    private void resetLoadingState() {
        loadingDialog.reset();
        EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_LOCK_HEARTBEAT),
                false);
    }

    /**
     * Resets the server, adds the file under the last segment of its path, routes progress to
     * ACTION_PROGRESS and starts the server. For example, "/sdcard/docs/a.pdf" is added as "a.pdf"
     * and returned as "sdcard/docs/a.pdf".
     */
    private String startFileServer(String path) {
        fileServer.reset();
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        fileServer.addFile(path, fileName, 4);
        fileServer.setProgressListener(new LocalFileServer.ProgressListener() {
            @Override
            public void onProgress(int percent) {
                EventBus.getInstance().post(new EventMessage(FileUploadModule.ACTION_PROGRESS), percent);
            }
        });
        startServer();
        Logger.debug(TAG, "start server: " + IpUtils.intToIp(ScreenUtils.getIpAddress()) + ":"
                + fileServer.getPort() + path);

        // substring(1) drops the first character, so the incoming path is expected to begin with
        // '/'.
        return path.substring(1);
    }

    private void startServer() {
        // A failure to start is only logged, so prepareUpload goes on to send the request.
        fileServer.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_imageView:
                Analytics.trackEvent("client_document_back");
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        // The tracker is removed, fileServer cleared and Venom released before super.finish(). The
        // listener and the module classes are removed after it.
        resetLoadingState();
        TrackerManager.getInstance().removeTracker(serverKey);
        fileServer = null;
        releaseVenom();
        super.finish();
        unregisterListener(DocumentEvents.ACTION_LOAD_DOCUMENTS, DocumentEvents.ACTION_SHOW_UPLOADING,
                DocumentEvents.ACTION_HIDE_UPLOADING,
                FileUploadModule.ACTION_PROGRESS, FileUploadModule.ACTION_SUCCESS,
                FileUploadModule.ACTION_FAILURE, DocumentEvents.ACTION_REFRESH_DOCUMENTS,
                FileUploadModule.ACTION_SERVER_DENY, FileUploadModule.ACTION_SERVER_ACCEPT,
                FileUploadModule.ACTION_UPLOAD, FileUploadModule.ACTION_RESPONSE_LCX_IP);
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), DocumentEvents.class, FileUploadModule.class);
    }

    /**
     * The observer is cleared before the client is stopped and released, so no connect callback
     * reaches this activity once it is finishing.
     */
    private void releaseVenom() {
        Logger.debug(TAG, "releaseVenom");
        if (venom != null) {
            venom.setClientObserver(venomClient, null);
            venom.stopClient(venomClient);
            venom.releaseClient(venomClient);
        }
    }

    /**
     * Runs only when the failure carries params, and params[0] must be a String; an empty failure
     * relies on the toast in the listener instead.
     */
    private void showErrorDialog(Object[] params) {
        if (params != null && params.length > 0) {
            DialogUtils.showTipDialog(this, (String) params[0], null);
        }
    }

    @Override
    public void onCancelRequest() {
        cancelUpload();
        Analytics.trackEvent("client_document_cancel_request");
    }

    @Override
    public void onConfirmRequest() {
        stopVenom();
    }
}
