/*
 * Shows the local album as three swipeable AlbumFragment pages (all, photo, video) under a tab
 * indicator, and runs a shared choose mode across them. The title bar's second right button
 * toggles choose mode on every page and shows or hides the top menu bar. The menu's delete,
 * download and share act on the current page only, while its cancel leaves choose mode on all
 * pages. Pages call back through ChooseListener to update the selected count, the status-bar
 * colour and whether the tabs can be touched. A deletion on one page is passed to all three.
 */
package com.alnovel.android.pocketpro.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.struct.HiDefine;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.album.AlbumBean;
import com.alnovel.android.pocketpro.album.AlbumFragment;
import com.alnovel.android.pocketpro.album.AlbumFragmentAdapter;
import com.alnovel.android.pocketpro.album.AlbumIndicator;
import com.alnovel.android.pocketpro.album.AlbumTopButton;
import com.alnovel.android.pocketpro.utils.DisplayUtil;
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

public class LocalAlbumFragment  extends Fragment implements AlbumFragment.ChooseListener {
    private static final String TAG = "DeviceAlbumActivity";

    private static final int MSG_DATA_READY = 0;
    private ViewPager mViewPager;


    /**
     * The titles are written into this static array in onCreateView. mDataList is a fixed-size
     * list backed by the same array, so it shows those titles without being rebuilt. Slot order is
     * 0 all, 1 photo, 2 video, matching the order of the fragments list.
     */
    private static final String[] CHANNELS = new String[3];
    private List<String> mDataList = Arrays.asList(CHANNELS);

