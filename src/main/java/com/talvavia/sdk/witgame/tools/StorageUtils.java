/*
 * Returns the bytes this app can use on the volume that holds dir.
 */
package com.talvavia.sdk.witgame.tools;

import java.io.File;

public class StorageUtils {

    /**
     * 目录所在存储的可用空间（字节）
     */
    public static long getAvailableSize(File dir) {
        return dir.getUsableSpace();
    }
}
