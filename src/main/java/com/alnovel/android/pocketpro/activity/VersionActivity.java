/*
 * Shows the running app's version name, a title bar whose left action goes back, and two rows that
 * open a legal notice page and a privacy page in an outside viewer. onCreate wires every view
 * once, and each row tap picks its page from the language of the current configuration locale.
 * getVersionName reads the app's own package info, and openUrlInBrowser hands the chosen address
 * to the system as a view intent.
 */
package com.alnovel.android.pocketpro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.view.TitleBarView;

import java.util.Locale;

/**
 * @Des 版本描述页
 **/
public class VersionActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        TextView versionTv = findViewById(R.id.tv_version_number);
        TitleBarView titleBar = findViewById(R.id.title_bar);
        RelativeLayout protocolLayout = findViewById(R.id.rl_user_protocol);
        RelativeLayout privacyLayout = findViewById(R.id.rl_privacy);
        // The label shows the manifest version name, or the literal text "error" when the package
        // lookup fails.
        versionTv.setText(getVersionName(this));

        titleBar.setOnTitleViewListener(new TitleBarView.OnTitleViewClickListener() {
            @Override
            public void leftClick() {
                onBackPressed();
            }

            // The second right image of the title bar has no action on this screen.
            @Override
            public void rightImg2Click() {
            }
        });

        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // Only the language code is compared, so "en" with any country, such as en_GB,
                // picks the English page, and every other language falls to the else branch. The
                // check runs on each tap, so a locale change while the screen is open takes effect
                // at the next tap.
                if(getResources().getConfiguration().locale.getLanguage().equals(Locale.ENGLISH.getLanguage())){
                    url = "https://www.camera-vendor.example/en/legal-notice";
                }else{
                    url = "https://www.camera-vendor.example/mentions-legales";
                }
                openUrlInBrowser(url);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // The same language test as the protocol row, chosen again at each tap.
                if(getResources().getConfiguration().locale.getLanguage().equals(Locale.ENGLISH.getLanguage())){
                    url = "https://www.camera-vendor.example/en/privacy-policy";
                }else{
                    url = "https://www.camera-vendor.example/politique-de-confidentialite";
                }
                openUrlInBrowser(url);
            }
        });

    }

    private void openUrlInBrowser(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // ACTION_VIEW lets the system pick an app that can display the URI, such as a browser.
        startActivity(intent);
    }

    private String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            // Flags 0 request no extra package details, and only versionName is read.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "error";
            return versionName;
        }
    }
}
