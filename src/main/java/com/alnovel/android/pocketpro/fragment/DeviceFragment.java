/*
 * Shows whether the phone is linked to the camera over its Wi-Fi and runs the camera firmware
 * download and upload dialogs. Wi-Fi broadcasts and the intro screen's result call tryConnect,
 * which guesses the camera address and retries registerClient on a background executor, posting
 * each result to the UI thread to switch between the connected and disconnected layouts. Once
 * connected, a polling thread sends battery and SD messages to handleMessage, and the presenter
 * reports download and upload progress back through the IDeviceFragment methods, which open or
 * update dialogs. The camera state lives in GlobalData.CAMERA_DEVICE, and the flags
 * isStartDownload, isInternalConnect and isTryingConnect carry progress between callbacks.
 */
package com.alnovel.android.pocketpro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnelor.cameralib.control.simplyfyobserver.BaseCameraDeviceObserver;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.Presenter.DeviceFragmentPresenter;
import com.alnovel.android.pocketpro.Presenter.IView.IDeviceFragment;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.activity.DeviceAlbumActivity;
import com.alnovel.android.pocketpro.activity.IntroductionActivity;
import com.alnovel.android.pocketpro.activity.MainActivity;
import com.alnovel.android.pocketpro.activity.PreviewActivity;
import com.alnovel.android.pocketpro.activity.UpdateGuideActivity;
import com.alnovel.android.pocketpro.album.FileUtils;
import com.alnovel.android.pocketpro.broadcast.TimeReceiver;
import com.alnovel.android.pocketpro.broadcast.WifiBroadcastReceiver;
import com.alnovel.android.pocketpro.polling.PollingThread;
import com.alnovel.android.pocketpro.utils.ConnectWifiManager;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.ToastUtil;
import com.alnovel.android.pocketpro.utils.download.Downloader;
import com.alnovel.android.pocketpro.utils.updateVersion.UpdateManager;
import com.alnovel.android.pocketpro.utils.updateVersion.VersionInfoBean;
import com.alnovel.android.pocketpro.view.TitleBarView;
import com.alnovel.android.pocketpro.widget.DoubleBtnDialog;
import com.alnovel.android.pocketpro.widget.DownloadUpgradeDialog;
import com.alnovel.android.pocketpro.widget.LoadingDialog;
import com.alnovel.android.pocketpro.widget.ProgressBarDialog;
import com.alnovel.android.pocketpro.widget.SingleBtnDialog;
import com.alnovel.android.pocketpro.widget.VersionUpgradeDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

/*
 * 设备连接页面
 * */
