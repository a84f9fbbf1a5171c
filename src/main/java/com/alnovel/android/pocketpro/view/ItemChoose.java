/*
 * Contract for item selector views: callers set string items, a listener and the selected index,
 * then read the current index back.
 */
package com.alnovel.android.pocketpro.view;

import com.alnovel.android.pocketpro.contract.ItemChooseListener;

import java.util.ArrayList;

public interface ItemChoose {
    void setData(ArrayList<String> data);
    void setClickable(boolean isClickable);
    void setVisibility(int visibility);
    void setOnSelectedListener(ItemChooseListener listener);
    void setSelectPosition(int selectPosition);
    int getCurrentPosition();
}
