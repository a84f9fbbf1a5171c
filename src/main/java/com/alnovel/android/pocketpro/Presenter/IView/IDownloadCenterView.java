/*
 * Callbacks for the download list screen; DownloadCenterPresenter passes row indices found by URL
 * in the list it last set.
 */
package com.alnovel.android.pocketpro.Presenter.IView;

import com.alnovel.android.pocketpro.bean.DownloadBean;

import java.util.ArrayList;

public interface IDownloadCenterView extends IView{

    void updateDownloadProgress(DownloadBean downloadBean, int position);

    void updateDownloadStatue(int index);

    void setDownloadList(ArrayList<DownloadBean> mDownloadData);

    void moveToFirst(int downloadingIndex);

    void moveToEnd(int downloadingIndex);
}
