/*
 * Shows the download queue as a list and passes the user's actions to a presenter, which does the
 * downloading and calls back through the view interface with the list, progress, state changes and
 * row moves. Select mode is held by the adapter. setSelectStatue keeps the bottom bar, the
 * select-all label and the title text in step with it, and cancel, delete and back all leave
 * select mode through it. The list kept here is reordered in place by moveToFirst and moveToEnd,
 * which then tell the adapter only which row moved.
 */
package com.alnovel.android.pocketpro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.Presenter.DownloadCenterPresenter;
import com.alnovel.android.pocketpro.Presenter.IView.IDownloadCenterView;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.adapter.DownloadCenterAdapter;
import com.alnovel.android.pocketpro.bean.DownloadBean;
import com.alnovel.android.pocketpro.view.TitleBarView;

import java.util.ArrayList;

/**
 * The download queue: each camera file with its progress; a tap pauses or resumes it. In select
 * mode (the title bar's right text) the downloading is paused and tasks can be checked, all at
 * once, and deleted.
 */
public class DownloadCenterActivity extends BaseActivity implements IDownloadCenterView,
        DownloadCenterAdapter.ExportFileAdapterListener, View.OnClickListener {

    /**
     * Extra key shared by startActivity and onCreate, so both must use this same string.
     */
    private static final String EXTRA_URLS = "urls";

    private DownloadCenterPresenter mPresenter;
    private DownloadCenterAdapter mAdapter;
    /**
     * Starts empty, so the bounds checks in updateDownloadStatue, moveToFirst and moveToEnd see
     * size 0 until setDownloadList puts the presenter's list here.
     */
    private ArrayList<DownloadBean> mDownloadData = new ArrayList<>();
    private TitleBarView mTitleBarView;
    private View mBottomBar;
    private TextView mSelectAllTv;
    private TextView mDeleteTv;

    /**
     * urls are the camera files to add to the queue; null only shows the queue.
     */
    public static void startActivity(Context context, ArrayList<String> urls) {
        Intent intent = new Intent(context, DownloadCenterActivity.class);
        // A null list is put as it is; onCreate reads back null and hands that to the presenter.
        intent.putStringArrayListExtra(EXTRA_URLS, urls);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_center);
        mTitleBarView = findViewById(R.id.title_bar);
        mTitleBarView.setOnTitleViewListener(new TitleBarView.OnTitleViewClickListener() {
            @Override
            public void leftClick() {
                onBackPressed();
            }

            @Override
            public void rightImg2Click() {
                // Toggles: the adapter's current select state decides whether this enters or
                // leaves select mode.
                setSelectStatue(!mAdapter.isSelectStatue());
            }
        });
        mBottomBar = findViewById(R.id.ll_download_bottom);
        mSelectAllTv = findViewById(R.id.tv_select_all);
        mDeleteTv = findViewById(R.id.tv_delete);
        mSelectAllTv.setOnClickListener(this);
        mDeleteTv.setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.rv_download);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DownloadCenterAdapter();
        // The adapter reports the delete button's state while binding, so it has its listener first.
        mAdapter.setExportFileAdapterListener(this);
        recyclerView.setAdapter(mAdapter);

        // The presenter hands the queue to setDownloadList while it is being built.
        mPresenter = new DownloadCenterPresenter(this, getIntent().getStringArrayListExtra(EXTRA_URLS), this);
    }

    /**
     * Select mode pauses the running download; leaving it goes on with the queue.
     */
    private void setSelectStatue(boolean isSelect) {
        if (isSelect) {
            mPresenter.pauseNotStartNext();
        } else {
            // Every row is unchecked before leaving, so the next select mode starts with nothing
            // checked.
            mAdapter.setChoiceAllItem(false);
            mPresenter.reStartCurDownload();
        }
        mAdapter.updateItemChoiceStatue(isSelect);
        mBottomBar.setVisibility(isSelect ? View.VISIBLE : View.GONE);
        // Reset to "choose all" on each change, because at that point no row is checked.
        mSelectAllTv.setText(R.string.album_choose_all);
        mTitleBarView.setRightText(getString(isSelect ? R.string.cancel : R.string.download_select));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_select_all) {
            // Decided by the adapter's view of whether every row is checked: if all are, this
            // unchecks them all, otherwise it checks them all; the label then names the opposite
            // action.
            boolean selectAll = !mAdapter.isSelectedAll();
            mAdapter.setChoiceAllItem(selectAll);
            mAdapter.updateDeleteBtnStatue();
            mSelectAllTv.setText(selectAll ? R.string.download_deselect_all : R.string.album_choose_all);
        } else if (id == R.id.tv_delete) {
            // After the delete, leaving select mode unchecks what is left and resumes the paused
            // download.
            mAdapter.deleteCheckedItem();
            setSelectStatue(false);
        }
    }

    @Override
    public void onBackPressed() {
        // In select mode, back only leaves select mode; a second back closes the screen.
        if (mAdapter.isSelectStatue()) {
            setSelectStatue(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    @Override
    public void updateDownloadProgress(DownloadBean downloadBean, int position) {
        // The adapter redraws only the bar of the row at position.
        mAdapter.updateProgressBar(downloadBean, position);
    }

    /**
     * The Downloader reports a start from its download thread, so the row is redrawn on the UI
     * thread.
     */
    @Override
    public void updateDownloadStatue(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is checked when the runnable runs, not when it is posted, because the
                // list may be replaced or reordered in between; an index out of range is ignored.
                if (index >= 0 && index < mDownloadData.size()) {
                    mAdapter.notifyUpdateDownloadStatue(index);
                }
            }
        });
    }

    @Override
    public void setDownloadList(ArrayList<DownloadBean> downloadData) {
        // Kept so that moveToFirst and moveToEnd reorder this same list.
        mDownloadData = downloadData;
        mAdapter.setData(downloadData);
    }

    @Override
    public void moveToFirst(int downloadingIndex) {
        // Index 0 is already first, and an index at or past the size has no row, so both are
        // ignored. Example: size 5, index 3: the bean at 3 is removed and inserted at 0, rows 0..2
        // shift to 1..3, and the adapter animates row 3 to row 0.
        if (downloadingIndex <= 0 || downloadingIndex >= mDownloadData.size()) return;
        mDownloadData.add(0, mDownloadData.remove(downloadingIndex));
        mAdapter.notifyItemMoved(downloadingIndex, 0);
    }

    @Override
    public void moveToEnd(int downloadingIndex) {
        // last is the final index. A negative index, or one already at last or past it, is left
        // alone. Example: size 5, index 1: the bean is removed and appended, so it lands at 4 and
        // rows 2..4 move up one.
        int last = mDownloadData.size() - 1;
        if (downloadingIndex < 0 || downloadingIndex >= last) return;
        mDownloadData.add(mDownloadData.remove(downloadingIndex));
        mAdapter.notifyItemMoved(downloadingIndex, last);
    }

    @Override
    public void changeDownloadStatue(int position, boolean isNeedDownload) {
        // A tap on a row in the adapter reaches the presenter through here, together with the
        // row's new wanted state.
        mPresenter.changeDownloadStatue(position, isNeedDownload);
    }

    @Override
    public void cancelDownload(ArrayList<DownloadBean> finalList) {
        // The list is passed to the presenter as the adapter built it.
        mPresenter.cancelDownload(finalList);
    }

    @Override
    public void updateDeleteBtnStatue(boolean isWork) {
        // Enables or disables the delete text, as the adapter reports.
        mDeleteTv.setEnabled(isWork);
    }
}
