/*
 * Hosts the device album as a three-page pager (all, pictures, videos), each page an AlbumFragment
 * that reports back through the ChooseListener callbacks. Tab and title-bar clicks drive the
 * pager. The fragments call enterChoose, cancelChoose, onItemChoose and onItemDelete to keep the
 * top action bar, the swipe lock and the other pages in step. Each page's loading callbacks set
 * one flag, and touch input is dropped until all three flags are set. On each resume the activity
 * registers itself with the Downloader singleton and shows download progress in the wave view,
 * which opens the download centre when tapped.
 */
package com.alnovel.android.pocketpro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.struct.HiDefine;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.album.AlbumBean;
import com.alnovel.android.pocketpro.album.AlbumFragment;
import com.alnovel.android.pocketpro.album.AlbumFragmentAdapter;
import com.alnovel.android.pocketpro.album.AlbumIndicator;
import com.alnovel.android.pocketpro.album.AlbumTopButton;
import com.alnovel.android.pocketpro.album.FileUtils;
import com.alnovel.android.pocketpro.album.WaveProgressView;
import com.alnovel.android.pocketpro.bean.DownloadBean;
import com.alnovel.android.pocketpro.utils.DisplayUtil;
import com.alnovel.android.pocketpro.utils.download.DownloadStatueCallback;
import com.alnovel.android.pocketpro.utils.download.Downloader;
import com.alnovel.android.pocketpro.view.LoadingView;
import com.alnovel.android.pocketpro.view.NoScrollViewPager;
import com.alnovel.android.pocketpro.view.TitleBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.FragmentContainerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import qiu.niorgai.StatusBarCompat;

public class DeviceAlbumActivity extends BaseActivity implements View.OnClickListener, DownloadStatueCallback, AlbumFragment.ChooseListener {
    private static final String TAG = "DeviceAlbumActivity";
    private static final int MSG_DATA_READY = 0;
    private TitleBarView mTitleBarView;
    private NoScrollViewPager mViewPager;
    private AlbumFragmentAdapter albumFragmentAdapter;
    private LoadingView loadingView;
    private WaveProgressView waveProgressView;
    private AlbumTopButton albumTopButton;
    private AlbumIndicator magicIndicator;

    private Handler handler;
    private AlbumFragment pictureFragment;
    private AlbumFragment videoFragment;
    private AlbumFragment allFragment;
    /**
     * One flag per page, cleared by onDataLoading and set by onDataLoaded; the loading view hides
     * and touches pass through only when all three are true.
     */
    private boolean imageLoaded;
    private boolean videoLoaded;
    private boolean allLoaded;

    private List<String> mDataList;

    private ArrayList<AlbumFragment> fragments = new ArrayList<>();
    private FileListManager fileListManager;
    private ArrayList<HiDefine.PathConnection> pathConnections;

