/*
 * Callback reporting the position of the item the user chose.
 */
package com.alnovel.android.pocketpro.contract;

public interface ItemChooseListener {

    void onClick(int position);
}
