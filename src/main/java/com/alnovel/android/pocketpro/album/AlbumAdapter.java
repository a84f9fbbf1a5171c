/*
 * Adapter over a list of AlbumBean items that registers a single AlbumDelegate carrying the
 * listener, then installs the given list.
 */
package com.alnovel.android.pocketpro.album;

import com.nordavik.adapterdelegate.IbbListDelegateAdapter;

import java.util.List;

class AlbumAdapter extends IbbListDelegateAdapter<List<AlbumBean>> {
    public AlbumAdapter(List<AlbumBean> data, AdapterListener<AlbumBean> listener) {
        super();
        delegatesManager.addDelegate(new AlbumDelegate(listener));
        setItems(data);
    }
}