    private Handler handler;
    private ArrayList<HiDefine.PathConnection> pathConnections;
    private AlbumFragment allFragment;
    private AlbumFragment videoFragment;
    private AlbumFragment pictureFragment;
    private ArrayList<AlbumFragment> fragments = new ArrayList<>();
    private AlbumFragmentAdapter albumFragmentAdapter;
    private AlbumTopButton albumTopButton;
    private TitleBarView mTitleBarView;
    private AlbumIndicator magicIndicator;
    private FileListManager fileListManager;
    /**
     * This flag is set from the title-bar toggle, the menu cancel and the pages'
     * enterChoose/cancelChoose callbacks, and it is exposed through isChooseMode().
     */
    private boolean isChooseMode = false;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_device_album, container, false);
        // The titles must be in place before findView, because the pager adapter and the tab
        // navigator read CHANNELS while they are built.
        CHANNELS[0] = getResources().getString(R.string.album_all);
        CHANNELS[2] = getResources().getString(R.string.video);
        CHANNELS[1] = getResources().getString(R.string.photo);
        findView(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean isChooseMode() {
        return isChooseMode;
    }

    private void findView(View view) {
        initIndicator(view);
    }

    private void initIndicator(View view) {
        initTitleBarView(view);
        View loadingView = view.findViewById(R.id.lv_loading);
        loadingView.setVisibility(View.GONE);

        albumTopButton = view.findViewById(R.id.atm_menu);
        albumTopButton.setMenuListener(new AlbumTopButton.AlbumTopMenuListener() {
            @Override
            public void onDeleteClick() {
                // The pager's current index is used directly as an index into fragments, which
                // holds because the adapter is built from this same list.
                fragments.get(mViewPager.getCurrentItem()).showConfirmDelete();
            }

            @Override
            public void onDownloadClick() {
                fragments.get(mViewPager.getCurrentItem()).download();
            }

            @Override
            public void onCancelClick() {
                // The flag is reset and the bar hidden here, and each page is then told to leave
                // choose mode.
                isChooseMode = false;
                albumTopButton.setVisibility(View.GONE);
                for (AlbumFragment fragment : fragments) {
                    fragment.cancelChoose();
                }
            }

            @Override
            public void onShareClick() {
                fragments.get(mViewPager.getCurrentItem()).processShare();
            }
        });
        albumTopButton.setMiddleSrc(R.drawable.icon_album_share_gray);
        View waterPrintView = view.findViewById(R.id.wpv_download);
        waterPrintView.setVisibility(View.GONE);

        mViewPager = view.findViewById(R.id.viewpager);

        // The pages are made once: a view made again (e.g. back from the back stack) keeps them,
        // as the child fragment manager does.
        if (fragments.isEmpty()) {
            // The second argument does not follow page position. Video is created with 1 and
            // picture with 2, but they are added as pages 2 and 1 so that they line up with the
            // CHANNELS titles.
            allFragment = new AlbumFragment(true,0);
            allFragment.setChooseListener(this);
            videoFragment = new AlbumFragment(true,1);
            videoFragment.setChooseListener(this);
            pictureFragment = new AlbumFragment(true,2);
            pictureFragment.setChooseListener(this);

            fragments.add(allFragment);
            fragments.add(pictureFragment);
            fragments.add(videoFragment);
        }
        // The adapter is rebuilt for each new view but reuses the retained page list, and the
        // child fragment manager holds the page fragments.
        albumFragmentAdapter = new AlbumFragmentAdapter(getChildFragmentManager(), fragments, CHANNELS);
        // With only three pages, a limit of 3 keeps every page alive, so each page keeps its
        // selection while the user swipes.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // After a swipe the top bar shows the newly visible page's own count. For example,
                // 2 chosen photos on page 1 show as 2, and going back to page 0 with nothing
                // chosen shows 0.
                int currentSelect = fragments.get(position).getCurrentSelect();
                albumTopButton.setNum(currentSelect);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setAdapter(albumFragmentAdapter);

        magicIndicator = view.findViewById(R.id.indicator);
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // There is one tab per title, three in all, the same as the number of pages.
                return mDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(Color.GRAY);
                colorTransitionPagerTitleView.setSelectedColor(Color.WHITE);
                colorTransitionPagerTitleView.setText(mDataList.get(index));
                colorTransitionPagerTitleView.setWidth(DisplayUtil.dip2px(getActivity(), 100));
                colorTransitionPagerTitleView.setTextSize(DisplayUtil.sp2px(getActivity(), 6));
                colorTransitionPagerTitleView.setTypeface(colorTransitionPagerTitleView.getTypeface(), Typeface.BOLD);
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tab tap only moves the pager. The pager's listeners then update the
                        // count and the indicator, just as a swipe does.
                        mViewPager.setCurrentItem(index);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the line at the fixed 32 dp width instead of stretching it to
                // the title's width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineWidth(UIUtil.dip2px(context, 32));
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);

        LinearLayout titleContainer = commonNavigator.getTitleContainer();
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // The ColorDrawable has no colour set, so the divider only adds a 15 dp gap between tabs.
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return UIUtil.dip2px(getActivity(), 15);
            }
        });

        // The helper animates the indicator line with an overshoot over 300 ms. The second page
        // listener feeds every selected page to it so the indicator follows swipes as well as
        // taps.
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


    private void initTitleBarView(View view){
        mTitleBarView = view.findViewById(R.id.title_bar);
        // Both the first right icon and the left icon are hidden, leaving the second right icon as
        // the only control that toggles choose mode.
        mTitleBarView.setRightIv1Visibility(false);
        mTitleBarView.setLeftIvVisibility(false);
        mTitleBarView.setCenterTitleTv(getResources().getString(R.string.my_album));
        mTitleBarView.setOnTitleViewListener(new TitleBarView.OnTitleViewClickListener() {
            @Override
            public void leftClick() {

            }

            @Override
            public void rightImg2Click() {
                // Each tap flips choose mode. The bar's visibility and every page are switched
                // together so that they stay in step with the flag.
                if(isChooseMode) {
                    isChooseMode = false;
                    albumTopButton.setVisibility(View.GONE);
                    for(AlbumFragment fragment:fragments){
                        fragment.cancelChoose();
                    }
                }else {
                    isChooseMode = true;
                    albumTopButton.setVisibility(View.VISIBLE);
                    for(AlbumFragment fragment:fragments){
                        fragment.enterChoose();
                    }
                }
            }
        });
    }

    /**
     * Called by a page when it leaves choose mode. It unlocks the tabs, puts back the black status
     * bar and hides the menu.
     */
    @Override
    public void cancelChoose() {
        isChooseMode = false;
        magicIndicator.setTouchable(true);
        StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.black));
        albumTopButton.setVisibility(View.GONE);
    }

    @Override
    public void enterChoose() {
        isChooseMode = true;
        // The tabs are locked while choosing, so the user cannot switch tabs from the tab row in
        // the middle of a selection.
        magicIndicator.setTouchable(false);
        albumTopButton.setVisibility(View.VISIBLE);
        StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.blue_026dff));
    }

    /**
     * The delete/download/share buttons are clickable only when something is chosen. For example,
     * num 3 enables them and num 0 disables them.
     */
    @Override
    public void onItemChoose(int num) {
        albumTopButton.setNum(num);
        if(num>0){
            albumTopButton.changeChildClickable(true);
        }else {
            albumTopButton.changeChildClickable(false);
        }
    }

    @Override
    public void onItemDelete(AlbumBean albumBean) {
        // Every page is notified so that the deleted item is removed from any page that lists it,
        // not only the page it was deleted from.
        for(AlbumFragment fragment:fragments){
            fragment.notifyAlbumRemove(albumBean);
        }
    }

    @Override
    public void onDataLoading(int type) {

    }

    @Override
    public void onDataLoaded(int type) {

    }



}
