/*
 * A settings page built on BaseFragment. initView looks up four rows and the cache-size label,
 * shows the current cache size and routes each row's click to onClick. The language and about rows
 * open activities. The clear-cache and download-path rows each build a new centred PopupWindow on
 * every click. Clearing the cache refreshes the label. The path dialog keeps two radio buttons
 * exclusive and saves the choice as 0 or 1 through SPUtil on confirm. onResume reapplies the
 * language setting through LanguageManagerUtil.
 */
package com.alnovel.android.pocketpro.fragment;

import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.activity.LanguageActivity;
import com.alnovel.android.pocketpro.activity.VersionActivity;
import com.alnovel.android.pocketpro.utils.DataCleanManager;
import com.alnovel.android.pocketpro.utils.DisplayUtil;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.ToastUtil;
import com.alnovel.android.pocketpro.utils.language.LanguageManagerUtil;

import java.util.Objects;

public class SettingFragment extends BaseFragment implements View.OnClickListener{
    private RelativeLayout rl_language;
    private RelativeLayout rl_about;
    private RelativeLayout rl_clear;
    private RelativeLayout rlPath;
    private TextView tvCache;
    @Override
    protected int setLayoutResource() {
        return  R.layout.fragment_setting;
    }

    @Override
    protected void initView() {
        rl_language = findViewById(R.id.ll_language);
        rl_about = findViewById(R.id.ll_about);
        rl_clear = findViewById(R.id.ll_clear);
        tvCache = findViewById(R.id.tv_cache);
        rlPath = findViewById(R.id.rl_path);

        // 显示当前缓存大小
        try {
            // If the size cannot be read, a toast reports it and the label keeps the text from its
            // layout.
            tvCache.setText(DataCleanManager.getCacheSize(getActivity().getCacheDir()));
        } catch (Exception e) {
            ToastUtil.show(getActivity(),getActivity().getString(R.string.cache_fail));
            e.printStackTrace();
        }

        rl_language.setOnClickListener(this);
        rl_about.setOnClickListener(this);
        rl_clear.setOnClickListener(this);
        rlPath.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireNonNull throws at once if there is no context, rather than passing null on to the
        // language utility.
        LanguageManagerUtil.changeLanguage(Objects.requireNonNull(getContext()));
    }

    @Override
    public void onClick(View v) {
        // The rows are told apart by view id, and each case handles exactly one row.
        switch (v.getId()){
            case R.id.ll_language:
                getActivity().startActivity(new Intent(getActivity(), LanguageActivity.class));
                break;
            case R.id.ll_about:
                getActivity().startActivity(new Intent(getActivity(), VersionActivity.class));
                break;
            case R.id.ll_clear:
                // A new popup and content view are built on every tap, so no dialog state carries
                // over from one opening to the next.
                final PopupWindow popupWindow  = new PopupWindow();
                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_clear_cache, null);
                TextView ensure = dialogView.findViewById(R.id.tv_ensure);
                TextView cancel = dialogView.findViewById(R.id.tv_cancel);
                /*PopupWindow setFocusable(false)，意味着点击PopupWindow外部区域，PopupWindow不会自动关闭。
                当把setFocusable(false)改为setFocusable(true)时，点击PopupWindow外部区域，PopupWindow将自动关闭。*/
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setContentView(dialogView);
                ensure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cache is cleaned first and the size is read afterwards, so the label
                        // shows what is left after cleaning.
                        DataCleanManager.cleanInternalCache(getActivity());
                        ToastUtil.show(getActivity(),getActivity().getString(R.string.cache_clear));
                        try {
                            tvCache.setText(DataCleanManager.getCacheSize(getActivity().getCacheDir()));
                        } catch (Exception e) {
                            ToastUtil.show(getActivity(),getActivity().getString(R.string.cache_fail));
                            e.printStackTrace();
                        }
                        // The popup is dismissed even when reading the new size fails, because the
                        // failure is caught above.
                        popupWindow.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
                popupWindow.setWidth(DisplayUtil.dip2px(getActivity(),290));
                // Both calls convert dp to pixels, giving a 290 dp by 200 dp popup.
                popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
                break;
            case R.id.rl_path:
                // Unlike the cache dialog, this popup is not made focusable or outside-touchable,
                // so the confirm button is the only control that closes it.
                final PopupWindow pathPopupWindow  = new PopupWindow();
                View dialogPathView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_downlod_path, null);
                TextView ensurePath = dialogPathView.findViewById(R.id.tv_ensure);
                TextView defaultPath = dialogPathView.findViewById(R.id.tv_default_path);
                TextView systemPath = dialogPathView.findViewById(R.id.tv_system_path);
                RadioButton defaultB = dialogPathView.findViewById(R.id.rb_default);
                RadioButton systemB = dialogPathView.findViewById(R.id.rb_system);
                // These two listeners keep the buttons exclusive, because checking one unchecks
                // the other.
                defaultB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            systemB.setChecked(false);
                        }
                    }
                });
                systemB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            defaultB.setChecked(false);
                        }
                    }
                });
                // A stored 0 checks the default button and 1 checks the system button. Any other
                // value leaves both unchecked, and a confirm then saves 1 because the default
                // button is not checked.
                switch (SPUtil.getInstance(getActivity()).getDownloadPath()){
                    case 0:
                        defaultB.setChecked(true);
                        break;
                    case 1:
                        systemB.setChecked(true);
                        break;
                }

                pathPopupWindow.setContentView(dialogPathView);
                ensurePath.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice is stored as 0 for the default path and 1 for anything else,
                        // matching the cases read above.
                        SPUtil.getInstance(getActivity()).saveDownloadPath(defaultB.isChecked()?0:1);

                        pathPopupWindow.dismiss();
                    }
                });
                pathPopupWindow.setWidth(DisplayUtil.dip2px(getActivity(),340));
                // The 340 dp width and the 210 dp height are both converted to pixels, the height
                // through applyDimension.
                pathPopupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics()));
                pathPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
                break;
        }
    }
}
