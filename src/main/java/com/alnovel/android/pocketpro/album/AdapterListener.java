/*
 * Callbacks through which album list items report a long press, a tap or a delete tap, passing the
 * item and view.
 */
package com.alnovel.android.pocketpro.album;

import android.view.View;

interface AdapterListener<T> {
    //长按item
    void onItemLongClick(T t, View view);

    //点击item
    void onItemClick(T t, View view);

    //点击删除
    void onAlubumDelete(T t);
}
