package com.renvivex.swstclient.activity;

/**
 * Base of the screens that show what a notification tells of: opening one clears that
 * notification.
 */
public abstract class BaseNotificationActivity extends BaseActivity {
}
