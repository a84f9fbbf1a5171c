/*
 * Displays the file details passed in as intent extras and closes on the positive button. It never
 * calls setResult, so the caller sees RESULT_CANCELED.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * Shows a file's name, path, modification time and size, as FileProcessor.FileInfo formats them
 * ("Filename", "StoragePath", "ModifyTime", "FileSize").
 */
public class FileInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_dlg_file_info);
        ((TextView) findViewById(R.id.camera_info_name)).setText(getIntent().getStringExtra("Filename"));
        ((TextView) findViewById(R.id.camera_info_path)).setText(getIntent().getStringExtra("StoragePath"));
        ((TextView) findViewById(R.id.camera_info_time)).setText(getIntent().getStringExtra("ModifyTime"));
        ((TextView) findViewById(R.id.camera_info_size)).setText(getIntent().getStringExtra("FileSize"));
        // The only way out besides Back; both end the activity with no data.
        findViewById(R.id.camera_dlg_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
