/*
 * Contract for a date header view: it builds its view, shows a date and a check, and reports
 * select-all changes.
 */
package com.alnovel.android.pocketpro.album;

import android.view.View;

public interface ITaDecoration {

    View buildView();

    void setCheck(boolean isCheck);

    void showDate(long time);

    void showCheck(boolean isShow);

    void setTimeBean(TimeBean timeBean);

    void setOnChooseAllChange(TaDecoration.OnChooseAllChange onChooseAllChange);
}
