/*
 * Reply the phone reads: the base result code plus supportCount, exposed only through a getter.
 */
package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.BaseResponse;

/** Answer to a multi-photo request (14/102). */
public class MultiImageResponse extends BaseResponse {
    private int supportCount;

    public int getSupportCount() {
        return supportCount;
    }
}
