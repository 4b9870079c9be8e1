package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.Message;

/** How many photos the display takes at once (14/101). */
public class MultiImageSupportCount extends Message {
    private int supportCount;

    public int getSupportCount() {
        return supportCount;
    }
}
