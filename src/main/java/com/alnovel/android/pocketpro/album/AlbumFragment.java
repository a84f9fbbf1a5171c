/*
 * Each page reads its list on a new worker thread and then swaps it into beans on the main thread
 * through handler. The camera list is copied from the shared FileListManager, and the local list
 * is read from the download folder; both are filtered by type. Camera pages load when their view
 * is built, while local pages load on every resume. Choose mode is a flag together with each
 * bean's isChecked. Delete, download and share act on the checked beans and afterwards reset
 * choose mode on every AlbumFragment in the same fragment manager, and the host hears of each
 * change through ChooseListener.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.activity.DownloadCenterActivity;
import com.alnovel.android.pocketpro.utils.DisplayUtil;
import com.alnovel.android.pocketpro.utils.download.Downloader;
import com.alnovel.android.pocketpro.widget.DoubleBtnDialog;
import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One page of an album: the camera's files (isLocal false) or the downloaded ones (isLocal true),
 * all of them (type 0), the videos (1) or the pictures (2), in a grid. A tap previews the file; in
 * choose mode a tap checks it, and the host acts on the checked files through delete, download and
 * share.
 */
public class AlbumFragment extends Fragment implements AdapterListener<AlbumBean> {
    private static final String TAG = "AlbumFragment";
    /**
     * Four columns; the decoration below uses the same count with a 2 dp gap.
     */
    private static final int SPAN_COUNT = 4;

    /**
     * The folder downloads land in: the Downloader's.
     */
    public static String downloadPath = Downloader.FILE_PATH;

    /**
     * The camera's list is shared by the three camera pages, so the pages take turns on it.
     */
    private static final FileListManager fileListManager = new FileListManager();

