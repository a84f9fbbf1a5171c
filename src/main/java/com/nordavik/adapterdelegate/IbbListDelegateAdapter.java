package com.nordavik.adapterdelegate;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The list adapter the album grid uses: a ListDelegationAdapter.
 */
public class IbbListDelegateAdapter<T extends List<?>> extends ListDelegationAdapter<T> {
    public IbbListDelegateAdapter() {
        super();
    }

    public IbbListDelegateAdapter(@NonNull IDelegateManager<T> delegatesManager) {
        super(delegatesManager);
    }
}
