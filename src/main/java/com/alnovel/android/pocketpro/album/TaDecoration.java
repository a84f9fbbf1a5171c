/*
 * Builds the header row for one day: a date text that takes the spare width and a choose-all
 * checkbox, hidden until showCheck(true). setTimeBean binds a day, showing its date and its stored
 * check. Every check change is written back into the bound TimeBean, and onChooseAllChange is told
 * only about changes the user made by touch.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

/**
 * The date header of one day of an album, with a check that chooses all of that day's files.
 */
public class TaDecoration implements ITaDecoration {
    /**
     * Every view field is set only in buildView, so buildView must run before setCheck, showDate,
     * showCheck or setTimeBean; otherwise they throw NullPointerException.
     */
    private final Context context;
    private TextView tvDate;
    private CheckBox cbChooseAll;
    private TimeBean timeBean;
    private OnChooseAllChange onChooseAllChange;

    public TaDecoration(Context context) {
        this.context = context;
    }

    @Override
    public View buildView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        tvDate = new TextView(context);
        tvDate.setTextColor(context.getResources().getColor(R.color.album_text));
        // Width 0 with weight 1 gives the date all the leftover width, which pushes the checkbox
        // to the right end.
        layout.addView(tvDate, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        cbChooseAll = new CheckBox(context);
        cbChooseAll.setVisibility(View.GONE);
        cbChooseAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs for programmatic changes too, such as setCheck from setTimeBean, so the
                // bound bean always matches the box.
                if (timeBean != null) timeBean.isChecked = isChecked;
                // isPressed is false when setChecked is called from code, so rebinding a day does
                // not report it to the listener as a user choice.
                if (onChooseAllChange != null && buttonView.isPressed()) {
                    onChooseAllChange.onChooseAllChange(timeBean, isChecked);
                }
            }
        });
        layout.addView(cbChooseAll);
        return layout;
    }

    @Override
    public void setCheck(boolean isCheck) {
        cbChooseAll.setChecked(isCheck);
    }

    @Override
    public void showDate(long time) {
        tvDate.setText(DateUtils.converToString(new java.util.Date(time)));
    }

    @Override
    public void showCheck(boolean isShow) {
        cbChooseAll.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTimeBean(TimeBean timeBean) {
        this.timeBean = timeBean;
        // timeBean must not be null here; its time is read right away.
        showDate(timeBean.time);
        setCheck(timeBean.isChecked);
    }

    @Override
    public void setOnChooseAllChange(OnChooseAllChange onChooseAllChange) {
        this.onChooseAllChange = onChooseAllChange;
    }

    /**
     * The user checked or cleared the choose-all of a day.
     */
    public interface OnChooseAllChange {
        void onChooseAllChange(TimeBean timeBean, boolean isChecked);
    }
}
