/*
 * Shows an album's files as horizontal full-screen pages in a RecyclerView, drawn by
 * PreviewAdappter from the "data" list in the arguments. A PagerSnapHelper makes each swipe settle
 * on one page. When scrolling stops, the fully visible page's position goes to showTitle, which
 * writes "n/total  name" into the top bar. Taps on photos and videos both reach toggleTopBar.
 * showTitle and toggleTopBar use the views and list set up in onCreateView, so they only work
 * after it has run.
 */
package com.alnovel.android.pocketpro.album;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.R;
import com.github.chrisbanes.photoview.OnPhotoTapListener;

import java.util.ArrayList;

/**
 * The full-screen pages of an album, one file per page, from the list in argument "data", opened
 * at "pos". A tap on a page shows or hides the top bar with the file's name.
 */
public class AlbumPreviewFragment extends Fragment {

    private final boolean isLocal;
    private ArrayList<AlbumBean> beans;
    private View topBar;
    private TextView tvTitle;
    private LinearLayoutManager layoutManager;

    public AlbumPreviewFragment(boolean isLocal) {
        this.isLocal = isLocal;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_preview, container, false);
        // Missing arguments or a missing list both end as an empty list, so beans is never null
        // for the adapter or for showTitle.
        beans = getArguments() == null ? null : getArguments().<AlbumBean>getParcelableArrayList("data");
        if (beans == null) beans = new ArrayList<>();
        int pos = getArguments() == null ? 0 : getArguments().getInt("pos", 0);

        topBar = view.findViewById(R.id.cl_preview_top);
        tvTitle = view.findViewById(R.id.tv_preview_title);
        ImageView ivBack = view.findViewById(R.id.iv_preview_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once the fragment is detached, and then the tap does
                // nothing.
                if (getActivity() != null) getActivity().finish();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_preview);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Without the snap helper, a fling could stop between two pages.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        PreviewAdappter adapter = new PreviewAdappter(beans);
        adapter.setOnPhotoClickListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                toggleTopBar();
            }
        });
        adapter.setOnVideoClickListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP toggles, so one tap gives one toggle and not a second one on
                // ACTION_DOWN.
                if (event.getAction() == MotionEvent.ACTION_UP) toggleTopBar();
                // Returning true consumes every touch, so the player view's own onTouchEvent never
                // receives these events.
                return true;
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // findFirstCompletelyVisibleItemPosition gives RecyclerView.NO_POSITION (-1)
                    // when no page is fully on screen, and showTitle ignores that value.
                    showTitle(layoutManager.findFirstCompletelyVisibleItemPosition());
                }
            }
        });
        // An out-of-range pos, for example on an empty list, leaves the pager at the first page
        // and the title unset.
        if (pos >= 0 && pos < beans.size()) {
            recyclerView.scrollToPosition(pos);
            showTitle(pos);
        }
        return view;
    }

    private void showTitle(int position) {
        if (position < 0 || position >= beans.size()) return;
        // For example, position 2 of 10 files named "a.jpg" gives "3/10  a.jpg".
        tvTitle.setText((position + 1) + "/" + beans.size() + "  " + beans.get(position).name);
    }

    private void toggleTopBar() {
        // Uses GONE and not INVISIBLE, so the hidden bar takes no space.
        topBar.setVisibility(topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
