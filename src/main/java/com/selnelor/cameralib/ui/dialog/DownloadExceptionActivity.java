package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.struct.HiDefine;

/**
 * Tells how many of the chosen files ("SameFileCount") are already downloaded and asks what to
 * do: RESULT_OK with "option" HiDefine.RELOAD_OP (download them all again) or HiDefine.SKIP_OP
 * (download only the others), the downloadWay that FileProcessor.FileDownload.downloadFileDialg
 * takes; RESULT_CANCELED to download nothing.
 */
public class DownloadExceptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_dlg_download_exception);
        setResult(RESULT_CANCELED);
        int count = getIntent().getIntExtra("SameFileCount", 0);
        ((TextView) findViewById(R.id.camera_dlg_message))
                .setText(String.format(getString(R.string.camera_same_file_count), count));
        findViewById(R.id.camera_dlg_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(HiDefine.RELOAD_OP);
            }
        });
        findViewById(R.id.camera_dlg_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(HiDefine.SKIP_OP);
            }
        });
        findViewById(R.id.camera_dlg_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void choose(int option) {
        Intent data = new Intent();
        data.putExtra("option", option);
        setResult(RESULT_OK, data);
        finish();
    }
}
