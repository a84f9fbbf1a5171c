/*
 * Drives Downloader against the HTTP server of CameraStub inside Robolectric, checking downloads
 * into Downloader.FILE_PATH. The tests cover resuming from a partial local file, pausing and
 * resuming, a server that ignores Range and sends no length, and a queue that goes on past failing
 * entries. Each test clears the Downloader singleton before and after it, resets the camera, then
 * queues URLs with createDownloadTask and a Recorder. The test waits on the Recorder's lists with
 * await, which idles the main looper between polls so that tasks posted to the main thread get to
 * run. Two loopback servers, a whole-file server and a slow relay, shape the answers some tests
 * need.
 */
package com.alnovel.android.pocketpro.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alnovel.android.pocketpro.bean.DownloadBean;
import com.selnelor.stub.CameraStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Downloader fetching the stand-in camera's files into the download folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloaderTest {

    private Application app;
    private CameraStub camera;
    private File folder;

    /** Records what the Downloader reports, as the download center does. */
    static class Recorder implements DownloadStatueCallback {
        /**
         * The lists are synchronized because the Downloader may fill them on its own threads while
         * the test thread reads them in await.
         */
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        /**
         * Holds each reported getDownloadStatue value: the pause test waits for a 0, and a
         * completed bean is expected to carry 2.
         */
        final List<Integer> statues = Collections.synchronizedList(new ArrayList<>());
        final List<DownloadBean> completed = Collections.synchronizedList(new ArrayList<>());
        /**
         * Keeps the last list passed to updateDownloadDateList; the pause test resumes with its
         * first bean, and the first test expects exactly one entry in it.
         */
        ArrayList<DownloadBean> list;

        @Override
        public void updateDownloadProgress(DownloadBean bean) {
            progress.add(bean.getProgress());
        }

        @Override
        public void downloadCompleted(DownloadBean bean, int downloadNum) {
            completed.add(bean);
        }

        @Override
        public void cancelDownload() {
        }

        @Override
        public void updateDownloadDateList(ArrayList<DownloadBean> downloadDateList) {
            list = downloadDateList;
        }

        @Override
        public void updateDownloadStatue(DownloadBean bean) {
            statues.add(bean.getDownloadStatue());
        }
    }

    /**
     * The Downloader is a singleton for the app's one Application; Robolectric makes a new
     * Application per test, so each test here starts (and leaves) it unmade.
     */
    private static void forgetDownloader() throws Exception {
        // If the field named instance is renamed, getDeclaredField throws NoSuchFieldException and
        // every test fails in setUp.
        Field instance = Downloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        forgetDownloader();
    }

    @Before
    public void setUp() throws Exception {
        // Cleared here as well, so that a Downloader left over from another test class is not
        // reused with an old Application.
        forgetDownloader();
        app = RuntimeEnvironment.getApplication();
        camera = CameraStub.start();
        camera.reset();
        folder = new File(Downloader.FILE_PATH);
        // Passes if the folder already exists or mkdirs creates it; otherwise setUp fails before
        // any download starts.
        assertTrue(folder.isDirectory() || folder.mkdirs());
    }

    /** The camera's last file with this extension, e.g. DCIM/100MEDIA/SING0003.JPG. */
    private String cameraFile(String extension) {
        // The loop keeps the last match, not the first. The extension is compared against the
        // upper-cased name, so it must be passed in upper case, as ".JPG" or ".MP4".
        String found = null;
        for (String name : camera.fileNames()) {
            if (name.toUpperCase().endsWith(extension)) {
                found = name;
            }
        }
        assertTrue("the camera has a " + extension, found != null);
        return found;
    }

    private static String baseName(String name) {
        // Takes the text after the last '/' and before the last '.': "DCIM/100MEDIA/SING0003.JPG"
        // gives "SING0003". A name without '/' starts at index 0, and a name without '.' makes
        // substring throw.
        return name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
    }

    private static void await(String what, BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms until cond holds or the deadline passes. The final assert re-checks
        // cond, so a condition that turns true at the deadline still passes.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    @Test
    public void resumesAHalfDownloadedFileWithRangeAndCompletes() throws Exception {
        String name = cameraFile(".JPG");
        byte[] photo = camera.fileBytes(name);
        File local = new File(folder, baseName(name) + ".jpg");
        // Integer division: a 10001-byte photo leaves 5000 bytes on disk, so only bytes 5000
        // onward are missing.
        Files.write(local.toPath(), Arrays.copyOf(photo, photo.length / 2));

        Recorder recorder = new Recorder();
        // the album hands over the thumbnail's address; the photo itself is fetched
        String url = "http://" + CameraStub.HOST + "/" + name.replace(".JPG", ".THM");
        // The URL names the .THM file, yet the assertions expect the .JPG bytes in baseName +
        // ".jpg".
        Downloader.getInstance(app).createDownloadTask(new ArrayList<>(Collections.singletonList(url)), recorder);
        await("download completed", () -> !recorder.completed.isEmpty(), 20000);

        // only the missing half was fetched and appended: the whole photo, once
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
        DownloadBean bean = recorder.completed.get(0);
        assertEquals(url, bean.getPreviewUrl());
        assertEquals(2, bean.getDownloadStatue());
        assertEquals(1, recorder.list.size());
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
    }

    @Test
    public void pauseThenResumeGoesOn() throws Exception {
        String name = cameraFile(".MP4");
        byte[] video = camera.fileBytes(name);
        File local = new File(folder, baseName(name) + ".mp4");
        //noinspection ResultOfMethodCallIgnored
        local.delete();
        // The relay sends 4096 bytes per 60 ms, about 68 KB/s at most, so passing 16 KB takes a
        // quarter second or more and leaves time to pause.
        int port = slowRelay();
        Downloader downloader = Downloader.getInstance(app);
        Recorder recorder = new Recorder();
        String url = "http://" + CameraStub.HOST + ":" + port + "/" + name.replace(".MP4", ".LRV");
        downloader.createDownloadTask(new ArrayList<>(Collections.singletonList(url)), recorder);
        await("part of the video on disk", () -> local.length() > 16 * 1024, 20000);

        downloader.pauseDownload();
        await("pause reported", () -> recorder.statues.contains(0), 10000);
        long paused = local.length();
        // At the relay's pace, about five chunks would arrive in 300 ms if writing went on, so an
        // unchanged length shows the pause took hold.
        Thread.sleep(300);
        assertEquals("nothing more is written while paused", paused, local.length());
        assertTrue(paused < video.length);
        assertTrue(recorder.completed.isEmpty());

        // The resume request also goes through the relay, which accepts up to 8 connections.
        downloader.startAppointDownload(recorder.list.get(0));
        await("download completed", () -> !recorder.completed.isEmpty(), 30000);
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aServerThatIgnoresTheRangeAndGivesNoLengthStillGivesWholeFiles() throws Exception {
        byte[] photo = camera.fileBytes(cameraFile(".JPG"));
        List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        // Every request to this server gets the whole photo with status 200, whatever Range it
        // asked for.
        String base = "http://" + CameraStub.HOST + ":" + wholeFileServer(photo, ranges) + "/";
        File fresh = new File(folder, "FRESH.JPG");
        File half = new File(folder, "HALF.JPG");
        //noinspection ResultOfMethodCallIgnored
        fresh.delete();
        // HALF.JPG holds the first half of the photo; FRESH.JPG does not exist.
        Files.write(half.toPath(), Arrays.copyOf(photo, photo.length / 2));
        Recorder recorder = new Recorder();
        Downloader.getInstance(app).createDownloadTask(
                new ArrayList<>(Arrays.asList(base + "FRESH.JPG", base + "HALF.JPG")), recorder);
        await("both completed", () -> recorder.completed.size() == 2, 20000);
        assertArrayEquals(photo, Files.readAllBytes(fresh.toPath()));
        // HALF.JPG must end equal to the photo, not as the half on disk followed by the whole body
        // the server sent.
        assertArrayEquals(photo, Files.readAllBytes(half.toPath()));
        // The exact order means the files were requested one after the other, in list order. The
        // absent file is requested from 0, and the half file from its length on disk.
        assertEquals(Arrays.asList("bytes=0-", "bytes=" + photo.length / 2 + "-"), ranges);
    }

    @Test
    public void failedDownloadsKeepTheirFilesAndTheQueueGoesOn() throws Exception {
        // part of a file here from a camera now out of reach, and of one gone from the camera
        File away = new File(folder, "AWAY0001.JPG");
        File gone = new File(folder, "GONE0001.JPG");
        // Both partial files are 100 bytes, and the final asserts require that neither grows nor
        // shrinks.
        Files.write(away.toPath(), new byte[100]);
        Files.write(gone.toPath(), new byte[100]);
        String photo = "http://" + CameraStub.HOST + "/" + cameraFile(".JPG").replace(".JPG", ".THM");
        // The first URL uses port 9 and the second names a file the camera does not have; the test
        // expects only the third, an existing photo, to be reported as completed.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("http://" + CameraStub.HOST + ":9/AWAY0001.JPG",
                "http://" + CameraStub.HOST + "/DCIM/100MEDIA/GONE0001.JPG", photo));
        Recorder recorder = new Recorder();
        Downloader.getInstance(app).createDownloadTask(urls, recorder);
        await("the photo completed", () -> !recorder.completed.isEmpty(), 20000);
        // completed.get(0) must be the photo, so neither of the two earlier entries may be
        // reported through downloadCompleted.
        assertEquals(photo, recorder.completed.get(0).getPreviewUrl());
        assertEquals(100, away.length());
        assertEquals(100, gone.length());
    }

    /**
     * A server on loopback that answers every request with the whole body and no length, as one
     * that ignores Range does; the Range headers it gets go to ranges. Returns its port.
     */
    private static int wholeFileServer(byte[] body, List<String> ranges) throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 8. Binding to CameraStub.HOST
        // lets URLs built on that host reach this server.
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getByName(CameraStub.HOST));
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads header lines up to the blank line that ends them.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        // substring(6) drops "Range:", so "Range: bytes=0-" is recorded as
                        // "bytes=0-". The header name match is case-sensitive.
                        if (line.startsWith("Range:")) ranges.add(line.substring(6).trim());
                    }
                    // No Content-Length is sent; the end of the body is marked only by the socket
                    // closing when the try block ends.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    s.getOutputStream().write(body);
                } catch (Exception e) {
                    // Any exception, including a null line when a client closes before the blank
                    // line, ends the accept loop and so the server.
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM running after the tests.
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /**
     * A relay on loopback to the camera stand-in that passes its answers on 4 KB at a time, so a
     * download lasts long enough to be paused. Returns its port.
     */
    private static int slowRelay() throws Exception {
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getByName(CameraStub.HOST));
        // If no new connection comes within 60 s, accept throws, and the try-with-resources below
        // closes the server socket.
        server.setSoTimeout(60000);
        Thread accept = new Thread(() -> {
            try (ServerSocket s = server) {
                // At most 8 connections are relayed; then the loop ends and the server socket is
                // closed.
                for (int i = 0; i < 8; i++) {
                    Socket phone = s.accept();
                    // Each incoming connection gets its own connection to the camera's HTTP port.
                    // Requests pass on without delay, while answers wait 60 ms after each chunk of
                    // up to 4096 bytes.
                    Socket cam = new Socket(CameraStub.HOST, CameraStub.HTTP_PORT);
                    pipe(phone, cam, 0);
                    pipe(cam, phone, 60);
                }
            } catch (Exception ignored) {
                // no more connections: the relay ends
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private static void pipe(Socket from, Socket to, long pauseMillis) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                // A source that sends nothing for 30 s makes read throw, which ends this
                // direction.
                from.setSoTimeout(30000);
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    out.flush();
                    Thread.sleep(pauseMillis);
                }
            } catch (Exception ignored) {
                // one side closed
            } finally {
                try {
                    // Closing both sockets when either direction ends also stops the opposite
                    // pipe, whose next read or write then throws.
                    from.close();
                    to.close();
                } catch (Exception ignored) {
                    // already closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
