/*
 * Shows a confirm dialog and reports the choice to the caller as the activity result.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.selnelor.cameralib.R;

/**
 * Asks to confirm a delete: RESULT_OK when confirmed, RESULT_CANCELED otherwise.
 */
public class ConfirmForActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_dlg_confirm);
        // Set before any tap, so Back, or any finish other than through the positive button,
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        findViewById(R.id.camera_dlg_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.camera_dlg_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
