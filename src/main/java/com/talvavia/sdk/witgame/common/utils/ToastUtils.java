/*
 * Shows a message as a short-duration toast built from the given context.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * 显示短提示
     */
    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
