/*
 * Describes one installed app that offers the login service: its package, label, icon, and whether
 * its session answer matched the stored one. Only code in this package can call the setters, so
 * AuthManager.queryAuthApps and AuthQueryTask fill them in.
 */
package com.renvivex.library.authlogin;

import android.graphics.drawable.Drawable;

public class AuthApplication {
    private boolean authorized;
    private String packageName;
    private String applicationName;
    private Drawable applicationIcon;

    void setApplicationIcon(Drawable icon) {
        this.applicationIcon = icon;
    }

    /**
     * Passes the stored package name to AuthManager.login. AuthManager.init must run first,
     * because login reads its context from the shared service client.
     */
    public void login(AuthManager.LoginCallback loginCallback) {
        AuthManager.login(packageName, loginCallback);
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getPackageName() {
        return packageName;
    }

    void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Drawable getApplicationIcon() {
        return applicationIcon;
    }

    @Override
    public String toString() {
        return "AuthApplication{" +
                "authorized=" + authorized +
                ", packageName='" + packageName + '\'' +
                ", applicationName='" + applicationName + '\'' +
                ", applicationIcon=" + applicationIcon +
                '}';
    }
}
