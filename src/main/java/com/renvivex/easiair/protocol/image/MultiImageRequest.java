/*
 * Batch photo command: pictureCount and the pictures array are set separately and never checked
 * against each other, so nothing here keeps them in step.
 */
package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.Message;

/** Several photos to send at once (14/2). */
public class MultiImageRequest extends Message {
    private int pictureCount;
    private ImageShowRequest[] pictures;

    public void setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
    }

    public void setPictures(ImageShowRequest[] pictures) {
        this.pictures = pictures;
    }
}
