/*
 * Shows a camera settings popup anchored to a parent view and serves as the view side of a
 * presenter pair. The constructor builds the popup, binds its rows, then creates
 * CameraSettingPresenter with this object as its ICameraSettingView. The presenter's callbacks
 * fill lists and fields that the click handlers read later, so a row's picker works only after its
 * data has arrived. Choices go back through mPresenter.setCurrentParameter, and the SD format and
 * calibration actions show a waiting dialog that the presenter's success or failure callbacks
 * close or advance.
 */
package com.alnovel.android.pocketpro.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alnovel.android.pocketpro.Presenter.CameraSettingPresenter;
import com.alnovel.android.pocketpro.Presenter.IView.ICameraSettingView;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.utils.DisplayUtil;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.widget.DeviceInfoDialog;
import com.alnovel.android.pocketpro.widget.DoubleBtnDialog;
import com.alnovel.android.pocketpro.widget.DoubleSelectDialog;
import com.alnovel.android.pocketpro.widget.ImgDoubleBtnDialog;
import com.alnovel.android.pocketpro.widget.LoadingDialog;
import com.alnovel.android.pocketpro.widget.PickerSelectorDialog;
import com.alnovel.android.pocketpro.widget.ProgressBarDialog;
import com.alnovel.android.pocketpro.widget.SingleBtnDialog;

import java.util.ArrayList;

public class CameraSettingPopupWindow implements View.OnClickListener, ICameraSettingView {
    private Activity mContext;
    private LinearLayout mContentView;

    private TextView mTvNormalTitle;
    private TextView mTvDeviceTitle;
    private View mNormalSettingView;
    private View mDeviceSettingView;
    private RelativeLayout mGridRl;


    private TextView mCurMeterModeTv;
    private TextView mCurFlickerTv;
    private TextView mCurAWBTv;
    private TextView mSdInfoTv;


    private ArrayList<String> mMeterModelList;
    private DoubleSelectDialog mMeteModelDialog;

    private ArrayList<String> mAWBList;

    private ArrayList<String> mAntiFlashList;

    private LoadingDialog mFormatWaitingDialog;

    private ProgressBarDialog mCalibrationProgressDialog;

    private String mCameraFirmwareVersion;
    private String mDeviceFirmwareVersion;
    private String mVersionNumber;

    private CameraSettingPresenter mPresenter;

    /**
     * Grid state, read from SPUtil before initView uses it to set the switch, and overwritten on
     * every toggle.
     */
    private boolean isOpenGrid;

    private SettingPopCallback mCallback;

    public CameraSettingPopupWindow(Activity context,View parent) {
        this.mContext = context;
        isOpenGrid = SPUtil.getInstance(mContext).getCameraGridVisibility();
        initPopupWindow(parent);
        initView(this.mContentView);
        // Created after initView, so the TextViews the presenter may update through this interface
        // are already bound.
        mPresenter = new CameraSettingPresenter(mContext,this);
    }

    /**
     * GONE removes the grid row from layout entirely rather than leaving an empty gap.
     */
    public void setGridSwitchVisibility(boolean isVisibility) {
        if(isVisibility){
            mGridRl.setVisibility(View.VISIBLE);
        }else {
            mGridRl.setVisibility(View.GONE);
        }
    }

