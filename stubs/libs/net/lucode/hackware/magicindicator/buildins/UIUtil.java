// Stand-in for MagicIndicator's UIUtil (net.lucode.hackware.magicindicator.buildins), from a library no registry
// reached here serves. Written from the app's callers: dip to pixels for the screen's density.
package net.lucode.hackware.magicindicator.buildins;

import android.content.Context;

public final class UIUtil {

    private UIUtil() {
    }

    public static int dip2px(Context context, double dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
