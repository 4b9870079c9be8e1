package com.renvivex.swstclient.upload;

/**
 * The user's answers in UploadManager's dialogs.
 */
public interface UploadListener {
    /** The user cancelled while waiting for the display to accept. */
    void onCancelRequest();

    /** The user confirmed the display's refusal or failure. */
    void onConfirmRequest();
}
