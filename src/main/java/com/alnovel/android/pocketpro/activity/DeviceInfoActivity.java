/*
 * Shows version information for the connected device on one screen. onCreate looks up the text
 * views and then starts two separate requests. obtainCameraVersionData reads the camera attributes
 * from GlobalData.CAMERA_DEVICE on an IO thread and posts hardVersion and softVersion to the main
 * thread. obtainDeviceStatus asks the Pocket singleton for a status string. Errors from either
 * request are only logged, so the affected fields keep whatever text the layout gives them.
 */
package com.alnovel.android.pocketpro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.view.TitleBarView;
import com.aldafen.protocol.device.Pocket;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DeviceInfoActivity extends BaseActivity {

    private static final String TAG = "DeviceInfoActivity";
    private TextView mTvCameraFirmwareInfo;
    private TextView mTvDeviceFirmwareInfo;
    private TextView mTvVersionNumber;
    private TitleBarView mTitleBarView;


    /**
     * Launches this screen from the given activity with no extras.
     */
    public static void startActivity(Activity activity){
        activity.startActivity(new Intent(activity,DeviceInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        initView();
        obtainCameraVersionData();
        //调用获取云台版本信息的API
        obtainDeviceStatus();
    }

    /**
     * The string emitted by Pocket is written straight into the device firmware field; this
     * Observer picks no thread, so the text update depends on Pocket delivering onNext on the main
     * thread.
     */
    private void obtainDeviceStatus() {
        Pocket.getInstance().obtainDeviceStatus(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String value) {
               mTvDeviceFirmwareInfo.setText(value);
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.e(TAG, "onError: ", e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void initView() {
        mTvCameraFirmwareInfo = findViewById(R.id.tv_camera_firmware_info_content);
        mTvDeviceFirmwareInfo = findViewById(R.id.tv_yuntai_firmware_info_content);
        mTvVersionNumber = findViewById(R.id.tv_version_number_content);
        mTitleBarView = findViewById(R.id.title_bar);
        mTitleBarView.setOnTitleViewListener(new TitleBarView.OnTitleViewClickListener() {
            @Override
            public void leftClick() {
                // The back button just closes this screen.
                finish();
            }

            @Override
            public void rightImg2Click() {
            }
        });
    }

    private void obtainCameraVersionData() {
        Observable.create(new ObservableOnSubscribe<Common.DeviceAttr>() {
            @Override
            public void subscribe(ObservableEmitter<Common.DeviceAttr> emitter) throws Exception {
                // getDeviceAttr fills the shared deviceAttr object in place;
                // subscribeOn(Schedulers.io()) keeps this device query off the main thread.
                GlobalData.CAMERA_DEVICE.getDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr);
                emitter.onNext(GlobalData.CAMERA_DEVICE.deviceAttr);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Common.DeviceAttr>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Common.DeviceAttr value) {
                        // Reads the global deviceAttr rather than value, which is the same object
                        // because subscribe emitted that reference.
                        mTvCameraFirmwareInfo.setText(GlobalData.CAMERA_DEVICE.deviceAttr.hardVersion);
                        mTvVersionNumber.setText(GlobalData.CAMERA_DEVICE.deviceAttr.softVersion);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogHelper.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });


    }
}
