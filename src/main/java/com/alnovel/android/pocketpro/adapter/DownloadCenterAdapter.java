/*
 * Shows download tasks in a RecyclerView, each with a preview, a name, a file-type icon, a
 * progress bar and a status icon. The list has two modes. In normal mode a tap on a preview asks
 * the listener to change the download state by status. In select mode taps add rows to or remove
 * them from mCheckedList, which deleteCheckedItem then removes. Partial redraws pass a Bundle
 * payload whose key names what to redraw, either progress or status, and an empty payload list
 * means a full bind. Binding a row in normal mode calls the listener, so
 * setExportFileAdapterListener must run before any data is bound.
 */
package com.alnovel.android.pocketpro.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.bean.DownloadBean;

import org.jetbrains.annotations.NotNull;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * @Des 下载任务列表-适配器
 **/
public class DownloadCenterAdapter extends RecyclerView.Adapter<DownloadCenterAdapter.DownloadCenterViewHolder> {

    /**
     * This tag labels the LogHelper output from this adapter.
     */
    private static final String TAG = "DownloadCenterAdapter";
    /**
     * Marks a payload that redraws only the status icon. The value is an empty string, and only
     * the key's presence matters.
     */
    private static final String PAYLOAD_KEY_ITEM_STATUE = "payload_key_item_statue";
    /**
     * Marks a payload that redraws the progress text and bar, and then the status icon as well.
     */
    private static final String PAYLOAD_KEY_UPDATE_DOWNLOAD_PROGRESS = "payload_key_download_progress";
    /**
     * setData and updateProgressBar replace this list by reference, and the caller's list is not
     * copied.
     */
    private ArrayList<DownloadBean> mDownloadDataList = new ArrayList<>();
    /**
     * These are the rows shown checked in select mode. contains and remove rely on DownloadBean
     * equality, and every bind in normal mode clears the list.
     */
    private ArrayList<DownloadBean> mCheckedList = new ArrayList<>();
    private ExportFileAdapterListener mListener;
    // 多选模式
    private boolean isSelectStatue = false;
    // 全选状态
    private boolean isSelectedAll = false;

