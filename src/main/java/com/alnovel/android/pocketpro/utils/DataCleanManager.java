/*
 * Measures a folder by adding up the lengths of all files below it, then formats the sum in KB, MB
 * or GB with two decimals. Clearing deletes everything inside the app's internal cache directory,
 * depth first, and keeps the directory itself.
 */
package com.alnovel.android.pocketpro.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of the app's cache folder.
 */
public class DataCleanManager {

    /**
     * A path that is not a directory, or cannot be read, gives "0.00KB".
     */
    public static String getCacheSize(File file) throws Exception {
        return getFormatSize(getFolderSize(file));
    }

    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    private static long getFolderSize(File file) throws Exception {
        long size = 0;
        File[] fileList = file.listFiles();
        // listFiles returns null for a non-directory or on an I/O error.
        if (fileList == null) {
            return 0;
        }
        for (File f : fileList) {
            // Only file lengths are summed; directory entries themselves add nothing.
            size += f.isDirectory() ? getFolderSize(f) : f.length();
        }
        return size;
    }

    private static void deleteFilesByDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File item : files) {
            if (item.isDirectory()) {
                // Children go first because File.delete fails on a non-empty directory.
                deleteFilesByDirectory(item);
            }
            //noinspection ResultOfMethodCallIgnored
            item.delete();
        }
    }

    /**
     * e.g. 0 gives "0.00KB", 1536 gives "1.50KB", 3145728 gives "3.00MB".
     */
    private static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1024) {
            // Below 1 MB: 1023 bytes gives 0.999 and rounds to "1.00KB", and 1048575 bytes gives
            // "1024.00KB" because the check comes before rounding.
            return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1024) {
            return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        double gigaByte = megaByte / 1024;
        // Anything from 1024 MB up is shown in GB; there is no larger unit.
        return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }
}
