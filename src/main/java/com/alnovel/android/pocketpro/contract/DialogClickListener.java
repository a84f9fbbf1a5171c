/*
 * Callback for a dialog click, passing an int supplied by the caller.
 */
package com.alnovel.android.pocketpro.contract;

public interface DialogClickListener {

    public void onClick(int witch);
}
