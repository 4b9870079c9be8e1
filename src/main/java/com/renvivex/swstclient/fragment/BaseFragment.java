/*
 * Keeps a fragment's hidden or shown state across recreation, runs a one-time hook on the first
 * start after each creation, reports page start and end to Analytics on resume and pause, and
 * passes each intent this fragment launches to NotificationHelper. onSaveInstanceState writes the
 * hidden flag that onCreate reads back and replays through a fragment transaction.
 */
package com.renvivex.swstclient.fragment;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.renvivex.framework.fragment.EventFragment;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.NotificationHelper;

public class BaseFragment extends EventFragment {

    private static final String KEY_STATE_HIDDEN = "state_save_is_hidden";

    /**
     * Set in every onCreate and cleared by the first onStart after it, so onFirstStart runs once
     * per creation and not on later restarts.
     */
    private boolean firstStartPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a fresh one keeps whatever visibility its
        // adding transaction gave it.
        if (savedInstanceState != null) {
            boolean hidden = savedInstanceState.getBoolean(KEY_STATE_HIDDEN);
            FragmentTransaction fragmentTrans = getFragmentManager().beginTransaction();
            if (hidden) {
                fragmentTrans.hide(this);
            } else {
                fragmentTrans.show(this);
            }
            fragmentTrans.commit();
        }
        firstStartPending = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (firstStartPending) {
            onFirstStart();
        }
        firstStartPending = false;
    }

    /**
     * 用来在{@link #onFirstStart()}中初始化需要启动检查的UI信息
     */
    protected void onFirstStart() {
        // Rewrite by sub class
    }

    /**
     * Returning true tells callers that this fragment handled back itself; the base never does.
     */
    public boolean interceptBack() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_STATE_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onPageStart(tag);
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(tag);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        NotificationHelper.notifyIfActivityLaunched(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        NotificationHelper.notifyIfActivityLaunched(intent);
    }
}
