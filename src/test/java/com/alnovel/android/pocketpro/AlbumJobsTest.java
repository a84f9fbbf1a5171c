/*
 * Drives the app's album screens end to end under Robolectric against a CameraStub, and reads that
 * camera's files to check what the app deleted or downloaded. setUp points GlobalData's camera
 * address at the phone's Wi-Fi address with its last part set to 1. It also resets the Downloader
 * singleton, clears the "downloadedUrl" preferences and empties the download folder, and tearDown
 * resets the singleton and the folder again. The static helpers (grid, items, tap, confirmDialog,
 * task, tapTask, slowRelay) reach into pager pages and the download list by view id and
 * reflection, and AlbumRulesTest reuses them. Downloads go through slowRelay, a loopback proxy
 * that throttles the camera's replies so a transfer is still running when a test taps pause or
 * delete.
 */
package com.alnovel.android.pocketpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alnovel.android.pocketpro.activity.DeviceAlbumActivity;
import com.alnovel.android.pocketpro.activity.DownloadCenterActivity;
import com.alnovel.android.pocketpro.activity.MainActivity;
import com.alnovel.android.pocketpro.album.AlbumBean;
import com.alnovel.android.pocketpro.album.AlbumFragment;
import com.alnovel.android.pocketpro.album.AlbumPreviewActivity;
import com.alnovel.android.pocketpro.album.FileUtils;
import com.alnovel.android.pocketpro.bean.DownloadBean;
import com.alnovel.android.pocketpro.fragment.LocalAlbumFragment;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.download.Downloader;
import com.github.chrisbanes.photoview.PhotoView;
import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.stub.CameraStub;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 16-19: the camera album, the download center, the local album and the full-screen preview,
 * opened as the app opens them, against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    /**
     * Returned by AppHost.standIns(); the tests call its fileNames and fileBytes to learn what the
     * camera holds before and after an action.
     */
    private CameraStub camera;
    /**
     * The folder named by AlbumFragment.downloadPath; setUp asserts it equals
     * Downloader.FILE_PATH, so the albums and the downloader read and write the same place.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        camera = AppHost.standIns();
        AppHost.wifiAddress();
        // the camera's address as the app guesses it from the phone's Wi-Fi address: x.x.x.1
        WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
        String phone = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
        GlobalData.CAMERA_DEVICE.ip = phone.substring(0, phone.lastIndexOf('.')) + ".1";
        new FileListManager().release();
        // Nulling the static field makes the next Downloader use build a new instance, so no queue
        // or running task from an earlier test carries over.
        ReflectionHelpers.setStaticField(Downloader.class, "instance", null);
        // commit() writes before it returns, so the cleared store is in place before any screen of
        // this test opens.
        AppHost.app().getSharedPreferences("downloadedUrl", Context.MODE_PRIVATE).edit().clear().commit();
        folder = new File(AlbumFragment.downloadPath);
        assertEquals(Downloader.FILE_PATH, folder.getPath());
        // listFiles returns null when the folder does not exist yet, hence the check; only files
        // directly inside are removed.
        File[] old = folder.listFiles();
        if (old != null) for (File f : old) f.delete();
        // Either the folder is already there or mkdirs must create it; if neither holds, the test
        // stops before any download is tried.
        assertTrue(folder.isDirectory() || folder.mkdirs());
    }

    /** The Downloader is one per process: the next test class gets a fresh one and an empty folder. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Downloader.class, "instance", null);
        // Removes whatever the test left behind, such as finished downloads, partial files and
        // files written by hand.
        File[] left = folder.listFiles();
        if (left != null) for (File f : left) f.delete();
    }

    /**
     * Returns the rv_album list of the fragment that the pager's FragmentPagerAdapter gives for
     * that page; getView() must not be null, so that fragment's view has to exist already.
     */
    static RecyclerView grid(ViewPager pager, int page) {
        AlbumFragment fragment = (AlbumFragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        return fragment.getView().findViewById(R.id.rv_album);
    }

    /**
     * The page's backing list, read from the grid's ListDelegationAdapter through an unchecked
     * cast; page 0 is All, 1 Pictures and 2 Videos.
     */
    static List<AlbumBean> items(ViewPager pager, int page) {
        return (List<AlbumBean>) ((com.nordavik.adapterdelegate.ListDelegationAdapter<?>) grid(pager, page).getAdapter()).getItems();
    }

    /** Lays the grid out and taps its item, as a finger does. */
    static void tap(ViewPager pager, int page, int position) {
        RecyclerView grid = grid(pager, page);
        // Under Robolectric a RecyclerView has no size and no rows until it is measured and laid
        // out; an exact 1080 by 1920 pass binds the visible rows so a view holder can be found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, which would
        // throw here; idling afterwards runs what the click posted to the main looper.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
    }

    /**
     * Checks that the newest dialog is showing and presses its right-hand button; the tests call
     * it right after tapping delete, so that button confirms the delete.
     */
    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_right_btn).performClick();
    }

    /**
     * Opens the album with a plain intent and waits up to 10 s for lv_loading to turn GONE, which
     * the tests take as the sign that all three pages have their lists.
     */
    private DeviceAlbumActivity openCameraAlbum() throws Exception {
        // as the Device tab opens it
        DeviceAlbumActivity album = Robolectric.buildActivity(DeviceAlbumActivity.class,
                new Intent(AppHost.app(), DeviceAlbumActivity.class)).setup().get();
        View loading = album.findViewById(R.id.lv_loading);
        AppHost.await("three pages loaded", () -> loading.getVisibility() == View.GONE, 10000);
        return album;
    }

    private static String name(AlbumBean bean) {
        return bean.name;
    }

    @Test
    public void cameraAlbumPagesChooseDownloadAndDelete() throws Exception {
        DeviceAlbumActivity album = openCameraAlbum();
        ViewPager pager = album.findViewById(R.id.viewpager);
        // All, Pictures, Videos
        assertEquals(4, items(pager, 0).size());
        // Four files in all, two photos and two videos; the first photo is SING0001.JPG and the
        // first video NORM0002.MP4.
        assertEquals("SING0001.JPG", name(items(pager, 1).get(0)));
        assertEquals(2, items(pager, 1).size());
        assertEquals("NORM0002.MP4", name(items(pager, 2).get(0)));
        assertEquals(2, items(pager, 2).size());

        // choose two, download them: the download center gets their addresses
        album.findViewById(R.id.right_img_2).performClick();
        // In choose mode a tap checks an item instead of previewing it; checking positions 0 and 1
        // brings tv_num to "2".
        tap(pager, 0, 0);
        tap(pager, 0, 1);
        TextView num = album.findViewById(R.id.tv_num);
        assertEquals("2", num.getText().toString());
        album.findViewById(R.id.iv_share_or_download).performClick();
        // getNextStartedActivity hands back the intent the album tried to start without running
        // it, so its "urls" extra can be read directly.
        Intent started = shadowOf(album).getNextStartedActivity();
        assertEquals(DownloadCenterActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<String> urls = started.getStringArrayListExtra("urls");
        // One url per chosen item, the first being the path of All's first item.
        assertEquals(items(pager, 0).get(0).path, urls.get(0));
        assertEquals(2, urls.size());
        // The download tap also leaves choose mode, so the menu bar is hidden again.
        assertEquals(View.GONE, album.findViewById(R.id.atm_menu).getVisibility());

        // choose the first video and delete it on the camera: gone from the camera and both pages
        album.findViewById(R.id.right_img_2).performClick();
        // Choose mode must be entered again because the download step left it; position 1 on All
        // is NORM0002.MP4.
        tap(pager, 0, 1);
        album.findViewById(R.id.iv_delete).performClick();
        confirmDialog();
        // The delete finishes after the click returns, so the test polls for up to 10 s until All
        // drops from four items to three.
        AppHost.await("deleted", () -> items(pager, 0).size() == 3, 10000);
        assertFalse(camera.fileNames().contains("DCIM/100MEDIA/NORM0002.MP4"));
        // The camera's own list shrinks from four to three, and only the Videos page loses an item
        // while Pictures keeps its two.
        assertEquals(3, camera.fileNames().size());
        assertEquals(1, items(pager, 2).size());
        assertEquals(2, items(pager, 1).size());
    }

    /**
     * A relay to the stand-in camera that passes its answers on slowly (1 KB every 40 ms), so that a
     * download can be paused halfway. It closes after the test.
     */
    static ServerSocket slowRelay() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Loops on accept until the server is closed; accept then throws and the thread returns.
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    // Each connection gets its own thread, so a slow transfer does not hold up the
                    // next request.
                    new Thread(() -> relay(client)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive if accept is still blocked when the tests
        // end.
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static void relay(Socket client) {
        // Each client connection opens its own connection to CameraStub.HTTP_PORT;
        // try-with-resources closes both sockets however the relay ends.
        try (Socket c = client; Socket camera = new Socket("127.0.0.1", CameraStub.HTTP_PORT)) {
            // A 10 s read timeout ends the relay when a client stops sending before its headers
            // are complete.
            c.setSoTimeout(10000);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // Reads byte by byte up to the blank line that ends the headers and forwards exactly
            // that; ISO-8859-1 maps every byte to one char, so the check works on raw bytes.
            while (!request.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                // The client closed before its headers were complete, so nothing is sent to the
                // camera.
                if (b < 0) return;
                request.write(b);
            }
            camera.getOutputStream().write(request.toByteArray());
            InputStream answer = camera.getInputStream();
            byte[] chunk = new byte[1024];
            int n;
            // Passes at most 1024 bytes, then sleeps 40 ms, about 25 KB per second; a 100 KB file
            // then takes around 4 s, leaving time to pause it.
            while ((n = answer.read(chunk)) > 0) {
                c.getOutputStream().write(chunk, 0, n);
                Thread.sleep(40);
            }
        } catch (Exception ignored) {
            // the phone hung up: a pause or a cancel
        }
    }

    /**
     * Reads the download adapter's private mDownloadDataList by reflection; position is the row
     * index in that list.
     */
    static DownloadBean task(DownloadCenterActivity center, int position) {
        return (DownloadBean) ((List<?>) ReflectionHelpers.getField(
                ((RecyclerView) center.findViewById(R.id.rv_download)).getAdapter(), "mDownloadDataList")).get(position);
    }

    /**
     * Lays the list out like tap, but clicks img_file_preview inside the row, the control that
     * pauses or resumes a task or checks it in select mode.
     */
    static void tapTask(DownloadCenterActivity center, int position) {
        RecyclerView list = center.findViewById(R.id.rv_download);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_file_preview).performClick();
        AppHost.idle();
    }

    @Test
    public void downloadCenterDownloadsPausesResumesAndDeletes() throws Exception {
        // The full NORM0002.MP4 on the camera is what the download must equal, although the url
        // handed over asks for NORM0002.LRV.
        byte[] video = camera.fileBytes("DCIM/100MEDIA/NORM0002.MP4");
        try (ServerSocket relay = slowRelay()) {
            // The urls name the relay's port, not the camera's, so every transfer is throttled.
            String base = "http://127.0.0.1:" + relay.getLocalPort() + "/DCIM/100MEDIA/";
            ArrayList<String> urls = new ArrayList<>();
            // the addresses the camera album hands over: the small videos (their big ones are fetched)
            urls.add(base + "NORM0002.LRV");
            urls.add(base + "NORM0004.LRV");
            DownloadCenterActivity center = Robolectric.buildActivity(DownloadCenterActivity.class,
                    new Intent(AppHost.app(), DownloadCenterActivity.class).putStringArrayListExtra("urls", urls)).setup().get();
            RecyclerView list = center.findViewById(R.id.rv_download);
            assertEquals(2, list.getAdapter().getItemCount());
            // The local file takes the base name with a lower-case .mp4 extension.
            File first = new File(folder, "NORM0002.mp4");
            // Waiting for more than 8192 bytes makes the pause land after data has flowed, not
            // before the first byte.
            AppHost.await("first under way", () -> task(center, 0).getDownloadProgress() > 8192, 10000);

            // a tap pauses it, half done; another resumes it from there to the end
            tapTask(center, 0);
            // Status 0 is read as paused; the file length then stays the same over 200 ms, so no
            // more bytes arrive.
            AppHost.await("paused", () -> task(center, 0).getDownloadStatue() == 0, 5000);
            long part = first.length();
            Thread.sleep(200);
            assertEquals(part, first.length());
            // A partial file above zero and below the full length shows the pause came
            // mid-transfer.
            assertTrue(part > 0 && part < video.length);
            tapTask(center, 0);
            // State 2 is downloaded; the 15 s bound leaves room for the rest of the file through
            // the throttled relay.
            AppHost.await("first downloaded", () -> FileUtils.getDownloadState(center, urls.get(0)) == 2, 15000);
            // A byte-for-byte match after resuming shows the new bytes were joined to the partial
            // file at the right place.
            assertArrayEquals(video, Files.readAllBytes(first.toPath()));

            // the queue goes on with the second; select mode pauses it, select all takes only it,
            // delete drops it and its partial file
            AppHost.await("second under way", () -> task(center, 1).getDownloadProgress() > 0, 10000);
            // right_text enters select mode and select all checks only the unfinished second task;
            // the finished first one stays unchecked.
            center.findViewById(R.id.right_text).performClick();
            center.findViewById(R.id.tv_select_all).performClick();
            AppHost.idle();
            // tv_delete is enabled because at least one row is checked.
            assertTrue(center.findViewById(R.id.tv_delete).isEnabled());
            assertFalse(task(center, 0).isChecked());
            // the user's own file whose name holds the deleted one's stays
            File own = new File(folder, "NORM0004_edit.mp4");
            // A one-byte file whose name starts with the deleted task's base name checks that the
            // delete matches the exact file.
            Files.write(own.toPath(), new byte[]{1});
            center.findViewById(R.id.tv_delete).performClick();
            AppHost.idle();
            // Only the finished first task remains, now in row 0.
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals(urls.get(0), task(center, 0).getPreviewUrl());
            // The partial file may be removed after the click returns, so its removal is polled.
            AppHost.await("partial file deleted", () -> !new File(folder, "NORM0004.mp4").exists(), 5000);
            // The deleted url's stored state is back to 0.
            assertEquals(0, FileUtils.getDownloadState(center, urls.get(1)));
            assertTrue(first.exists());
            Thread.sleep(200);
            // After 200 ms the user's own file is still there, so no late cleanup removed it.
            assertTrue(own.exists());
            // the finished row, drawn again, takes no taps
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            // A fresh layout pass binds the rows again, and the finished row's img_file_preview is
            // then not clickable.
            list.layout(0, 0, 1080, 1920);
            assertFalse(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_file_preview).isClickable());
        }
    }

    @Test
    public void localAlbumPagesChooseShareAndDelete() throws Exception {
        // Three files go into the folder; notes.txt is neither photo nor video, so All lists only
        // two.
        Files.write(new File(folder, "SING0001.jpg").toPath(), camera.fileBytes("DCIM/100MEDIA/SING0001.JPG"));
        Files.write(new File(folder, "NORM0002.mp4").toPath(), camera.fileBytes("DCIM/100MEDIA/NORM0002.MP4"));
        Files.write(new File(folder, "notes.txt").toPath(), new byte[]{1});
        // from the launcher (its agreement accepted before), a tap on the Album tab
        SPUtil.getInstance(AppHost.app()).notFirstUsrApp();
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.findViewById(R.id.tv_tab_album).performClick();
        // After the Album tab tap, the second fragment in the manager is cast to
        // LocalAlbumFragment; the cast fails if the order differs.
        View root = ((LocalAlbumFragment) host.getSupportFragmentManager().getFragments().get(1)).getView();
        ViewPager pager = root.findViewById(R.id.viewpager);
        // The local lists fill after setup, so the test polls for up to 5 s.
        AppHost.await("local files listed", () -> items(pager, 0).size() == 2, 5000);
        assertEquals("SING0001.jpg", name(items(pager, 1).get(0)));
        assertEquals("NORM0002.mp4", name(items(pager, 2).get(0)));

        // On Pictures, choose mode is turned on and the only photo is checked, bringing the count
        // to "1".
        pager.setCurrentItem(1);
        root.findViewById(R.id.right_img_2).performClick();
        tap(pager, 1, 0);
        assertEquals("1", ((TextView) root.findViewById(R.id.tv_num)).getText().toString());
        root.findViewById(R.id.iv_share_or_download).performClick();
        // The share goes out as a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, with a
        // file Uri to the jpg and type "image/jpg".
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(folder, "SING0001.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpg", share.getType());
        // every page has left choose mode: a tap on another page opens the preview
        pager.setCurrentItem(0);
        // A tap on All right after sharing opens a preview, so choose mode ended on every page,
        // not just Pictures.
        tap(pager, 0, 0);
        assertEquals(AlbumPreviewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        root.findViewById(R.id.right_img_2).performClick();
        // On the local All page position 0 is NORM0002.mp4 and position 1 is SING0001.jpg, as the
        // checks after the delete show.
        tap(pager, 0, 1);
        root.findViewById(R.id.iv_delete).performClick();
        confirmDialog();
        AppHost.await("deleted", () -> items(pager, 0).size() == 1, 5000);
        // The photo is gone from disk and from All and Pictures, while the video stays on disk and
        // on Videos.
        assertFalse(new File(folder, "SING0001.jpg").exists());
        assertTrue(new File(folder, "NORM0002.mp4").exists());
        assertEquals(0, items(pager, 1).size());
        assertEquals(1, items(pager, 2).size());
    }

    @Test
    public void previewShowsPhotosAndPlaysVideosFromBothAlbums() throws Exception {
        DeviceAlbumActivity album = openCameraAlbum();
        ViewPager pager = album.findViewById(R.id.viewpager);
        // Outside choose mode, a tap on All's position 1 (NORM0002.MP4) starts the preview.
        tap(pager, 0, 1);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(AlbumPreviewActivity.class.getName(), intent.getComponent().getClassName());
        // Building the preview from the captured intent opens it as the album would.
        AlbumPreviewActivity preview = Robolectric.buildActivity(AlbumPreviewActivity.class, intent).setup().get();
        // An item from the camera album puts a fragment tagged "preview_remote" in the preview.
        assertNotNull(preview.getSupportFragmentManager().findFragmentByTag("preview_remote"));
        // The title gives position and total, then the name: the second of four items.
        assertEquals("2/4  NORM0002.MP4", ((TextView) preview.findViewById(R.id.tv_preview_title)).getText().toString());
        RecyclerView pages = preview.findViewById(R.id.rv_preview);
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 1920);
        // Row 1 of the laid-out pages is the tapped video; iv_play starts its player.
        View page = pages.findViewHolderForAdapterPosition(1).itemView;
        page.findViewById(R.id.iv_play).performClick();
        StandardGSYVideoPlayer player = page.findViewById(R.id.video_player);
        assertTrue(player.isInPlayingState());

        // a downloaded photo from the local album
        File photo = new File(folder, "SING0001.jpg");
        Files.write(photo.toPath(), camera.fileBytes("DCIM/100MEDIA/SING0001.JPG"));
        // A bare AppCompatActivity hosts a LocalAlbumFragment added with commitNow, so the
        // fragment's view exists as soon as the call returns.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LocalAlbumFragment local = new LocalAlbumFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, local).commitNow();
        ViewPager localPager = local.getView().findViewById(R.id.viewpager);
        AppHost.await("local files listed", () -> items(localPager, 0).size() == 1, 5000);
        tap(localPager, 0, 0);
        intent = shadowOf(host).getNextStartedActivity();
        // The local album marks its preview intent with isLocal true, and the photo page then
        // holds a PhotoView in ptView.
        assertTrue(intent.getBooleanExtra("isLocal", false));
        preview = Robolectric.buildActivity(AlbumPreviewActivity.class, intent).setup().get();
        pages = preview.findViewById(R.id.rv_preview);
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 1920);
        assertTrue(pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ptView) instanceof PhotoView);
    }
}
