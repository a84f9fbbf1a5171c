/*
 * Shows a PopupWindow at a chosen side of an anchor view. The shorter showOnAnchor overloads feed
 * into the six-argument one, while the seven-argument one repeats the same steps on its own. Those
 * steps measure the content from the popup's width and height, then turn the position codes into x
 * and y offsets from the anchor's bottom-left corner. Finally they either show a drop-down clamped
 * vertically to the visible frame, or show at a window location with clipping off.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

import com.alnovel.android.pocketpro.activity.PreviewActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RelativePopupWindow extends PopupWindow {

    /**
     * Codes for vertPos and horizPos; a value matching no case in showOnAnchor leaves that offset
     * as passed in.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HorizontalPosition {
        int ALIGN_LEFT = 3;
        int ALIGN_RIGHT = 4;
        int CENTER = 0;
        int LEFT = 1;
        int RIGHT = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VerticalPosition {
        int ABOVE = 1;
        int ALIGN_BOTTOM = 4;
        int ALIGN_TOP = 3;
        int BELOW = 2;
        int CENTER = 0;
    }

    public RelativePopupWindow() {
        super();
    }

    public RelativePopupWindow(View contentView) {
        super(contentView);
    }

    public RelativePopupWindow(int width, int height) {
        super(width, height);
    }

    public RelativePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public RelativePopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public RelativePopupWindow(Context context) {
        super(context);
    }

    public RelativePopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativePopupWindow(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RelativePopupWindow(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void showOnAnchor(View anchor, int verticalPos, int horizontalPos) {
        showOnAnchor(anchor, verticalPos, horizontalPos, 0, 0);
    }

    public void showOnAnchor(View anchor, int verticalPos, int horizontalPos, boolean drop) {
        showOnAnchor(anchor, verticalPos, horizontalPos, 0, 0, drop);
    }

    /**
     * Defaults to drop-down mode, so x and y are extra offsets from the anchor's bottom-left.
     */
    public void showOnAnchor(View anchor, int vertPos, int horizPos, int x, int y) {
        showOnAnchor(anchor, vertPos, horizPos, x, y, true);
    }

    /**
     * 在锚点View的相对位置显示弹窗，parent参数未使用
     */
    public void showOnAnchor(View parent, View anchor, int vertPos, int horizPos, int x, int y, boolean drop) {
        // The steps below match the six-argument showOnAnchor, so a change to one must be copied
        // to the other to keep both placements the same.
        setClippingEnabled(drop);
        //获取popupWindow内容
        final View contentView = getContentView();
        //获取屏幕信息
        final Rect mDisplayFrame = new Rect();
        contentView.getWindowVisibleDisplayFrame(mDisplayFrame);
        final int mScreenWidth = mDisplayFrame.width();
        final int mScreenHeight = mDisplayFrame.height();
        //获取控件宽高
        int mMeasureSpecWidth = makeDropDownMeasureSpec(getWidth(), mScreenWidth);
        int mMeasureSpecHeight = makeDropDownMeasureSpec(getHeight(), mScreenHeight);
        contentView.measure(mMeasureSpecWidth, mMeasureSpecHeight);
        final int mWidth = contentView.getMeasuredWidth();
        final int mHeight = contentView.getMeasuredHeight();

        int[] anchorLocationInWindow = new int[2];
        anchor.getLocationInWindow(anchorLocationInWindow);
        int anchorBottom = anchorLocationInWindow[1] + anchor.getHeight();

        if (!drop) {
            x += anchorLocationInWindow[0];
            y += anchorBottom;
        }
        //控制垂直位置
        switch (vertPos) {
            case VerticalPosition.CENTER:
                y -= mHeight / 2 + anchor.getHeight() / 2;
                break;
            case VerticalPosition.BELOW:

                break;
            case VerticalPosition.ABOVE:
                y -= anchor.getHeight() + mHeight;
                break;
            case VerticalPosition.ALIGN_BOTTOM:
                y -= mHeight;
                break;
            case VerticalPosition.ALIGN_TOP:
                y -= anchor.getHeight();
                break;
        }
        //控制左右
        switch (horizPos) {
            case HorizontalPosition.CENTER:
                x += anchor.getWidth() / 2 - mWidth / 2;
                break;
            case HorizontalPosition.LEFT:
                x -= mWidth;
                break;
            case HorizontalPosition.RIGHT:
                x += anchor.getWidth();
                break;
            case HorizontalPosition.ALIGN_LEFT:

                break;
            case HorizontalPosition.ALIGN_RIGHT:
                x -= mWidth - anchor.getWidth();
                break;
        }

        // 该机型横屏时补偿状态栏高度
        if (Build.MODEL.equals("EML-AL00")) {
            WindowManager mWindowManager =
                    (WindowManager) getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
            int rotation = mWindowManager.getDefaultDisplay().getRotation();

            if (rotation == Surface.ROTATION_90) {
                x += PreviewActivity.statusBarHeight;
            }
        }

        if (drop) {
            /**
             * 当显示位置不够时，调整到可见范围内
             */
            if (y + anchorBottom < 0) {//如果高度不够，置顶显示
                y = -anchorBottom;
            } else if (y + anchorBottom + mHeight > mScreenHeight) {//如果高度不够，靠底部显示
                y = mScreenHeight - anchorBottom - mHeight;
            }
            PopupWindowCompat.showAsDropDown(this, anchor, x, y, Gravity.NO_GRAVITY);
        } else {
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * 在锚点View的相对位置显示弹窗
     */
    public void showOnAnchor(View anchor, int vertPos, int horizPos, int x, int y, boolean drop) {
        // Drop-down mode keeps the popup clipped to the screen; location mode turns clipping off
        // so the popup may extend past the screen edge.
        setClippingEnabled(drop);
        //获取popupWindow内容
        final View contentView = getContentView();
        //获取屏幕信息
        final Rect mDisplayFrame = new Rect();
        contentView.getWindowVisibleDisplayFrame(mDisplayFrame);
        final int mScreenWidth = mDisplayFrame.width();
        final int mScreenHeight = mDisplayFrame.height();
        //获取控件宽高
        int mMeasureSpecWidth = makeDropDownMeasureSpec(getWidth(), mScreenWidth);
        int mMeasureSpecHeight = makeDropDownMeasureSpec(getHeight(), mScreenHeight);
        contentView.measure(mMeasureSpecWidth, mMeasureSpecHeight);
        final int mWidth = contentView.getMeasuredWidth();
        final int mHeight = contentView.getMeasuredHeight();

        int[] anchorLocationInWindow = new int[2];
        anchor.getLocationInWindow(anchorLocationInWindow);
        int anchorBottom = anchorLocationInWindow[1] + anchor.getHeight();

        // showAtLocation takes window coordinates, so in location mode x and y move to the
        // anchor's bottom-left first, and both modes then share the same relative math.
        if (!drop) {
            x += anchorLocationInWindow[0];
            y += anchorBottom;
        }
        //控制垂直位置
        switch (vertPos) {
            // Example: anchor 100 high, popup 300 high: y drops by 150 + 50 = 200, putting the
            // popup's top 200 above the anchor's bottom and its centre on the anchor's centre.
            case VerticalPosition.CENTER:
                y -= mHeight / 2 + anchor.getHeight() / 2;
                break;
            // The drop-down placement already puts the popup's top at the anchor's bottom.
            case VerticalPosition.BELOW:

                break;
            // The popup's bottom meets the anchor's top.
            case VerticalPosition.ABOVE:
                y -= anchor.getHeight() + mHeight;
                break;
            // The bottoms line up here; under ALIGN_TOP the tops line up.
            case VerticalPosition.ALIGN_BOTTOM:
                y -= mHeight;
                break;
            case VerticalPosition.ALIGN_TOP:
                y -= anchor.getHeight();
                break;
        }
        //控制左右
        switch (horizPos) {
            case HorizontalPosition.CENTER:
                // Example: anchor 200 wide, popup 100 wide gives x += 100 - 50 = 50.
                x += anchor.getWidth() / 2 - mWidth / 2;
                break;
            // LEFT puts the popup's right edge at the anchor's left; RIGHT puts its left edge at
            // the anchor's right.
            case HorizontalPosition.LEFT:
                x -= mWidth;
                break;
            case HorizontalPosition.RIGHT:
                x += anchor.getWidth();
                break;
            case HorizontalPosition.ALIGN_LEFT:

                break;
            case HorizontalPosition.ALIGN_RIGHT:
                // Right edges line up: a popup 300 wide over an anchor 100 wide moves x back by
                // 200.
                x -= mWidth - anchor.getWidth();
                break;
        }

        // 该机型横屏时补偿状态栏高度
        if (Build.MODEL.equals("EML-AL00")) {
            WindowManager mWindowManager =
                    (WindowManager) getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
            int rotation = mWindowManager.getDefaultDisplay().getRotation();

            if (rotation == Surface.ROTATION_90) {
                x += PreviewActivity.statusBarHeight;
            }
        }

        // y + anchorBottom is the popup's top in window coordinates; the clamp moves it to 0 or
        // pulls its bottom up to the frame height. Example: anchor bottom 1800, popup 400, frame
        // 2000, y 0 gives 2200 > 2000, so y = 2000 - 1800 - 400 = -200.
        if (drop) {
            /**
             * 当显示位置不够时，调整到可见范围内
             */
            if (y + anchorBottom < 0) {//如果高度不够，置顶显示
                y = -anchorBottom;
            } else if (y + anchorBottom + mHeight > mScreenHeight) {//如果高度不够，靠底部显示
                y = mScreenHeight - anchorBottom - mHeight;
            }
            PopupWindowCompat.showAsDropDown(this, anchor, x, y, Gravity.NO_GRAVITY);
        } else {
            // Location mode has no clamp, so a popup placed past the frame stays there.
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Turns a LayoutParams-style size into a measure spec: MATCH_PARENT becomes the screen size
     * with EXACTLY, WRAP_CONTENT uses UNSPECIFIED, and a pixel size such as 600 stays 600 with
     * EXACTLY.
     */
    private static int makeDropDownMeasureSpec(int measureSpec, int screenSize) {
        return View.MeasureSpec.makeMeasureSpec(
                getDropDownMeasureSpecSize(measureSpec, screenSize),
                getDropDownMeasureSpecMode(measureSpec));
    }

    private static int getDropDownMeasureSpecSize(int measureSpec, int screenSize) {
        if (measureSpec == ViewGroup.LayoutParams.MATCH_PARENT) {
            return screenSize;
        } else {
            return View.MeasureSpec.getSize(measureSpec);
        }
    }

    private static int getDropDownMeasureSpecMode(int measureSpec) {
        if (measureSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return View.MeasureSpec.UNSPECIFIED;
        } else {
            return View.MeasureSpec.EXACTLY;
        }
    }

}
