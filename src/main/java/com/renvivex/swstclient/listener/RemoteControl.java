package com.renvivex.swstclient.listener;

/**
 * Implementers decide what the int codes for state, direction and type mean.
 */
public interface RemoteControl {

    void setState(int state);

    void setLevel(int at, float value);

    void setPosition(int direction, float horizontal, float vertical);

    void enable(int type);

    void disable(int type);

    void toggle(int type);
}
