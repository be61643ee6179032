package com.galnofen.hohodelhi.util;

import android.app.Activity;

/**
 * Holds a set of permissions asked for under one request code, and who hears the result.
 */
public class PermissionHelper {
    private final Activity activity;
    private final String[] permissions;
    private final int requestCode;
    private PermissionCallback permissionCallback;

    public interface PermissionCallback {
        void onPermissionResult();
    }

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }
}
