/*
 * Downloads remote files into FILE_PATH one at a time, tracking a running list, a wait queue and a
 * map of in-flight OkHttp calls, all keyed by preview URL. createDownloadTask builds the batch and
 * starts or queues each unfinished URL. startDownload runs an RxJava chain on the io scheduler
 * that ends in DownloadSubscribe, which sizes the file, resumes it with a Range request and
 * streams it to disk while emitting progress. This object observes every chain on the main thread:
 * onComplete stores state 2 and starts the next queued URL, and onError tells a pause from a
 * failure. Pause, cancel and appointed starts all act on mCurDownloadBean, the single current
 * download.
 */
package com.alnovel.android.pocketpro.utils.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.album.FileUtils;
import com.alnovel.android.pocketpro.bean.DownloadBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Every startDownload chain subscribes this same object, so its callbacks cannot tell chains apart
 * and rely on mCurDownloadBean to know which download an event belongs to.
 */
public class Downloader implements Observer<DownloadBean> {
    private static final String TAG = "Downloader";

    // the download folder; pocket.download.dir points it elsewhere (e.g. on a host without /storage)
    public static final String FILE_PATH = System.getProperty("pocket.download.dir", "/storage/emulated/0/DCIM");

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile Downloader instance = null;

    /**
     * Several methods cast this to DownloadStatueCallback without checking, so a callback that
     * does not implement it throws ClassCastException there.
     */
    private DownloadCallback mCallback;

    /**
     * The current batch of beans. createDownloadTask removes finished ones, and onComplete
     * compares its completion count against this size.
     */
    private ArrayList<DownloadBean> mDownloadBeans = new ArrayList<>();
    /**
     * In-flight calls by preview URL. Pause and cancel remove the entry when they cancel, and
     * onError treats a missing entry for the current URL as a pause and a present one as a
     * failure.
     */
    private ConcurrentHashMap<String, Call> mCallMap = new ConcurrentHashMap<>();

    private ArrayList<String> mDownloadingTask = new ArrayList<>();
    /**
     * FIFO queue of preview URLs; downloadNext always takes index 0.
     */
    private ArrayList<String> mWaitList = new ArrayList<>();

    /**
     * Both the running list (createDownloadTask, downloadNext) and the call map (startDownload's
     * filter) are checked against this limit.
     */
    private int maxTask = 1;
    private Context mContext;
    private DownloadBean mCurDownloadBean;
    private OkHttpClient mClient;
    /**
     * Completions since the last reset; onComplete resets it to 0 once it equals the batch size.
     */
    private int mDownloadTaskCount = 0;
    public boolean hasDownloadTask = false;

