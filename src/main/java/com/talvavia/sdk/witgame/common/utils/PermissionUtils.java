/*
 * Reports whether a permission is granted, to the calling process during an IPC call and otherwise
 * to this app.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * 是否已授予该权限
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