    @NonNull
    @NotNull
    @Override
    public DownloadCenterViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download_file_view, parent, false);
        return new DownloadCenterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull DownloadCenterViewHolder holder, int position, @NonNull @NotNull List<Object> payloads) {
        // RecyclerView may merge several payloads into one bind, so every bundle and every key is
        // handled. An empty list, after notifyDataSetChanged or a plain notifyItemChanged, means a
        // full bind.
        if(payloads.isEmpty()){
            onBindViewHolder(holder, position);
        }else{
            for(Object item : payloads){
                // Every payload that this adapter sends is a Bundle, so the cast matches its own
                // notify calls.
                Bundle bundle = (Bundle) item;
                Set<String> keys = bundle.keySet();
                for(String key : keys){
                    if(PAYLOAD_KEY_UPDATE_DOWNLOAD_PROGRESS.equals(key)){
                        // The progress is read from the current list and not from the payload,
                        // which carries no values.
                        long progress = mDownloadDataList.get(position).getDownloadProgress();
                        updateDownloadProgressBar(holder, progress, position);
                    }else if(PAYLOAD_KEY_ITEM_STATUE.equals(key)){
                        updateItemStatueImg(holder, position);
                    }

                }
            }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull DownloadCenterViewHolder holder, int position) {
        DownloadBean item = mDownloadDataList.get(position);
        // 缩略图
        String previewUrl = item.getPreviewUrl();
        // The preview is reloaded only on a full bind, so partial updates do not restart the image
        // request.
        loadPreview(holder, previewUrl);
        // 文件名
        String fileName = item.getFileName();
        holder.mFileNameTv.setText(fileName);
        setFileTypeIco(holder, position);

        // The click listener makes the preview clickable, so it is set before the status, which
        // takes that away from a finished row.
        initClickEvent(holder, position);

        updateItemStatueImg(holder, position);
    }

    /**
     * 初始化事件
     * @param holder
     * @param position
     */
    private void initClickEvent(DownloadCenterViewHolder holder, int position) {
        // The listener captures the bind position, so a row that moves must be rebound before a
        // tap reports the right index.
        holder.mFilePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadBean bean = mDownloadDataList.get(position);
                // In select mode, membership in mCheckedList decides the icon and what
                // deleteCheckedItem removes. The bean's isChecked flag is toggled beside it but is
                // not read here.
                if(isSelectStatue){
                    // 更改选中状态,同时更改背景
                    mDownloadDataList.get(position).setChecked(!bean.isChecked());
                    if(!mCheckedList.contains(bean)){
                        mCheckedList.add(bean);
                    }else{
                        mCheckedList.remove(bean);
                    }
                    // The delete button is enabled only while at least one row is checked.
                    updateDeleteBtnStatue();
                }else{
                    // 点击操作 暂停、下载
                    int downloadStatue = bean.getDownloadStatue();
                    // Status 1 calls the listener with true and status 0 with false. Any other
                    // status, such as 2, sends nothing.
                    switch (downloadStatue){
                        case 1:
                            mListener.changeDownloadStatue(position, true);
                            break;
                        case 0:
                            mListener.changeDownloadStatue(position, false);
                            break;
                    }
                }
                // After either branch, a status-only payload redraws the icon without reloading
                // the preview image.
                Bundle bundle = new Bundle();
                bundle.putString(PAYLOAD_KEY_ITEM_STATUE,"");
                notifyItemChanged(position, bundle);
            }
        });
    }

    /**
     * 加载缩略图
     * @param holder
     * @param previewUrl
     */
    private void loadPreview(DownloadCenterViewHolder holder, String previewUrl) {
        LogHelper.d(TAG, "loadPreview: " + holder);
        // The corner radius of 15 is in pixels for Glide's RoundedCorners transform.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(15));
        // Loading into the ImageView cancels any earlier request for that view, so a recycled
        // holder does not show a late image from its previous row.
        Glide.with(holder.itemView).load(previewUrl)
                .apply(requestOptions)
                .into(holder.mFilePreview);
    }

    /**
     * A null list is logged and ignored, and the current rows stay.
     */
    public void setData(ArrayList<DownloadBean> data) {
        if(data == null){
            LogHelper.e(TAG, "export file list is null!");
            return;
        }
        mDownloadDataList = data;
        notifyDataSetChanged();
    }

    /**
     * 更新下载进度
     * @param exportBean
     * @param position
     */
    public void updateProgressBar(DownloadBean exportBean, int position){
        // The position must be in range. The new bean replaces the old one, and the progress
        // payload redraws only the text, the bar and the status.
        mDownloadDataList.set(position, exportBean);
        Bundle bundle = new Bundle();
        bundle.putString(PAYLOAD_KEY_UPDATE_DOWNLOAD_PROGRESS,"");
        notifyItemChanged(position, bundle);
    }

    /**
     * 全选
     */
    public void setChoiceAllItem(boolean isChecked){
        // The flag records the request even when no row can be checked.
        isSelectedAll = isChecked;
        ArrayList<DownloadBean> checkableList = new ArrayList<>();
        for(DownloadBean bean : mDownloadDataList){
            // Status 2 rows are excluded from select-all, and their isChecked flag stays
            // untouched.
            if(bean.getDownloadStatue() != 2){
                bean.setChecked(isChecked);
                checkableList.add(bean);
            }
        }

        // With nothing to check, a select-all acts as a clear and empties mCheckedList, while
        // isSelectedAll stays true.
        if(isChecked && checkableList.isEmpty()){
            isChecked = false;
        }
        if(isChecked){
            // Rows checked by a tap before are not added twice.
            mCheckedList.removeAll(checkableList);
            mCheckedList.addAll(checkableList);
        }else{
            // Unchecking clears every entry, including rows that were checked by a tap.
            mCheckedList.clear();
        }
        Bundle bundle = new Bundle();
        bundle.putString(PAYLOAD_KEY_ITEM_STATUE,"");
        // Every row gets a status-only payload, so its check icon is redrawn without reloading the
        // preview.
        notifyItemRangeChanged(0, mDownloadDataList.size(), bundle);
    }

    public boolean isSelectedAll(){
        return  isSelectedAll;
    }

    /**
     * 更新进度条、下载大小
     * @param holder
     * @param downloadProgress
     * @param position
     */
    private void updateDownloadProgressBar(DownloadCenterViewHolder holder, long downloadProgress, int position) {
        DecimalFormat df = new DecimalFormat("0.00");
        // The sizes are divided by 1024 twice in float. For example, 1572864 becomes "1.50M", and
        // a file size of 10485760 gives "1.50M/10.00M".
        String downloadSize = df.format(downloadProgress / 1024f / 1024) + "M";
        String totalSize = df.format(mDownloadDataList.get(position).getFileSize() / 1024f / 1024) + "M";

        String downloadProgressMsg = downloadSize + "/" + totalSize;
        holder.mDownloadProgressTv.setText(downloadProgressMsg);
        // With a maximum of 100, getProgress is read as a percentage, and ProgressBar clamps any
        // value outside 0 to 100.
        holder.mDownloadProgress.setMax(100);
        holder.mDownloadProgress.setProgress(mDownloadDataList.get(position).getProgress());
        // A progress update also redraws the status, so a row that reaches status 2 hides its bar.
        updateItemStatueImg(holder, position);
    }

    /**
     * 根据item状态，更新图片
     * @param holder
     * @param position
     */
    private void updateItemStatueImg(DownloadCenterViewHolder holder, int position) {
        DownloadBean item = mDownloadDataList.get(position);
        // In select mode the icon shows only checked or unchecked, and the download status picture
        // is not shown.
        if(isSelectStatue){
            // 如果是下载完成的，则不显示
            // (nor can it be checked); a holder reused for an unfinished row shows its icon again.
            if(item.getDownloadStatue() == 2){
                holder.mDownloadStatueImg.setVisibility(View.GONE);
                holder.mFilePreview.setClickable(false);
            }else{
                holder.mDownloadStatueImg.setVisibility(View.VISIBLE);
            }
            if(mCheckedList.contains(item)){
                holder.mDownloadStatueImg.setImageResource(R.drawable.icon_pocket_download_select);
            }else{
                holder.mDownloadStatueImg.setImageResource(R.drawable.icon_pocket_download_unchecked);
            }
        }else{
            // Any bind in normal mode empties mCheckedList and tells the listener, so leaving
            // select mode drops all checks as the rows rebind. This runs the listener once for
            // each bound row.
            mCheckedList.clear();
            holder.mDownloadStatueImg.setVisibility(View.VISIBLE);
            updateDeleteBtnStatue();
            // Only statuses 0, 1 and 2 change the text and icon, and other values keep what the
            // recycled holder showed.
            switch (item.getDownloadStatue()){
                case 0:
                    holder.mDownloadProgressTv.setText(R.string.wait_export);
                    holder.mDownloadStatueImg.setImageResource(R.drawable.icon_pocket_suspend_daochu);
                    break;
                case 1:
                    // The bar is shown again because a holder reused from a status 2 row has it
                    // hidden.
                    holder.mDownloadProgress.setVisibility(View.VISIBLE);
                    holder.mDownloadStatueImg.setImageResource(R.drawable.icon_pocket_download_daochu);
                    break;
                case 2:
                    holder.mDownloadProgressTv.setText(R.string.export_seccuss);
                    holder.mDownloadStatueImg.setImageResource(R.drawable.icon_pocket_downloaded_daochu);
                    holder.mFilePreview.setClickable(false);
                    holder.mDownloadProgress.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 设置文件类型图标
     * @param holder
     * @param position
     */
    private void setFileTypeIco(DownloadCenterViewHolder holder, int position) {
        // The match is exact and case-sensitive, so a value such as "jpg" keeps whatever icon the
        // recycled holder had.
        String fileType = mDownloadDataList.get(position).getFileType();
        switch (fileType) {
            case "mp4":
                holder.mFileTypeImg.setImageResource(R.drawable.icon_album_video);
                break;
            case "JPG":
                holder.mFileTypeImg.setImageResource(R.drawable.icon_album_photo);
                break;
            default:
        }
    }

    /**
     * 更新选中状态
     */
    public void updateItemChoiceStatue(boolean isSelectStatue) {
        // Switching the mode redraws the status of every row. Turning it off clears mCheckedList
        // through updateItemStatueImg.
        this.isSelectStatue = isSelectStatue;
        Bundle bundle = new Bundle();
        bundle.putString(PAYLOAD_KEY_ITEM_STATUE,"");
        notifyItemRangeChanged(0, mDownloadDataList.size(),bundle);
    }

    /**
     * 提供已勾选的项给Activity，删除已勾选的Item
     */
    public void deleteCheckedItem() {
        // The rows shown checked (mCheckedList) are removed, not those by their isChecked flag,
        // which a row keeps from an earlier screen. After a removal, i-- makes sure the element
        // that shifted into index i is also checked.
        for(int i = 0; i < mDownloadDataList.size(); i++){
            // The loop keeps every row that is not in mCheckedList, and notifyDataSetChanged below
            // redraws the list once after all removals.
            if(mCheckedList.contains(mDownloadDataList.get(i))){
                mDownloadDataList.remove(i);
                i--;
            }
        }
        // Several removals that are not next to each other are redrawn with one full refresh.
        notifyDataSetChanged();
        // The listener receives mCheckedList itself, not a copy.
        mListener.cancelDownload(mCheckedList);
    }

    /**
     * The status of one row is redrawn after a change made outside the adapter. The position must
     * be in range.
     */
    public void notifyUpdateDownloadStatue(int position){
        Bundle bundle = new Bundle();
        bundle.putString(PAYLOAD_KEY_ITEM_STATUE,"");
        notifyItemChanged(position, bundle);
    }

    public void updateDeleteBtnStatue() {
        // The delete button works only when at least one row is checked.
        boolean isDeleteBtnWork = mCheckedList.size() == 0 ? false : true;
        mListener.updateDeleteBtnStatue(isDeleteBtnWork);
    }

    public boolean isSelectStatue(){
        return isSelectStatue;
    }

    @Override
    public int getItemCount() {
        return mDownloadDataList.size();
    }

    /**
     * The holder caches the six views so binds avoid repeated lookups.
     */
    static class DownloadCenterViewHolder extends RecyclerView.ViewHolder{
        private ImageView mFilePreview;
        private TextView mFileNameTv;
        private ImageView mFileTypeImg;
        private TextView mDownloadProgressTv;
        private ImageView mDownloadStatueImg;
        private ProgressBar mDownloadProgress;

        /**
         * These ids must exist in item_download_file_view.
         */
        DownloadCenterViewHolder(@NonNull View itemView) {
            super(itemView);

            mFileNameTv = itemView.findViewById(R.id.tv_download_file_name);
            mFileTypeImg = itemView.findViewById(R.id.img_file_type);
            mDownloadStatueImg = itemView.findViewById(R.id.img_download_statue_icon);
            mFilePreview = itemView.findViewById(R.id.img_file_preview);
            mDownloadProgress = itemView.findViewById(R.id.bar_download_progress);
            mDownloadProgressTv = itemView.findViewById(R.id.tv_download_progress_tv);
        }
    }

    public void setExportFileAdapterListener(ExportFileAdapterListener listener){
        mListener = listener;
    }
    /**
     * These callbacks run on the main thread from taps and binds.
     */
    public interface ExportFileAdapterListener{

        /**
         * 更改下载状态
         * @param position
         * @param isNeedDownload
         */
        void changeDownloadStatue(int position, boolean isNeedDownload);

        /**
         * 取消或删除下载任务
         * @param finalList
         */
        void cancelDownload(ArrayList<DownloadBean> finalList);

        /**
         * 更新底部删除按钮状态
         * @param isWork
         */
        void updateDeleteBtnStatue(boolean isWork);
    }
}
