/*
 * Shows the camera's battery, Wi-Fi signal and SD card status icons over the preview, and stacks
 * warning and error banners in a vertical list. On resume it gives the polling thread singleton a
 * Handler that calls back into this fragment, and on stop it clears it. Messages with what 0 and
 * 17 read the latest battery or SD info from the global camera device and pass it to the update
 * methods. Those methods compare the new state with boolean flags, so several banners appear only
 * when the state changes, and they block or re-enable the preview activity's shutter when a card
 * is removed, fails or comes back. Banners are inflated once in initView and reused by moving them
 * in and out of the list under one shared transition.
 */
package com.alnovel.android.pocketpro.fragment.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.activity.PreviewActivity;
import com.alnovel.android.pocketpro.fragment.BaseFragment;
import com.alnovel.android.pocketpro.polling.PollingThread;
import com.alnovel.android.pocketpro.utils.DisplayUtil;

import java.text.DecimalFormat;

@SuppressLint("SetTextI18n")
public class StateExceptionFragment extends BaseFragment implements Handler.Callback{
    private static final String TAG = "StateExceptionFragment";

    /**
     * How long auto-dismissing banners stay before popupException's delayed removal runs, in
     * milliseconds.
     */
    private static final int WARNING_DISMISS_TIME_MILLISECOND = 3000;
    private static final int WARNING =0;
    private static final int ERROR = 1;
    /**
     * Banner corner radius in pixels; it is static but only filled in onCreate, and until then it
     * is zero, which gives square corners.
     */
    private static int TEXT_CORNER_RADIUS;
    /**
     * Restricts the exceptionType argument to WARNING or ERROR, which select the banner background
     * colour.
     */
    @IntDef({WARNING,ERROR})
    public @interface ExceptionType{}

    /**
     * Container for banners; popupException inserts at index 0, so the newest banner sits at the
     * top.
     */
    private LinearLayout llExceptions;
    private ImageView ivPower;
    private ImageView ivSignal;
    private ImageView ivSdcard;
    private TextView tvSdCapacity;
    private TextView tvSdPull;
    private TextView tvSdPlug;
    private TextView tvSdError;
    private TextView tvSdFull;
    private TextView tvBattery3;
    private TextView tvBattery10;

    /**
     * True when the last SD update saw a card; starting true makes a missing card at the first
     * update count as a removal, which shows the pull banner.
     */
    private boolean sdPlug = true;
    /**
     * True while the SD error banner is meant to be on screen, so the no-card and mounted paths
     * know to remove it.
     */
    private boolean sdError = false;
    /**
     * True while the storage-full banner may be shown again; it is cleared after the banner pops
     * and set again once free space rises above 762.
     */
    private boolean sdFull = true;
    private boolean battery10 = false;
    /**
     * Arms the 3% banner; it starts false, so a first reading at or below 3 shows no banner until
     * power has been above 3.
     */
    private boolean battery3 = false;

    private  SlideTransition slideTransition = new SlideTransition();
    /**
     * Translucent red background for ERROR banners; the next colour is translucent black for
     * WARNING banners.
     */
    private final int errorColor = Color.parseColor("#64C30202");
    private final int warningColor = Color.parseColor("#64000000");



    @Override
    protected int setLayoutResource() {
        return R.layout.fragment_preview_state_exception;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 2.5dp to pixels with this fragment's context for the banner corners.
        TEXT_CORNER_RADIUS = DisplayUtil.dip2px(getContext() , 2.5f);
    }