    private void initView(View contentView) {
        mTvNormalTitle = contentView.findViewById(R.id.tv_normal_setting);
        mTvDeviceTitle = contentView.findViewById(R.id.tv_device_setting);
        mNormalSettingView = contentView.findViewById(R.id.in_normal_setting);
        mDeviceSettingView = contentView.findViewById(R.id.in_device_setting);

        Switch gridSwitch = contentView.findViewById(R.id.sw_grid_switch);
        mGridRl = contentView.findViewById(R.id.rl_grid);
        RelativeLayout photoMeteRL = contentView.findViewById(R.id.rl_meter);
        RelativeLayout flickerRl = contentView.findViewById(R.id.rl_flicker);
        RelativeLayout awbRl = contentView.findViewById(R.id.rl_awb);
        RelativeLayout clearTFRl = contentView.findViewById(R.id.rl_format);
        RelativeLayout calibrationDeviceRl = contentView.findViewById(R.id.rl_calibration);
        RelativeLayout deviceInfoRl = contentView.findViewById(R.id.rl_device_info);


         mCurMeterModeTv = contentView.findViewById(R.id.tv_cur_meter_mode);
         mCurFlickerTv = contentView.findViewById(R.id.tv_cur_flicker_mode);
         mCurAWBTv = contentView.findViewById(R.id.tv_cur_awb_mode);
         mSdInfoTv = contentView.findViewById(R.id.tv_sd_info);


        mTvNormalTitle.setOnClickListener(this);
        mTvDeviceTitle.setOnClickListener(this);
        photoMeteRL.setOnClickListener(this);
        flickerRl.setOnClickListener(this);
        awbRl.setOnClickListener(this);
        clearTFRl.setOnClickListener(this);
        calibrationDeviceRl.setOnClickListener(this);
        deviceInfoRl.setOnClickListener(this);

        // Set before the listener below is attached, so restoring the saved value neither writes
        // it back nor calls mCallback.
        gridSwitch.setChecked(isOpenGrid);

        gridSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle updates the field, persists it and notifies mCallback, which has to
                // be set through setSettingPopCallback before the user can toggle.
                isOpenGrid = isChecked;

                SPUtil.getInstance(mContext).saveCameraGridVisibility(isOpenGrid);
                mCallback.gridVisibility(isChecked);
            }
        });


    }

    /**
     * Tab switch: the chosen title turns blue and the other white, and only the chosen panel stays
     * visible; deviceSettingView is the mirror image.
     */
    private void normalSettingView() {
        mTvNormalTitle.setTextColor(mContext.getResources().getColor(R.color.blue_026dff));
        mTvDeviceTitle.setTextColor(mContext.getResources().getColor(R.color.wight_ffffff));
        mNormalSettingView.setVisibility(View.VISIBLE);
        mDeviceSettingView.setVisibility(View.GONE);
    }

    private void deviceSettingView() {
        mTvDeviceTitle.setTextColor(mContext.getResources().getColor(R.color.blue_026dff));
        mTvNormalTitle.setTextColor(mContext.getResources().getColor(R.color.wight_ffffff));
        mDeviceSettingView.setVisibility(View.VISIBLE);
        mNormalSettingView.setVisibility(View.GONE);
    }

    /**
     * Inflates the bubble frame, places the settings layout inside it at full size, and shows the
     * window.
     */
    private void initPopupWindow(View parent) {

        BubbleLayout bubbleLayout = (BubbleLayout) LayoutInflater.from(mContext).inflate(R.layout.popup_window, null);
        int triangleOffset =  DisplayUtil.dip2px(mContext,100f);
        bubbleLayout.setTriangleOffset(triangleOffset);

        LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.pop_camera_setting, null);//创建视图View

        bubbleLayout.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        CustomPopupWindow mPopupWindow = new CustomPopupWindow(mContext, bubbleLayout);//创建PopupWindow对象
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);//设置宽度
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);//设置高度
        mPopupWindow.showAtLocation(parent.getRootView(), Gravity.START, DisplayUtil.dip2px(mContext,80f),0);//设置显示位置
        mPopupWindow.showOnAnchor(parent, parent.getRootView(), 0, 1, 0, 0, true);

        // initView reads this field right after this method returns, so the constructor must call
        // initPopupWindow first.
        mContentView = contentView;

    }




    /**
     * Reuses the dialog built in setMeterMode, so that callback must have run first; the listener
     * is registered again on each open.
     */
    private void initSetPhotoMeteDialog() {


        mMeteModelDialog.show();

        mMeteModelDialog.setSelectListener(new DoubleSelectDialog.DoubleSelectDialogListener() {
            @Override
            public void currentSelect(int currentSelect) {
                // Maps the picked index to its label; indexOf then finds the first equal entry,
                // which is the same index unless the list holds duplicates.
                String content = mMeterModelList.get(currentSelect);

                mMeteModelDialog.setCurrentSelected(mMeterModelList.indexOf(content));
                mCurMeterModeTv.setText(content);

                // Meter mode is written under the presenter's current work mode, unlike
                // anti-flash, which uses the fixed System group.
                mPresenter.setCurrentParameter(mPresenter.getWorkMode(),"Meter Mode",content);

            }
        });
    }

    /**
     * A new picker is built on each open from mAntiFlashList, the list last delivered by
     * setAntiFlash.
     */
    private void initSetFlickerDialog () {
        PickerSelectorDialog flickerModeDialog = new PickerSelectorDialog(mContext);
        
        flickerModeDialog.setItemData(mAntiFlashList);
        flickerModeDialog.show();
        flickerModeDialog.setPickerSelectorDialogListener(new PickerSelectorDialog.PickerSelectorDialogListener() {
            @Override
            public void onClickDialogBtn(int position) {
                String content = mAntiFlashList.get(position);
                mPresenter.setCurrentParameter("System","Anti-flash",content);
                mCurFlickerTv.setText(content);

            }
        });
    }

    /**
     * Same pattern as the anti-flash picker, backed by mAWBList from setAWBList, but written under
     * the current work mode.
     */
    private void initSettingAWBDialog () {
        PickerSelectorDialog AWBModeDialog = new PickerSelectorDialog(mContext);
        AWBModeDialog.setItemData(mAWBList);
        AWBModeDialog.show();
        AWBModeDialog.setPickerSelectorDialogListener(new PickerSelectorDialog.PickerSelectorDialogListener() {
            @Override
            public void onClickDialogBtn(int position) {
                String content = mAWBList.get(position);

                mPresenter.setCurrentParameter(mPresenter.getWorkMode(),"AWB",content);

                mCurAWBTv.setText(content);

            }
        });
    }

    /**
     * Only the right button starts formatting. It shows the waiting dialog first, then asks the
     * presenter, whose result comes back through formatSDSuccess or formatSDFailed.
     */
    private void confirmClearSD () {

        DoubleBtnDialog dialog = new DoubleBtnDialog(mContext);
        dialog.setTitleVisible(true);
        dialog.setDialogTitleTv(R.string.clear_sd);
        dialog.setDialogContentTv(R.string.sure_delete_file_of_yuntai);
        dialog.show();

        dialog.setDialogListener(new DoubleBtnDialog.DialogListener() {
            @Override
            public void onClickRightBtn() {
                showFormattingSdDialog();
                mPresenter.formatSDOption();

            }

            @Override
            public void onClickLeftBtn() {

            }
        });


    }

    /**
     * Replaces mFormatWaitingDialog on each attempt, so the success and failure handlers dismiss
     * the most recent one.
     */
    private void showFormattingSdDialog() {
        mFormatWaitingDialog = new LoadingDialog(mContext);
        mFormatWaitingDialog.setDialogTitle(R.string.formatting);
        mFormatWaitingDialog.show();
    }

    private void showFormatSDSuccess() {
        SingleBtnDialog singleBtnDialog = new SingleBtnDialog(mContext);
        singleBtnDialog.setDialogContent(R.string.format_sd_success);
        singleBtnDialog.show();

        singleBtnDialog.setDialogClickListener(new SingleBtnDialog.DialogClickDialog() {
            @Override
            public void onClickDialogBtn() {

            }
        });
    }

    /**
     * Closes the waiting dialog, then offers cancel or retry; retry repeats the same
     * show-then-format order as the first attempt.
     */
    private void showFormatSDFailure () {
        if (mFormatWaitingDialog != null) {
            mFormatWaitingDialog.dismiss();
        }

        DoubleBtnDialog dialog = new DoubleBtnDialog(mContext);
        dialog.setDialogContentTv(R.string.format_failure_sd);
        dialog.setLeftBtnText(R.string.cancel);
        dialog.setRightBtnText(R.string.try_again);
        dialog.show();

        dialog.setDialogListener(new DoubleBtnDialog.DialogListener() {
            @Override
            public void onClickRightBtn() {

                //重新格式化sd卡
                showFormattingSdDialog();
                mPresenter.formatSDOption();

            }

            @Override
            public void onClickLeftBtn() {

            }
        });
    }


    /**
     * Confirming opens the progress dialog before the presenter starts calibrating, so
     * updateCalibrationProgress has a dialog to update.
     */
    private void confirmCalibrationDevice() {
        ImgDoubleBtnDialog imgDoubleBtnDialog = new ImgDoubleBtnDialog(mContext);
        imgDoubleBtnDialog.setDialogTitle(R.string.yuntai_calibration);
        imgDoubleBtnDialog.setDialogImg(R.drawable.img_setting_level);
        imgDoubleBtnDialog.setDialogContent(R.string.place_level_desktop);
        imgDoubleBtnDialog.show();

        imgDoubleBtnDialog.setImgDoubleEventListener(new ImgDoubleBtnDialog.ImgDoubleBtnEventListener() {
            @Override
            public void onRightClickListener() {
                
                calibrationDeviceProgress();
                //校准结果的回调
                mPresenter.calibrationDevice();

            }

            @Override
            public void onLeftBtnClickListener() {

            }
        });

    }

    /**
     * Kept in a field because updateCalibrationProgress, calibrationSuccess and calibrationFail
     * reach it later; its onCompleted listener leads to the completion message.
     */
    private void calibrationDeviceProgress() {
        mCalibrationProgressDialog = new ProgressBarDialog(mContext);
        mCalibrationProgressDialog.setDialogContent(R.string.calibration_ing,R.string.place_level_desktop,100);
        mCalibrationProgressDialog.show();

        mCalibrationProgressDialog.setDialogListener(new ProgressBarDialog.DialogListener() {
            @Override
            public void onCompleted() {
                calibrationCompleted();

            }
        });

    }

    private void calibrationCompleted () {
        SingleBtnDialog singleBtnDialog = new SingleBtnDialog(mContext);
        singleBtnDialog.setDialogContent(R.string.completed_calibration_yuntai);
        singleBtnDialog.show();

        singleBtnDialog.setDialogClickListener(new SingleBtnDialog.DialogClickDialog() {
            @Override
            public void onClickDialogBtn() {

            }
        });
    }

    /**
     * Shows the strings last received through the three firmware and version setters; the fields
     * stay null until those run.
     */
    private void showDeviceInfoDialog () {
        DeviceInfoDialog deviceInfoDialog = new DeviceInfoDialog(mContext);
        deviceInfoDialog.setCameraFirmwareText(mCameraFirmwareVersion);
        deviceInfoDialog.setDeviceFirmwareText(mDeviceFirmwareVersion);
        deviceInfoDialog.setVersionNumText(mVersionNumber);
        deviceInfoDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Every id handled here was registered in initView, and an id
        // without a case does nothing.
        switch (view.getId()) {
            case R.id.tv_normal_setting:
                normalSettingView();
                break;
            case R.id.tv_device_setting:
                deviceSettingView();
                break;
            case R.id.rl_meter:
                initSetPhotoMeteDialog();
                break;
            case R.id.rl_awb:
                initSettingAWBDialog();
                break;
            case R.id.rl_flicker:
                initSetFlickerDialog();
                break;
            case R.id.rl_format:
                confirmClearSD();
                break;
            case R.id.rl_calibration:
                confirmCalibrationDevice();
                break;
            case R.id.rl_device_info:
                showDeviceInfoDialog();
                break;
        }
    }

    public void setSettingPopCallback (SettingPopCallback callback) {
        mCallback = callback;
    }

    /**
     * Implemented by the host to receive each change of the grid switch.
     */
    public interface SettingPopCallback {
        void gridVisibility(boolean isVisible);
    }

    @Override
    public void setMeterMode(ArrayList<String> meterList, String currentMode) {

        // Keeps the list for later index lookups and builds the meter dialog ahead of time; items
        // 0 and 1 become its two options, so the list needs at least two entries.
        mMeterModelList = meterList;

        mMeteModelDialog = new DoubleSelectDialog(mContext);
        mMeteModelDialog.setDialogContent(meterList.get(0),meterList.get(1));
        mMeteModelDialog.setFirstRemark(R.string.center_photometry_remark);//中心测光描述
        mMeteModelDialog.setSecondRemark(R.string.arerage_photometry_remark);//均值测光描述
        // indexOf gives -1 when currentMode is not in the list.
        mMeteModelDialog.setCurrentSelected(mMeterModelList.indexOf(currentMode));
        mCurMeterModeTv.setText(currentMode);
    }

    @Override
    public void setAWBList(ArrayList<String> awbList,String currentAWB) {
        mAWBList = awbList;
        mCurAWBTv.setText(currentAWB);
    }

    @Override
    public void setAntiFlash(ArrayList<String> antiFlashList,String currentAntiFlash) {
        mAntiFlashList = antiFlashList;
        mCurFlickerTv.setText(currentAntiFlash);
    }

    /**
     * Needs the dialog from calibrationDeviceProgress, which exists when calibration was started
     * through this class.
     */
    @Override
    public void updateCalibrationProgress(int progress) {
        mCalibrationProgressDialog.setProgress(progress);
    }

    @Override
    public void calibrationSuccess() {
        // Success only drives the bar to 100 and does not show a message directly.
        mCalibrationProgressDialog.setProgress(100);
    }

    /**
     * Closes the progress dialog and offers cancel or retry.
     */
    @Override
    public void calibrationFail() {
        if (mCalibrationProgressDialog != null) {
            mCalibrationProgressDialog.dismiss();
        }

        DoubleBtnDialog dialog = new DoubleBtnDialog(mContext);
        dialog.setTitleVisible(false);
        dialog.setDialogContentTv(R.string.calibration_fail);
        dialog.setLeftBtnText(R.string.cancel);
        dialog.setRightBtnText(R.string.try_again);
        dialog.show();

        dialog.setDialogListener(new DoubleBtnDialog.DialogListener() {
            @Override
            public void onClickRightBtn() {
                // The progress dialog was dismissed above, so the retry shows a new one first.
                calibrationDeviceProgress();
                mPresenter.calibrationDevice();

            }

            @Override
            public void onClickLeftBtn() {

            }
        });
    }

    @Override
    public void setSDInfo(String sdInfo) {
        mSdInfoTv.setText(sdInfo);
    }

    @Override
    public void formatSDSuccess() {
        // Assumes formatting was started through showFormattingSdDialog, which created this
        // dialog.
        mFormatWaitingDialog.dismiss();

        showFormatSDSuccess();
    }

    @Override
    public void formatSDFailed() {
        showFormatSDFailure();
    }

    @Override
    public void setCameraFirmwareInfo(String cameraFirmware) {
        mCameraFirmwareVersion = cameraFirmware;

    }

    @Override
    public void setDeviceFirmwareInfo(String deviceFirmware) {
        mDeviceFirmwareVersion = deviceFirmware;
    }

    @Override
    public void setVersionNumInfo(String versionNumInfo) {
        mVersionNumber = versionNumInfo;
    }

}
