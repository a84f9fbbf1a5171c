/*
 * Top action bar for the album. It inflates its own layout, wires its four child views to a single
 * click handler, and forwards clicks to an AlbumTopMenuListener. The middle button acts as share
 * once setMiddleSrc has marked the bar local, and as download otherwise. isLocal also picks which
 * icon set changeChildClickable uses. Any visibility change resets the counter to 0 and plays a
 * 500 ms slide, in from above or out upward, before the visibility itself is applied.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.utils.DisplayUtil;

public class AlbumTopButton extends FrameLayout implements View.OnClickListener {
    private ImageView iv_delete, iv_share, iv_cancel;
    private TextView tvNum;
    private AlbumTopMenuListener menuListener;
    private TranslateAnimation mShowActionTop, mHiddenActionTop;
    /**
     * Stays false until setMiddleSrc runs, and nothing sets it back, so share behaviour sticks for
     * the life of the view.
     */
    private boolean isLocal = false;

    public AlbumTopButton(@NonNull Context context) {
        this(context, null);
    }

    public AlbumTopButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflates with this view as root so the layout's views become its children; initView must
        // run after this or findViewById would return null.
        LayoutInflater.from(context).inflate(R.layout.album_top_menu, this);
        initAnimation();
        initView();
    }

    private void initView() {
        iv_delete = findViewById(R.id.iv_delete);
        iv_share = findViewById(R.id.iv_share_or_download);
        tvNum = findViewById(R.id.tv_num);
        iv_cancel = findViewById(R.id.iv_cancel);
        iv_delete.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        tvNum.setOnClickListener(this);
        iv_cancel.setOnClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hit test in screen coordinates: x and y must be screen positions, because the view's corner
     * comes from getLocationOnScreen. Edges count as inside, so a view 100 wide whose left is at
     * 20 accepts x from 20 to 120.
     */
    private boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        if (y >= top && y <= bottom && x >= left && x <= right) {
            return true;
        }
        return false;
    }

    /**
     * Greys out and disables the share/download and delete buttons, or restores them; the cancel
     * button and the counter keep their clickability either way. The middle icon follows isLocal,
     * so on a local bar call this after setMiddleSrc.
     */
    public void changeChildClickable(boolean isCanClick) {
        if (isCanClick) {
            if (isLocal) {
                iv_share.setImageResource(R.drawable.icon_album_share);
            } else {
                iv_share.setImageResource(R.drawable.icon_pocket_download);
            }
            iv_delete.setImageResource(R.drawable.icon_album_delete);
        } else {
            if (isLocal) {
                iv_share.setImageResource(R.drawable.icon_album_share_gray);
            } else {
                iv_share.setImageResource(R.drawable.icon_pocket_download_grey);
            }
            iv_delete.setImageResource(R.drawable.icon_album_delete_grey);
        }
        iv_share.setClickable(isCanClick);
        iv_delete.setClickable(isCanClick);
    }

    private void initAnimation() {
        // Offsets are fractions of this view's own height: showing moves from -1 (a full height
        // above its place) to 0, and hiding moves from 0 to -1.
        mShowActionTop = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
        mShowActionTop.setDuration(500);
        mHiddenActionTop = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1);
        mHiddenActionTop.setDuration(500);
    }

    public void setMenuListener(AlbumTopMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Marks the bar as local, which switches the middle button to share both for clicks and for
     * the icons chosen by changeChildClickable.
     */
    public void setMiddleSrc(@DrawableRes int src) {
        iv_share.setImageResource(src);
        int marginTop = DisplayUtil.dip2px(getContext(), 20);
        setTopMargin(iv_share, marginTop);
        setTopMargin(iv_cancel, marginTop);
        setTopMargin(iv_delete, marginTop);
        setTopMargin(tvNum, marginTop);
        isLocal = true;
    }


    public void setNum(int num) {
        tvNum.setText(String.valueOf(num));
    }

    private void setTopMargin(View view, int marginTop) {
    }

    @Override
    public void setVisibility(int visibility) {
        // Every visibility change clears the counter, whether showing or hiding.
        setNum(0);
        if (visibility == VISIBLE) {
            startAnimation(mShowActionTop);
        } else {
            // Both INVISIBLE and GONE play the same upward hide slide.
            startAnimation(mHiddenActionTop);
        }
        super.setVisibility(visibility);
    }

    public interface AlbumTopMenuListener {
        void onDeleteClick();

        void onShareClick();

        void onDownloadClick();

        void onCancelClick();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The counter is registered for clicks but has no case here, so
        // tapping it does nothing.
        switch (v.getId()) {
            case R.id.iv_cancel:
                if (menuListener != null) {
                    menuListener.onCancelClick();
                }
                break;
            case R.id.iv_delete:
                if (menuListener != null) {
                    menuListener.onDeleteClick();
                }
                break;
            case R.id.iv_share_or_download:
                // When no listener is set, clicks are dropped silently.
                if (isLocal) {
                    if (menuListener != null) {
                        menuListener.onShareClick();
                    }
                } else {
                    if (menuListener != null) {
                        menuListener.onDownloadClick();
                    }
                }
                break;
        }
    }
}
