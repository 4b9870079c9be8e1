package com.renvivex.easiair.protocol;

/**
 * Reply carrying a result: 1 ok, -100 failed, -101 out of range, -102 denied; other codes come with a reason.
 */
public class BaseResponse extends Message {
    private int resultType;
    private String failReason;

    public int getResultType() {
        return resultType;
    }

    public String getFailReason() {
        return failReason;
    }
}
