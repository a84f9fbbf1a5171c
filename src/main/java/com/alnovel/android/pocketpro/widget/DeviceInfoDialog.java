/*
 * Shows camera firmware, device firmware and version number texts in a dialog whose single button
 * dismisses it. The setters only store strings, and onCreate copies them into the matching
 * TextViews when the layout is inflated. The setters must therefore be called before the dialog is
 * first created, usually before show(). Later calls do not refresh the visible text.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;

/**
 * @describe: 设备信息dialog
 */
public class DeviceInfoDialog extends BaseDialog {

    /**
     * Pending text, held until onCreate copies it into the matching TextView.
     */
    private String mCameraFirmwareText;
    private String mDeviceFirmwareText;
    private String mVersionNumText;


    private TextView mCameraFirmwareTv;
    private TextView mDeviceFirmwareTv;
    private TextView mVersionNumTv;

    public DeviceInfoDialog(Context context) {
        super(context);
    }

    public DeviceInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_device_info_dialog);

        mCameraFirmwareTv = findViewById(R.id.tv_camera_firmware_info);
        mDeviceFirmwareTv = findViewById(R.id.tv_device_firmware_info);
        mVersionNumTv = findViewById(R.id.tv_version_number);
        Button button = findViewById(R.id.dialog_btn);
        // This is the only place the stored strings reach the views, so values set after creation
        // are never displayed.
        mCameraFirmwareTv.setText(mCameraFirmwareText);
        mDeviceFirmwareTv.setText(mDeviceFirmwareText);
        mVersionNumTv.setText(mVersionNumText);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setCameraFirmwareText(String cameraFirmwareText) {
        mCameraFirmwareText = cameraFirmwareText;
    }

    public void setDeviceFirmwareText(String deviceFirmwareText) {
        mDeviceFirmwareText = deviceFirmwareText;
    }

    public void setVersionNumText(String versionNumText) {
        mVersionNumText = versionNumText;
    }
}
