package com.alnovel.android.pocketpro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.aldafen.protocol.device.DeviceManageService;
import com.selnelor.cameralib.service.MessageService;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.broadcast.TimeReceiver;
import com.alnovel.android.pocketpro.fragment.DeviceFragment;
import com.alnovel.android.pocketpro.fragment.LocalAlbumFragment;
import com.alnovel.android.pocketpro.fragment.SettingFragment;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.widget.UserAgreementDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher: the Device, Album and Settings tabs. It starts the gimbal link (DeviceManageService)
 * and the camera push listener (MessageService), asks for the user agreement on first use and
 * re-sends the phone time to the camera when the phone's time changes.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Runs the app's camera calls off the UI thread; several of them loop at once.
     */
    public static ExecutorService executorService = Executors.newCachedThreadPool();

    private static final int TAB_DEVICE = 0;
    private static final int TAB_ALBUM = 1;
    private static final int TAB_SETTING = 2;

    private Fragment[] mFragments;
    private TextView[] mTabs;
    private TimeReceiver mTimeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are always built afresh: the fragment manager gets no saved state, so it re-creates
        // no tabs beside the new ones.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        DeviceFragment deviceFragment = new DeviceFragment(this);
        mFragments = new Fragment[]{deviceFragment, new LocalAlbumFragment(), new SettingFragment()};
        mTabs = new TextView[]{findViewById(R.id.tv_tab_device), findViewById(R.id.tv_tab_album),
                findViewById(R.id.tv_tab_setting)};
        for (TextView tab : mTabs) {
            tab.setOnClickListener(this);
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_main_content, mFragments[TAB_DEVICE])
                .add(R.id.fl_main_content, mFragments[TAB_ALBUM])
                .add(R.id.fl_main_content, mFragments[TAB_SETTING])
                .commitNow();
        selectTab(TAB_DEVICE);

        if (SPUtil.getInstance(this).isFirstUsrApp()) {
            new UserAgreementDialog(this).show();
        }

        startService(new Intent(this, DeviceManageService.class));
        startService(new Intent(this, MessageService.class));

        mTimeReceiver = new TimeReceiver(deviceFragment);
        registerReceiver(mTimeReceiver, TimeReceiver.getIntentFilter());
    }

    private void selectTab(int index) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            if (i == index) {
                transaction.show(mFragments[i]);
            } else {
                transaction.hide(mFragments[i]);
            }
            mTabs[i].setSelected(i == index);
        }
        transaction.commitNow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_device:
                selectTab(TAB_DEVICE);
                break;
            case R.id.tv_tab_album:
                selectTab(TAB_ALBUM);
                break;
            case R.id.tv_tab_setting:
                selectTab(TAB_SETTING);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : mFragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mTimeReceiver);
    }
}
