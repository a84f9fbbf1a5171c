/*
 * Delegation adapter whose data set is a List; the item count is the list's size, or 0 while items
 * is null.
 */
package com.nordavik.adapterdelegate;

import androidx.annotation.NonNull;

import java.util.List;

public class ListDelegationAdapter<T extends List<?>> extends AbsDelegationAdapter<T> {
    public ListDelegationAdapter() {
        super();
    }

    public ListDelegationAdapter(@NonNull IDelegateManager<T> delegatesManager) {
        super(delegatesManager);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

}
