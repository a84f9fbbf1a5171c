/*
 * Full-screen host for AlbumPreviewFragment. start() packs the bean list, starting position and
 * local flag into an Intent. onCreate copies the list and position into the fragment's arguments
 * and places the fragment in clParent under a tag chosen by the local flag. buildAlbumFragment
 * first reuses any fragment already registered under that tag, for example one the fragment
 * manager restored, before creating a new one.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.activity.BaseActivity;

import java.util.ArrayList;

public class AlbumPreviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The display-cutout setting exists only from API 28 (P); NEVER keeps the content out of
        // the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);
        }
        boolean isLocal = getIntent().getBooleanExtra("isLocal", false);
        Fragment fragment = buildAlbumFragment(isLocal);
        // Returns null when no list was passed, and that null is copied into the bundle unchanged.
        ArrayList<AlbumBean> beans = getIntent().getParcelableArrayListExtra("data");
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("data", beans);
        // A missing position defaults to 0, the first item.
        bundle.putInt("pos", getIntent().getIntExtra("pos", 0));
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // These tags must match the ones buildAlbumFragment looks up, or a restored fragment would
        // not be found and reused.
        transaction.replace(R.id.clParent, fragment, isLocal ? "preview_local" : "preview_remote");
        transaction.commit();
    }

    /**
     * Casts whatever sits under the tag to AlbumPreviewFragment. The boolean passed to a new
     * fragment equals isLocal.
     */
    protected Fragment buildAlbumFragment(boolean isLocal) {
        AlbumPreviewFragment fragment;
        if (isLocal) {
            fragment = (AlbumPreviewFragment) getSupportFragmentManager().findFragmentByTag("preview_local");
            if (fragment == null) fragment = new AlbumPreviewFragment(true);
        } else {
            fragment = (AlbumPreviewFragment) getSupportFragmentManager().findFragmentByTag("preview_remote");
            if (fragment == null) fragment = new AlbumPreviewFragment(false);
        }
        return fragment;
    }

    /**
     * The extra keys used here are the ones onCreate reads back.
     */
    public static void start(Context context, ArrayList<AlbumBean> data, int pos, boolean isLocal) {
        Intent intent = new Intent(context, AlbumPreviewActivity.class);
        intent.putParcelableArrayListExtra("data", data);
        intent.putExtra("pos", pos);
        intent.putExtra("isLocal", isLocal);
        context.startActivity(intent);
    }
}
