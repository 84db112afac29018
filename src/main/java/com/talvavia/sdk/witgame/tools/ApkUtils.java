/*
 * Reads package details from an APK file on disk and hands such a file to the system installer.
 * getVersionCode builds on getPackageInfo and turns an unparsable archive into 0.
 */
package com.talvavia.sdk.witgame.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;

public class ApkUtils {

    /**
     * 读取apk文件的包信息，无法解析时为null
     */
    public static PackageInfo getPackageInfo(Context context, String apkPath) {
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    /**
     * 读取apk文件的版本号
     */
    public static long getVersionCode(Context context, String apkPath) {
        PackageInfo packageInfo = getPackageInfo(context, apkPath);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    /**
     * 启动系统安装器
     */
    public static void install(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type is what routes the view intent to the installer.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context, such as a service, start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
