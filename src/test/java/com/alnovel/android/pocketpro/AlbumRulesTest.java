/*
 * Checks the rules beneath the album screens under Robolectric: FileUtils' file-type and
 * download-state helpers, which items the camera album hands to the download center, the choose
 * count, camera deletes that partly fail, and deletes in the download center. It holds an
 * AlbumJobsTest instance whose setUp and tearDown it calls, so both classes start from the same
 * camera address, cleared preferences, reset Downloader and empty folder. It also borrows that
 * class's static tap, items, confirmDialog, task, tapTask and slowRelay helpers.
 */
package com.alnovel.android.pocketpro;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alnovel.android.pocketpro.activity.DeviceAlbumActivity;
import com.alnovel.android.pocketpro.activity.DownloadCenterActivity;
import com.alnovel.android.pocketpro.album.AlbumBean;
import com.alnovel.android.pocketpro.album.AlbumFragment;
import com.alnovel.android.pocketpro.album.FileUtils;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.stub.CameraStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import static com.alnovel.android.pocketpro.AlbumJobsTest.confirmDialog;
import static com.alnovel.android.pocketpro.AlbumJobsTest.items;
import static com.alnovel.android.pocketpro.AlbumJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the albums rest on: an item's file type and download state, the choose count, and
 * what a delete removes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {
    /**
     * A plain instance, never run as a test; only its setUp and tearDown are called.
     */
    private final AlbumJobsTest jobs = new AlbumJobsTest();
    private Context app;

    @Before
    public void setUp() throws Exception {
        jobs.setUp();
        app = AppHost.app();
    }

    @After
    public void tearDown() {
        jobs.tearDown();
    }

    /**
     * The same steps as AlbumJobsTest's private openCameraAlbum: build the album and wait for
     * lv_loading to turn GONE.
     */
    private DeviceAlbumActivity open() throws Exception {
        DeviceAlbumActivity album = Robolectric.buildActivity(DeviceAlbumActivity.class,
                new Intent(app, DeviceAlbumActivity.class)).setup().get();
        View loading = album.findViewById(R.id.lv_loading);
        AppHost.await("three pages loaded", () -> loading.getVisibility() == View.GONE, 10000);
        return album;
    }

    @Test
    public void fileTypeFollowsTheCameraTagAndExtension() {
        // Image names need a camera tag and an image extension, in either case and with or without
        // a path; IMG_0001.JPG has the extension but no tag and fails.
        assertTrue(FileUtils.isImageFile("SING0001.JPG"));
        assertTrue(FileUtils.isImageFile("DLAY0005.dng"));
        assertTrue(FileUtils.isImageFile("/dcim/SING0001.jpg"));
        assertFalse(FileUtils.isImageFile("NORM0002.MP4"));
        assertFalse("no camera tag", FileUtils.isImageFile("IMG_0001.JPG"));
        // LRV and mp4 names count as videos, while a THM name does not.
        assertTrue(FileUtils.isVideo("http://127.0.0.1/DCIM/100MEDIA/NORM0002.LRV"));
        assertTrue(FileUtils.isVideo("/dcim/SLOW0007.mp4"));
        assertFalse(FileUtils.isVideo("http://127.0.0.1/DCIM/100MEDIA/SING0001.THM"));
        // getType gives the leading tag; a name without one yields "DLAY", as the last check
        // records.
        assertEquals("LPSE", FileUtils.getType("LPSE0009.MP4"));
        assertEquals("SING", FileUtils.getType("SING0001.JPG"));
        assertEquals("DLAY", FileUtils.getType("IMG_0001.JPG"));
    }

    @Test
    public void downloadStateCountsOnlyWhileTheFolderIsThere() {
        // The codes as used here: 0 none, 1 waiting (counted by hasDownload and listed by
        // getUndoneDownload), 2 done.
        String url = "http://127.0.0.1/DCIM/100MEDIA/SING0001.THM";
        assertEquals(0, FileUtils.getDownloadState(app, url));
        FileUtils.setDownloadState(app, url, 1);
        assertTrue(FileUtils.hasDownload(app));
        assertEquals(Arrays.asList(url), FileUtils.getUndoneDownload(app));
        FileUtils.setDownloadState(app, url, 2);
        assertFalse(FileUtils.hasDownload(app));
        assertEquals(2, FileUtils.getDownloadState(app, url));
        // With downloadPath on a folder that does not exist, getDownloadState reports 0 although 2
        // is stored; finally restores the path for the rest of the test and later tests.
        String folder = AlbumFragment.downloadPath;
        AlbumFragment.downloadPath = folder + "/missing";
        try {
            assertEquals(0, FileUtils.getDownloadState(app, url));
        } finally {
            AlbumFragment.downloadPath = folder;
        }
        // The lookup under the missing folder did not overwrite the stored 2.
        assertEquals("kept", 2, FileUtils.getDownloadState(app, url));
    }

    @Test
    public void aDownloadedItemIsMarkedAndNotHandedOverAgain() throws Exception {
        // Marks SING0001.THM as downloaded before the album opens, so All's first item shows
        // DOWNLOADED and the second shows NULL.
        FileUtils.setDownloadState(app, "http://127.0.0.1/DCIM/100MEDIA/SING0001.THM", 2);
        DeviceAlbumActivity album = open();
        ViewPager pager = album.findViewById(R.id.viewpager);
        AlbumBean first = items(pager, 0).get(0);
        assertEquals(AlbumBean.DownloadState.DOWNLOADED, first.downloadState);
        assertEquals(AlbumBean.DownloadState.NULL, items(pager, 0).get(1).downloadState);
        album.findViewById(R.id.right_img_2).performClick();
        tap(pager, 0, 0);
        tap(pager, 0, 1);
        // Both items are chosen, yet the urls hold only the second item's path, because the
        // downloaded one is left out.
        album.findViewById(R.id.iv_share_or_download).performClick();
        ArrayList<String> urls = shadowOf(album).getNextStartedActivity().getStringArrayListExtra("urls");
        assertEquals(Arrays.asList(items(pager, 0).get(1).path), urls);
    }

    @Test
    public void chooseCountFollowsTheTapsAndCancelClearsIt() throws Exception {
        DeviceAlbumActivity album = open();
        ViewPager pager = album.findViewById(R.id.viewpager);
        TextView num = album.findViewById(R.id.tv_num);
        View delete = album.findViewById(R.id.iv_delete);
        album.findViewById(R.id.right_img_2).performClick();
        // Taps on 0, 2, 0 check item 0, check item 2 and uncheck item 0, leaving a count of 1 and
        // delete clickable; unchecking item 2 brings the count to 0 and makes delete unclickable.
        tap(pager, 0, 0);
        tap(pager, 0, 2);
        tap(pager, 0, 0);
        assertEquals("1", num.getText().toString());
        assertTrue(delete.isClickable());
        tap(pager, 0, 2);
        assertEquals("0", num.getText().toString());
        assertFalse(delete.isClickable());
        // Item 3 is checked, then iv_cancel hides the menu and unchecks every item.
        tap(pager, 0, 3);
        album.findViewById(R.id.iv_cancel).performClick();
        assertEquals(View.GONE, album.findViewById(R.id.atm_menu).getVisibility());
        for (AlbumBean bean : items(pager, 0)) assertFalse(bean.isChecked);
        // out of choose mode a tap previews instead of choosing
        tap(pager, 0, 3);
        assertFalse(items(pager, 0).get(3).isChecked);
        assertTrue(shadowOf(album).getNextStartedActivity().getComponent().getClassName().endsWith("AlbumPreviewActivity"));
    }

    @Test
    public void deleteRemovesTheCameraFileWithItsCompanionsAndKeepsWhatFails() throws Exception {
        DeviceAlbumActivity album = open();
        ViewPager pager = album.findViewById(R.id.viewpager);
        album.findViewById(R.id.right_img_2).performClick();
        // Positions 0 and 2 on All are the two photos, SING0001.JPG and SING0003.JPG.
        tap(pager, 0, 0);
        tap(pager, 0, 2);
        // the second photo went from the camera meanwhile: its delete fails and it stays
        assertEquals(0, GlobalData.CAMERA_DEVICE.deleteFile("DCIM/100MEDIA/SING0003.JPG"));
        album.findViewById(R.id.iv_delete).performClick();
        confirmDialog();
        // All drops to three: SING0001 leaves the list, while SING0003, whose delete failed, stays
        // on Pictures.
        AppHost.await("deleted", () -> items(pager, 0).size() == 3, 10000);
        assertEquals("SING0003.JPG", items(pager, 1).get(0).name);
        assertEquals(1, items(pager, 1).size());
        CameraStub camera = CameraStub.start();
        // Only the two videos remain, and SING0001.THM has gone with SING0001.JPG.
        assertEquals(Arrays.asList("DCIM/100MEDIA/NORM0002.MP4", "DCIM/100MEDIA/NORM0004.MP4"), camera.fileNames());
        assertNull(camera.fileBytes("DCIM/100MEDIA/SING0001.THM"));

        // the album opened again lists what the camera has
        DeviceAlbumActivity again = open();
        ViewPager pager2 = again.findViewById(R.id.viewpager);
        assertEquals(2, items(pager2, 0).size());
    }

    @Test
    public void deletingTheRunningDownloadLetsTheQueueGoOn() throws Exception {
        try (ServerSocket relay = AlbumJobsTest.slowRelay()) {
            String base = "http://127.0.0.1:" + relay.getLocalPort() + "/DCIM/100MEDIA/";
            ArrayList<String> urls = new ArrayList<>(Arrays.asList(base + "NORM0002.LRV", base + "SING0001.THM"));
            DownloadCenterActivity center = Robolectric.buildActivity(DownloadCenterActivity.class,
                    new Intent(app, DownloadCenterActivity.class).putStringArrayListExtra("urls", urls)).setup().get();
            // The first task must be transferring before select mode is entered.
            AppHost.await("first under way", () -> AlbumJobsTest.task(center, 0).getDownloadProgress() > 0, 10000);
            center.findViewById(R.id.right_text).performClick();
            // In select mode this tap checks the running first task.
            AlbumJobsTest.tapTask(center, 0);
            // the waiting one checked, all chosen, then the waiting one unchecked again: it stays
            AlbumJobsTest.tapTask(center, 1);
            center.findViewById(R.id.tv_select_all).performClick();
            AlbumJobsTest.tapTask(center, 1);
            // Deleting the running task leaves the waiting one in row 0, which then downloads to
            // state 2 while the deleted url's state stays 0.
            center.findViewById(R.id.tv_delete).performClick();
            AppHost.idle();
            assertEquals(urls.get(1), AlbumJobsTest.task(center, 0).getPreviewUrl());
            AppHost.await("the waiting one downloaded", () -> FileUtils.getDownloadState(app, urls.get(1)) == 2, 10000);
            assertEquals(0, FileUtils.getDownloadState(app, urls.get(0)));
        }
    }

    @Test
    public void deleteTakesTheRowsShownCheckedWhenTheScreenIsMadeAgain() throws Exception {
        try (ServerSocket relay = AlbumJobsTest.slowRelay()) {
            String base = "http://127.0.0.1:" + relay.getLocalPort() + "/DCIM/100MEDIA/";
            ArrayList<String> urls = new ArrayList<>(Arrays.asList(base + "NORM0002.LRV", base + "NORM0004.LRV"));
            ActivityController<DownloadCenterActivity> screen = Robolectric.buildActivity(DownloadCenterActivity.class,
                    new Intent(app, DownloadCenterActivity.class).putStringArrayListExtra("urls", urls)).setup();
            // The first task must be under way before select all and the recreate.
            AppHost.await("first under way", () -> AlbumJobsTest.task(screen.get(), 0).getDownloadProgress() > 0, 10000);
            // all chosen, then the screen is made again (a configuration change); one tap, delete
            screen.get().findViewById(R.id.right_text).performClick();
            screen.get().findViewById(R.id.tv_select_all).performClick();
            // recreate tears the activity down and builds it again, and select mode is then
            // entered anew.
            DownloadCenterActivity center = screen.recreate().get();
            center.findViewById(R.id.right_text).performClick();
            AlbumJobsTest.tapTask(center, 1);
            // Only row 1 was tapped after the recreate, and the delete removes just that row, so
            // the select all from before the recreate does not carry over.
            center.findViewById(R.id.tv_delete).performClick();
            AppHost.idle();
            assertEquals(1, ((RecyclerView) center.findViewById(R.id.rv_download)).getAdapter().getItemCount());
            assertEquals(urls.get(0), AlbumJobsTest.task(center, 0).getPreviewUrl());
        }
    }
}
