/*
 * Callback pair for a click and a long click on a list item, given the item and its position.
 */
package com.nordavik.adapterdelegate;

import androidx.annotation.NonNull;

public interface AdapterListener<T> {
    void onClick(@NonNull T item, int position);

    void onLongClick(@NonNull T item, int position);

}
