package com.nordavik.adapterdelegate;

import androidx.annotation.NonNull;

/**
 * Draws every item that no other delegate takes.
 */
public abstract class AbsFallbackAdapterDelegate<T> extends AdapterDelegate<T> {

    @Override
    public final boolean isForViewType(@NonNull T items, int position) {
        return true;
    }
}