    @Override
    public void onResume() {
        // The Handler is created on the thread running onResume, so handleMessage runs there and
        // may change views.
        Handler stateHandler = new Handler(this);
        PollingThread.getInstance().setStateExceptionHandler(stateHandler);
        super.onResume();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initView() {
        llExceptions = findViewById(R.id.ll_exception_list);

        ivSignal = findViewById(R.id.iv_wifi);
        // Sets the signal icon at once from the current Wi-Fi connection instead of waiting for a
        // callback.
        onRssiChanged();

        ivPower = findViewById(R.id.iv_power);


        ivSdcard = findViewById(R.id.iv_sdcard);
        tvSdCapacity = findViewById(R.id.tv_sdcard);
        // Banners are created once and left detached; popupException and dismissException move
        // these same instances in and out of llExceptions.
        tvSdError = generateExceptionTextView(R.string.exception_sd_error , ERROR);
        tvSdPull = generateExceptionTextView(R.string.exception_sd_pull ,WARNING);
        tvSdPlug = generateExceptionTextView(R.string.exception_sd_plug , WARNING);
        tvSdFull = generateExceptionTextView(R.string.exception_sd_full , ERROR);
        tvBattery3 = generateExceptionTextView(R.string.exception_battery_3 , WARNING);
        tvBattery10 = generateExceptionTextView(R.string.exception_battery_10,ERROR);

    }

    /**
     * 动态生成TextView提示本页面的当前状态
     *
     * @param textId        --TextView 内容
     * @param exceptionType --异常类型
     * @return --生成的TextView
     */
    public TextView generateExceptionTextView(int textId, @ExceptionType int exceptionType) {
        // Inflated with no parent, so the view has no layout params until llExceptions.addView
        // gives it LinearLayout params.
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.state_exception_textview, null);
        // Each banner gets its own drawable so the colours do not share state.
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setCornerRadius(TEXT_CORNER_RADIUS);

        switch (exceptionType) {
            case WARNING:
                bgDrawable.setColor(warningColor);
                break;
            case ERROR:
                bgDrawable.setColor(errorColor);
                break;
        }

        textView.setBackground(bgDrawable);
        textView.setText(getString(textId));

        return textView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message only says which info changed (0 battery, 17 SD card); the values themselves
        // are read from GlobalData.
        switch (msg.what){
            case 0:
                //电量信息
                updatePowerView(GlobalData.CAMERA_DEVICE.batteryInfo);
                break;
            case 17:
                //sd卡信息
               updateSdcard(GlobalData.CAMERA_DEVICE.sdCardInfo);
               break;
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }


    /**
     * 获取到sdcard 卡信息之后的回调
     * @param sdCardInfo
     */
    private void updateSdcard(Common.SdCardInfo sdCardInfo){
        if (null != sdCardInfo) Log.d(TAG ,  "updateSdcard: "+ sdCardInfo.sdState);

        //状态2: 未插sd卡
        if( null == sdCardInfo || sdCardInfo.sdState ==  2){

            // Only on the step from present to absent: shows the auto-dismissing pull banner and
            // blocks the shutter once.
            if(sdPlug){
                //刚拔下sd卡
                popupException(tvSdPull ,true);
                disableShutter();
            }
            sdPlug = false;

            // With no card there is nothing to be in error, so any error banner is removed.
            if(sdError){
                dismissException(tvSdError);
                sdError = false;
            }

            ivSdcard.setImageResource(R.drawable.icon_white_sd_none);
            tvSdCapacity.setVisibility(View.GONE);
            return;
        }

        //状态3: sd卡异常
        if (sdCardInfo.sdState == 3) {
            // If the card was absent, the shutter is already blocked, so it is only blocked here
            // when a present card turns bad; the error banner has no timeout.
            if(sdPlug){
                // Repeated error updates re-insert the same banner; popupException removes it
                // first, so it never appears twice.
                popupException(tvSdError , false);
                disableShutter();
            }
            sdPlug = true;
            sdError = true;
            ivSdcard.setImageResource(R.drawable.icon_white_sd_error);
            tvSdCapacity.setVisibility(View.GONE);
            return;
        }


        //sd卡 已挂载
        if(!sdPlug){
            //刚插上sd卡
            popupException(tvSdPlug , true);
            enableShutter();
        }
        sdPlug = true;

        //清除sd卡异常报警
        if(sdError){
            dismissException(tvSdError);
            // The error took the shutter away while sdPlug stayed true.
            enableShutter();
            sdError = false;
        }

        // One decimal digit, e.g. 500 becomes "500.0".
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        tvSdCapacity.setVisibility(View.VISIBLE);
        ivSdcard.setImageResource(R.drawable.icon_white_sd);

        // Free space is in MB; e.g. free 500 shows "500.0M" in red with the full icon, and the
        // full banner pops only if sdFull was still set, so later low-space polls do not repeat
        // it.
        if(sdCardInfo.free <= 762 ){
            //<=762MB 剩余空间不足
            tvSdCapacity.setTextColor(Color.RED);
            String freeSpace = decimalFormat.format(sdCardInfo.free);
            tvSdCapacity.setText(freeSpace + "M");
            ivSdcard.setImageResource(R.drawable.icon_full_sd);
            if(sdFull){
                popupException(tvSdFull,true);
                sdFull = false;
            }

        }  else if (sdCardInfo.free < 1024){
            //大于762MB 小于 1GB
            sdFull = true;
            tvSdCapacity.setTextColor(Color.WHITE);
            String freeSpace = decimalFormat.format(sdCardInfo.free);
            tvSdCapacity.setText(freeSpace + "M");
        } else {
            //大于1GB  存储空间充裕
            sdFull = true;//sd卡不满
            tvSdCapacity.setTextColor(Color.WHITE);
            // Above 1 GB the value is divided by 1024, e.g. 2048 shows "2.0G".
            String freeSpace = decimalFormat.format(sdCardInfo.free / 1024);
            tvSdCapacity.setText(freeSpace + "G");
        }
    }

    /**
     * 检查sdcard 剩余容量，如剩余容量不足，提示存储空间不足
     * @return 是否超过了剩余空间
     */
    public boolean checkSdFull(){
        // Reads GlobalData directly, and unlike updateSdcard it pops the full banner on every call
        // that finds 762 MB or less; a true result tells the caller space is low.
        if(GlobalData.CAMERA_DEVICE.sdCardInfo.free <= 762 ){
            //<=762MB 剩余空间不足
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            tvSdCapacity.setTextColor(Color.RED);
            String freeSpace = decimalFormat.format(GlobalData.CAMERA_DEVICE.sdCardInfo.free);
            tvSdCapacity.setText(freeSpace + "M");
            ivSdcard.setImageResource(R.drawable.icon_full_sd);

            popupException(tvSdFull , true);
            return true;
        }
        return false;
    }

    /**
     * 弹出本页面异常信息
     * @param exception 异常信息
     * @param needDismiss 是否需要一定时间以后自动消失
     */
    private void popupException(TextView exception , boolean needDismiss){
        if(null == exception) return;

        // Removing the banner first avoids a duplicate entry and makes re-showing animate again.
        dismissException(exception);

        // addView throws IllegalStateException if the view still has a parent, so it is detached
        // from any other parent.
        if (exception.getParent() != null) {
            ((ViewGroup) exception.getParent()).removeView(exception);
        }

        // The transition must start before addView so the insertion is animated.
        TransitionManager.beginDelayedTransition(llExceptions, slideTransition);
        llExceptions.addView(exception, 0);

        // When detached, the banner has already been added but gets no margin and no auto-dismiss.
        if(null == getContext()) return;

        // The cast works because addView gave the banner LinearLayout params.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) exception.getLayoutParams();
        lp.setMargins(0, DisplayUtil.dip2px(getContext(), 4.5f), 0, 0);
        exception.setLayoutParams(lp);
        if(needDismiss) {
            // Posted on the list view so the removal runs on its thread after the delay.
            llExceptions.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissException(exception);
                }
            } , WARNING_DISMISS_TIME_MILLISECOND);
        }
    }


    /**
     * 移除指定的异常提示
     */
    private void dismissException(TextView exception){
        // Removing a banner that is not in the list leaves the list as it is.
        if(null == exception) return;
        TransitionManager.beginDelayedTransition(llExceptions ,slideTransition);
        llExceptions.removeView(exception);
    }


    private void disableShutter(){
        // Skipped when the fragment is detached; otherwise the host is cast to PreviewActivity.
        if(getActivity() == null) return;
        ((PreviewActivity) getActivity()).disableShutter();
    }

    private void enableShutter(){
        if(getActivity() == null) return;
        ((PreviewActivity) getActivity()).enableShutter();
    }

    /**
     * 更新电量图标等
     * @param batteryInfo
     */
    private void updatePowerView(Common.BatteryInfo batteryInfo){
        if(null == batteryInfo) return;

        // While charging only the icon changes; banners already shown stay as they are.
        if(batteryInfo.bCharging){
            //充电状态
            ivPower.setImageResource(R.drawable.icon_preview_battery_charge);

        } else{
            int power = batteryInfo.capactiy;
            // At 3% or less the 3% banner pops once per arming, e.g. 8 then 2 shows it at 2 and
            // clears battery3; the 10% banner is not removed here.
            if ( power <= 3){
                //剩余电量不超过3%
                if(battery3){
                    popupException(tvBattery3 , true);
                    battery3 = false;
                }
                ivPower.setImageResource(R.drawable.icon_white_battery_10);
            } else if (power <=10){
                   //剩余电量不超过10%
                popupException(tvBattery10 , false);
                ivPower.setImageResource(R.drawable.icon_white_battery_10);
                battery3 = true;
            } else {
                //大于10%
                dismissException(tvBattery10);
                battery3 = true;
                battery10 = true;
                if(power <= 20)
                    ivPower.setImageResource(R.drawable.icon_white_battery_20);
                else if (power <= 30)
                    ivPower.setImageResource(R.drawable.icon_white_battery_30);
                else if (power <= 40)
                    ivPower.setImageResource(R.drawable.icon_white_battery_40);
                else if (power <= 50)
                    ivPower.setImageResource(R.drawable.icon_white_battery_50);
                else if (power <= 60)
                    ivPower.setImageResource(R.drawable.icon_white_battery_60);
                else if (power <= 70)
                    ivPower.setImageResource(R.drawable.icon_white_battery_70);
                else if(power <= 80)
                    ivPower.setImageResource(R.drawable.icon_white_battery_80);
                else if (power <= 90)
                    ivPower.setImageResource(R.drawable.icon_white_battery_90);
                else
                    ivPower.setImageResource(R.drawable.icon_white_battery_100);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the handler after stopping means polling updates no longer reach this
        // fragment's views until it resumes.
        PollingThread.getInstance().setStateExceptionHandler(null);
    }

    public void onRssiChanged(){
        if (getActivity() == null) return;
        WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        int rssi = wifiInfo.getRssi();
        // Buckets the RSSI into levels 0 to 2, each with its own icon.
        int level = WifiManager.calculateSignalLevel(rssi, 3);

        if(level == 2){
            ivSignal.setImageResource(R.drawable.icon_preview_wifi_strong);
        } else if(level == 1){
            ivSignal.setImageResource(R.drawable.icon_preview_wifi_media);
        } else if(level == 0){
            ivSignal.setImageResource(R.drawable.icon_preview_wifi_weak);
        }
    }

    /**
     * Switches all three icons to their disconnected look; banners are left alone, and later
     * updates set the icons again.
     */
    public void onWifiDisconnect(){
        ivSdcard.setImageResource(R.drawable.icon_white_sd_wifi_disconnect);

        ivPower.setImageResource(R.drawable.icon_white_battery_wifi_disconnect);

        ivSignal.setImageResource(R.drawable.icon_white_wifi_disconnect);
    }


    /**
     * 异常提示  出入和消失的过渡动画
     */
    private class SlideTransition extends TransitionSet{
        public SlideTransition(){
            init();
        }
        public SlideTransition(Context context , AttributeSet attributeSet){
            super(context, attributeSet);
            init();
        }
        private void init(){
            // Sequential ordering runs the fade-out of removed banners first, then moves the rest,
            // then slides new ones in from the end edge.
            setOrdering(ORDERING_SEQUENTIAL);
            addTransition(new Fade(Fade.OUT)).addTransition(new ChangeBounds()).addTransition(new Slide(Gravity.END));
        }
    }
}
