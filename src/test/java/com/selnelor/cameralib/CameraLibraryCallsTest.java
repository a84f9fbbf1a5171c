/*
 * Exercises library calls that reach the camera through the file, dialog, image, upgrade and view
 * classes, each test against the CameraStub that link resets. Setup gives every test a temporary
 * local data folder in GlobalData.localDataPath, a started Activity to launch dialogs from, and
 * the camera paths of the stub's first two files. Dialog flows run in two steps: the call under
 * test starts an activity for result, and runStarted builds that activity from the captured Intent
 * and waits for it to finish, so its result can be checked. Many checks go through await, which
 * runs main-looper tasks between polls, because the work reports back through Handlers and
 * callbacks.
 */
package com.selnelor.cameralib;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.file.FileProcessor;
import com.selnelor.cameralib.file.ImageLoader;
import com.selnelor.cameralib.file.LocalPathProvider;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.HiImageView;
import com.selnelor.cameralib.ui.SwitchImageView;
import com.selnelor.cameralib.ui.dialog.DlgForProcessActivity;
import com.selnelor.cameralib.ui.dialog.DownloadExceptionActivity;
import com.selnelor.cameralib.ui.dialog.FileInfoActivity;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.updata.UpgradeDevice;
import com.selnelor.stub.CameraStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.selnelor.cameralib.CameraLink.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera library's calls that nothing in the app makes yet (job 23), against CameraStub. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraLibraryCallsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStub stub;
    private Activity activity;
    private String photo;
    private String video;

    @Before
    public void link() throws Exception {
        stub = CameraLink.up();
        // Downloads land under this folder, so each test starts with no local copies.
        GlobalData.localDataPath = tmp.newFolder("ActionCam");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getDownloadPath gives the remote prefix; joined with a stub file name, it forms the full
        // camera path that the file calls take.
        String remote = GlobalData.CAMERA_DEVICE.getDownloadPath();
        photo = remote + stub.fileNames().get(0);
        video = remote + stub.fileNames().get(1);
    }

    /** Runs the dialog activity the last call started until it finishes; returns its shadow. */
    private ShadowActivity runStarted(Class<? extends Activity> type) throws Exception {
        // getNext removes the started intent, so each call consumes one launch; the class check
        // fails the test if a different activity was started.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup takes the dialog through create, start and resume, then await polls isFinishing
        // for up to 10 s.
        Activity dialog = Robolectric.buildActivity(type, started).setup().get();
        await(type.getSimpleName() + " done", dialog::isFinishing, 10_000);
        return shadowOf(dialog);
    }

    @Test
    public void downloadThenDeleteWithProgressDialogs() throws Exception {
        FileProcessor.FileDownload download = new FileProcessor().new FileDownload();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(photo, video));
        download.downloadExceptionDlg(paths, "\"himc_PocketCam\"", activity);
        ShadowActivity progress = runStarted(DlgForProcessActivity.class);
        assertEquals(Activity.RESULT_OK, progress.getResultCode());
        for (String path : paths) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] got = Files.readAllBytes(new File(GlobalData.localDataPath, "download/" + name).toPath());
            // The stub keys its files by the path from DCIM on, so the remote prefix is cut there
            // before the bytes are compared.
            assertArrayEquals(stub.fileBytes(path.substring(path.indexOf("DCIM"))), got);
        }

        // both are there now: asked first, and "skip" leaves nothing to download
        download.downloadExceptionDlg(paths, "\"himc_PocketCam\"", activity);
        // peek leaves the intent queued; it is removed only after the dialog has answered, so the
        // next getNext check starts from an empty queue.
        Intent ask = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // Both files now exist locally, so the dialog is told that two names clash.
        assertEquals(2, ask.getIntExtra("SameFileCount", 0));
        Activity exception = Robolectric.buildActivity(DownloadExceptionActivity.class, ask).setup().get();
        exception.findViewById(R.id.camera_dlg_skip).performClick();
        int option = shadowOf(exception).getResultIntent().getIntExtra("option", 0);
        assertEquals(HiDefine.SKIP_OP, option);
        shadowOf(activity).getNextStartedActivityForResult();
        // With skip chosen and every file already present, no progress dialog is started.
        download.downloadFileDialg(activity, "\"himc_PocketCam\"", option);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        new FileProcessor().new FileDelete().startDeleteDlg(new ArrayList<>(List.of(photo)),
                new ArrayList<>(List.of(7)), activity);
        progress = runStarted(DlgForProcessActivity.class);
        assertEquals(List.of(7), progress.getResultIntent().getIntegerArrayListExtra("nTaskIDArray"));
        // One file is gone, leaving three of the stub's four starting files.
        assertEquals(3, GlobalData.CAMERA_DEVICE.getFileCount());
    }

    @Test
    public void fileInfoOfACameraFile() {
        FileProcessor.FileInfo.fileInfoDialog(activity, video);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileInfoActivity.class.getName(), info.getComponent().getClassName());
        // The size is formatted in KB with two decimals; the full text is the assertion message,
        // so a mismatch shows it.
        assertTrue(info.getStringExtra("FileSize"), info.getStringExtra("FileSize").endsWith("96.00 KB"));
        assertTrue(info.getStringExtra("ModifyTime").matches(".*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void thumbnailWithTheVideoLength() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The item is built by hand with the view ids and tags the loader reads: the origin file
        // on the item and the local image path on the image view.
        RelativeLayout item = new RelativeLayout(app);
        HiImageView image = new HiImageView(app);
        image.setId(3);
        item.addView(image);
        TextView length = new TextView(app);
        length.setId(1);
        item.addView(length);
        item.setTag(R.string.origin_file, video);
        image.setTag(R.string.image_url, new LocalPathProvider(app).getImagePath(video));
        ImageLoader loader = new ImageLoader();
        try {
            loader.decodeSampledBitmapFromResource(app.getResources(), item);
            // The load finishes later, so the test polls until the bitmap is cached under the
            // video's path and the length view shows the five-second length.
            await("thumbnail", () -> loader.getBitmapFromMemoryCache(video) != null
                    && "00:00:05".equals(length.getText().toString()), 10_000);
        } finally {
            // release runs in finally, so the loader is released even when the wait fails.
            loader.release();
        }
    }

    @Test
    public void upgradeDeviceUploadsInBlocksResumesMidBlockAndReportsAFailedLastBlock() throws Exception {
        byte[] firmware = new byte[10_000];
        // Each byte is i * 7 cast to a byte, so a shifted or misplaced block shows up as a
        // mismatch.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        File file = tmp.newFile("update.sw");
        Files.write(file.toPath(), firmware);
        File resumed = tmp.newFile("resume.sw");
        Files.write(resumed.toPath(), firmware);
        List<String> ends = new ArrayList<>();
        UpgradeDevice upgrade = UpgradeDevice.getInstance(new Handler(Looper.getMainLooper()));
        upgrade.setUploadListener(new UpgradeDevice.UploadListener() {
            public void onUploading(int fileSize, int position) { }
            public void onUploadFailed() { ends.add("failed"); }
            public void onUploadSuccess() { ends.add("success"); }
        });
        // Offset and block size are passed as text. Trace: 10000 bytes from 0 go as two full
        // blocks of 4096 and a last block of 1808.
        upgrade.upload(file, "0", "4096");
        assertArrayEquals(firmware, stub.sdUpload("update.sw"));
        // Resuming from 1000 sends only bytes 1000 onward, 9000 bytes starting mid-block.
        upgrade.upload(resumed, "1000", "4096");
        assertArrayEquals(Arrays.copyOfRange(firmware, 1000, firmware.length), stub.sdUpload("resume.sw"));
        stub.setSdCard(false);
        // From 8192 only the last block of 1808 bytes is left. With the card removed it fails, so
        // the third upload ends with failed.
        upgrade.upload(resumed, "8192", "4096");
        assertEquals(List.of("success", "success", "failed"), ends);
    }

    @Test
    public void upgradeDeviceDownloadsOverHttpFromTheFirmwareFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // download queues a DownloadManager request and returns its id, which the shadow maps back
        // to the request and its URI.
        long id = UpgradeDevice.download(app, "update.sw");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://203.0.113.10/firmware/CAR1/0001/ver0001/update.sw",
                shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
    }

    @Test
    public void pagedVideoListRunsNewestFirstWithLengthsInMinutes() throws Exception {
        CameraDevice camera = GlobalData.CAMERA_DEVICE;
        // 99 photos and one recording, added to the stub's four starting files, give the 104
        // entries expected below.
        for (int i = 0; i < 99; i++) assertEquals(0, camera.photograph().returnCode);
        assertEquals(0, camera.normalVideoMode());
        assertEquals(0, camera.startRecord().returnCode);
        assertEquals(0, camera.stopRecord().returnCode); // one second long
        TimeZone zone = TimeZone.getDefault();
        // A zone with a half-hour offset; the length must still read 00:01. The default zone is
        // restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
        FileListManager manager = new FileListManager();
        try {
            manager.release();
            AtomicBoolean loaded = new AtomicBoolean();
            // loaded turns true when a message with what 7 arrives; any other message sets it
            // false.
            manager.setHandler(new Handler(Looper.getMainLooper(), m -> { loaded.set(m.what == 7); return true; }));
            List<HiDefine.PathConnection> list = manager.getImageUrl(FileListManager.FILE_VIDEO);
            await("both pages", loaded::get, 20_000);
            assertEquals(104, list.size());
            for (int i = 0; i < list.size(); i++) {
                String path = list.get(i).strPath;
                // Trace: the four digits before the extension read 104 at index 0 and count down
                // by one per entry, so the list runs newest first.
                assertEquals(path, 104 - i, Integer.parseInt(path.substring(path.length() - 8, path.length() - 4)));
            }
            // The newest entry is the one-second recording, and its length shows as minutes and
            // seconds.
            assertEquals("00:01", list.get(0).time);
        } finally {
            TimeZone.setDefault(zone);
            manager.release();
        }
    }

    @Test
    public void switchImageViewSwipesToTheNextImageAndRestsAfterALayoutChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SwitchImageView view = new SwitchImageView(app, null);
        List<Integer> pages = new ArrayList<>();
        view.setPlayBtn(new ImageView(app));
        view.setPageChange(new Handler(Looper.getMainLooper(), m -> pages.add(m.what)),
                new Handler(Looper.getMainLooper(), m -> true));
        // The view is first laid out 400 wide and 600 high; later it is swapped to 600 by 400.
        view.layout(0, 0, 400, 600);
        Bitmap image = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
        show(view, canvas, pages, image, image, null);
        // A drag of -150 from x 200 moves left and gives message 2, the next image.
        assertEquals("to the next of the first image", 2, swipe(view, canvas, pages, -150));
        show(view, canvas, pages, image, null, image);
        assertEquals("back to the previous", 1, swipe(view, canvas, pages, 150));
        show(view, canvas, pages, image, image, null);

        // Swapping width and height with the same images set must come to rest on the first draw,
        // giving only message 3.
        view.layout(0, 0, 600, 400);
        pages.clear();
        view.setImageBitmap(image, image, null, false, true);
        view.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("at rest at once", List.of(3), pages);
    }

    /** As the host does: a new image set slides in, and at rest (message 3) the image is set. */
    private static void show(SwitchImageView view, Canvas canvas, List<Integer> pages, Bitmap image, Bitmap next, Bitmap back) {
        pages.clear();
        view.setImageBitmap(image, next, back, false, true);
        // Up to 50 frames of 30 ms each, 1.5 s in all, for the slide to reach rest.
        for (int i = 0; i < 50 && !pages.contains(3); i++) {
            view.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        assertEquals(List.of(3), pages);
        // Once at rest, the host sets the image; a final draw settles it.
        view.updateImageBitmap(image);
        view.draw(canvas);
    }

    /** A one-finger drag by dx; returns the page message it gives (1 previous, 2 next), or 0. */
    private static int swipe(SwitchImageView view, Canvas canvas, List<Integer> pages, float dx) {
        pages.clear();
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        // The first move stays at the start point, and the second carries the whole offset dx.
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx, 300, 0));
        // A frame is drawn between the move and the release, so the view has drawn the dragged
        // state before ACTION_UP.
        view.draw(canvas);
        view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200 + dx, 300, 0));
        // Running the looper delivers the page message that the release posted.
        shadowOf(Looper.getMainLooper()).idle();
        return pages.isEmpty() ? 0 : pages.get(0);
    }
}
