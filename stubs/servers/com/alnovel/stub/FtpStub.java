/*
 * Stand-in for the firmware update server (FTP) that FtpDownloadUtils / UpdateManager reach at
 * 203.0.113.10. It runs Apache FtpServer (ftpserver-core) on 127.0.0.1 only, user ftp_user with the
 * password the app sends, serving a folder it writes itself: /firmware/P6A/releaseversion.cfg (JSON:
 * version, content; in GBK, as the app reads it) and the firmware JX01_<n>.zip, where n is the last
 * number of the version.
 * It records the REST offsets the client asks for, so a resumed download can be seen; it can refuse
 * logins, or cut each download after its first KiB (answering it as complete).
 * The app is pointed at it with -Dpocket.ftp.host=127.0.0.1 -Dpocket.ftp.port=2121 (start() sets both).
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.alnovel.stub.FtpStub
 */
package com.alnovel.stub;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FtpStub {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = Integer.getInteger("pocket.ftp.stub.port", 2121);
    public static final String USER = "ftp_user";
    public static final String PASSWORD = "<FTP_PASSWORD>";
    public static final String FIRMWARE_DIR = "firmware/P6A";
    public static final String CONFIG_NAME = "releaseversion.cfg";

    private static FtpStub instance;

    private final File root;
    private final File firmwareDir;
    private final List<Long> restOffsets = Collections.synchronizedList(new ArrayList<>());
    private String version;
    private volatile boolean refuseLogins;
    private volatile boolean cutDownloads;

    /** Starts the server once per JVM (release 1.0.7); later calls return the running instance. */
    public static synchronized FtpStub start() throws IOException {
        if (instance == null) {
            FtpStub stub = new FtpStub(Files.createTempDirectory("ftp-stub").toFile());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(stub.root)));
            stub.setRelease("1.0.7", "Better video stabilisation", "Faster Wi-Fi connection");
            try {
                stub.serve();
            } catch (FtpException e) {
                throw new IOException("FTP stand-in did not start on " + HOST + ":" + PORT, e);
            }
            instance = stub;
        }
        System.setProperty("pocket.ftp.host", HOST);
        System.setProperty("pocket.ftp.port", String.valueOf(PORT));
        return instance;
    }

    /** Runs the stand-in for the given seconds (default 3600). */
    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 3600;
        FtpStub stub = start();
        System.out.println("FTP update server stand-in on " + HOST + ":" + PORT + ", release " + stub.version()
                + ", serving " + stub.root + " for " + seconds + " s");
        Thread.sleep(seconds * 1000L);
        System.exit(0);
    }

    private FtpStub(File root) {
        this.root = root;
        this.firmwareDir = new File(root, FIRMWARE_DIR);
        //noinspection ResultOfMethodCallIgnored
        firmwareDir.mkdirs();
    }

    private void serve() throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(HOST);
        listenerFactory.setPort(PORT);
        serverFactory.addListener("default", listenerFactory.createListener());

        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        userManager.save(user);
        serverFactory.setUserManager(userManager);

        serverFactory.getFtplets().put("rest-recorder", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (refuseLogins && "PASS".equalsIgnoreCase(request.getCommand())) {
                    session.write(new DefaultFtpReply(530, "Login refused"));
                    return FtpletResult.SKIP;
                }
                if ("REST".equalsIgnoreCase(request.getCommand()) && request.hasArgument()) {
                    try {
                        restOffsets.add(Long.parseLong(request.getArgument().trim()));
                    } catch (NumberFormatException ignored) {
                        // the server answers the bad argument itself
                    }
                }
                return super.beforeCommand(session, request);
            }

            @Override
            public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (!cutDownloads) {
                    return super.onDownloadStart(session, request);
                }
                session.write(new DefaultFtpReply(150, "Opening data connection"));
                try {
                    session.getDataConnection().openConnection().transferToClient(session, new ByteArrayInputStream(new byte[1024]));
                } catch (Exception e) {
                    throw new IOException(e);
                } finally {
                    session.getDataConnection().closeDataConnection();
                }
                session.write(new DefaultFtpReply(226, "Transfer complete"));
                return FtpletResult.SKIP;
            }
        });
        FtpServer server = serverFactory.createServer();
        server.start();
    }

    /**
     * Publishes a release: writes releaseversion.cfg and JX01_<n>.zip (old zips are removed).
     */
    public synchronized void setRelease(String version, String... notes) throws IOException {
        File[] old = firmwareDir.listFiles((dir, name) -> name.startsWith("JX01_"));
        if (old != null) {
            for (File f : old) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        StringBuilder json = new StringBuilder("{\"version\":\"").append(version).append("\",\"content\":[");
        for (int i = 0; i < notes.length; i++) {
            json.append(i == 0 ? "" : ",").append('"').append(notes[i]).append('"');
        }
        json.append("]}");
        Files.write(new File(firmwareDir, CONFIG_NAME).toPath(), json.toString().getBytes(Charset.forName("GBK")));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(firmwareFile(version)))) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("firmware.bin"));
            byte[] image = new byte[48 * 1024];
            for (int i = 0; i < image.length; i++) {
                image[i] = (byte) (i * 31 + version.hashCode());
            }
            zip.write(image);
            zip.closeEntry();
        }
        this.version = version;
    }

    public synchronized String version() {
        return version;
    }

    /** The served firmware file of a version, e.g. 1.0.7 -> JX01_7.zip. */
    public File firmwareFile(String version) {
        return new File(firmwareDir, "JX01_" + version.substring(version.lastIndexOf('.') + 1) + ".zip");
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    public void refuseLogins(boolean refuse) {
        refuseLogins = refuse;
    }

    public void cutDownloads(boolean cut) {
        cutDownloads = cut;
    }

    /** REST offsets asked for since the last call. */
    public List<Long> takeRestOffsets() {
        synchronized (restOffsets) {
            List<Long> copy = new ArrayList<>(restOffsets);
            restOffsets.clear();
            return copy;
        }
    }
}
