package com.renvivex.swstclient.model.user.http.check;

/**
 * A picture captcha: the key sent back with the typed text, and the image as Base64.
 */
public class CheckPictureDataInfo {

    private String key;
    private String captcha;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
