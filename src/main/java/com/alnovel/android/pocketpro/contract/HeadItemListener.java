/*
 * Callback that hands the clicked HeadItem to its listener.
 */
package com.alnovel.android.pocketpro.contract;

import com.alnovel.android.pocketpro.bean.HeadItem;

public interface HeadItemListener {
    void OnClick(HeadItem headItem);
}
