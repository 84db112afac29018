/*
 * Reads the installed version code of one fixed package, or 0 when that package is not installed.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    private static final String BOX_PACKAGE = "com.pipaw.browser";

    /**
     * 已安装的7724游戏盒的版本号，未安装时为0
     */
    public static long getBoxVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(BOX_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for absent, so it compares below any positive version code.
            return 0;
        }
    }
}
