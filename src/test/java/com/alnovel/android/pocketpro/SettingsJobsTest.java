/*
 * Drives MainActivity and the settings screens under Robolectric the way a user would. Each test
 * starts the app, answers the first-use agreement dialog and switches tabs. It then follows the
 * intents the app starts into LanguageActivity, VersionActivity or a browser view, building those
 * activities from the captured intents. AppHost clears the app's singletons before and after every
 * test, so the agreement shows again and language, cache and download path begin from their
 * defaults. The helpers build on each other: start builds and idles MainActivity, acceptAgreement
 * dismisses the dialog if it is up, and openSettings does both and then taps the settings tab.
 */
package com.alnovel.android.pocketpro;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.pocketpro.activity.LanguageActivity;
import com.alnovel.android.pocketpro.activity.MainActivity;
import com.alnovel.android.pocketpro.activity.VersionActivity;
import com.alnovel.android.pocketpro.server.UpdateFirmwareService;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.language.LanguageType;
import com.alnovel.android.pocketpro.widget.UserAgreementDialog;
import com.selnelor.cameralib.utils.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 2, 20, 21 and 22 from the launcher: start and tabs, the first-use agreement, language,
 * about page, clear cache and download path.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    @After
    public void forgetAppSingletons() {
        // Cleared at both ends of each test so state cached by a singleton cannot leak between
        // tests; within one test it is kept, which agreementAcceptedOnceIsRemembered depends on.
        AppHost.forgetAppSingletons();
    }

    private MainActivity start() {
        // setup runs the create, start and resume callbacks; the extra idle lets work posted
        // during startup run before the test looks at dialogs or started services.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        return activity;
    }

    private void acceptAgreement() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Guarded so the call does nothing when the agreement was already accepted earlier in the
        // test, or the latest dialog is some other one.
        if (dialog instanceof UserAgreementDialog && dialog.isShowing()) {
            dialog.findViewById(R.id.btn_right).performClick();
        }
    }

    private MainActivity openSettings() {
        MainActivity activity = start();
        acceptAgreement();
        activity.findViewById(R.id.tv_tab_setting).performClick();
        return activity;
    }

    @Test
    public void startShowsThreeTabsAndStartsServices() {
        MainActivity activity = start();
        assertEquals(DeviceType.Devices.SPORT_CAMERA, DeviceType.getCurrentDevice());
        List<Intent> services = shadowOf(AppHost.app()).getAllStartedServices();
        // Each expected service is looked for among every intent started on the application; two
        // are matched only by the end of their class name.
        assertTrue(services.stream().anyMatch(i -> i.getComponent().getClassName().equals(UpdateFirmwareService.class.getName())));
        assertTrue(services.stream().anyMatch(i -> i.getComponent().getClassName().endsWith("DeviceManageService")));
        assertTrue(services.stream().anyMatch(i -> i.getComponent().getClassName().endsWith("MessageService")));
        acceptAgreement();

        // bt_connect lives on the device tab and viewpager on the album tab, so their visibility
        // shows which tab page is on screen after each click.
        assertTrue(activity.findViewById(R.id.bt_connect).isShown());
        activity.findViewById(R.id.tv_tab_album).performClick();
        assertFalse(activity.findViewById(R.id.bt_connect).isShown());
        assertTrue(activity.findViewById(R.id.viewpager).isShown());
        activity.findViewById(R.id.tv_tab_setting).performClick();
        assertTrue(activity.findViewById(R.id.ll_language).isShown());
        assertFalse(activity.findViewById(R.id.viewpager).isShown());
        activity.findViewById(R.id.tv_tab_device).performClick();
        assertTrue(activity.findViewById(R.id.bt_connect).isShown());
    }

    @Test
    public void agreementAcceptedOnceIsRemembered() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserAgreementDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_right).performClick();
        assertFalse(dialog.isShowing());
        // isFirstUsrApp turning false is the saved mark that stops the dialog from showing on the
        // next start.
        assertFalse(SPUtil.getInstance(AppHost.app()).isFirstUsrApp());

        // Reset so getLatestDialog returns null unless the second start really shows a dialog.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreementDeclinedEndsTheApp() {
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        // Declining kills the process but leaves the first-use flag true, so the agreement would
        // be asked again on the next launch.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(SPUtil.getInstance(AppHost.app()).isFirstUsrApp());
    }

    @Test
    public void agreementLinksAnEnglishPhoneToTheEnglishPolicy() {
        // the app follows the phone's language: English (United States)
        SPUtil.getInstance(AppHost.app()).saveLanguage(ReflectionHelpers.getStaticField(LanguageType.class, "LANGUAGE_FOLLOW_SYSTEM"));
        // Both the follow-system language and the US default locale are set before start, because
        // the dialog and its link are built during start.
        Locale.setDefault(Locale.US);
        MainActivity main = start();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content_view);
        Spanned text = (Spanned) content.getText();
        // Clicking the first clickable span in the agreement text starts a view intent; its URL
        // must carry the English path segment.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        String policy = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(policy, policy.contains("/en/"));
    }

    @Test
    public void languageChoiceAppliesToTheScreens() {
        MainActivity main = openSettings();
        // The French strings asserted here are the language in force before any choice is made in
        // this test.
        assertTrue(AppHost.texts(main).contains("Réglages"));
        assertEquals("Connecter la caméra", ((TextView) main.findViewById(R.id.bt_connect)).getText().toString());
        main.findViewById(R.id.ll_language).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), intent.getComponent().getClassName());

        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
        RecyclerView list = language.findViewById(R.id.rv_language);
        // Measuring and laying out the list by hand, at 480 by 800, makes the RecyclerView create
        // its rows so getChildAt can find them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View english = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.item_title_view);
            if ("English".equals(title.getText().toString())) {
                english = row;
            } else {
                assertTrue(((RadioButton) row.findViewById(R.id.rb_language_btn)).isChecked());
            }
        }
        assertNotNull(english);
        english.performClick();

        // Choosing a language restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK and finishes
        // LanguageActivity, so the new locale only shows on newly built screens.
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(language.isFinishing());
        // The captured restart intent is built into a new MainActivity to check that its texts now
        // come out in English.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        again.findViewById(R.id.tv_tab_setting).performClick();
        List<String> texts = AppHost.texts(again);
        assertTrue(texts.toString(), texts.contains("Settings") && texts.contains("Language"));
        assertEquals("Connect the camera", ((TextView) again.findViewById(R.id.bt_connect)).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndOpensLinks() {
        MainActivity main = openSettings();
        main.findViewById(R.id.ll_about).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VersionActivity.class.getName(), intent.getComponent().getClassName());

        VersionActivity about = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
        // The about page shows the app's version name, which this test build expects to be 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version_number)).getText().toString());
        about.findViewById(R.id.rl_privacy).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The privacy and user protocol rows each open an ACTION_VIEW intent; only the end of each
        // URL is checked.
        assertTrue(link.getDataString(), link.getDataString().endsWith("/politique-de-confidentialite"));
        about.findViewById(R.id.rl_user_protocol).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("/mentions-legales"));
    }

    @Test
    public void clearCacheEmptiesItAndShowsTheNewSize() throws Exception {
        // A 4096-byte file in the cache directory makes the cache size non-zero before the
        // settings tab reads it.
        File cached = new File(AppHost.app().getCacheDir(), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        MainActivity main = openSettings();
        TextView size = main.findViewById(R.id.tv_cache);
        // The size text is taken after the settings tab drew it; only a change after clearing is
        // asserted, never a particular value.
        String before = size.getText().toString();

        main.findViewById(R.id.ll_clear).performClick();
        // The confirmation is a PopupWindow, found as the application's latest popup; tv_ensure
        // confirms the clear.
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_ensure).performClick();
        assertFalse(popup.isShowing());
        assertFalse(cached.exists());
        assertFalse(before.equals(size.getText().toString()));
        assertEquals(main.getString(R.string.cache_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadPathChoiceIsSaved() {
        MainActivity main = openSettings();
        // 0 is the default path and 1 the system path, as the radio choice below shows.
        assertEquals(0, SPUtil.getInstance(main).getDownloadPath());
        main.findViewById(R.id.rl_path).performClick();
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        RadioButton defaultPath = popup.getContentView().findViewById(R.id.rb_default);
        RadioButton systemPath = popup.getContentView().findViewById(R.id.rb_system);
        assertTrue(defaultPath.isChecked());
        systemPath.performClick();
        // The two radio buttons act as one group, so checking system unchecks default.
        assertFalse(defaultPath.isChecked());
        popup.getContentView().findViewById(R.id.tv_ensure).performClick();
        assertEquals(1, SPUtil.getInstance(main).getDownloadPath());

        // Reopening the chooser must start from the saved choice, not from the default.
        main.findViewById(R.id.rl_path).performClick();
        PopupWindow again = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(((RadioButton) again.getContentView().findViewById(R.id.rb_system)).isChecked());
    }
}
