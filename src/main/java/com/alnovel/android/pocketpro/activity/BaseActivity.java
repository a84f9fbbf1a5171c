package com.alnovel.android.pocketpro.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.alnovel.android.pocketpro.utils.language.LanguageManagerUtil;

/**
 * Base of the app's screens: each one opens in the language chosen in the settings.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManagerUtil.attachBaseContext(newBase));
    }
}
