/*
 * Inflates the loading_view layout into this LinearLayout and keeps its progress bar, label and
 * image. setText and setTv change the label, and showLoading hides the image and shows the
 * progress bar. Any visibility change of the whole view also makes the progress bar visible.
 */
package com.alnovel.android.pocketpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

public class LoadingView extends LinearLayout {
    private ProgressBar progressBar;
    private TextView tv;
    private ImageView iv;
    private Context context;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view, so lookups through view or through
        // this find the same children.
        View view = inflater.inflate(R.layout.loading_view, this, true);
        progressBar = view.findViewById(R.id.progressBar);
        tv = findViewById(R.id.tv);
        iv = findViewById(R.id.iv);
    }

    public void setTv(String str) {
        tv.setText(str);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        progressBar.setVisibility(VISIBLE);
    }

    public void showLoading() {
        iv.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    public void setText(String str) {
        tv.setText(str);
    }

    /**
     * id is a string resource id, which TextView resolves to text.
     */
    public void setText(int id) {
        tv.setText(id);
    }
}
