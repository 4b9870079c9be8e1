package com.renvivex.swstclient.listener;

/**
 * The touch pad screen's input by view id; implementers decide what each view stands for.
 */
public interface RemoteControl {

    void onKeyPress(int id);

    void onScroll(int id, float dy);

    void onMove(int id, float dx, float dy);

    void onKeyRelease(int id);

    void onTap(int id);

    void toggle(int type);
}