    private final boolean isLocal;
    private final int type;
    /**
     * Passed to the adapter in onCreateView; each change to it here is followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<AlbumBean> beans = new ArrayList<>();
    /**
     * Worker threads post results through this main-looper handler, so beans and the views are
     * touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlbumAdapter adapter;
    private ChooseListener chooseListener;
    private boolean isChooseMode = false;

    public AlbumFragment(boolean isLocal, int type) {
        this.isLocal = isLocal;
        this.type = type;
    }

    public void setChooseListener(ChooseListener chooseListener) {
        this.chooseListener = chooseListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_album);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), SPAN_COUNT));
        recyclerView.addItemDecoration(new GridDecoration(SPAN_COUNT, DisplayUtil.dip2px(getContext(), 2), false));
        adapter = new AlbumAdapter(beans, this);
        recyclerView.setAdapter(adapter);
        // Local pages get their first load in onResume, which follows view creation.
        if (!isLocal) loadData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Files arrive through the download center while other screens are in front, so the
        // downloaded files are read again and the camera's items show their state anew.
        if (isLocal) {
            loadData();
        } else if (!beans.isEmpty()) {
            for (AlbumBean bean : beans) {
                // Only the state is refreshed, not the list, so a file downloaded meanwhile shows
                // its new icon without reading the camera again.
                bean.downloadState = FileUtils.getDownloadState(getContext(), bean.path);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Reads the list off the main thread and shows it, telling the host before and after.
     */
    private void loadData() {
        // The host hears onDataLoading before the thread starts and onDataLoaded after the new
        // list is in place.
        if (chooseListener != null) chooseListener.onDataLoading(type);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AlbumBean> list = isLocal ? readLocal() : readCamera();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and refilling keeps the same list object that onCreateView
                        // passed to the adapter.
                        beans.clear();
                        beans.addAll(list);
                        notifyDataSetChanged();
                        if (chooseListener != null) chooseListener.onDataLoaded(type);
                    }
                });
            }
        }).start();
    }

    private ArrayList<AlbumBean> readCamera() {
        ArrayList<AlbumBean> list = new ArrayList<>();
        ArrayList<HiDefine.PathConnection> files;
        // The copy is taken under the shared lock, so another page's delete cannot change the list
        // while this one walks it; the walk itself runs on the copy, outside the lock.
        synchronized (fileListManager) {
            // Always asks for FILE_VIDEO; isOfType below then picks videos, pictures or both from
            // that one list.
            files = new ArrayList<>(fileListManager.getFiles(FileListManager.FILE_VIDEO));
        }
        // A strDate that is null or not in this pattern makes parse throw, and the catch sets date
        // to 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        for (HiDefine.PathConnection file : files) {
            AlbumBean bean = new AlbumBean();
            bean.path = file.strPath;
            bean.name = file.name;
            bean.time = file.time;
            try {
                bean.date = format.parse(file.strDate).getTime();
            } catch (Exception e) {
                bean.date = 0;
            }
            // Skipped files are dropped before their type and download state are looked up.
            if (!isOfType(bean)) continue;
            bean.type = FileUtils.getType(bean.name);
            bean.downloadState = FileUtils.getDownloadState(getContext(), bean.path);
            list.add(bean);
        }
        return list;
    }

    private ArrayList<AlbumBean> readLocal() {
        ArrayList<AlbumBean> list = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable, and the page then shows
        // nothing.
        File[] files = new File(downloadPath).listFiles();
        if (files == null) return list;
        // Arrays.sort on File orders by path name, so the page lists files by name.
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile()) continue;
            AlbumBean bean = new AlbumBean();
            bean.path = file.getAbsolutePath();
            bean.name = file.getName();
            if (!isOfType(bean)) continue;
            Date date = FileUtils.parseDate(file);
            // Uses the date parsed from the file if there is one, else its modification time in
            // milliseconds.
            bean.date = date == null ? file.lastModified() : date.getTime();
            bean.type = FileUtils.getType(bean.name);
            // Every file here is in the download folder, so it is marked downloaded without a
            // lookup.
            bean.downloadState = AlbumBean.DownloadState.DOWNLOADED;
            list.add(bean);
        }
        return list;
    }

    /**
     * An image is judged by name and a video by path. Type 1 keeps videos, type 2 pictures, and
     * any other value both; a file that is neither is dropped from every page.
     */
    private boolean isOfType(AlbumBean bean) {
        boolean image = FileUtils.isImageFile(bean.name);
        boolean video = FileUtils.isVideo(bean.path);
        switch (type) {
            case 1:
                return video;
            case 2:
                return image;
            default:
                return image || video;
        }
    }

    /**
     * Counted afresh on each call by walking beans.
     */
    public int getCurrentSelect() {
        int num = 0;
        for (AlbumBean bean : beans) {
            if (bean.isChecked) num++;
        }
        return num;
    }

    private ArrayList<AlbumBean> getChecked() {
        ArrayList<AlbumBean> checked = new ArrayList<>();
        for (AlbumBean bean : beans) {
            if (bean.isChecked) checked.add(bean);
        }
        return checked;
    }

    public void enterChoose() {
        // Nothing is redrawn here; the first tap in onItemClick redraws.
        isChooseMode = true;
        if (chooseListener != null) chooseListener.enterChoose();
    }

    /**
     * Leaves choose mode with nothing checked.
     */
    public void cancelChoose() {
        isChooseMode = false;
        for (AlbumBean bean : beans) {
            bean.isChecked = false;
        }
        notifyDataSetChanged();
        if (chooseListener != null) chooseListener.cancelChoose();
    }

    public void showConfirmDelete() {
        final int num = getCurrentSelect();
        // With nothing checked, or when the fragment is detached, no dialog is shown.
        if (num == 0 || getContext() == null) return;
        DoubleBtnDialog dialog = new DoubleBtnDialog(getContext());
        // The count fills the message, so 3 checked files format it with 3.
        dialog.setDialogContentTv(getString(R.string.album_delete_confirm, num));
        dialog.setDialogListener(new DoubleBtnDialog.DialogListener() {
            @Override
            public void onClickLeftBtn() {
            }

            @Override
            public void onClickRightBtn() {
                // The checked list is taken when the right button is pressed.
                delete(getChecked());
            }
        });
        dialog.show();
    }

    /**
     * Deletes the files from the camera or from the phone, then tells the host of each one gone.
     */
    private void delete(final ArrayList<AlbumBean> checked) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AlbumBean> deleted = new ArrayList<>();
                for (AlbumBean bean : checked) {
                    // Each file is tried on its own, on this worker thread; a failure skips only
                    // that file, and only the successes are reported.
                    if (isLocal ? FileUtils.delete(bean.path) : deleteOnCamera(bean)) {
                        deleted.add(bean);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (AlbumBean bean : deleted) {
                            // With a host, the host removes the item from the pages; without one,
                            // this page removes it itself.
                            if (chooseListener != null) chooseListener.onItemDelete(bean);
                            else notifyAlbumRemove(bean);
                        }
                        // Choose mode ends even when some files failed.
                        cancelChooseOnEveryPage();
                    }
                });
            }
        }).start();
    }

    /**
     * The camera knows the file by its own name ("DCIM/100MEDIA/SING0001.JPG"), not by the
     * thumbnail or small video the list shows.
     */
    private boolean deleteOnCamera(AlbumBean bean) {
        // Example: with prefix P, path P + "DCIM/100MEDIA/SING0001.THM" and name "SING0001.JPG",
        // relative is "DCIM/100MEDIA/SING0001.THM". Its part up to and including the last '/' is
        // "DCIM/100MEDIA/", so the name sent is "DCIM/100MEDIA/SING0001.JPG".
        String prefix = GlobalData.CAMERA_DEVICE.getDownloadPath();
        // A path outside the camera's download location counts as a failed delete.
        if (!bean.path.startsWith(prefix)) return false;
        String relative = bean.path.substring(prefix.length());
        String name = relative.substring(0, relative.lastIndexOf('/') + 1) + bean.name;
        int ret = GlobalData.CAMERA_DEVICE.deleteFile(name);
        LogHelper.d(TAG, "delete " + name + ": " + ret);
        // 0 means success; any other code keeps the file in the shared list and reports a failure.
        if (ret != 0) return false;
        synchronized (fileListManager) {
            // Removed under the shared lock, so pages that read the list later no longer see it.
            fileListManager.deleteDVFileList(bean.path);
        }
        return true;
    }

    /**
     * Hands the chosen camera files that are not downloaded yet to the download center.
     */
    public void download() {
        ArrayList<String> urls = new ArrayList<>();
        for (AlbumBean bean : getChecked()) {
            // Files already downloaded are skipped: 5 checked with 2 of them downloaded sends 3.
            if (FileUtils.getDownloadState(getContext(), bean.path) != AlbumBean.DownloadState.DOWNLOADED) {
                urls.add(bean.path);
            }
        }
        // Choose mode ends even when nothing is left to download; in that case no screen opens.
        cancelChooseOnEveryPage();
        if (!urls.isEmpty()) {
            DownloadCenterActivity.startActivity(getContext(), urls);
        }
    }

    public void processShare() {
        ArrayList<AlbumBean> checked = getChecked();
        if (checked.isEmpty() || getContext() == null) return;
        Intent intent;
        if (checked.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(checked.get(0).path)));
            intent.setType(FileUtils.isImageFile(checked.get(0).name) ? "image/jpg" : "video/mp4");
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (AlbumBean bean : checked) {
                uris.add(Uri.fromFile(new File(bean.path)));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("*/*");
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        // Choose mode is reset right after the chooser is started.
        cancelChooseOnEveryPage();
    }

    /**
     * After an action every page of the album leaves choose mode, as when the host's choose button
     * is pressed again (the local album puts every page in choose mode).
     */
    private void cancelChooseOnEveryPage() {
        // A page not added to a fragment manager cannot reach the other pages, so it only resets
        // itself.
        if (!isAdded()) {
            cancelChoose();
            return;
        }
        // Every AlbumFragment in the same manager is reset, this one included.
        for (Fragment page : getParentFragmentManager().getFragments()) {
            if (page instanceof AlbumFragment) ((AlbumFragment) page).cancelChoose();
        }
    }

    public void notifyAlbumRemove(AlbumBean bean) {
        // Nothing happens if the bean is not on this page. If choose mode is still on, the host
        // gets the new count, since a checked item may be gone.
        if (beans.remove(bean)) {
            notifyDataSetChanged();
            if (isChooseMode && chooseListener != null) chooseListener.onItemChoose(getCurrentSelect());
        }
    }

    public void notifyDataSetChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemLongClick(AlbumBean bean, View view) {
        // In choose mode a long press does nothing. Otherwise it enters choose mode and then
        // checks the pressed item at once, since onItemClick now sees choose mode.
        if (!isChooseMode) {
            enterChoose();
            onItemClick(bean, view);
        }
    }

    @Override
    public void onItemClick(AlbumBean bean, View view) {
        if (isChooseMode) {
            bean.isChecked = !bean.isChecked;
            notifyDataSetChanged();
            if (chooseListener != null) chooseListener.onItemChoose(getCurrentSelect());
        } else if (getContext() != null) {
            // The preview gets a copy of the list with the tapped index, so later changes to beans
            // do not shift it.
            AlbumPreviewActivity.start(getContext(), new ArrayList<>(beans), beans.indexOf(bean), isLocal);
        }
    }

    @Override
    public void onAlubumDelete(AlbumBean bean) {
        ArrayList<AlbumBean> one = new ArrayList<>();
        one.add(bean);
        delete(one);
    }

    /**
     * What a page tells its host: choose mode entered or left, the number checked, a file deleted,
     * and a list being read (type 0 all, 1 video, 2 picture) and shown.
     */
    public interface ChooseListener {
        void cancelChoose();

        void enterChoose();

        void onItemChoose(int num);

        void onItemDelete(AlbumBean bean);

        /**
         * Sent in pairs for each load, with the page's type, so the host can tell the pages apart.
         */
        void onDataLoading(int type);

        void onDataLoaded(int type);
    }
}
