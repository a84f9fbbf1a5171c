/*
 * Connects a download list screen to the shared Downloader singleton. The constructor hands the
 * URLs to Downloader with this presenter as callback, and Downloader later sends the full list
 * through updateDownloadDateList, which replaces mDownloadData and the view's list. Progress and
 * status callbacks find a bean's row by URL in that list, and user actions (toggle, pause,
 * restart, cancel) are forwarded to Downloader.
 */
package com.alnovel.android.pocketpro.Presenter;

import android.content.Context;

import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.Presenter.IView.IDownloadCenterView;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.bean.DownloadBean;
import com.alnovel.android.pocketpro.utils.ToastUtil;
import com.alnovel.android.pocketpro.utils.download.DownloadStatueCallback;
import com.alnovel.android.pocketpro.utils.download.Downloader;

import java.util.ArrayList;

public class DownloadCenterPresenter extends BasePresenter<IDownloadCenterView> implements DownloadStatueCallback {

    private static final String TAG = "DownloadCenterPresenter";
    /**
     * Empty until updateDownloadDateList supplies Downloader's list, which is held as given and
     * indexed by the view's row positions.
     */
    private ArrayList<DownloadBean> mDownloadData;

    public DownloadCenterPresenter(Context context, ArrayList<String> urls, IDownloadCenterView iView) {
        super(context, iView);
        mDownloadData = new ArrayList<>();
        createDownload(urls);
    }

    private void createDownload(ArrayList<String> urls) {
        Downloader.getInstance(mContext).createDownloadTask(urls, this);
    }

    /**
     * The position must be a valid index into mDownloadData, or get throws; true pauses the
     * running download rather than that row's, false starts that row.
     */
    public void changeDownloadStatue(int position, boolean isDownloading) {
        DownloadBean download = mDownloadData.get(position);
        if(isDownloading) {
            Downloader.getInstance(mContext).pauseDownload();
        } else {
            Downloader.getInstance(mContext).startAppointDownload(download);
        }
    }

    public void pauseNotStartNext() {
        Downloader.getInstance(mContext).pauseNotStartNext();
    }

    public void reStartCurDownload() {
        Downloader.getInstance(mContext).reStartCurDownload();
    }

    /**
     * This callback does nothing; user cancels go through the overload below.
     */
    @Override
    public void cancelDownload() {

    }

    public void cancelDownload(ArrayList<DownloadBean> check) {
        LogHelper.d(TAG, "cancelDownload: cancel download");
        for(DownloadBean download : check) {
            Downloader.getInstance(mContext).cancelDownload(download);
        }
    }

    /**
     * Matches by URL rather than identity, so a bean from Downloader finds the list entry with the
     * same URL; the first match wins and -1 means none.
     */
    private int indexOf(DownloadBean download, ArrayList<DownloadBean> downloads) {
        int len = downloads.size();
        for (int i = 0; i < len; i++) {
            if (download.getUrl().equals(downloads.get(i).getUrl())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void updateDownloadProgress(DownloadBean download) {
        int position = indexOf(download, mDownloadData);
        // Rows not found in the list get no progress update.
        if(mView != null && position != -1) {
            mView.updateDownloadProgress(download, position);
        }
    }

    @Override
    public void downloadCompleted(DownloadBean bean, int downloadNum) {
        int size = mDownloadData.size();
        // The toast appears only when downloadNum equals the list size and is not zero: with three
        // rows, a count of 3 shows it, a count of 2 does not.
        if(downloadNum != size || downloadNum == 0) {
            return;
        }
        ToastUtil.show(mContext, downloadNum + mContext.getResources().getString(R.string.download_completed));
    }

    @Override
    public void updateDownloadStatue(DownloadBean bean) {
        if(mView == null) {
            return;
        }
        // Unlike progress updates, an index of -1 is passed to the view unchecked.
        int index = indexOf(bean, mDownloadData);
        mView.updateDownloadStatue(index);

    }

    @Override
    public void updateDownloadDateList(ArrayList<DownloadBean> downloadBeanList) {
        // With no view the new list is not stored either, so mDownloadData keeps its previous
        // contents.
        if(mView == null) {
            return;
        }
        mDownloadData = downloadBeanList;
        mView.setDownloadList(mDownloadData);
    }
}
