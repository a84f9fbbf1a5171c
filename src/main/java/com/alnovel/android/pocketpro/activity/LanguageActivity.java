/*
 * Lists every language type with the saved one marked, using an adapter whose listener is the only
 * way out besides the back arrow. A pick is written first, because each screen extending
 * BaseActivity reads it when its context is attached.
 */
package com.alnovel.android.pocketpro.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.adapter.LanguageAdapter;
import com.alnovel.android.pocketpro.utils.language.LanguageManagerUtil;
import com.alnovel.android.pocketpro.utils.language.LanguageType;
import com.alnovel.android.pocketpro.view.TitleBarView;

/**
 * Language choice. The choice is saved, and the app's screens are opened again from the launcher
 * so that each one shows the new language.
 */
public class LanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setOnTitleViewListener(new TitleBarView.OnTitleViewClickListener() {
            @Override
            public void leftClick() {
                finish();
            }

            @Override
            public void rightImg2Click() {
            }
        });

        RecyclerView languageRv = findViewById(R.id.rv_language);
        languageRv.setLayoutManager(new LinearLayoutManager(this));
        LanguageAdapter adapter = new LanguageAdapter(this);
        adapter.setOnChoseLanguageListener(new LanguageAdapter.ChoseLanguageListener() {
            @Override
            public void onChoseLanguage(String language) {
                // Saved before the restart, so the new screens read the new choice in
                // attachBaseContext.
                LanguageManagerUtil.saveSelectLanguage(LanguageActivity.this, language);
                Intent intent = new Intent(LanguageActivity.this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK ends every screen of the current task, so no
                // screen in the old language is left on the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        languageRv.setAdapter(adapter);
        // The current choice is handed over with the list so the adapter can mark it.
        adapter.setLanguageList(LanguageType.getLanguageList(), LanguageManagerUtil.getSelectLanguage(this));
    }
}
