/*
 * Action bar for the album detail screen, using AlbumBottomMenu's listener contract. It inflates a
 * layout with a start button and an end delete button. The start button reports download, or share
 * once setMiddleSrc marks the bar as local. Each visibility change goes to the listener before it
 * is applied, and this override applies it without animation. There is no choose-all control, so
 * onChooseAllClick is never fired from here.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alnovel.android.pocketpro.R;

public class AlbumDetailMenu extends ConstraintLayout implements View.OnClickListener {
    private TranslateAnimation mHiddenActionBottom;
    private TranslateAnimation mShowActionBottom;
    private TextView tvChooseAll;
    private ImageView iv_delete, iv_share;
    private AlbumBottomMenu.AlubmBottomMenuListener menuListener;
    /**
     * Set only by setMiddleSrc, and selects share over download for the start button.
     */
    private boolean isLocal = false;

    public AlbumDetailMenu(Context context) {
        this(context, null);
    }

    public AlbumDetailMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating first lets initView find the two image buttons inside this layout.
        LayoutInflater.from(context).inflate(R.layout.album_details_menu, this);
        initAnimation();
        initView();
    }

    /**
     * The end image acts as delete and the start image acts as share or download, matching the ids
     * handled in onClick.
     */
    private void initView() {
        iv_delete = findViewById(R.id.iv_bottom_end);
        iv_share = findViewById(R.id.iv_bottom_start);
        iv_delete.setOnClickListener(this);
        iv_share.setOnClickListener(this);
    }

    private void initAnimation() {
        mShowActionBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f);
        mShowActionBottom.setDuration(500);
        mHiddenActionBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f);
        mHiddenActionBottom.setDuration(500);
    }

    public void setMenuListener(AlbumBottomMenu.AlubmBottomMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Changes the start icon and switches the start button to share mode permanently.
     */
    public void setMiddleSrc(int resId) {
        iv_share.setImageResource(resId);
        isLocal = true;
    }

    /**
     * Takes a string resource id. The detail menu's layout has no choose-all text, so nothing is
     * set.
     */
    public void setAllChoose(int allChoose) {
        if (tvChooseAll != null) this.tvChooseAll.setText(allChoose);
    }

    @Override
    public void setVisibility(int visibility) {
        // The listener is notified first, so it sees the new value before the view changes.
        if (menuListener != null) menuListener.onVisibilityChanged(visibility);
        super.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Only the two image ids are handled; taps from any other view are ignored.
        switch (v.getId()) {
            case R.id.iv_bottom_end:
                if (menuListener != null) menuListener.onDeleteClick();
                break;
            case R.id.iv_bottom_start:
                if (isLocal) {
                    if (menuListener != null) menuListener.onShareClick();
                } else {
                    if (menuListener != null) menuListener.onDownloadClick();
                }
                break;
        }
    }

}
