/*
 * Detects whether the screen has a notch and supplies related layout helpers. isBang reads
 * Build.MANUFACTURER and hands off to one of four vendor-specific probes, which reach vendor
 * classes or a system feature flag and report false when the probe is missing or throws. Other
 * methods read the platform status bar height, a vendor notch size array with a {0,0} default, and
 * the display cutout from root window insets on API 28 and later. Three hardcoded model lists are
 * matched case-insensitively against the model name captured when the class loads, so callers can
 * choose device-specific layouts.
 */
package com.alnovel.android.pocketpro.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class Bangjudge {
    /**
     * Bit flag passed to the vendor feature query in hasNotchVIVO; VIVO_FILLET is declared next to
     * it but is not passed by any method here.
     */
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海

    public static final int VIVO_FILLET = 0x00000008;//是否有圆角

    private static final String TAG = "Bangjudge";

    /**
     * Read once at class load; hasstatebar, haslongseekbar and splashScreen all compare their
     * lists against this value.
     */
    private static String moble = Build.MODEL;

    public static String getMoble() {
        return moble;
    }

    /**
     * 是否刘海
     *
     * @param activity
     * @return true 表示刘海屏
     */
    public static boolean isBang(Activity activity) {
        // The match ignores case. Any manufacturer outside the four branches returns false without
        // probing, whatever its real screen shape.
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("oppo")) {
            return hasNotchAtOPPO(activity);
        } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
            return hasNotchAtXiaomi(activity);
        } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            return hasNotchInHUAWEI(activity);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            return hasNotchVIVO();
        }
        return false;
    }

    /**
     * 小米判断是否刘海屏
     *
     * @param activity
     * @return
     */
    public static boolean hasNotchAtXiaomi(Context activity) {
        try {
            // The system properties class is not in the public SDK, so it is loaded by name.
            // getInt returns the default 0 when the property is absent, so only a stored value of
            // exactly 1 counts as a notch.
            Class<?> SystemProperties = activity.getClassLoader().loadClass("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            return (Integer) getInt.invoke(SystemProperties, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            //不做处理
        }
        return false;

    }


    /**
     * Oppo判断是否刘海屏
     *
     * @param activity
     * @return
     */
    private static boolean hasNotchAtOPPO(Context activity) {
        // Returns false on any device that does not declare this package-manager feature string.
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }


    /**
     * vivo刘海屏/圆角
     *
     * @return
     */
    private static boolean hasNotchVIVO() {
        try {
            Class<?> ftFeature = Class.forName("android.util.FtFeature");
            Method isFeatureSupport = ftFeature.getMethod("isFeatureSupport", int.class);
            // For a static method, Method.invoke ignores the target argument, so passing the Class
            // object works. Only the notch bit is queried.
            return (boolean) isFeatureSupport.invoke(ftFeature, VIVO_NOTCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * huawei 判断是否刘海屏
     *
     * @param activity
     * @return
     */

    private static boolean hasNotchInHUAWEI(Context activity) {
        // Starts false and is only overwritten when the reflective call succeeds, so each catch
        // branch ends by returning false.
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInHUAWEI ClassNotFoundException： ", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInHUAWEI NoSuchMethodException", e);
        } catch (Exception e) {
            Log.e(TAG, "hasNotchInHUAWEI Exception", e);
        }
        return ret;
    }


    public static int getStatusBarHeight(Context activity) {
        int result = 0;
        // getIdentifier returns 0 when the resource name is not found, and then the height stays
        // 0. Otherwise the result is in pixels.
        int resourceId =
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 获取华为刘海尺寸
     *
     * @param activity
     * @return [0] 刘海的宽度、 [1] 刘海的高度
     */
    public static int[] getNotchSize(Context activity) {
        // This default is returned whenever reflection fails. On success the vendor array is
        // returned directly: index 0 is the width and index 1 the height.
        int[] ret = new int[]{0, 0};
        try {
            Class HwNotchSizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            return (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        } catch (Throwable e) {
        }

        return ret;
    }

    //黑暗方案适配的机型
    private static String[] bangphoto = {"MI 8", "COL-AL10", "ONEPLUS A6000", "MI 8 SE",
            "CLT-AL01", "EML-AL00", "COR-AL00", "VIVO X21 A",
            "VIVO X21i", "VIVO X21i A", "VIVO X21", "VIVO Z1",
            "ANE-AL00", "PADM00", "PACM00",
            "LLD-AL20", "vivo X20A", "VIVO Y83",
            "V1813A", "PAR-AL00", "V1732A", "INE-TL00","JSN-AL00","PBBM00","PBAM00","SNE-AL00","V1809A","V1816A","ARE-AL00","LYA-AL00","LM-V405","Redmi 6 Pro"};

    public static boolean hasstatebar() {
        // The whole model string must match, ignoring case. For example "mi 8" matches "MI 8", but
        // "MI 8 Lite" matches no entry.
        for (String model : bangphoto) {
            if (model.equalsIgnoreCase(moble)) {
                return true;
            }
        }
        return false;
    }

    //防抖长条适配的机型
    private static String[] long_seek = {"VIVO Z1"};

    public static boolean haslongseekbar() {
        // The list currently holds one model, so this is true only on that exact model name,
        // ignoring case.
        for (String model : long_seek) {
            if (model.equalsIgnoreCase(moble)) {
                return true;
            }
        }
        return false;
    }

    //启动页适配的机型
    public static String[] splashScreen = {"ONEPLUS A6000","V1809A","V1809T","V1816A","16th"};

    public static boolean splashScreen() {
        for (String model : splashScreen) {
            if (model.equalsIgnoreCase(moble)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取刘海一些数据的大小
     * @param activity
     * @return
     */
    private static DisplayCutout getDisplayCutout(Activity activity) {
        DisplayCutout displayCutout = null;
        // DisplayCutout exists only from API 28, so older devices and a null activity both give
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity != null) {
            Window currentWindow = activity.getWindow();
            if (currentWindow != null) {
                View topView = currentWindow.getDecorView();
                // getRootWindowInsets is null until the decor view is attached to a window, so
                // calling this too early in the lifecycle also gives null.
                WindowInsets insets = topView.getRootWindowInsets();
                if (insets != null) {
                    displayCutout = insets.getDisplayCutout();
                }
            }
        }
        return displayCutout;
    }

    /**
     * 获取刘海一些数据的大小
     * @param view
     * @return
     */
    private static DisplayCutout getDisplayCutout(View view) {
        DisplayCutout displayCutout = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && view != null) {
            // As with the Activity overload, the result is null before API 28 and when the view is
            // not yet attached.
            WindowInsets insets = view.getRootWindowInsets();
            if (insets != null) {
                displayCutout = insets.getDisplayCutout();
            }
        }
        return displayCutout;
    }

}
