/*
 * Forwards info-level messages to the Android log under the caller's tag.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.util.Log;

public class LogHelper {

    /**
     * 打印info日志
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
