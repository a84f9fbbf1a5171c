/*
 * Loads camera settings for a settings screen, shows them in the view, and sends the user's
 * changes back to the camera. The constructor starts three jobs. First it asks for the work mode,
 * whose reply starts three menu lookups: meter mode and white balance under that mode, and
 * anti-flash under System. Second, it builds the SD card text from cached card info. Third, it
 * fetches device version data, whose reply starts the gimbal firmware query. Menu replies are read
 * from quoted strings after English option names are swapped for localized labels, and mValueMap
 * keeps the reverse mapping so setCurrentParameter can send the English name back. Each callback
 * that touches the view checks mView first.
 */
package com.alnovel.android.pocketpro.Presenter;

import android.content.Context;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.Presenter.IView.ICameraSettingView;
import com.alnovel.android.pocketpro.R;
import com.aldafen.protocol.device.Pocket;
import com.aldafen.protocol.protocol.CommProtocolCmd;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraSettingPresenter extends BasePresenter<ICameraSettingView> {
    private static final String TAG ="CameraSettingPresenter";

    /**
     * Set from the work-mode reply; null until that reply has been parsed, so getWorkMode can
     * return null right after construction.
     */
    private String mWorkMode;
    /**
     * Mode under which anti-flash is looked up, whatever the current work mode is.
     */
    public static final String CAMERA_MODEL_SYSTEM = "System";

    /**
     * These setting names serve both as menu names sent to the device and as the switch keys in
     * obtainSettingValue that choose the view setter.
     */
    public static final String SETTING_AWB = "AWB";
    public static final String SETTING_METER_MODEL = "Meter Mode";

    public static final String ANTI_FLASH_NAME = "Anti-flash";

    /**
     * Maps each localized option label back to the English name the device uses. It is filled by
     * replaceLanguageByValue when a menu reply is parsed, and read by setCurrentParameter.
     */
    private HashMap<String, String> mValueMap = new HashMap<>();

    /**
     * Work mode and version data come back through callbacks, while the SD text is built at once
     * from whatever card info the device object already holds.
     */
    public CameraSettingPresenter(Context context, ICameraSettingView view) {
        super(context, view);
        obtainCurWorkMode();
        updateSDCardInfo();
        obtainCameraVersionData();
    }

    public String getWorkMode() {
        return mWorkMode;
    }

    /**
     * value may be a localized label from the view. If mValueMap knows it, the label is swapped
     * for the device's English name first; for example, the label for R.string.awb_daylight
     * becomes "Daylight". Unknown values are sent as given. A nonzero result code is only logged,
     * and the view is not told.
     */
    public void setCurrentParameter(String model, String name, String value){
        if(mValueMap.get(value) != null){
            value = mValueMap.get(value);
        }
        GlobalData.CAMERA_DEVICE.setCurrentParameter(model, name, value, new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Integer resultCode) {
                LogHelper.d("CameraSettingPresenter", "onNext: " + resultCode);
                if (resultCode != 0) {
                    LogHelper.e(TAG, "setting error in" + name);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.e("CameraSettingPresenter", "onError: ", e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Runs the format on an io thread and reports on the main thread. On result 0 the device's
     * card info is requested again before emitting, so the main-thread updateSDCardInfo call works
     * on fresh card info.
     */
    public void formatSDOption(){
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                int resultCode = GlobalData.CAMERA_DEVICE.formatSdCard(null);
                if(resultCode == 0){
                    //update global sdCardInfo
                    GlobalData.CAMERA_DEVICE.getSdCardInfo();
                }
                emitter.onNext(resultCode);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer resultCode) {
                        LogHelper.d(TAG,"format sd card! resultCode: " +resultCode);
                        // The view may have been destroyed while the format ran; the result is
                        // then only logged.
                        if(mView == null){
                            return;
                        }
                        if(resultCode == 0){
                            updateSDCardInfo();
                            mView.formatSDSuccess();
                        }else{
                            LogHelper.e(TAG, "onNext: " + "format sd card failure! -- resultCode: "+ resultCode);
                            mView.formatSDFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception from the format ends here in the log, and neither
                        // formatSDSuccess nor formatSDFailed is called.
                        LogHelper.e(TAG, "onError: format sd card error====>" ,e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sizes are divided by 1024 and shown with two decimals, free first: free 2048 and total 30720
     * give "2.00G/30.00G". With no card info, the no_sdcard string is shown instead.
     */
    private void updateSDCardInfo(){
        DecimalFormat format = new DecimalFormat("0.00");
        String sdInfo;
        if (GlobalData.CAMERA_DEVICE.sdCardInfo != null){
            Common.SdCardInfo sdCardInfo = GlobalData.CAMERA_DEVICE.sdCardInfo;
            String total = format.format(sdCardInfo.total / 1024.0);
            sdInfo = (format.format(sdCardInfo.free / 1024.0) + "G/" + total) +"G";
            LogHelper.d(TAG, "updateSDCardInfo: sdInfo: "+ sdInfo);

        }else {
            sdInfo = mContext.getResources().getString(R.string.no_sdcard);
        }
        // The text is still built when the view is gone; only delivery is skipped.
        if(mView == null){return;}
        mView.setSDInfo(sdInfo);
    }

    public void calibrationDevice() {
        // Progress pushes arrive through onNext, and the status switch routes each one to the
        // view.
        Pocket.getInstance().calibrationYuntai(new Observer<CommProtocolCmd.acaProgressPush>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(CommProtocolCmd.acaProgressPush acaProgressPush) {
                if(mView == null){
                    LogHelper.e(TAG, "mView == null");
                    return;
                }
                // status: 0/1 in progress, 2 finished, 3 failed
                switch (acaProgressPush.status){
                    case 0:
                    case 1:
                        mView.updateCalibrationProgress(acaProgressPush.progress);
                        break;
                    case 2:
                        mView.calibrationSuccess();
                        break;
                    case 3:
                        mView.calibrationFail();
                        break;
                    // Status values other than 0 to 3 are ignored.
                    default:
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.e(TAG,"onError: ",e);
                // An error is shown to the view as a failed calibration.
                if(mView != null) {
                    mView.calibrationFail();
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Menu lookups start only after this reply, since two of them need the mode name.
     */
    private void obtainCurWorkMode() {
        GlobalData.CAMERA_DEVICE.getCurrentWorkMode(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String response) {
                LogHelper.d(TAG, "current work mode: " + response);
                // The mode name is the text between the first and second double quote of the
                // reply; a reply containing "Photo" in quotes yields Photo.
                mWorkMode = response.split("\"")[1];
                obtainSettingValue(mWorkMode, SETTING_METER_MODEL);
                obtainSettingValue(mWorkMode, SETTING_AWB);
                obtainSettingValue(CAMERA_MODEL_SYSTEM, ANTI_FLASH_NAME);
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

    /**
     * The reply is read as at least two quoted strings: the first is a comma-separated option
     * list, the second the current value. For example, quoted "Auto,Daylight" then "Auto" gives a
     * two-item list of localized labels, with the localized Auto as the current value. Because
     * localization happens before the split, the view only ever sees localized labels.
     */
    private void obtainSettingValue(String mode, String name) {
        GlobalData.CAMERA_DEVICE.getSecondMenu(mode, name, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String response) {
                LogHelper.d(TAG, "mode: " + mode + "; name: " + name + "; result string==>" + response);
                // A reply containing SvrFuncResult is logged as an error before parsing.
                if (response.contains("SvrFuncResult")) {
                    LogHelper.e(TAG, "onNext: " + response);
                }
                ArrayList<String> listItems = extractStrContent(response);
                String[] list = listItems.get(0).split(",");
                // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList for the
                // view.
                List<String> listItemList = Arrays.asList(list);
                ArrayList<String> listItemArrayList = new ArrayList<>(listItemList);
                String curParam = listItems.get(1);
                // Parsing runs before this check; only delivery to the view is skipped.
                if(mView == null){
                    LogHelper.d(TAG, "mView == null!");
                    return;
                }
                switch (name) {
                    case SETTING_AWB:
                        mView.setAWBList(listItemArrayList, curParam);
                        break;
                    case SETTING_METER_MODEL:
                        mView.setMeterMode(listItemArrayList, curParam);
                        break;
                    case ANTI_FLASH_NAME:
                        mView.setAntiFlash(listItemArrayList, curParam);
                        break;
                    default:
                        break;
                }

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

    private void obtainCameraVersionData() {
        // getDeviceAttr is called on an io thread with the device's shared deviceAttr object, and
        // that same object is then emitted to the main thread.
        Observable.create(new ObservableOnSubscribe<Common.DeviceAttr>() {
            @Override
            public void subscribe(ObservableEmitter<Common.DeviceAttr> emitter) throws Exception {
                GlobalData.CAMERA_DEVICE.getDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr);
                emitter.onNext(GlobalData.CAMERA_DEVICE.deviceAttr);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Common.DeviceAttr>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Common.DeviceAttr deviceAttr) {
                if(mView == null){
                    return;
                }
                // hardVersion goes to the camera firmware field and softVersion to the version
                // number. The gimbal firmware is requested between the two and arrives through its
                // own callback.
                mView.setCameraFirmwareInfo(deviceAttr.hardVersion);
                obtainDeviceFirmwareVersion();
                mView.setVersionNumInfo(deviceAttr.softVersion);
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


    /**
     * The gimbal's firmware version, asked of the gimbal itself as DeviceInfoActivity does.
     */
    private void obtainDeviceFirmwareVersion() {
        // Runs only after the camera version data has arrived.
        Pocket.getInstance().obtainDeviceStatus(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String firmware) {
                if (mView != null) {
                    mView.setDeviceFirmwareInfo(firmware);
                }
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

    /**
     * Labels are localized before the quotes are matched, so the returned values already hold the
     * app's own strings.
     */
    private ArrayList<String> extractStrContent(String targetStr) {
        targetStr = replaceLanguageByValue(targetStr);
        ArrayList<String> strList = new ArrayList<>();
        // Each match takes a pair of quotes, so only the quoted values are kept, without the
        // quotes: "x" "y" gives x, then y.
        String match = "\"(.*?)\"";
        Pattern pattern = Pattern.compile(match);
        Matcher matcher = pattern.matcher(targetStr);
        while (matcher.find()) {
            strList.add(matcher.group(1));
        }
        return strList;
    }

    /**
     * Replaces each English option name with its localized label by plain substring replacement,
     * and records the label-to-name pairs in mValueMap for the reverse trip.
     */
    private String replaceLanguageByValue(String searchStr) {
        //匹配测光模式
        searchStr = searchStr.replace("Average", mContext.getResources().getString(R.string.average_meter))
                .replace("Centre", mContext.getResources().getString(R.string.center_meter));
        // One English value per group is enough to test, because a whole group is put into the map
        // at once; repeated calls therefore don't rebuild the map.
        if (!mValueMap.containsValue("Centre")) {
            mValueMap.put(mContext.getResources().getString(R.string.average_meter), "Average");
            mValueMap.put(mContext.getResources().getString(R.string.center_meter), "Centre");
        }
        //匹配白平衡
        searchStr = searchStr.replace("Auto", mContext.getResources().getString(R.string.awb_auto))
                .replace("Daylight", mContext.getResources().getString(R.string.awb_daylight))
                .replace("Cloudy", mContext.getResources().getString(R.string.awb_cloudy))
                .replace("Tungsten", mContext.getResources().getString(R.string.awb_tungsten))
                .replace("FLUOR_L", mContext.getResources().getString(R.string.awb_warm_fluor))
                .replace("FLUOR_H", mContext.getResources().getString(R.string.awb_cool_fluor));
        if (!mValueMap.containsValue("Auto")) {
            mValueMap.put(mContext.getResources().getString(R.string.awb_auto), "Auto");
            mValueMap.put(mContext.getResources().getString(R.string.awb_daylight), "Daylight");
            mValueMap.put(mContext.getResources().getString(R.string.awb_cloudy), "Cloudy");
            mValueMap.put(mContext.getResources().getString(R.string.awb_tungsten), "Tungsten");
            mValueMap.put(mContext.getResources().getString(R.string.awb_warm_fluor), "FLUOR_L");
            mValueMap.put(mContext.getResources().getString(R.string.awb_cool_fluor), "FLUOR_H");
        }
        return searchStr;
    }
}
