/*
 * Bottom action bar for album selection, with delete, middle and choose-all controls, forwarding
 * each tap to one AlubmBottomMenuListener. The middle button reports download until setMiddleSrc
 * switches it to share mode for local albums. Showing the bar slides it up from below and hiding
 * it slides it down. Every visibility change is reported to the listener before the animation
 * starts.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

class AlbumBottomMenu extends LinearLayout implements View.OnClickListener {
    private TranslateAnimation mHiddenActionBottom;
    private TranslateAnimation mShowActionBottom;
    private TextView tvChooseAll;
    private ImageView iv_delete, iv_share;
    private AlubmBottomMenuListener menuListener;
    /**
     * Stays false until setMiddleSrc is called, and decides whether the middle button reports
     * share or download.
     */
    private boolean isLocal = false;

    public AlbumBottomMenu(Context context) {
        this(context, null);
    }

    /**
     * Inflation must come before initView, because findViewById only finds the inflated children.
     */
    public AlbumBottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_album_menu, this);
        initAnimation();
        initView();
    }

    private void initView() {
        iv_delete = findViewById(R.id.iv_delete);
        iv_share = findViewById(R.id.iv_download);
        tvChooseAll = findViewById(R.id.tv_choose_all);
        iv_delete.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        tvChooseAll.setOnClickListener(this);
    }

    private void initAnimation() {
        // The Y offset runs from one full own height below (1f) to the resting position (0f), so
        // the bar slides up into view over 500 ms.
        mShowActionBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f);
        mShowActionBottom.setDuration(500);
        // The reverse of the show animation, moving from rest down by one own height.
        mHiddenActionBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f);
        mHiddenActionBottom.setDuration(500);
    }

    public void setMenuListener(AlubmBottomMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Setting the middle icon also switches that button to share mode for good; nothing resets
     * isLocal.
     */
    public void setMiddleSrc(int resId) {
        iv_share.setImageResource(resId);
        isLocal = true;
    }

    /**
     * Takes a string resource id, because setText(int) resolves it as a resource.
     */
    public void setAllChoose(int allChoose) {
        this.tvChooseAll.setText(allChoose);
    }

    /**
     * The listener hears about every call, even one that leaves visibility unchanged. Any value
     * other than VISIBLE, whether INVISIBLE or GONE, plays the slide-out animation.
     */
    @Override
    public void setVisibility(int visibility) {
        if (menuListener != null) menuListener.onVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            startAnimation(mShowActionBottom);
        } else {
            startAnimation(mHiddenActionBottom);
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                if (menuListener != null) menuListener.onDeleteClick();
                break;
            // The middle button's view id is iv_download, but it is held in the iv_share field.
            case R.id.iv_download:
                if (isLocal) {
                    if (menuListener != null) menuListener.onShareClick();
                } else {
                    if (menuListener != null) menuListener.onDownloadClick();
                }
                break;
            case R.id.tv_choose_all:
                if (menuListener != null) menuListener.onChooseAllClick();
                break;
        }
    }


    /**
     * Receives every action from this bar and from AlbumDetailMenu, which share this contract.
     */
    public interface AlubmBottomMenuListener {
        void onVisibilityChanged(int visibility);

        void onShareClick();

        void onDeleteClick();

        void onDownloadClick();

        void onChooseAllClick();
    }
}