public class DeviceFragment extends BaseFragment implements WifiBroadcastReceiver.CallBack,
        View.OnClickListener, TimeReceiver.Callback, Handler.Callback, IDeviceFragment {
    /**
     * Request code for the intro screen; onActivityResult starts a connect attempt whenever this
     * code comes back, whatever the result code is.
     */
    private static final int REQUEST_WIFI_CONNECT = 0x00;
    private static final String TAG = "DeviceFragment";
    private TextView tvSdCapability;
    private Button btnEnter;
    private ImageView ivPower;
    private ImageView ivSignal;
    private WifiBroadcastReceiver wifiReceiver;
    private View enterCamera;

    /**
     * Built in initView with this fragment as its callback, and handed to PollingThread in
     * onResume and equipConnected; onStop clears it there, so battery and SD messages reach
     * handleMessage only while the fragment is started.
     */
    private Handler handler;
    /**
     * Set when the user confirms a download or a retry, and cleared by downloadCompleted; onResume
     * reads it to resume the download through the presenter.
     */
    private boolean isStartDownload;//判断是否有开始下载
    private UpdateManager mUpdateManager;
    /**
     * Set on the first optionFirmwareUpgrade call, so device attributes are fetched once per
     * fragment instance even across reconnects.
     */
    private boolean isDownloadOption;//判断是否下载相机服务器相机最新固件版本信息
    private LoadingDialog mConnectWaitingDialog;
    /**
     * Loading dialog shown after the user accepts an upgrade; handleMessage dismisses it and asks
     * the presenter to upload once battery info is known.
     */
    private LoadingDialog mLoadingDialog;
    private SingleBtnDialog mNotEnoughDialog;//电池电量不足50%提示弹窗
    /**
     * Set when the low-power dialog is shown; powerUpDialog clears it once the camera reports
     * charging, so the powered-up dialog appears once per low-power warning.
     */
    private boolean isNotEnoughPower;//电池电量是否充足
    private ProgressBarDialog mProgressDialog;
    private VersionUpgradeDialog mVersionUpgradeDialog;
    private View cloudAlbum;
    private DownloadUpgradeDialog mUpgradeDownloadingDialog;
    DeviceFragmentPresenter mPresenter;
    //未连接布局
    private View mViewNotConnect;
    private ImageView mIvConnected;//已连接时显示的布局
    private ConstraintLayout clConnected;
    private RelativeLayout mRlConnectAfterDownload;//固件下载完成后显示的布局
    private TextView mDeviceWifiNameTv;
    private Button mConnectDeviceWifiBtn;
    /**
     * Set true by downloadCompleted; it makes the disconnected layout show the join-device-Wi-Fi
     * panel instead of the connect button.
     */
    private boolean isInternalConnect;
    /**
     * Volatile because the UI thread reads it in tryConnect while the executor thread clears it
     * when the loop ends.
     */
    private volatile boolean isTryingConnect;//是否已有连接重试循环在运行
    private TitleBarView mTitleBarView;
    private Activity mActivity;

    /**
     * Keeps the activity so the dialogs have a context from the start; onAttach replaces it with
     * the attached context.
     */
    public DeviceFragment(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * For the fragment manager's re-creation; the activity is then taken in onAttach.
     */
    public DeviceFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity and throws ClassCastException
        // otherwise.
        mActivity = (Activity) context;
    }

    @Override
    public void onTimeChange() {
        // Runs on the shared executor, off the UI thread, to push the phone's time to the camera
        // whenever the time receiver fires.
        MainActivity.executorService.execute(() -> GlobalData.CAMERA_DEVICE.setPhoneTime2Camera());
    }

    @Override
    protected int setLayoutResource() {
        return R.layout.fragment_device;
    }

    /**
     * Finds the views, registers a Wi-Fi receiver for signal strength and network state changes,
     * wires the click listeners, then builds the handler and the presenter that the other methods
     * use.
     */
    @Override
    protected void initView() {
        LogHelper.d(TAG, "initView: ");
        btnEnter = findViewById(R.id.bt_connect);
        btnEnter.setOnClickListener(this);
        mTitleBarView = findViewById(R.id.title_bar);
        clConnected = findViewById(R.id.cl);
        tvSdCapability = findViewById(R.id.tv_sdcard_capability);
        ivPower = findViewById(R.id.iv_power);
        ivSignal = findViewById(R.id.iv_wifi_signal);
        enterCamera = findViewById(R.id.view_rect_enter_camera);
        cloudAlbum = findViewById(R.id.view_rect_cloud_album);
        //未连接布局
        mViewNotConnect = findViewById(R.id.in_not_connect);
        mIvConnected = findViewById(R.id.iv_connected);
        mRlConnectAfterDownload = findViewById(R.id.connect_wifi_after_download);
        mDeviceWifiNameTv = findViewById(R.id.tv_wifi_name);
        mConnectDeviceWifiBtn = findViewById(R.id.btn_connect_wifi);
        //云相册
        cloudAlbum.setOnClickListener(this);
        // A failed registration is only logged, so the layout still comes up.
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiReceiver = new WifiBroadcastReceiver();
            try{
                getActivity().registerReceiver(wifiReceiver, filter);
            }catch (Exception e){
                LogHelper.e(TAG,"initView: ",e);
            }
        }
        enterCamera.setOnClickListener(this);
        handler = new Handler(this);
        // Runs after mIvConnected is found, since it sets that view's padding.
        setIvConnectedPaddingTop();
        initClickEvent();
        // The presenter gets mActivity and this fragment as its view, and calls back through the
        // IDeviceFragment methods below.
        mPresenter = new DeviceFragmentPresenter(mActivity, this);

    }

    private void initClickEvent() {
        // This button sits in the after-download panel and opens the dialog for joining the
        // camera's stored Wi-Fi.
        mConnectDeviceWifiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDeviceWifiDialog();
            }
        });
    }

    /**
     * Opens the live preview; nothing happens while the fragment is detached.
     */
    private void openCamera() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), PreviewActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Registers a new receiver with this fragment as its callback, shows the current signal at
     * once, routes polling messages here, and resumes a confirmed firmware download.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiReceiver = new WifiBroadcastReceiver();
            try {
                getActivity().registerReceiver(wifiReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (wifiReceiver != null) {
                wifiReceiver.setCallBack(this);
            }

        }
        // Called directly so the signal icon is right before the first RSSI broadcast arrives.
        onRssiChanged();
        PollingThread.getInstance().setHomeHandler(handler);
        startDownloadFirmware();//开启固件下载
    }


    /**
     * The callback is cleared before unregistering so a late broadcast no longer reaches the
     * fragment; requireNonNull throws when detached, and that exception is swallowed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (wifiReceiver != null) {
            wifiReceiver.setCallBack(null);
            try {
                Objects.requireNonNull(getActivity()).unregisterReceiver(wifiReceiver);
            } catch (Exception ignore) {
            }
        }
        PollingThread.getInstance().setHomeHandler(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its own work when the fragment ends.
        mPresenter.onDestroy();
    }

    private boolean guessDeviceIP() {
        if (getActivity() == null) {
            return false;
        }
        final WifiManager wifiMgr = (WifiManager) getActivity()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String mobileIp = Formatter.formatIpAddress(ipAddress);
        String guessDeviceIp = mobileIp.substring(0, mobileIp.lastIndexOf('.')) + ".1";
        GlobalData.CAMERA_DEVICE.ip = guessDeviceIp;
        GlobalData.defaultIp = guessDeviceIp;
        GlobalData.CAMERA_DEVICE.clientIP = mobileIp;
        // True only when the guessed address equals this fixed address.
        return "192.168.0.1".equals(guessDeviceIp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so returning from the intro screen in any way triggers a
        // connect attempt.
        if (requestCode == REQUEST_WIFI_CONNECT) {
            tryConnect();
        }
    }

    /**
     * 设置图片的文字上边距离
     * */
    private void setIvConnectedPaddingTop(){
        // Pushes the connected image down to sit near 63% of the screen height. Example: screen
        // height 2000 gives 1260; a drawable 400 high gets top padding 860. If the drawable is
        // 1260 or taller, no padding is set.
        int height = getResources().getDrawable(R.drawable.img_pnj_pocket).getIntrinsicHeight();//通过获取drawable的高度
        Display defaultDisplay = mActivity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int paddingTop = (int)(point.y*0.63);
        if(paddingTop>height){
            mIvConnected.setPadding(0,paddingTop-height,0,0);
        }

    }

    /**
     * 设备连接后显示的布局
     * */
    private void equipConnected(){
        // Shows the connected panel and hides the connect button, title bar and both disconnected
        // panels.
        mRlConnectAfterDownload.setVisibility(View.GONE);
        mTitleBarView.setVisibility(View.GONE);
        btnEnter.setVisibility(View.GONE);
        clConnected.setVisibility(View.VISIBLE);
        mViewNotConnect.setVisibility(View.GONE);
        mIvConnected.setVisibility(View.VISIBLE);
        // Starts the polling thread only when checkAlive reports it is not running, and hands it
        // this handler.
        if(!PollingThread.checkAlive()) {
            PollingThread instance = PollingThread.getInstance();
            instance.start();
            instance.setHomeHandler(handler);
        }
        MainActivity.executorService.execute(new Runnable() {
            @Override
            public void run() {
                GlobalData.CAMERA_DEVICE.setPhoneTime2Camera();
            }
        });
        // These steps run on each successful connect: fetch the camera's Wi-Fi name and password,
        // check the firmware version once, close the waiting dialog, start the presenter's upgrade
        // logic and resume unfinished downloads.
        mPresenter.obtainWifiInfo();//请求相机wifi名称和密码
        optionFirmwareUpgrade();//获取相机最新固件版本和大小信息
        dismissConnectWifiDialog();//隐藏“连接设备wifi”dialog，即连接设备wifi成功
        mPresenter.startUpgrade();//开始固件升级逻辑
        checkUndoneDownload();//检查是否有未完成的固件下载
    }

    /**
     * 设备未连接时显示的布局
     * */
    private void equipDisconnected(){
        // Runs on a Wi-Fi drop and on every failed registerClient attempt, so the presenter's
        // continueDownloadFirmware and setConnectedStatus(false) are called again on each retry.
        mTitleBarView.setVisibility(View.VISIBLE);
        clConnected.setVisibility(View.GONE);
        mViewNotConnect.setVisibility(View.VISIBLE);
        mIvConnected.setVisibility(View.GONE);
        // After a finished firmware download the user must rejoin the camera Wi-Fi, so the join
        // panel replaces the connect button.
        if(isInternalConnect){//是固件下载完成后会内部连接相机
            mRlConnectAfterDownload.setVisibility(View.VISIBLE);
            btnEnter.setVisibility(View.GONE);
        }else {
            btnEnter.setVisibility(View.VISIBLE);
            mRlConnectAfterDownload.setVisibility(View.GONE);
        }
        mPresenter.continueDownloadFirmware();//继续固件下载
        mPresenter.setConnectedStatus(false);//修改连接状态为非连接

    }

    /**
     * A Wi-Fi connection triggers a connect attempt to the camera at the guessed address.
     */
    @Override
    public void onWifiConnected(NetworkInfo networkInfo) {
        tryConnect();
    }

    @Override
    public void onWifiDisconnected(NetworkInfo networkInfo) {
        equipDisconnected();
    }

    /**
     * Maps the current RSSI to three levels, 0 to 2, and picks the weak, medium or strong icon.
     */
    @Override
    public void onRssiChanged() {
        if (getActivity() == null) {
            return;
        }
        final WifiManager wifiMgr = (WifiManager) getActivity()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int level;
        if (wifiMgr != null) {
            level = WifiManager.calculateSignalLevel(wifiMgr.getConnectionInfo().getRssi(), 3);
        } else {
            level = WifiManager.calculateSignalLevel(wifiMgr.getConnectionInfo().getRssi(), 3);
        }
        if (level == 2) {
            ivSignal.setImageResource(R.drawable.icon_wifi_strong);
        } else if (level == 1) {
            ivSignal.setImageResource(R.drawable.icon_wifi_media);
        } else if (level == 0) {
            ivSignal.setImageResource(R.drawable.icon_wifi_weak);
        }
    }

    /**
     * Zero from registerClient means success; any other value shows the disconnected layout.
     */
    public void connectEquip(Integer result) {
        if (result.equals(0)) { //连接设备成功
            equipConnected();
        } else {
            equipDisconnected();
        }
    }

    /**
     * Guesses the address again on every call, then starts at most one retry loop on the executor
     * that runs until registerClient returns 0 or the fragment detaches.
     */
    private void tryConnect() {
        guessDeviceIP();
        // One loop at a time: a running loop takes the address guessed above on its next try.
        if (isTryingConnect) {
            return;
        }
        isTryingConnect = true;
        MainActivity.executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Waits 200 ms before each attempt, so about five attempts run per second;
                        // an interrupt is only logged and the loop goes on.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final int ret = GlobalData.CAMERA_DEVICE.registerClient();
                    // A detached fragment ends the loop and clears the flag, so a later tryConnect
                    // can start a new one.
                    if (getActivity() == null) {
                        isTryingConnect = false;
                        return;
                    }
                    // Each result, failure or success, is posted to the UI thread because
                    // connectEquip changes views.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectEquip(ret);
                        }
                    });
                    if (ret == 0) {
                        break;
                    }
                }
                // Reached only after a success, letting the next Wi-Fi event start a new loop.
                isTryingConnect = false;
            }

        });
    }



    @Override
    public void onClick(View v) {
        // The connect button opens the intro screen for a result, so returning from it runs
        // tryConnect through onActivityResult.
        switch (v.getId()) {
            case R.id.bt_connect:
                Intent intent = new Intent(getActivity(),IntroductionActivity.class);
                startActivityForResult(intent,REQUEST_WIFI_CONNECT);
                break;
            case R.id.view_rect_enter_camera:
                openCamera();
                break;
            case R.id.view_rect_cloud_album:
                startActivity(new Intent(getActivity(), DeviceAlbumActivity.class));
                break;
        }

    }

    /**
     * Message 0 refreshes the battery icon and may show the powered-up dialog; message 17
     * refreshes the SD text. Returning false lets the Handler's own handleMessage run too.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                updatePowerView(GlobalData.CAMERA_DEVICE.batteryInfo);
                powerUpDialog();
                break;
            case 17:
                updateSdcard(GlobalData.CAMERA_DEVICE.sdCardInfo);
                break;
        }
        // Checked after every message: while the upgrade loading dialog exists and battery info
        // has arrived, the dialog closes and the presenter starts the upload.
        if (mLoadingDialog != null && GlobalData.CAMERA_DEVICE.batteryInfo != null) {//电池信息返回
            mLoadingDialog.dismiss();
            mPresenter.uploadFirmwareToDevice();
        }
        return false;
    }

    private void updateSdcard(Common.SdCardInfo info) {
        // No SD card info, or the camera reporting no card (sdState 2), shows no card in red.
        if (info == null || info.sdState == 2) {
            tvSdCapability.setText(R.string.no_sdcard);
            tvSdCapability.setTextColor(getResources().getColor(R.color.sd_red));
            return;
        }
        // Divides free by 1024 and labels it G. Example: free 2560 shows 2.50G in black; free 1024
        // shows 1.00G in red, because only values above 1024 turn black.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String freeSpace = decimalFormat.format(info.free / 1024.0f);

        tvSdCapability.setText(freeSpace + "G");
        if (info.free > 1024) {
            tvSdCapability.setTextColor(getResources().getColor(R.color.sd_black));
        } else {
            tvSdCapability.setTextColor(getResources().getColor(R.color.sd_red));
        }
    }

    /**
     * Charging shows the charging icon whatever the level; null info leaves the icon as it is.
     */
    private void updatePowerView(Common.BatteryInfo info) {
        if (info == null) {
            return;
        }

        if (info.bCharging) {
            ivPower.setImageResource(R.drawable.icon_battery_charging);
        } else {
            // Steps of ten: capacity 45 shows the 40 icon, 99 shows 90, and 100 or more shows 100.
            if(info.capactiy<10){
                ivPower.setImageResource(R.drawable.icon_battery_0);
            }else if(info.capactiy<20){
                ivPower.setImageResource(R.drawable.icon_battery_10);
            }else if(info.capactiy<30){
                ivPower.setImageResource(R.drawable.icon_battery_20);
            }else if(info.capactiy<40){
                ivPower.setImageResource(R.drawable.icon_battery_30);
            }else if(info.capactiy<50){
                ivPower.setImageResource(R.drawable.icon_battery_40);
            }else if(info.capactiy<60){
                ivPower.setImageResource(R.drawable.icon_battery_50);
            }else if(info.capactiy<70){
                ivPower.setImageResource(R.drawable.icon_battery_60);
            }else if(info.capactiy<80){
                ivPower.setImageResource(R.drawable.icon_battery_70);
            }else if(info.capactiy<90){
                ivPower.setImageResource(R.drawable.icon_battery_80);
            }else if(info.capactiy<100){
                ivPower.setImageResource(R.drawable.icon_battery_90);
            }else {
                ivPower.setImageResource(R.drawable.icon_battery_100);
            }
        }
    }

    /**
     * 下载相机最新固件版本
     * */
    private void downloadUpgradeDialog(){
        // Confirming sets isStartDownload and opens the update guide; when the fragment resumes,
        // startDownloadFirmware sees the flag and starts the presenter's download.
        DoubleBtnDialog mDialog = new DoubleBtnDialog(mActivity);
        mDialog.setLeftBtnText(R.string.cancel);
        mDialog.setRightBtnText(R.string.confirm);
        mDialog.setDialogContentTv(R.string.exist_new_version);
        mDialog.show();
        mDialog.setDialogListener(new DoubleBtnDialog.DialogListener() {
            @Override
            public void onClickRightBtn() {
                isStartDownload = true;
                UpdateGuideActivity.startActivity(mActivity,0);
            }

            @Override
            public void onClickLeftBtn() {

            }
        });

    }

    /**
     * 开启固件下载
     * */
    private void startDownloadFirmware(){
        // Does nothing until the user has confirmed a download.
        if(!isStartDownload){
            return;
        }
        mPresenter.startDownloadFirmware();
    }

    /**
     * 显示正在下载dialog
     * */
    private void showDownloadingDialog(int progress,String version){
        // The dialog is created and shown once, then reused, so later progress calls only replace
        // its text. Example text: download label + "(version)45%".
        if(mUpgradeDownloadingDialog==null){
            // Created and shown once, then reused for each progress update.
            mUpgradeDownloadingDialog = new DownloadUpgradeDialog(mActivity);
            mUpgradeDownloadingDialog.show();
        }
        mUpgradeDownloadingDialog.setTextContent(getString(R.string.download_firmware) + "("+version+")"+progress+"%");
    }

    /**
     * 固件下载失败
     * */
    private void downloadFailedDialog(){
        // Failure dialog with a retry; cancel leaves isStartDownload as it was.
        DoubleBtnDialog mDialog = new DoubleBtnDialog(mActivity);
        mDialog.setLeftBtnText(R.string.cancel);
        mDialog.setRightBtnText(R.string.try_again);
        mDialog.setTitleVisible(true);
        mDialog.setDialogTitleTv(R.string.download_failed);
        mDialog.setDialogContentTv(R.string.try_again_when_stable);
        mDialog.show();
        mDialog.setDialogListener(new DoubleBtnDialog.DialogListener() {
            @Override
            public void onClickRightBtn() {
                // Retrying marks the download as started and re-shows the progress dialog, if one
                // was shown before the failure, before restarting.
                isStartDownload = true;
                if (mUpgradeDownloadingDialog != null) {
                    mUpgradeDownloadingDialog.show();
                }
                mPresenter.restartDownloadFirmware();
            }

            @Override
            public void onClickLeftBtn() {

            }
        });
    }

    /**
     * 固件升级
     * */
    private void optionFirmwareUpgrade(){
        // The update manager is created once and reused.
        if(mUpdateManager==null) {
            mUpdateManager = new UpdateManager(mActivity);
        }
        if(!isDownloadOption) {
            isDownloadOption = true;
            // Reads the camera attributes, saves its software version, and offers a download only
            // when the update manager reports a newer version that is not yet on the phone.
            GlobalData.CAMERA_DEVICE.getDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr, new BaseCameraDeviceObserver() {
                @Override
                public void onCompleted() {
                    String softVersion = GlobalData.CAMERA_DEVICE.deviceAttr.softVersion;
                    SPUtil.getInstance(mActivity).saveDeviceCameraVersion(softVersion);
                    if (mUpdateManager.isNewVersionInDevice() && !mUpdateManager.isCameraFirmwareExists()) {
                        downloadUpgradeDialog();
                    }else {
                        LogHelper.d(TAG,"has not new version or new version had downloaded");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogHelper.e(TAG,"onError: ",e);
                }
            });
        }

    }

    /**
     * 连接设备wifi====》显示弹窗
     * */
    private void connectDeviceWifiDialog(){
        // Uses the stored camera SSID and any saved configuration for it. Joining shows a waiting
        // dialog and adds the network; the resulting Wi-Fi broadcast leads to tryConnect, and
        // equipConnected closes the waiting dialog.
        String wifiName = SPUtil.getInstance(mActivity).getDeviceWifiInfo().first;
        final WifiConfiguration configuration = ConnectWifiManager.isExsits(wifiName,mActivity);
        DoubleBtnDialog dialog = new DoubleBtnDialog(mActivity);
        dialog.setDialogContentTv(String.format(getResources().getString(R.string.join_device_wifi), wifiName));
        dialog.setLeftBtnText(R.string.cancel);
        dialog.setRightBtnText(R.string.join);
        dialog.show();
        dialog.setDialogListener(new DoubleBtnDialog.DialogListener() {
            @Override
            public void onClickRightBtn() {
                connectWaitDialog();
                ConnectWifiManager.addNetWork(configuration,mActivity);
            }

            @Override
            public void onClickLeftBtn() {

            }
        });

    }

    /**
     * 等待连接设备wifi
     * */
    private void connectWaitDialog(){
        // Each call makes a new dialog and drops the reference to the old one, so
        // dismissConnectWifiDialog closes only the latest.
        mConnectWaitingDialog = new LoadingDialog(mActivity);
        mConnectWaitingDialog.setDialogTitle(R.string.connecting_device_wifi);
        mConnectWaitingDialog.show();
    }

    /**
     * 隐藏“连接设备wifi”
     * */
    private void dismissConnectWifiDialog(){
        if(mConnectWaitingDialog!=null){
            mConnectWaitingDialog.dismiss();
        }
    }

    /**
     * 相机固件升级dialog
     * */
    private void upgradeConfirmDialog(){
        // One offer at a time: a connect while the offer is still open shows no second one.
        if(mVersionUpgradeDialog != null && mVersionUpgradeDialog.isShowing()){
            return;
        }
        // Fills the offer from the server version info saved earlier and the presenter's firmware
        // size in M.
        VersionInfoBean cameraVersion = SPUtil.getInstance(mActivity).getServerCameraVersionInfo();
        String size = mPresenter.getFirmwareSize()+"M";
        ArrayList<String> content = cameraVersion.getContent();
        // The chained assignment keeps a reference for the one-at-a-time check above.
        VersionUpgradeDialog versionUpgradeDialog = mVersionUpgradeDialog = new VersionUpgradeDialog(mActivity);
        versionUpgradeDialog.setVersionText(cameraVersion.getVersion());
        versionUpgradeDialog.setSizeText(size);
        versionUpgradeDialog.setContentText(content);
        versionUpgradeDialog.show();
        versionUpgradeDialog.setDialogClickListener(new VersionUpgradeDialog.DialogClickListener() {
            @Override
            public void onRightClick() {
                // Marks the upgrade as accepted and shows a loading dialog; the upload itself starts
                // in handleMessage once battery info arrives.
                mPresenter.setIsUploadDeviceOption(true);
                showWaitDeviceStatueDialog();
            }

            @Override
            public void onLeftClick() {
                mPresenter.setIsUploadDeviceOption(false);
            }
        });
    }

    /**
     * Loading dialog that stays open until handleMessage sees battery info.
     */
    private void showWaitDeviceStatueDialog(){
        mLoadingDialog = new LoadingDialog(mActivity);
        mLoadingDialog.setDialogTitle(R.string.loading);
        mLoadingDialog.show();
    }

    /**
     * 电池电量不足50%
     * */
    private void notEnoughPowerDialog(){
        // Records the warning so that a later charging report can show the powered-up dialog.
        isNotEnoughPower = true;
        mNotEnoughDialog = new SingleBtnDialog(mActivity);
        mNotEnoughDialog.setDialogTitle(getResources().getString(R.string.low_power_hint));
        mNotEnoughDialog.setDialogContent(R.string.power_below_50_hint_content);
        mNotEnoughDialog.setContentTvColor(getResources().getColor(R.color.sd_red));
        mNotEnoughDialog.show();
    }

    private void powerUpDialog(){
        // Acts only after a low-power warning and once the camera reports charging. The flag is
        // cleared first so the dialog appears once, and its button enables and starts the upload.
        if(isNotEnoughPower&&GlobalData.CAMERA_DEVICE.batteryInfo !=null
                && GlobalData.CAMERA_DEVICE.batteryInfo.bCharging){
            isNotEnoughPower = false;
            if(mNotEnoughDialog!=null){
                mNotEnoughDialog.dismiss();
            }
            SingleBtnDialog dialog = new SingleBtnDialog(mActivity);
            dialog.setDialogTitle(getResources().getString(R.string.device_power_up));
            dialog.setDialogContent(R.string.device_can_upgrade);
            dialog.show();
            dialog.setDialogClickListener(new SingleBtnDialog.DialogClickDialog() {
                @Override
                public void onClickDialogBtn() {
                    mPresenter.setIsUploadDeviceOption(true);
                    mPresenter.uploadFirmwareToDevice();
                }
            });
        }

    }

    /**
     * 上传固件时，检测到sd卡不存在
     * */
    private void noSdCardDialog(){
        LogHelper.d(TAG, "noSdCardDialog: ");
        // The upload progress dialog, if any, is closed before the no-SD message appears.
        if(mProgressDialog!=null){
            mProgressDialog.dismiss();
        }
        SingleBtnDialog dialog = new SingleBtnDialog(mActivity);
        dialog.setDialogTitle(getResources().getString(R.string.none_sd_insert));
        dialog.setDialogContent(R.string.can_not_install_firmware);
        dialog.show();
        dialog.setDialogClickListener(new SingleBtnDialog.DialogClickDialog() {
            @Override
            public void onClickDialogBtn() {

            }
        });
    }

    /**
     * 显示固件上传进度条
     * */
    private void showUpgradeProgressDialog(){
        // Progress runs to 100; the dialog's completed callback shows the success dialog.
        mProgressDialog = new ProgressBarDialog(mActivity);
        mProgressDialog.setDialogContent(R.string.uploading_firmware,R.string.can_not_disconnect,100);
        mProgressDialog.show();
        mProgressDialog.setDialogListener(new ProgressBarDialog.DialogListener() {
            @Override
            public void onCompleted() {
                completedUploadDialog();
            }
        });
    }

    private void updateUploadProgress(int progress){
        // Needs startUploadFirmware to have created mProgressDialog first.
        mProgressDialog.setProgress(progress);
    }

    /**
     * 固件成功升级后的dialog
     * */
    private void completedUploadDialog(){
        SingleBtnDialog dialog = new SingleBtnDialog(mActivity);
        dialog.setDialogTitle(getResources().getString(R.string.firmware_update_success));
        dialog.setDialogContent(R.string.restart_device);
        dialog.show();
    }

    /**
     * 固件升级失败
     * */
    private void uploadFailedDialog(){
        // Closes the progress dialog before showing the connection-check message.
        if(mProgressDialog!=null){
            mProgressDialog.dismiss();
        }
        SingleBtnDialog dialog = new SingleBtnDialog(mActivity);
        dialog.setDialogContent(R.string.check_device_connect);
        dialog.show();
    }

    /**
     * 检查是否有未完成的固件下载
     * */
    private void checkUndoneDownload(){
        // Gives the list of unfinished download URLs back to the downloader with no listener.
        ArrayList<String> urls = FileUtils.getUndoneDownload(mActivity);
        Downloader.getInstance(mActivity).createDownloadTask(urls, null);
    }

    /**
     * The presenter calls these IDeviceFragment methods; each one only opens or updates the
     * matching dialog.
     */
    @Override
    public void upgradeFirmwareDialog() {
        upgradeConfirmDialog();
    }

    @Override
    public void notEnoughPower() {
        notEnoughPowerDialog();
    }

    @Override
    public void noSdCard() {
        noSdCardDialog();
    }

    @Override
    public void startUploadFirmware() {
        showUpgradeProgressDialog();
    }

    @Override
    public void uploadProgress(int percentage) {
        updateUploadProgress(percentage);
    }

    @Override
    public void uploadFailed() {
        uploadFailedDialog();
    }

    @Override
    public void downloadProgress(int percentage,String version) {
        showDownloadingDialog(percentage,version);
    }

    @Override
    public void downloadCompleted() {
        // Needs downloadProgress to have created the downloading dialog. Clears the download flag
        // and turns on the join panel, filled with the stored camera SSID.
        mUpgradeDownloadingDialog.dismiss();
        isStartDownload = false;
        isInternalConnect = true;
        ToastUtil.show(mActivity, getResources().getString(R.string.firmware_download_completed));
        String wifiName = SPUtil.getInstance(mActivity).getDeviceWifiInfo().first;
        mDeviceWifiNameTv.setText(wifiName);
    }

    @Override
    public void downloadFailed() {//固件下载失败
        // The downloading dialog may not exist if the failure came before any progress.
        if(mUpgradeDownloadingDialog!=null){
            mUpgradeDownloadingDialog.dismiss();
        }
        downloadFailedDialog();
    }

    /**
     * The success dialog comes from the progress dialog's completed callback, not from here.
     */
    @Override
    public void uploadCompleted() {
       //固件上传成功
    }
}
