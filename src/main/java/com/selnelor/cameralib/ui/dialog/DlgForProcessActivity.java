/*
 * Runs a batch delete or download on a worker thread while the main thread shows "n of total"
 * progress. Each loop step handles one path and records its list index in mDone when it succeeds,
 * then posts a progress update. At the end it posts finishWork, which maps those indexes to task
 * ids and sets the result. Cancel, whether from the button or from onDestroy, only raises bCancel;
 * the worker checks it between files and between download reads.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.Utility;
import com.selnelor.cameralib.utils.net.OkhttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.Response;

/**
 * Deletes ("progressType" HiDefine.PROGRESS_DELETE) or downloads (HiDefine.PROGRESS_DOWNLOAD)
 * the paths in GlobalData.getArrayPathlist() with a progress bar. Camera files (under the
 * camera's download path) are deleted on the camera, others on the phone; downloads go to
 * download/ under GlobalData.localDataPath, and with "option" HiDefine.SKIP_OP a file already
 * there is kept. The result carries "progressType" and, in "nTaskIDArray", the task ids passed in
 * (or the list positions when none were) of the files done; RESULT_OK when all were done.
 */
public class DlgForProcessActivity extends Activity {
    private static final String TAG = "DlgForProcessActivity";

    /**
     * Posts from the worker to the main thread, the only place views are touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the worker and read by finishWork on the main thread, so both lock it.
     */
    private final ArrayList<Integer> mDone = new ArrayList<>();
    /**
     * Volatile so the worker sees a cancel raised on the main thread.
     */
    private volatile boolean bCancel = false;
    private TextView mMessage;
    private ProgressBar mProgress;
    private int mType;
    private int mOption;
    private String mSsid;
    private ArrayList<Integer> mTaskIds;
    private ArrayList<String> mPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_dlg_process);
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        mType = intent.getIntExtra("progressType", HiDefine.PROGRESS_DELETE);
        mOption = intent.getIntExtra("option", HiDefine.RELOAD_OP);
        String ssid = Utility.removeDoubleQuote(intent.getStringExtra("SSID"));
        mSsid = ssid == null ? "" : ssid;
        mTaskIds = intent.getIntegerArrayListExtra("nTaskIDArray");
        ArrayList<String> paths = GlobalData.getArrayPathlist();
        // Copied so later changes to the shared global list cannot shift the indexes the worker
        // and finishWork rely on.
        mPaths = paths == null ? new ArrayList<String>() : new ArrayList<>(paths);

        mMessage = findViewById(R.id.camera_dlg_message);
        mProgress = findViewById(R.id.camera_dlg_progress);
        // At least 1 keeps the bar's max valid for an empty list; the text then reads 0 of 0.
        mProgress.setMax(Math.max(1, mPaths.size()));
        showProgress(0);
        findViewById(R.id.camera_dlg_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bCancel = true;
            }
        });

        Thread worker = new Thread("DlgForProcess") {
            @Override
            public void run() {
                // Cancel stops the loop before the next file starts; files already done stay done.
                for (int i = 0; i < mPaths.size() && !bCancel; i++) {
                    String path = mPaths.get(i);
                    boolean ok = mType == HiDefine.PROGRESS_DOWNLOAD ? download(path) : delete(path);
                    if (ok) {
                        synchronized (mDone) {
                            mDone.add(i);
                        }
                    }
                    // i + 1 counts files handled, whether they succeeded or failed.
                    final int count = i + 1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(count);
                        }
                    });
                }
                // Posted after the last progress update, so it runs after them on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWork();
                    }
                });
            }
        };
        worker.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the worker at its next check.
        bCancel = true;
        super.onDestroy();
    }

    private void showProgress(int count) {
        mProgress.setProgress(count);
        if (mType == HiDefine.PROGRESS_DOWNLOAD) {
            mMessage.setText(String.format(getString(R.string.camera_downloading), count, mPaths.size(), mSsid));
        } else {
            mMessage.setText(String.format(getString(R.string.camera_deleting), count, mPaths.size()));
        }
    }

    private void finishWork() {
        // Skips setting a result when the activity is already finishing, for example after
        // onDestroy.
        if (isFinishing()) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        synchronized (mDone) {
            for (int index : mDone) {
                // Maps list positions to task ids. With task ids [7, 8, 9] and positions 0 and 2
                // done, this gives [7, 9]; with no ids passed in, it gives [0, 2].
                ids.add(mTaskIds != null && index < mTaskIds.size() ? mTaskIds.get(index) : index);
            }
        }
        Intent data = new Intent();
        data.putExtra("progressType", mType);
        data.putIntegerArrayListExtra("nTaskIDArray", ids);
        // RESULT_OK only when every path was done; an empty list counts as all done. A cancel or
        // any failure gives RESULT_CANCELED, but the done ids are still returned.
        setResult(ids.size() == mPaths.size() ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    private boolean delete(String path) {
        String remote = GlobalData.CAMERA_DEVICE.getDownloadPath();
        if (path.startsWith(remote)) {
            // Strips the camera download prefix, so the camera gets a path relative to it. The
            // file counts as deleted only when deleteFile returns 0.
            return GlobalData.CAMERA_DEVICE.deleteFile(path.substring(remote.length())) == 0;
        }
        File file = new File(path);
        // A phone file that is already gone counts as deleted.
        return !file.exists() || file.delete();
    }

    private boolean download(String url) {
        if (GlobalData.localDataPath == null) {
            return false;
        }
        File dir = new File(GlobalData.localDataPath, HiDefine.DOWNLOAD_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            LogHelper.d(TAG, dir.getAbsolutePath() + " mkdirs() failed");
            return false;
        }
        // Keeps only the last URL segment as the file name, so ".../DCIM/b.MP4" is saved as
        // "b.MP4"; two URLs with the same last segment share one target file.
        File target = new File(dir, url.substring(url.lastIndexOf('/') + 1));
        // With SKIP_OP, an existing file counts as downloaded without any request.
        if (mOption == HiDefine.SKIP_OP && target.exists()) {
            return true;
        }
        Response response = OkhttpUtils.getResponse(url);
        if (response == null) {
            return false;
        }
        boolean ok = false;
        try {
            if (response.isSuccessful() && response.body() != null) {
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check between reads lets a large file stop partway through.
                    while (!bCancel && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // A cancelled copy is not counted, even if it had finished reading.
                    ok = !bCancel;
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            LogHelper.e(TAG, "download " + url, e);
        } finally {
            response.close();
            // Removes a partial or failed file, so a later SKIP_OP run does not keep it as if it
            // were complete.
            if (!ok && target.exists() && !target.delete()) {
                LogHelper.d(TAG, target.getAbsolutePath() + " delete failed");
            }
        }
        return ok;
    }
}
