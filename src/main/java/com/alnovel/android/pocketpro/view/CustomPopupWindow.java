package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows a BubbleLayout next to an anchor and keeps the last placement so invalidate() can show it
 * again in the same place.
 */
public class CustomPopupWindow extends RelativePopupWindow {
    private View    anchor;
    private int     vertPos;
    private int     horizPos;
    private int     x;
    private int     y;
    private boolean fitInScreen;

    public CustomPopupWindow(Context context, BubbleLayout mLayout) {
        super();
        setContentView(mLayout);//Set the main content of this window
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // With outside touch enabled, a background drawable is what lets outside taps dismiss the
        // popup on older platform versions.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //  Disable the window animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setAnimationStyle(0);
        }
    }

    @Override
    public void showOnAnchor(View anchor, View popupView, int vertPos, int horizPos, int x, int y, boolean fitInScreen) {
        // pointTriangleAt posts its work, so it runs after super.showOnAnchor below has placed the
        // window and real screen positions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pointTriangleAt(anchor);
        }
        // Kept so invalidate() can reshow with the same arguments.
        this.anchor = anchor;
        this.vertPos = vertPos;
        this.horizPos = horizPos;
        this.x = x;
        this.y = y;
        this.fitInScreen = fitInScreen;
        super.showOnAnchor(anchor, popupView, vertPos, horizPos, x, y, fitInScreen);
    }

    @Override
    public void showOnAnchor(View anchor, int vertPos, int horizPos, int x, int y, boolean fitInScreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pointTriangleAt( anchor);
        }
        this.anchor = anchor;
        this.vertPos = vertPos;
        this.horizPos = horizPos;
        this.x = x;
        this.y = y;
        this.fitInScreen = fitInScreen;
        super.showOnAnchor(anchor, vertPos, horizPos, x, y, fitInScreen);
    }

    /**
     * showOnAnchor must have run first, or anchor is null. It reshows through the overload without
     * popupView.
     */
    public void invalidate() {
        this.dismiss();
        this.showOnAnchor(anchor, vertPos, horizPos, x, y, fitInScreen);
    }

    /**
     * Picks which edge the bubble's pointer sits on and shifts it so it points at the anchor's
     * centre.
     */
    void pointTriangleAt( final View anchor) {
        final BubbleLayout contentView = (BubbleLayout) this.getContentView();
        contentView.post(new Runnable() {
            @Override
            public void run() {
                int[] contentPoint = new int[2];
                int[] anchorPoint = new int[2];
                contentView.getLocationOnScreen(contentPoint);
                anchor.getLocationOnScreen(anchorPoint);
                //  Horizontal center point of the anchor view.
                int x = anchorPoint[0] - contentPoint[0] + anchor.getWidth() / 2;
                //  Vertical center point of the anchor view.
                int y = anchorPoint[1] - contentPoint[1] + anchor.getHeight() / 2;

                // Checks run left, below, right, with above as the fallback. The first match wins,
                // so overlapping views count as above.
                if (contentPoint[0] + contentView.getWidth() <= anchorPoint[0]) {
                    //  The content view is on the left of the anchor view.
                    int offset = anchorPoint[1] + anchor.getHeight() / 2 - (contentPoint[1] + contentView.getHeight() / 2);
                    contentView.setTriangleOffset(offset);
                    contentView.setAngleDirection(BubbleLayout.DIRECTION_RIGHT);
                } else if (contentPoint[1] >= anchorPoint[1] + anchor.getHeight()) {
                    //  The content view is under the anchor view.
                    int offset = anchorPoint[0] + anchor.getWidth() / 2 - (contentPoint[0] + contentView.getWidth() / 2);
                    contentView.setTriangleOffset(offset);
                    contentView.setAngleDirection(BubbleLayout.DIRECTION_TOP);
                } else if (contentPoint[0] >= anchorPoint[0] + anchor.getWidth()) {
                    //  The content view is on the right of the anchor view.
                    int offset = anchorPoint[1] + anchor.getHeight() / 2 - (contentPoint[1] + contentView.getHeight() / 2);
                    contentView.setTriangleOffset(offset);
                    contentView.setAngleDirection(BubbleLayout.DIRECTION_LEFT);
                } else {
                    //The content view is above the anchor view.
                    int offset = anchorPoint[0] + anchor.getWidth() / 2 - (contentPoint[0] + contentView.getWidth() / 2);
                    contentView.setTriangleOffset(offset);
                    contentView.setAngleDirection(BubbleLayout.DIRECTION_BOTTOM);
                }
                contentView.setBorderColor(Color.argb(128, 0, 0, 0));

                contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // Get the hypotenuse of the largest slash of the content view.
                Math.hypot(Math.max(x, contentView.getMeasuredWidth() - x), Math.max(y, contentView.getMeasuredHeight() - y));
            }
        });
    }
}