    private Downloader(Context context) {
        // The application context keeps the singleton from holding on to an Activity.
        mContext = context.getApplicationContext();
        mClient = new OkHttpClient.Builder().build();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static Downloader getInstance(Context context) {
        if(instance == null) {
            synchronized (Downloader.class) {
                if(instance == null) {
                    instance = new Downloader(context);
                }
            }
        }
        return instance;
    }


    public void setDownloadCallback(DownloadCallback callback) {
        mCallback = callback;
    }

    /**
     * Adds each URL whose preview URL is not in the batch yet, then walks the whole batch,
     * dropping beans whose stored state is 2 and starting or queuing the rest. Example with
     * maxTask 1 and three new unfinished URLs: the first is started and the other two go to the
     * wait queue.
     */
    public void createDownloadTask(ArrayList<String> fileUrlArray,
                                   DownloadCallback callback) {
        setDownloadCallback(callback);

        if (fileUrlArray != null) {
            for (String url : fileUrlArray) {
                if (!containUrlInDownloadList(url, mDownloadBeans)) {
                    DownloadBean bean = createDownloadBean(url);
                    mDownloadBeans.add(bean);
                }
            }
        }

        // An index loop because beans are removed during it. The i-- and length-- keep the next
        // bean from being skipped: removing index 0 of three sets i to -1, i++ brings it back to
        // 0, now the former second bean, and length becomes 2.
        int i = 0;
        int length = mDownloadBeans.size();
        while (i < length) {
            DownloadBean bean = mDownloadBeans.get(i);
            if (FileUtils.getDownloadState(mContext, bean.getPreviewUrl()) == 2) {
                mDownloadBeans.remove(bean);
                i--;
                length--;
            } else if (FileUtils.getDownloadState(mContext, bean.getPreviewUrl()) != 2) {
                LogHelper.d(TAG, "createDownloadTask: " + mDownloadingTask.toString());
                // A URL already in the running list is queued rather than started twice.
                if (mDownloadingTask.size() < maxTask
                        && !mDownloadingTask.contains(bean.getPreviewUrl())) {
                    mDownloadingTask.add(bean.getPreviewUrl());
                    startDownload(bean.getPreviewUrl());
                } else {
                    if (!mWaitList.contains(bean.getPreviewUrl())) {
                        mWaitList.add(bean.getPreviewUrl());
                    }
                }
            } else {
                hasDownloadTask = false;
                if (mCallback != null) {
                    mCallback.downloadCompleted(bean, mDownloadTaskCount);
                }
            }
            i++;
        }
        // Runs even when no URLs were passed, so the callback always sees the pruned batch.
        if (mCallback != null) {
            ((DownloadStatueCallback) mCallback).updateDownloadDateList(mDownloadBeans);
        }
    }

    /**
     * If a different download is current, it is paused, its URL goes back on the wait queue and it
     * is reported as state 0. The chosen URL then leaves the queue and starts, though
     * startDownload's filter can still queue it again if the call map is full.
     */
    public void startAppointDownload(DownloadBean downloadBean) {
        String url = downloadBean.getPreviewUrl();
        if (mCurDownloadBean != null
                && !(downloadBean.getPreviewUrl().equals(mCurDownloadBean.getPreviewUrl()))) {
            pauseDownload();
            mCurDownloadBean.setDownloadStatue(0);
            ((DownloadStatueCallback) mCallback).updateDownloadStatue(mCurDownloadBean);
            FileUtils.setDownloadState(mContext, downloadBean.getPreviewUrl(),
                    downloadBean.getDownloadStatue());
        }
        mWaitList.remove(url);
        startDownload(url);
    }

    /**
     * Resumes the current bean when there is one; otherwise starts the head of the wait queue, if
     * any.
     */
    public void reStartCurDownload() {
        if (mCurDownloadBean != null) {
            String curUrl = mCurDownloadBean.getPreviewUrl();
            mWaitList.remove(curUrl);
            startDownload(curUrl);
        } else {
            if (!mWaitList.isEmpty()) {
                downloadNext();
            }
        }
    }

    /**
     *  下载暂停且不自动开始下一个下载
     */
    public void pauseDownload() {
        pauseNotStartNext();
        mDownloadingTask.remove(mCurDownloadBean.getPreviewUrl());
    }

    /**
     * Cancels the current call, which makes the blocking execute or read in DownloadSubscribe
     * throw so the error reaches onError. The URL goes back on the wait queue, but its
     * running-list entry stays, so downloadNext keeps seeing a full list and starts nothing.
     */
    public void pauseNotStartNext() {
        if (mCurDownloadBean == null) {
            return;
        }
        String previewUrl = mCurDownloadBean.getPreviewUrl();
        Call call = mCallMap.get(previewUrl);
        if (call != null) {
            call.cancel();
        }
        mCallMap.remove(previewUrl);
        mWaitList.add(previewUrl);
    }

    /**
     * Clearing mCurDownloadBean first makes onError, which the cancelled call later triggers,
     * return at its null check instead of storing the URL as paused. A queued URL is only
     * dequeued; otherwise its call is cancelled. Its partial file and stored state are then
     * deleted.
     */
    public void cancelDownload(DownloadBean downloadBean) {
        if (downloadBean == null) {
            return;
        }
        String previewUrl = downloadBean.getPreviewUrl();
        if (mCurDownloadBean != null
                && previewUrl.equals(mCurDownloadBean.getPreviewUrl())) {
            mCurDownloadBean = null;
        }
        if (mWaitList.contains(previewUrl)) {
            mWaitList.remove(previewUrl);
        } else {
            Call call = mCallMap.get(previewUrl);
            if (call != null) {
                call.cancel();
            }
            mCallMap.remove(previewUrl);
        }
        mDownloadingTask.remove(previewUrl);
        deletedCancelFile(downloadBean.getFileName());
        FileUtils.deleteDownloadState(mContext, previewUrl);
        // The callback hears about the cancellation only once nothing is queued or running.
        if (mWaitList.isEmpty() && mCallMap.isEmpty()) {
            mCallback.cancelDownload();
        }
    }


    private void deletedCancelFile(final String fileName) {
        // Only the file the download writes, e.g. "A001.mp4", is deleted, on a background thread;
        // other DCIM files whose names contain "A001" stay.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(FILE_PATH);
                if (!file.exists()) {
                    return;
                }
                File[] files = file.listFiles();
                if (files != null) {
                    for (File efile : files) {
                        if (efile.getName().equals(fileName)) {
                            efile.delete();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sets hasDownloadTask before the filter runs, even for URLs it then drops. Because of
     * subscribeOn, the filter, map and flatMap steps run on an io thread, and because of
     * observeOn, this object gets the events on the main thread.
     */
    private synchronized void startDownload(final String url) {
        hasDownloadTask = true;
        Observable.just(url).filter(new Predicate<String>() {
            @Override
            public boolean test(String previewUrl) {
                // Skips a URL that already has a call, queues it when the map holds maxTask calls,
                // and drops one whose stored state is 2.
                if (mCallMap.containsKey(url)) {
                    return false;
                }
                if (mCallMap.size() >= maxTask) {
                    mWaitList.add(url);
                    return false;
                }
                return FileUtils.getDownloadState(mContext, previewUrl) != 2;
            }
        }).map(new Function<String, DownloadBean>() {
            @Override
            public DownloadBean apply(String url) {
                // Builds a new bean, not the one held in mDownloadBeans, so the callbacks receive
                // and track this new object.
                return createDownloadBean(url);
            }
        }).flatMap(new Function<DownloadBean, ObservableSource<DownloadBean>>() {
            @Override
            public ObservableSource<DownloadBean> apply(DownloadBean bean) {
                bean.setDownloadStatue(1);
                LogHelper.d(TAG, "start download: " + bean.getDownloadStatue());
                // Becomes the current download before any bytes flow, and state 1 is stored so a
                // later createDownloadTask does not treat it as finished.
                mCurDownloadBean = bean;
                if (mCallback != null) {
                    ((DownloadStatueCallback) mCallback).updateDownloadStatue(mCurDownloadBean);
                }
                FileUtils.setDownloadState(mContext, mCurDownloadBean.getPreviewUrl(),
                        mCurDownloadBean.getDownloadStatue());
                return Observable.create(new DownloadSubscribe(bean));
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this);
    }

    /**
     * Starts the head of the wait queue only if the running list has room.
     */
    private void downloadNext() {
        if (mDownloadingTask.size() < maxTask) {
            if (!mWaitList.isEmpty()) {
                String url = mWaitList.get(0);
                startDownload(url);
                // Adding after startDownload works because the chain's filter checks the call map,
                // not this list.
                mDownloadingTask.add(url);
                mWaitList.remove(url);
            }
        }
    }

    /**
     * The preview URL is kept as given, while the URL and file name fetched have LRV mapped to mp4
     * and THM to jpg. Example: ".../A001.THM" is fetched as ".../A001.jpg" and saved as
     * "A001.jpg". Only uppercase suffixes match, and a URL with no "." gets the whole URL as its
     * type.
     */
    private DownloadBean createDownloadBean(String url) {
        DownloadBean bean = new DownloadBean();
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String fileType = url.substring(url.lastIndexOf(".") + 1);
        bean.setPreviewUrl(url);
        // LRV文件后缀修改为mp4
        if ("LRV".equals(fileType)) {
            url = url.replace(fileType, "mp4");
            fileName = fileName.replace(fileType, "mp4");
            fileType = "mp4";
        }
        // THM文件后缀修改为jpg
        if ("THM".equals(fileType)) {
            url = url.replace(fileType, "jpg");
            fileName = fileName.replace(fileType, "jpg");
            fileType = "jpg";
        }
        bean.setUrl(url);
        bean.setFileName(fileName);
        bean.setFileType(fileType);
        bean.setProgress(0);
        bean.setDownloadStatue(0);
        return bean;
    }

    /**
     * -1 for a missing or empty file, otherwise its size. DownloadSubscribe turns -1 into a start
     * offset of 0.
     */
    private long getLocalLength(String fileName) {
        File file = new File(FILE_PATH + File.separator + fileName);
        return file.exists() ? (file.length() > 0 ? file.length() : -1) : -1;
    }

    /**
     * A separate full request made only to read the size. It returns -1 (size unknown) when there
     * is no body, no length, an error status (whose page is not the file) or the request fails.
     */
    private long getContentLength(String url) {
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = mClient.newCall(request).execute();
            if (response.body() == null) {
                LogHelper.e(TAG, "getContentLength: response body is null");
                return -1;
            }
            if (!response.isSuccessful()) {
                return -1;
            }
            return response.body().contentLength();
        } catch (IOException e) {
            Log.e(TAG, "getContentLength: ", e);
        }
        return -1;
    }

    /**
     * Closes each non-null stream in order and only logs an IOException, so later streams still
     * close and the finally in DownloadSubscribe does not swap the original exception for a close
     * failure.
     */
    private void closeAll(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on an io thread and emits the same mutable bean several times: state 1 once the size is
     * known, one progress event per chunk, then state 2 and completion.
     */
    class DownloadSubscribe implements ObservableOnSubscribe<DownloadBean> {
        private DownloadBean mDownloadBean;

        DownloadSubscribe(DownloadBean bean) {
            this.mDownloadBean = bean;
        }

        @Override
        public void subscribe(ObservableEmitter<DownloadBean> subscriber)
                throws Exception {
            String url = mDownloadBean.getUrl();
            // Sizes the rewritten URL (mp4 or jpg), the same one that is downloaded.
            long fileLength = getContentLength(url);
            mDownloadBean.setFileSize(fileLength);
            mDownloadBean.setDownloadStatue(1);
            subscriber.onNext(mDownloadBean);

            long downloadLength = getLocalLength(mDownloadBean.getFileName());
            // An existing non-empty file at least as long as the reported size counts as finished,
            // and no ranged request is made. An unknown size (-1) never does.
            if (fileLength >= 0 && downloadLength >= fileLength) {
                mDownloadBean.setDownloadStatue(2);
                mDownloadBean.setProgress(100);
                subscriber.onNext(mDownloadBean);
                subscriber.onComplete();
                return;
            }
            // No local file (-1) starts at 0. Resumes from the bytes already on disk, e.g. a
            // 1000-byte local file sends "bytes=1000-", the rest of the file whatever its size.
            downloadLength = Math.max(downloadLength, 0);
            String range = "bytes=" + downloadLength + "-";
            Request request = new Request.Builder().addHeader("Range", range)
                    .url(mDownloadBean.getUrl()).build();
            Call call = mClient.newCall(request);
            // Registered before the blocking execute, so pause and cancel can find and cancel the
            // call while it waits.
            mCallMap.put(mDownloadBean.getPreviewUrl(), call);
            Response response = call.execute();
            // An error status fails the download. A server that ignores the range answers 200 with
            // the whole file, which is then written from the start.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            if (response.code() != 206) {
                downloadLength = 0;
            }
            File file = new File(FILE_PATH, mDownloadBean.getFileName());
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                ResponseBody body = response.body();
                if (body == null) {
                    LogHelper.e(TAG, "response body is null!!");
                    return;
                }
                is = body.byteStream();
                // Append mode when resuming, so the ranged bytes land after the part already saved.
                fos = new FileOutputStream(file, downloadLength > 0);
                byte[] bytes = new byte[2048];
                int eachLength;
                // Each read of up to 2048 bytes is written and reported. If the call is cancelled,
                // the read throws, the lines after the loop are skipped, the finally still closes
                // both streams and the error goes to onError.
                while ((eachLength = is.read(bytes)) != -1) {
                    fos.write(bytes, 0, eachLength);
                    downloadLength += eachLength;
                    // The percentage is of the whole file, because downloadLength starts at the
                    // resume offset. Example: size 5000, resumed at 1000, one 2048-byte read gives
                    // 3048 / 5000 * 100 = 60.96, truncated to 60.
                    mDownloadBean.setProgress((int) (downloadLength * 1.0f / fileLength * 100));
                    mDownloadBean.setDownloadProgress(downloadLength);
                    mDownloadBean.setDownloadStatue(1);
                    subscriber.onNext(mDownloadBean);
                }

                fos.flush();
                // The entry is removed on the io thread before state 2 is emitted, so a later
                // onError would take the paused branch.
                mCallMap.remove(mDownloadBean.getPreviewUrl());
            }  finally {
                closeAll(fos, is);
            }
            mDownloadBean.setProgress(100);
            mDownloadBean.setDownloadStatue(2);
            // onComplete removes the URL again on the main thread; removing an absent entry does
            // nothing.
            mDownloadingTask.remove(mDownloadBean.getPreviewUrl());
            subscriber.onNext(mDownloadBean);
            subscriber.onComplete();
        }
    }

    /**
     * Linear search matching on preview URL, the same key used by the queue, the running list and
     * the call map.
     */
    private boolean containUrlInDownloadList(String url,
                                             ArrayList<DownloadBean> downLoadBeansList) {
        for (DownloadBean bean : downLoadBeansList) {
            if (url.equals(bean.getPreviewUrl())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSubscribe(Disposable d) { }

    /**
     * Asks the media scanner to index the saved file so gallery apps can list it.
     */
    private void updateSystemDCIM(DownloadBean bean) {
        String dpath = FILE_PATH + File.separator + bean.getFileName();
        File file = new File(dpath);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onNext(DownloadBean downloadBean) {
        if (mCallback == null) {
            return;
        }
        LogHelper.d(TAG, "onNext: " + downloadBean.getProgress());
        mCallback.updateDownloadProgress(downloadBean);
    }

    @Override
    public void onError(Throwable e) {
        LogHelper.e(TAG, "onError: ", e);
        // the current download may already have been cancelled
        if (mCurDownloadBean == null) {
            return;
        }
        // The call was removed by pauseNotStartNext or by the failure branch below. State 0 is
        // stored, so a later createDownloadTask starts this URL again.
        if (!mCallMap.containsKey(mCurDownloadBean.getPreviewUrl())) {
            LogHelper.d(TAG, "download paused");
            mCurDownloadBean.setDownloadStatue(0);
            if (mCallback != null) {
                ((DownloadStatueCallback) mCallback).updateDownloadStatue(mCurDownloadBean);
            }
            FileUtils.setDownloadState(mContext, mCurDownloadBean.getPreviewUrl(),
                    mCurDownloadBean.getDownloadStatue());
        } else {
            LogHelper.e(TAG, "onError: ", e);
            // A failed download (e.g. the connection dropped) leaves the map and the running list;
            // reported again without its entry, it is stored as 0 like a pause. The queue goes on,
            // as after a completion.
            mCallMap.remove(mCurDownloadBean.getPreviewUrl());
            mDownloadingTask.remove(mCurDownloadBean.getPreviewUrl());
            onError(e);
            downloadNext();
        }
    }

    @Override
    public void onComplete() {
        LogHelper.d(TAG, "onComplete: ");
        if (mCurDownloadBean == null) {
            LogHelper.e(TAG, "mCurDownloadBean is null!!");
            return;
        }
        mDownloadTaskCount ++;
        FileUtils.setDownloadState(mContext, mCurDownloadBean.getPreviewUrl(), 2);
        updateSystemDCIM(mCurDownloadBean);
        mDownloadingTask.remove(mCurDownloadBean.getPreviewUrl());
        if (mCallback != null) {
            mCallback.downloadCompleted(mCurDownloadBean, mDownloadTaskCount);
        }

        mCurDownloadBean = null;
        // Example: with three beans in the batch, the third completion makes the count 3, which
        // clears hasDownloadTask and resets the count to 0.
        if (mDownloadTaskCount == mDownloadBeans.size()) {
            hasDownloadTask = false;
            mDownloadTaskCount = 0;
        }
        downloadNext();
    }

}
