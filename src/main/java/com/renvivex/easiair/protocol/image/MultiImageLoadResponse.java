package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.BaseResponse;

/** Result of a multi-photo upload (14/103) with the photos that failed. */
public class MultiImageLoadResponse extends BaseResponse {
    private MultiImageFail[] failPictures;

    public MultiImageFail[] getFailPictures() {
        return failPictures;
    }
}
