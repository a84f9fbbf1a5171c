/*
 * Binds a list of setting-menu rows to a RecyclerView and draws each row in one of four styles
 * chosen by its bean type: a switch, text with an arrow, text only, or an arrow only.
 * setMenuDataList replaces the whole list, and notifyUpdateItemContent changes the content text of
 * one row and redraws it. Taps go to a single CameraSettingMenuListener: a switch tap reports the
 * new state, and a tap on any other clickable row reports its position. The clicks call the
 * listener directly, so setCameraSettingListener must run before any row can be tapped.
 */
package com.alnovel.android.pocketpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.bean.CameraSettingMenuBean;

import java.util.ArrayList;

/**
 * @Des 相机设置菜单Adapter
 **/
public class CameraSettingMenuAdapter extends RecyclerView.Adapter<CameraSettingMenuAdapter.CameraSettingMenuViewHolder>{
    /**
     * This context is used only to inflate the row layouts.
     */
    private Context mContext;
    /**
     * The list starts empty, so getItemCount is 0 until data arrives, and setMenuDataList keeps
     * the caller's list by reference.
     */
    private ArrayList<CameraSettingMenuBean> mMenuDataList = new ArrayList<>();

    private CameraSettingMenuListener mListener;

    public CameraSettingMenuAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public CameraSettingMenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_camera_setting_menu, parent, false);
        return new CameraSettingMenuViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CameraSettingMenuViewHolder holder, int position) {
        // 根据菜单类型，显示对应的UI样式：0 开关，1 文字加图标，2 单文字，3 单图标
        switch (mMenuDataList.get(position).getType()){
            // Each style sets the visibility of all three optional views because a recycled holder
            // may still show another style. A type outside the four constants matches no case, so
            // it keeps the previous row's views and gets only the title and listeners.
            case CameraSettingMenuBean.TYPE_SWITCH_MENU:
                setSwitchItem(holder, position);
                break;
            case CameraSettingMenuBean.TYPE_TEXT_ICO_MENU:
                setTextAndIcoItem(holder, position);
                break;
            case CameraSettingMenuBean.TYPE_SINGLE_TEXT_MENU:
                setSingleTextItem(holder, position);
                break;
            case CameraSettingMenuBean.TYPE_SINGLE_ICO_MENU:
                setSingleIcoItem(holder);
                break;
        }
        // 菜单标题不在数据类里面赋值，由资源文件赋值
        holder.mMenuTitleTv.setText(mMenuDataList.get(position).getResMenuTitle());
        // The listeners are created again at each bind and capture this position, so a row that
        // moves must be rebound through a notify call to report the right index.
        clickEvent(holder, position);
    }

    /**
     * A null list is ignored and the current rows stay.
     */
    public void setMenuDataList(ArrayList<CameraSettingMenuBean> data){
        if(data == null){
            return;
        }
        mMenuDataList = data;
        notifyDataSetChanged();
    }

    /**
     * The position must be a valid index in the current list. Only that row is rebound, so it
     * picks up the new content text.
     */
    public void notifyUpdateItemContent(int position, String selectedItem){
        mMenuDataList.get(position).setMenuContent(selectedItem);
        notifyItemChanged(position);
    }

    /**
     * 监听事件
     * @param holder
     * @param position
     */
    private void clickEvent(CameraSettingMenuViewHolder holder , int position){
        holder.mMenuSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Switch toggles itself before its click listener runs, so isChecked is already
                // the new state.
                boolean isOpened = holder.mMenuSwitch.isChecked();
                mMenuDataList.get(position).setOpened(isOpened);
                // Rebinding redraws the switch from the bean, so the view and the data stay in
                // step.
                notifyItemChanged(position);
                // Only the new state is passed, with no position, so the receiver cannot tell one
                // switch row from another.
                mListener.onSwitchItemClick(isOpened);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap on a clickable row reports its position, and the meaning of that
                // position is left to the listener.
                mListener.onOtherItem(position);

            }
        });
        // setOnClickListener made the row clickable again; a switch row takes clicks on its switch
        // only.
        holder.itemView.setClickable(mMenuDataList.get(position).getType() != CameraSettingMenuBean.TYPE_SWITCH_MENU);
    }

    /**
     * Only shows the arrow icon; the switch and content views a recycled holder had are hidden.
     */
    private void setSingleIcoItem(CameraSettingMenuViewHolder holder){
        holder.mMenuNextIcoIv.setVisibility(View.VISIBLE);
        holder.mMenuSwitch.setVisibility(View.GONE);
        holder.mMenuContentTv.setVisibility(View.GONE);
    }

    private void setSwitchItem(CameraSettingMenuViewHolder holder, int position){
        holder.mMenuSwitch.setVisibility(View.VISIBLE);
        // clickEvent later sets clickability from the type again, so a switch row stays
        // unclickable either way.
        holder.itemView.setClickable(false);
        holder.mMenuContentTv.setVisibility(View.GONE);
        holder.mMenuNextIcoIv.setVisibility(View.GONE);

        // Calling setChecked from code does not run the click listener, so rebinding never reports
        // a change back.
        holder.mMenuSwitch.setChecked(mMenuDataList.get(position).isOpened());

    }

    private void setTextAndIcoItem(CameraSettingMenuViewHolder holder, int position){
        holder.mMenuNextIcoIv.setVisibility(View.VISIBLE);
        holder.mMenuContentTv.setVisibility(View.VISIBLE);
        holder.mMenuSwitch.setVisibility(View.GONE);

        // The content text comes from the bean, while onBindViewHolder sets the title afterward
        // from a resource.
        holder.mMenuContentTv.setText(mMenuDataList.get(position).getMenuContent());
    }

    private void setSingleTextItem(@NonNull CameraSettingMenuViewHolder holder, int position) {
        holder.mMenuContentTv.setVisibility(View.VISIBLE);
        holder.mMenuSwitch.setVisibility(View.GONE);
        holder.mMenuNextIcoIv.setVisibility(View.GONE);
        holder.mMenuContentTv.setText(mMenuDataList.get(position).getMenuContent());
    }

    @Override
    public int getItemCount() {
        return mMenuDataList.size();
    }

    class CameraSettingMenuViewHolder extends RecyclerView.ViewHolder {

        private TextView mMenuTitleTv;
        private TextView mMenuContentTv;
        private ImageView mMenuNextIcoIv;
        private Switch mMenuSwitch;

        /**
         * These ids must exist in item_camera_setting_menu, because every style touches all four
         * views.
         */
        private CameraSettingMenuViewHolder(@NonNull View itemView) {
            super(itemView);
            mMenuTitleTv = itemView.findViewById(R.id.tv_menu_title);
            mMenuContentTv = itemView.findViewById(R.id.tv_menu_content);
            mMenuNextIcoIv = itemView.findViewById(R.id.iv_menu_next_icon);
            mMenuSwitch = itemView.findViewById(R.id.sw_menu_switch);
        }
    }

    public void setCameraSettingListener(CameraSettingMenuListener listener){
        mListener = listener;
    }
    /**
     * Both methods must be implemented, and both are called on the main thread from click
     * handlers.
     */
    public interface CameraSettingMenuListener{
        void onSwitchItemClick(boolean isOpened);
        void onOtherItem(int position);
    }
}