    /**
     * Filled with localized tab titles in onCreate; the same array gives the pager adapter its
     * titles and, through mDataList, the indicator, so its order must match the order of the
     * fragments list.
     */
    private static String[] CHANNELS;
    /**
     * Set both by the title bar toggle and by the fragments' enterChoose and cancelChoose
     * callbacks.
     */
    private boolean isChooseMode =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_album);
        CHANNELS = new String[]{getString(R.string.album_all), getString(R.string.picture), getString(R.string.video)};
        // Arrays.asList returns a fixed-size list backed by CHANNELS, used only for the
        // indicator's tab count and title text.
        mDataList = Arrays.asList(CHANNELS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The cutout field exists only from API 28, hence the version check; NEVER keeps window
        // content out of the display cutout area.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);
        }
        findView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-registering on each resume makes this activity the Downloader's callback whenever it
        // comes back to the front; the visibility check below then overrides the one made in
        // findView.
        Downloader.getInstance(DeviceAlbumActivity.this).setDownloadCallback(this);
        if (FileUtils.hasDownload(this)) {
            waveProgressView.setVisibility(View.VISIBLE);
        } else {
            waveProgressView.setVisibility(View.GONE);
        }
    }

    private long lastUpdateProgress = 0;


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void findView() {
        initTitleView();
        albumTopButton = findViewById(R.id.atm_menu);
        albumTopButton.setMenuListener(new AlbumTopButton.AlbumTopMenuListener() {
            @Override
            public void onDeleteClick() {
                // Menu actions apply only to the fragment on the visible page; the pager index
                // matches the fragments list order (all, picture, video).
                fragments.get(mViewPager.getCurrentItem()).showConfirmDelete();
            }

            @Override
            public void onDownloadClick() {
                fragments.get(mViewPager.getCurrentItem()).download();
            }

            @Override
            public void onCancelClick() {
                //取消
                isChooseMode = false;
                albumTopButton.setVisibility(View.GONE);
                // Cancel clears the selection on all three pages, not only the visible one.
                for (AlbumFragment fragment : fragments) {
                    fragment.cancelChoose();
                }
            }

            @Override
            public void onShareClick() {
                fragments.get(mViewPager.getCurrentItem()).processShare();
            }

        });
        loadingView = findViewById(R.id.lv_loading);
        mViewPager = findViewById(R.id.viewpager);
        waveProgressView = findViewById(R.id.wpv_download);
        waveProgressView.setOnClickListener(this);
        if (!Downloader.getInstance(DeviceAlbumActivity.this).hasDownloadTask) {
            waveProgressView.setVisibility(View.GONE);
        } else {
            waveProgressView.setVisibility(View.VISIBLE);
        }
        // The second constructor argument (0 all, 1 video, 2 picture) matches the numbers the
        // switches in onDataLoading and onDataLoaded map to flags; list position and this number
        // differ, e.g. the picture page sits at index 1 but uses 2.
        allFragment = new AlbumFragment(false, 0);
        allFragment.setChooseListener(this);
        videoFragment = new AlbumFragment(false, 1);
        videoFragment.setChooseListener(this);
        pictureFragment = new AlbumFragment(false, 2);
        pictureFragment.setChooseListener(this);
        // Clearing first leaves the list with just these three pages, in the same order as the
        // CHANNELS titles.
        fragments.clear();
        fragments.add(allFragment);
        fragments.add(pictureFragment);
        fragments.add(videoFragment);
        albumFragmentAdapter = new AlbumFragmentAdapter(getSupportFragmentManager(), fragments, CHANNELS);
        // With three pages a limit of 3 keeps every page created and retained while swiping, so
        // all three fragments exist from the start, which the loading gate in dispatchTouchEvent
        // waits on.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(albumFragmentAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each fragment keeps its own selection, so the count shown in the top bar is
                // replaced with the newly shown page's count.
                albumTopButton.setNum(fragments.get(position).getCurrentSelect());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        magicIndicator = findViewById(R.id.indicator);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // ColorTransitionPagerTitleView blends from gray to white as the pager scrolls
                // toward that tab.
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setNormalColor(Color.GRAY);
                simplePagerTitleView.setSelectedColor(Color.WHITE);
                simplePagerTitleView.setText(mDataList.get(index));
                simplePagerTitleView.setWidth(DisplayUtil.dip2px(DeviceAlbumActivity.this,100));
                simplePagerTitleView.setTextSize(DisplayUtil.sp2px(DeviceAlbumActivity.this,6));
                simplePagerTitleView.setTypeface(simplePagerTitleView.getTypeface(), Typeface.BOLD);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The captured final index makes each tab switch the pager to its own
                        // page.
                        mViewPager.setCurrentItem(index);
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the underline at the fixed 32dp width rather than at the
                // title's width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineWidth(UIUtil.dip2px(context, 32));
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);

        LinearLayout titleContainer = commonNavigator.getTitleContainer(); // must after setNavigator
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // A ColorDrawable with no color set draws nothing, so the overridden 15dp intrinsic width
        // only leaves a blank gap between adjacent tabs.
        titleContainer.setDividerDrawable(new ColorDrawable(){
            @Override
            public int getIntrinsicWidth() {
                return UIUtil.dip2px(DeviceAlbumActivity.this, 15);
            }
        });
        // The helper animates the indicator to the selected tab with an overshoot of tension 2.0
        // over 300 ms; it gets its own page listener because the first listener only updates the
        // selection count.
        final FragmentContainerHelper fragmentContainerHelper = new FragmentContainerHelper(magicIndicator);
        fragmentContainerHelper.setInterpolator(new OvershootInterpolator(2.0f));
        fragmentContainerHelper.setDuration(300);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                fragmentContainerHelper.handlePageSelected(position);
            }
        });
    }


    private void initTitleView() {
        mTitleBarView = findViewById(R.id.title_bar);
        mTitleBarView.setOnTitleViewListener(new TitleBarView.OnTitleViewClickListener() {
            @Override
            public void leftClick() {
                onBackPressed();
            }

            @Override
            public void rightImg2Click() {
                // Toggles choose mode for the visible page only, locking swipes while choosing so
                // the selection stays on one page.
                if (isChooseMode) {
                    isChooseMode = false;
                    albumTopButton.setVisibility(View.GONE);
                    fragments.get(mViewPager.getCurrentItem()).cancelChoose();
                    mViewPager.setNoScroll(false);
                } else {
                    isChooseMode = true;
                    albumTopButton.setVisibility(View.VISIBLE);
                    fragments.get(mViewPager.getCurrentItem()).enterChoose();
                    mViewPager.setNoScroll(true);
                }
            }
        });
        mTitleBarView.setOnRightImg1Click(new TitleBarView.OnTitleViewRightImg1ClickListener() {
            @Override
            public void rightImg1Click() {
                Intent intent = new Intent(DeviceAlbumActivity.this, PreviewActivity.class);
                startActivity(intent);
            }
        });

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wpv_download) {
            // Tapping the wave progress view opens the download centre.
            DownloadCenterActivity.startActivity(this, null);
        }
    }

    @Override
    public void updateDownloadProgress(DownloadBean downloadBean) {
        // Any progress event shows the wave view, even if it was hidden on resume.
        waveProgressView.setVisibility(View.VISIBLE);
        waveProgressView.setProgress(downloadBean.getProgress());
    }

    @Override
    public void updateDownloadDateList(ArrayList<DownloadBean> downloadDateList) {

    }

    @Override
    public void downloadCompleted(DownloadBean downloadBean, int downloadNum) {
        // Hides the wave view once the Downloader reports no remaining task or the displayed
        // progress has reached 100.
        if (!Downloader.getInstance(DeviceAlbumActivity.this).hasDownloadTask || waveProgressView.getProgress() == 100) {
            waveProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void cancelDownload() {
        if (waveProgressView != null) {
            waveProgressView.setProgress(0);
            waveProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a fragment leaves choose mode; restores swiping and tab taps, sets the status
     * bar back to black and hides the action bar.
     */
    @Override
    public void cancelChoose() {
        mViewPager.setNoScroll(false);
        isChooseMode = false;
        magicIndicator.setTouchable(true);
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.black));
        albumTopButton.setVisibility(View.GONE);
    }

    /**
     * The reverse of cancelChoose: tab taps and swipes are blocked so the page cannot change
     * mid-selection, and the blue status bar marks the mode.
     */
    @Override
    public void enterChoose() {
        isChooseMode = true;
        magicIndicator.setTouchable(false);
        mViewPager.setNoScroll(true);
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.blue_026dff));
        albumTopButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemChoose(int num) {
        albumTopButton.setNum(num);
        // With nothing selected the action buttons are made unclickable; e.g. num 3 shows 3 and
        // enables them, num 0 shows 0 and disables them.
        if (num > 0) {
            albumTopButton.changeChildClickable(true);
        } else {
            albumTopButton.changeChildClickable(false);
        }
    }

    @Override
    public void onItemDelete(AlbumBean bean) {
        // Every page is told, since one item can be listed both under "all" and under its picture
        // or video page.
        for (AlbumFragment fragment : fragments) {
            fragment.notifyAlbumRemove(bean);
        }

    }

    @Override
    public void onDataLoading(int type) {
        // A page that starts loading shows the spinner and clears only its own flag; a type other
        // than 0, 1 or 2 changes no flag.
        loadingView.setVisibility(View.VISIBLE);
        switch (type) {
            case 1:
                videoLoaded = false;
                break;
            case 0:
                allLoaded = false;
                break;
            case 2:
                imageLoaded = false;
                break;
        }
    }

    @Override
    public void onDataLoaded(int type) {
        switch (type) {
            case 1:
                videoLoaded = true;
                break;
            case 0:
                allLoaded = true;
                break;
            case 2:
                imageLoaded = true;
                break;
        }
        // The spinner hides only after the last of the three pages reports loaded; e.g. with all
        // and video done but picture still loading, it stays visible.
        if (allLoaded && imageLoaded && videoLoaded) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateDownloadStatue(DownloadBean downloadBean) {
        // Saves the new state in FileUtils under the item's preview URL.
        FileUtils.setDownloadState(this, downloadBean.getPreviewUrl(), downloadBean.getDownloadStatue());
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are ignored until all three album pages have loaded
        if (allLoaded && imageLoaded && videoLoaded) {
            // The result is false whenever the gate is closed or no view consumed the event, so
            // while any page is still loading every touch is dropped, including touches on the
            // title bar.
            if (super.dispatchTouchEvent(ev)) {
                return true;
            }

        }
        return false;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each fragment refreshes its list for the new configuration.
        for(AlbumFragment fragment:fragments){
            fragment.notifyDataSetChanged();
        }
    }
}
