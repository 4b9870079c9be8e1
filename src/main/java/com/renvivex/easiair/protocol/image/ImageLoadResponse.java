package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.BaseResponse;

/** Whether the display could load a photo (9/103). */
public class ImageLoadResponse extends BaseResponse {
    private String imageId;

    public String getImageId() {
        return imageId;
    }
}
