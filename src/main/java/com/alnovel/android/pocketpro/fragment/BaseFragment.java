/*
 * Base for fragments whose layout id comes from setLayoutResource. onCreateView inflates that
 * layout into mContentView, and onViewCreated then calls initView. findViewById searches only
 * inside mContentView, so subclasses can use it from initView onward.
 */
package com.alnovel.android.pocketpro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mContentView = inflater.inflate(setLayoutResource(), container, false);
        return mContentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    public View mContentView;

    protected abstract int setLayoutResource();

    protected abstract void initView();

    /**
     * The generic return type lets callers assign the result to a subtype without a cast. Before
     * onCreateView runs, mContentView is null and this call fails.
     */
    public <T extends View> T findViewById(int viewId) {
        return mContentView.findViewById(viewId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


}
