package com.alnovel.android.pocketpro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.view.TitleBarView;

/**
 * Firmware update guide. Type 0 explains the download step (the phone needs a network with
 * Internet access, the camera's Wi-Fi has none); any other type the upload step. When it closes the
 * Device tab goes on with the download.
 */
public class UpdateGuideActivity extends BaseActivity {
    private static final String EXTRA_TYPE = "type";

    public static void startActivity(Activity activity, int type) {
        Intent intent = new Intent(activity, UpdateGuideActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_guide);

        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setOnTitleViewListener(new TitleBarView.OnTitleViewClickListener() {
            @Override
            public void leftClick() {
                finish();
            }

            @Override
            public void rightImg2Click() {
            }
        });
        TextView guideTv = findViewById(R.id.tv_update_guide);
        guideTv.setText(getIntent().getIntExtra(EXTRA_TYPE, 0) == 0
                ? R.string.update_guide_download : R.string.update_guide_upload);
        findViewById(R.id.btn_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
