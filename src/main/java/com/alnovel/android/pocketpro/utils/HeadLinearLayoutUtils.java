/*
 * Fills a given LinearLayout with one ImageView per option for a chosen group, such as timer,
 * resolution, slow motion, exposure, follow mode or general settings. setMode records the selected
 * id, calls a group builder that clears both the layout and the item list and refills the list,
 * and then setList adds one icon per item. Each icon shows its highlighted drawable when its item
 * id equals chooseId, and each tap forwards the HeadItem to the listener. setISTurn takes effect
 * only for icons built after it, and the listener must be set before any icon is tapped.
 */
package com.alnovel.android.pocketpro.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.bean.HeadItem;
import com.alnovel.android.pocketpro.contract.HeadItemListener;

import java.util.ArrayList;
import java.util.List;

public class HeadLinearLayoutUtils {

    private Context context;

    private HeadItemListener listener;

    private boolean isTurn = false;

    /**
     * Item ids from 1 to 17, each distinct. They are stored in HeadItem and compared with chooseId
     * to decide which icon is highlighted.
     */
    public static final int shot3S = 2;

    public static final int shot5S = 3;

    public static final int shot7S = 4;

    public static final int shot8x = 5;

    public static final int shot4X = 6;

    public static final int shot108030 = 7;

    public static final int shot108060 = 8;

    public static final int shot4K30 = 9;

    public static final int shotOff = 1;

    public static final int exposureA = 11;

    public static final int exposureM = 10;

    public static final int shotFpv = 12;

    public static final int shotLock = 13;

    public static final int shotFollow = 14;

    public static final int shotHF = 15;

    public static final int setting = 16;

    public static final int general = 17;


    /**
     * Set on every setMode call. If no item in the group has this id, every icon shows its plain
     * drawable.
     */
    private int chooseId;

    private LinearLayout linearLayout;

    private List<HeadItem> list;

    public HeadLinearLayoutUtils(LinearLayout linearLayout, Context context) {
        this.linearLayout = linearLayout;
        this.context = context;

        list = new ArrayList<>();
    }

    /**
     * 设置顶标题列表模式
     * @param model
     */
    public void setMode(int model,int chooseId) {
        this.chooseId = chooseId;
        // Only 0, 1, 2, 7, 8 and 9 pick a group. For any other value nothing is cleared, so
        // setList appends the current list's icons again after the views already shown.
        switch (model) {
            case 0:
                setTimerItems();
                break;
            case 1:
                setResolutionItems();
                break;
            case 2:
                setSlowMotionItems();
                break;
            case 7:
                setExposureItems();
                break;
            case 8:
                setFollowItems();
                break;
            case 9:
                setGeneralSettingItems();
                break;
            default:
                break;
        }
        setList();
    }

    private void setTimerItems() {
        // Clearing both the views and the list keeps exactly one view per item once setList runs.
        linearLayout.removeAllViews();
        list.clear();
        list.add(new HeadItem(shotOff, R.drawable.icon_shot_off_selection, R.drawable.icon_shot_off,0,""));
        list.add(new HeadItem(shot3S, R.drawable.icon_shot_3s_selection, R.drawable.icon_shot_3s,0,""));
        list.add(new HeadItem(shot5S, R.drawable.icon_shot_5s_selection, R.drawable.icon_shot_5s,0,""));
        list.add(new HeadItem(shot7S, R.drawable.icon_shot_7s_selection, R.drawable.icon_shot_7s,0,""));
    }

    private void setSlowMotionItems() {
        linearLayout.removeAllViews();
        list.clear();
        // Here the last two arguments are a large drawable and a text tag, whereas the timer,
        // exposure and general groups pass 0 and an empty string.
        list.add(new HeadItem(shot8x, R.drawable.icon_shot_slo_8x_selection, R.drawable.icon_shot_slo_8x,R.drawable.icon_shot_slo_8x_big,"720_8X"));
        list.add(new HeadItem(shot4X, R.drawable.icon_shot_slo_4x_selection, R.drawable.icon_shot_slo_4x,R.drawable.icon_shot_slo_4x_big,"1080_4X"));
    }

    private void setResolutionItems() {
        linearLayout.removeAllViews();
        list.clear();
        list.add(new HeadItem(shot108030, R.drawable.icon_shot_1080_30_selection, R.drawable.icon_shot_1080_30,R.drawable.icon_shot_1080_30_big,"1080_30"));
        list.add(new HeadItem(shot108060, R.drawable.icon_shot_1080_60_selection, R.drawable.icon_shot_1080_60,R.drawable.icon_shot_1080_60_big,"1080_60"));
        list.add(new HeadItem(shot4K30, R.drawable.icon_shot_4k_30_selection, R.drawable.icon_shot_4k_30,R.drawable.icon_shot_4k_30_big,"4K_30"));
    }

    private void setExposureItems() {
        linearLayout.removeAllViews();
        list.clear();
        list.add(new HeadItem(exposureM, R.drawable.icon_shot_exposure_m_selection, R.drawable.icon_shot_exposure_,0,""));
        list.add(new HeadItem(exposureA, R.drawable.icon_shot_exposure_a_selection, R.drawable.icon_shot_exposure_a,0,""));
    }

    private void setFollowItems() {
        linearLayout.removeAllViews();
        list.clear();
        list.add(new HeadItem(shotFpv, R.drawable.icon_shot_fpv_selection, R.drawable.icon_shot_fpv,R.drawable.icon_shot_fpv_big,"FPV"));
        list.add(new HeadItem(shotLock, R.drawable.icon_shot_lock_selection, R.drawable.icon_shot_lock,R.drawable.icon_shot_lock_big,"LOCK"));
        list.add(new HeadItem(shotFollow, R.drawable.icon_shot_follow_selection, R.drawable.icon_shot_follow,R.drawable.icon_shot_follow_big,"FOLLOW"));
        list.add(new HeadItem(shotHF, R.drawable.icon_shot_hf_selection, R.drawable.icon_shot_hf,R.drawable.icon_shot_hf_big,"HF"));
    }

    private void setGeneralSettingItems() {
        linearLayout.removeAllViews();
        list.clear();
        list.add(new HeadItem(general, R.drawable.icon_general_selection, R.drawable.icon_general,0,""));
        list.add(new HeadItem(setting, R.drawable.icon_setting_selection, R.drawable.icon_shot_setup,0,""));
    }

    private void setList() {
        // List order becomes the order of the icons in the layout.
        for (int i = 0; i < list.size(); i++) {
            addView(list.get(i));
        }
    }

    //生成拍摄页面的顶部横向列表
    private void addView(final HeadItem item){

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With WRAP_CONTENT and equal weights, leftover space along the layout's orientation is
        // split evenly between the icons.
        layoutParams.weight = 1;

        ImageView imageView = new ImageView(context);
        // isTurn is read only while the views are being built, so a later setISTurn call rotates
        // nothing until setMode rebuilds the row.
        if (isTurn){
            imageView.setRotation(90);
        }
        if (item.getChooseId() == this.chooseId){
            imageView.setImageResource(item.getChooseDrawable());
        }else {
            imageView.setImageResource(item.getDrawable());
        }
        this.linearLayout.addView(imageView,layoutParams);

        imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at tap time, so it can be set after setMode, but it
                        // must not be null when an icon is tapped.
                        listener.OnClick(item);
                    }
                });

    }

    public void setOnClickListener(HeadItemListener listener){
        this.listener = listener;
    }

    public void setISTurn(boolean isTurn){
        this.isTurn = isTurn;
    }
}
