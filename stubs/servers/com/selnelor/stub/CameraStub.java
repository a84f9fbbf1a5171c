/*
 * Stand-in for the gimbal's camera (a HiSilicon-based action camera), which the app drives over its
 * Wi-Fi. It listens on 127.0.0.1 only and keeps its own state, so what is set is read back:
 * - HTTP port 80: the CGI commands under /cgi-bin/hi3510/ that com.selnelor.cameralib sends, answered
 *   one `var key="value";` line per value; the camera's files as http://<ip>/<name> (Range, HEAD,
 *   names matched case-insensitively); the raw setwifi/reset requests; POST /sd (UpgradeDevice).
 * - TCP port 8080: firmware upload as UpdateManager sends it (72-byte header, one-byte answer,
 *   MD5 as hex, the file until the phone closes); the MD5 is checked.
 * - Pushes: on a mode or recording change it connects to 127.0.0.1:5678 (MessageService) and sends
 *   {"mode","state","event","pasttime"} as JSON.
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.selnelor.stub.CameraStub
 */
package com.selnelor.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Start binds both loopback ports, closing the first if the second fails, and gives each an
 * acceptor thread that hands connections to a pool of daemon workers, one request per connection
 * with a 30 s read timeout. readRequest parses HTTP and handle dispatches it: POST /sd appends
 * upload data, CGI names run under the instance lock, other paths are served as media files, and a
 * runtime error becomes a 500. All mutable state is guarded by this, including the delayed-photo
 * timer task; pushes leave on a worker thread and are counted only once written.
 */
public class CameraStub {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 80;
    public static final int UPLOAD_PORT = 8080;
    public static final int PUSH_PORT = 5678;
    public static final String CGI = "/cgi-bin/hi3510/";
    public static final String DIR = "DCIM/100MEDIA/";
    /** sdstate/total/used as the camera reports them; remain is seconds of video left. */
    public static final int SD_TOTAL_MB = 29810;
    public static final int SD_BASE_USED_MB = 1024;
    public static final String STATE_IDLE = "0";
    public static final String STATE_RECORDING = "20";

    private static final String[] MODES = {"SING_PHOTO", "DLAY_PHOTO", "NORM_REC", "SLOW_REC", "LPSE_REC"};
    private static final String[] MODE_NAMES = {"Normal Photo", "Timing Photo", "Normal Video", "Slow Motion", "Timelapse Video"};
    private static final String ISO = "Auto,100,200,400,800,1600";
    private static final String EV = "+2.0,+1.5,+1.0,+0.5,0.0,-0.5,-1.0,-1.5,-2.0";
    private static final String SHUTTER = "Auto,1/2000Sec,1/1000Sec,1/900Sec,1/800Sec,1/700Sec,1/600Sec,1/500Sec,1/400Sec,"
            + "1/300Sec,1/200Sec,1/100Sec,1/80Sec,1/60Sec,1/40Sec,1/20Sec,1/10Sec,1/8Sec,1/4Sec,1/2Sec,1Sec,2Sec,4Sec,"
            + "8Sec,16Sec,24Sec,32Sec";
    private static final String WB = "Auto,Daylight,Cloudy,Tungsten,FLUOR_L,FLUOR_H";
    private static final String METRY = "Average,Centre";
    private static final String RESOLUTIONS = "720P30,1080P30,1080P60,2.7K30,4K30";
    /** Second-menu names (by mode display name) that are the same settings as work-mode parameters. */
    private static final Map<String, String> MENU_TO_TYPE = new LinkedHashMap<>();
    static {
        MENU_TO_TYPE.put("Meter Mode", "PROTUNE_METRY");
        MENU_TO_TYPE.put("AWB", "PROTUNE_WB");
    }

    private static CameraStub instance;

    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "camera-stub-conn");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-stub-timer");
        t.setDaemon(true);
        return t;
    });

    // ---- state (guarded by this) ----
    private String mode;
    private final Map<String, Map<String, String>> params = new TreeMap<>();
    private final Map<String, Map<String, String>> caps = new TreeMap<>();
    private final Map<String, String> comm = new TreeMap<>();
    private final Map<String, String> commCaps = new TreeMap<>();
    private String duration;
    private String antiFlash;
    private final List<String> clients = new ArrayList<>();
    private long clockOffset;
    private String systemTime;
    private boolean recording;
    private long recordStart;
    private String event = "0";
    private ScheduledFuture<?> timerPhoto;
    private int capacity = 80;
    private boolean charging;
    private boolean sdPresent = true;
    private int extraUsedMb;
    private String wifiSsid;
    private String wifiKey;
    private String softVersion;
    private final List<MediaFile> files = new ArrayList<>();
    private int fileNumber;
    private final Map<String, ByteArrayOutputStream> sdUploads = new TreeMap<>();
    private String uploadName;
    private long uploadBytes = -1;
    private boolean uploadOk;
    private int pushes;

    /** A photo or video with its companions (.THM thumbnail, .LRV low-resolution video). */
    static final class MediaFile {
        final String name;
        final long created;
        final int seconds;
        final Map<String, byte[]> parts = new LinkedHashMap<>();

        MediaFile(String name, long created, int seconds) {
            this.name = name;
            this.created = created;
            this.seconds = seconds;
        }
    }

    /** Starts listening once per JVM (class loader); later calls return the running instance. */
    public static synchronized CameraStub start() throws IOException {
        if (instance == null) {
            CameraStub stub = new CameraStub();
            ServerSocket http = bind(HTTP_PORT);
            ServerSocket upload;
            try {
                upload = bind(UPLOAD_PORT);
            } catch (IOException e) {
                http.close();
                throw e;
            }
            stub.acceptOn(http, stub::serveHttp, "camera-stub-http");
            stub.acceptOn(upload, stub::serveUpload, "camera-stub-upload");
            instance = stub;
        }
        return instance;
    }

    /** Runs the stand-in for the given seconds (default 3600). */
    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 3600;
        start();
        System.out.println("Camera stand-in on " + HOST + ":" + HTTP_PORT + " (HTTP) and :" + UPLOAD_PORT
                + " (firmware upload), pushing to :" + PUSH_PORT + ", for " + seconds + " s");
        Thread.sleep(seconds * 1000L);
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getByName(HOST), port), 16);
        } catch (BindException e) {
            server.close();
            throw new IOException("port " + port + " is taken by another program", e);
        }
        return server;
    }

    private interface Handler {
        void serve(Socket socket) throws Exception;
    }

    private void acceptOn(ServerSocket server, Handler handler, String name) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    workers.execute(() -> {
                        try (Socket socket = s) {
                            socket.setSoTimeout(30000);
                            handler.serve(socket);
                        } catch (Exception ignored) {
                            // the phone went away mid-request: nothing to answer
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private CameraStub() {
        reset();
    }

    /** Back to the factory state with the initial files (two photos, two videos) and no pending work. */
    public synchronized void reset() {
        restoreSettings();
        clients.clear();
        clockOffset = 0;
        systemTime = null;
        recording = false;
        event = "0";
        if (timerPhoto != null) {
            timerPhoto.cancel(false);
            timerPhoto = null;
        }
        capacity = 80;
        charging = false;
        sdPresent = true;
        extraUsedMb = 0;
        softVersion = "1.0.3";
        files.clear();
        fileNumber = 0;
        long t0 = 1714557600000L; // 2024-05-01 10:00 UTC
        addPhoto("SING", t0);
        addVideo("NORM", t0 + 60_000L, 5);
        addPhoto("SING", t0 + 120_000L);
        addVideo("NORM", t0 + 180_000L, 12);
        sdUploads.clear();
        uploadName = null;
        uploadBytes = -1;
        uploadOk = false;
    }

    /** Settings only (what reset.cgi restores): modes, parameters, menus, Wi-Fi. */
    private void restoreSettings() {
        mode = "SING_PHOTO";
        params.clear();
        caps.clear();
        for (String m : MODES) {
            boolean photo = m.endsWith("PHOTO");
            put(m, "PROTUNE_ISO", ISO, "Auto");
            put(m, "PROTUNE_EXP_EV", EV, "0.0");
            put(m, "PROTUNE_EXP_TIME", SHUTTER, "Auto");
            put(m, "PROTUNE_WB", WB, "Auto");
            put(m, "PROTUNE_METRY", METRY, "Centre");
            if (photo) {
                put(m, "MEDIAMODE", "16:9,4:3,3:2", "16:9");
                put(m, "PHOTO_SCENE", "Normal,HDR", "Normal");
                put(m, "PHOTO_OUTPUT_FMT", "JPG,JPG+DNG", "JPG");
            } else {
                put(m, "MEDIAMODE", m.equals("SLOW_REC") ? "1080P 2X,720P 4X" : RESOLUTIONS,
                        m.equals("SLOW_REC") ? "1080P 2X" : "1080P30");
                put(m, "ENC_PAYLOAD_TYPE", "H264,H265", "H264");
                put(m, "AUDIO", "0,1", "1");
                put(m, "DIS", "0,1", "0");
                put(m, "LDC", "0,1", "1");
                put(m, "TIME_OSD", "0,1", "0");
            }
        }
        put("DLAY_PHOTO", "DELAY_TIME", "3Sec,5Sec,10Sec", "3Sec");
        put("LPSE_REC", "LAPSE_INTERVAL", "1Sec,2Sec,5Sec,10Sec,30Sec,60Sec", "1Sec");
        comm.clear();
        commCaps.clear();
        putComm("SYS_DORMANT", "OFF,1MIN,3MIN,5MIN", "3MIN");
        putComm("POWERON_ACTION", "IDLE,REC", "IDLE");
        putComm("SCREEN_DORMANT", "OFF,30SEC,1MIN,3MIN", "1MIN");
        putComm("SCREEN_BRIGHTNESS", "0-100", "80");
        duration = "1H";
        antiFlash = "50Hz";
        wifiSsid = "himc_PocketCam";
        wifiKey = "1234567890";
    }

    private void put(String m, String type, String cap, String value) {
        caps.computeIfAbsent(m, k -> new TreeMap<>()).put(type, cap);
        params.computeIfAbsent(m, k -> new TreeMap<>()).put(type, value);
    }

    private void putComm(String type, String cap, String value) {
        commCaps.put(type, cap);
        comm.put(type, value);
    }

    // ---- what tests may look at or set ----

    public synchronized String mode() { return mode; }
    public synchronized boolean recording() { return recording; }
    public synchronized List<String> clients() { return new ArrayList<>(clients); }
    /** The last time set with setsystime.cgi, as yyyyMMddHHmmss, or null. */
    public synchronized String systemTime() { return systemTime; }
    public synchronized String param(String workMode, String type) {
        Map<String, String> p = workMode == null ? null : params.get(workMode);
        return p == null || type == null ? null : p.get(type);
    }
    public synchronized String wifiSsid() { return wifiSsid; }
    public synchronized String wifiKey() { return wifiKey; }
    public synchronized List<String> fileNames() {
        List<String> names = new ArrayList<>();
        for (MediaFile f : files) names.add(f.name);
        return names;
    }
    /** The bytes served for a file or companion name (case-insensitive), or null. */
    public synchronized byte[] fileBytes(String name) {
        for (MediaFile f : files) {
            for (Map.Entry<String, byte[]> e : f.parts.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue().clone();
            }
        }
        return null;
    }
    public synchronized String softVersion() { return softVersion; }
    public synchronized void setSoftVersion(String version) { softVersion = version; }
    public synchronized void setBattery(int percent, boolean isCharging) { capacity = percent; charging = isCharging; }
    public synchronized void setSdCard(boolean present) { sdPresent = present; }
    /** Name, byte count and MD5 check of the last firmware upload on port 8080 (bytes -1: none yet). */
    public synchronized String uploadName() { return uploadName; }
    public synchronized long uploadBytes() { return uploadBytes; }
    public synchronized boolean uploadOk() { return uploadOk; }
    /** The bytes received so far with POST /sd for a file name, or null. */
    public synchronized byte[] sdUpload(String name) {
        ByteArrayOutputStream b = sdUploads.get(name);
        return b == null ? null : b.toByteArray();
    }
    public synchronized int pushes() { return pushes; }

    // ---- files ----

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Named as the camera names its files: the capture mode's tag (SING, DLAY...) and a number. */
    private void addPhoto(String tag, long created) {
        String base = DIR + String.format(Locale.ROOT, "%s%04d", tag, ++fileNumber);
        MediaFile f = new MediaFile(base + ".JPG", created, 0);
        f.parts.put(base + ".JPG", jpeg(64, 48, fileNumber));
        f.parts.put(base + ".THM", jpeg(16, 12, fileNumber));
        files.add(f);
    }

    private void addVideo(String tag, long created, int seconds) {
        String base = DIR + String.format(Locale.ROOT, "%s%04d", tag, ++fileNumber);
        MediaFile f = new MediaFile(base + ".MP4", created, seconds);
        f.parts.put(base + ".MP4", mp4(96 * 1024, fileNumber));
        f.parts.put(base + ".LRV", mp4(24 * 1024, fileNumber + 100));
        f.parts.put(base + ".THM", jpeg(16, 12, fileNumber));
        files.add(f);
    }

    /** A small real JPEG: a solid colour that differs per file number. */
    private static byte[] jpeg(int w, int h, int n) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((n * 70) % 256, (n * 130) % 256, (n * 200) % 256));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An ftyp box followed by an mdat box of patterned bytes, size bytes in all. */
    private static byte[] mp4(int size, int seed) {
        byte[] b = new byte[size];
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, b, 0, ftyp.length);
        int mdat = size - ftyp.length;
        b[24] = (byte) (mdat >>> 24);
        b[25] = (byte) (mdat >>> 16);
        b[26] = (byte) (mdat >>> 8);
        b[27] = (byte) mdat;
        b[28] = 'm'; b[29] = 'd'; b[30] = 'a'; b[31] = 't';
        for (int i = 32; i < size; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    private MediaFile findFile(String name) {
        for (MediaFile f : files) {
            for (String part : f.parts.keySet()) {
                if (part.equalsIgnoreCase(name)) return f;
            }
        }
        return null;
    }

    private int usedMb() {
        long bytes = 0;
        for (MediaFile f : files) for (byte[] b : f.parts.values()) bytes += b.length;
        return SD_BASE_USED_MB + extraUsedMb + (int) (bytes / (1024 * 1024));
    }

    // ---- HTTP on port 80 ----

    private static final class Request {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
    }

    private static final class Reply {
        int status = 200;
        String contentType = "text/plain";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
        boolean head;

        static Reply status(int status) {
            Reply r = new Reply();
            r.status = status;
            r.body = ("var result=\"" + status + "\";\r\n").getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    /** Reads one line ending in LF (CR dropped); null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (line.size() > 16384) throw new IOException("line too long");
            line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        String s = line.toString("ISO-8859-1");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static Request readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty()) return null;
        String[] parts = first.split(" ");
        if (parts.length < 2) return null;
        Request req = new Request();
        req.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        int q = target.indexOf('?');
        req.path = decode(q >= 0 ? target.substring(0, q) : target);
        if (q >= 0) {
            for (String item : target.substring(q + 1).split("&")) {
                if (item.isEmpty()) continue;
                int eq = item.indexOf('=');
                String key = eq >= 0 ? item.substring(0, eq) : item;
                if (key.startsWith("-")) key = key.substring(1);
                req.query.put(decode(key), eq >= 0 ? decode(item.substring(eq + 1)) : "");
            }
        }
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) req.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String length = req.headers.get("Content-Length");
        if (length != null) {
            int n = Integer.parseInt(length.trim());
            if (n < 0 || n > 64 * 1024 * 1024) throw new IOException("body too large");
            req.body = new byte[n];
            new DataInputStream(in).readFully(req.body);
        }
        return req;
    }

    /** Percent-decoding only: a '+' in a query stays a '+' (EV values such as +1.0). */
    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private void serveHttp(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        Request req = readRequest(in);
        if (req == null) return;
        Reply reply;
        try {
            reply = handle(req);
        } catch (RuntimeException e) {
            reply = Reply.status(500);
        }
        reply.head = "HEAD".equals(req.method);
        write(socket.getOutputStream(), reply);
    }

    private static void write(OutputStream out, Reply r) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        sb.append("Content-Type: ").append(r.contentType).append("\r\n");
        sb.append("Content-Length: ").append(r.body.length).append("\r\n");
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!r.head) out.write(r.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 416: return "Range Not Satisfiable";
            case 503: return "Service Unavailable";
            default: return "Error";
        }
    }

    private static Reply vars(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append("var ").append(keyValues[i]).append("=\"").append(keyValues[i + 1]).append("\";\r\n");
        }
        Reply r = new Reply();
        r.body = sb.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply list(String key, List<String> values) {
        String[] kv = new String[values.size() * 2];
        for (int i = 0; i < values.size(); i++) {
            kv[2 * i] = key + i;
            kv[2 * i + 1] = values.get(i);
        }
        return vars(kv);
    }

    private Reply handle(Request req) {
        if ("POST".equals(req.method) && req.path.equals("/sd")) {
            return sdUpload(req);
        }
        if (!"GET".equals(req.method) && !"HEAD".equals(req.method)) return Reply.status(400);
        if (req.path.startsWith(CGI)) {
            synchronized (this) {
                return cgi(req.path.substring(CGI.length()), req.query);
            }
        }
        return serveFile(req);
    }

    private Reply cgi(String name, Map<String, String> q) {
        switch (name) {
            case "client.cgi": {
                String op = q.get("operation");
                String ip = q.containsKey("ip") ? q.get("ip") : "";
                if ("register".equals(op)) {
                    if (!clients.contains(ip)) clients.add(ip);
                } else if ("unregister".equals(op)) {
                    clients.remove(ip);
                } else {
                    return Reply.status(400);
                }
                return vars("result", "0");
            }
            case "setsystime.cgi": {
                String time = q.get("time");
                if (time == null || !time.matches("\\d{14}")) return Reply.status(400);
                try {
                    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
                    f.setLenient(false);
                    clockOffset = f.parse(time).getTime() - System.currentTimeMillis();
                } catch (java.text.ParseException e) {
                    return Reply.status(400);
                }
                systemTime = time;
                return vars("result", "0");
            }
            case "getdeviceattr.cgi":
                return vars("name", "Hi3556V200-P6A-imx458", "softversion", softVersion,
                        "hardversion", "P6A_HW1.0", "type", "SPORT_CAMERA");
            case "getbatterycapacity.cgi":
                return vars("capacity", String.valueOf(capacity), "charge", charging ? "1" : "0", "ac", charging ? "1" : "0");
            case "getsdstate.cgi": {
                if (!sdPresent) return vars("sdstate", "0", "total", "0 MB", "used", "0 MB", "remain", "0");
                int used = usedMb();
                return vars("sdstate", "SDOK", "total", SD_TOTAL_MB + " MB", "used", used + " MB",
                        "remain", String.valueOf((SD_TOTAL_MB - used) / 2));
            }
            case "sdcommand.cgi": {
                if (!q.containsKey("format")) return Reply.status(400);
                if (!sdPresent || recording) return vars("sdstatus", "0");
                files.clear();
                extraUsedMb = 0;
                return vars("sdstatus", "1");
            }
            case "getwifi.cgi":
                return vars("wifienable", "1", "wifissid", wifiSsid, "wifikey", wifiKey,
                        "wifisecret", "1", "wifichannel", "6", "wifilinks", String.valueOf(Math.max(1, clients.size())));
            case "setwifi.cgi":
                if (q.containsKey("wifissid")) wifiSsid = q.get("wifissid");
                if (q.containsKey("wifikey")) wifiKey = q.get("wifikey");
                return vars("result", "0");
            case "reset.cgi":
                if (recording) return Reply.status(409);
                restoreSettings();
                return vars("result", "0");
            case "getworkmode.cgi":
                return vars("workmode", mode);
            case "getcurworkmode.cgi":
                return vars("workmode", displayName(mode));
            case "getallworkmode.cgi":
                return list("workmode", Arrays.asList(MODE_NAMES));
            case "setworkmode.cgi": {
                String m = q.get("workmode");
                if (indexOf(MODES, m) < 0) return Reply.status(400);
                if (recording) return Reply.status(409);
                if (!m.equals(mode)) {
                    mode = m;
                    cancelTimerPhoto();
                    push();
                }
                return vars("result", "0");
            }
            case "getworkmodeparam.cgi": {
                String value = param(q.get("workmode"), q.get("type"));
                if (value == null) return Reply.status(404);
                if ("MEDIAMODE".equals(q.get("type"))) {
                    return vars("value", value, "DisSupport", "NORM_REC".equals(q.get("workmode")) ? "TRUE" : "FALSE");
                }
                return vars("value", value);
            }
            case "getworkmodeparamcapability.cgi": {
                Map<String, String> c = caps.get(q.get("workmode"));
                String cap = c == null ? null : c.get(q.get("type"));
                return cap == null ? Reply.status(404) : vars("capability", cap);
            }
            case "setworkmodeparam.cgi": {
                String m = q.get("workmode");
                String type = q.get("type");
                Map<String, String> c = caps.get(m);
                String cap = c == null ? null : c.get(type);
                if (cap == null) return Reply.status(404);
                if (!allowed(cap, q.get("value"))) return Reply.status(400);
                if (recording && m.equals(mode)) return Reply.status(409);
                params.get(m).put(type, q.get("value"));
                return vars("result", "0");
            }
            case "getcommparam.cgi": {
                String v = comm.get(q.get("type"));
                return v == null ? Reply.status(404) : vars("value", v);
            }
            case "getcommparamcapability.cgi": {
                String c = commCaps.get(q.get("type"));
                return c == null ? Reply.status(404) : vars("capability", c);
            }
            case "setcommparam.cgi": {
                String c = commCaps.get(q.get("type"));
                if (c == null) return Reply.status(404);
                if (!allowed(c, q.get("value"))) return Reply.status(400);
                comm.put(q.get("type"), q.get("value"));
                return vars("result", "0");
            }
            case "getprimarymenuitem.cgi": {
                String m = q.get("workmode");
                if ("System".equals(m)) return list("item", Arrays.asList("Anti-flash"));
                if (indexOf(MODE_NAMES, m) < 0) return Reply.status(404);
                List<String> items = new ArrayList<>(MENU_TO_TYPE.keySet());
                if ("Timelapse Video".equals(m)) items.add("duration");
                return list("item", items);
            }
            case "getsecondmenuitem.cgi": {
                String[] item = menuItem(q.get("workmode"), q.get("name"));
                return item == null ? Reply.status(404) : vars("capability", item[0], "value", item[1]);
            }
            case "setcurparameter.cgi": {
                String[] item = menuItem(q.get("workmode"), q.get("name"));
                if (item == null) return Reply.status(404);
                String value = q.get("value");
                if (!allowed(item[0], value)) return Reply.status(400);
                String m = q.get("workmode");
                String menu = q.get("name");
                if ("System".equals(m)) antiFlash = value;
                else if ("duration".equals(menu)) duration = value;
                else params.get(MODES[indexOf(MODE_NAMES, m)]).put(MENU_TO_TYPE.get(menu), value);
                return vars("result", "0");
            }
            case "getworkstate.cgi":
                return vars("workmode", mode, "running", String.valueOf(recording), "time", pastSeconds());
            case "getcurallinfo.cgi":
                return vars("mode", displayName(mode), "state", recording ? STATE_RECORDING : STATE_IDLE,
                        "event", event, "pasttime", pastSeconds());
            case "command.cgi":
                return command(q.get("cmd"));
            case "getfilecount.cgi":
                return vars("count", String.valueOf(files.size()));
            case "getfilelist.cgi": {
                int start, end;
                try {
                    start = Integer.parseInt(q.get("start"));
                    end = Integer.parseInt(q.get("end"));
                } catch (RuntimeException e) {
                    return Reply.status(400);
                }
                List<String> names = new ArrayList<>();
                for (int i = Math.max(0, start); i <= end && i < files.size(); i++) names.add(files.get(i).name);
                return list("name", names);
            }
            case "getfileinfo.cgi":
            case "getverbosefileinfo.cgi":
            case "getvideoverbosefileinfo.cgi": {
                MediaFile f = findFile(q.get("name"));
                if (f == null) return Reply.status(404);
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT);
                return vars("name", f.name, "size", String.valueOf(f.parts.get(f.name).length),
                        "create", fmt.format(new Date(f.created)), "time", String.valueOf(f.seconds));
            }
            case "deletefile.cgi": {
                MediaFile f = findFile(q.get("name"));
                if (f == null) return Reply.status(404);
                files.remove(f);
                return vars("result", "0");
            }
            case "checkupgradepktinfo.cgi": {
                String len = q.get("pktlen");
                if (len == null || !len.matches("\\d+")) return Reply.status(400);
                boolean room = sdPresent && Long.parseLong(len) / (1024 * 1024) < SD_TOTAL_MB - usedMb();
                return vars("model", String.valueOf(q.get("model")), "softversion", softVersion,
                        "upgrade", room ? "1" : "0");
            }
            default:
                return Reply.status(404);
        }
    }

    private String[] menuItem(String displayMode, String name) {
        if (name == null) return null;
        if ("System".equals(displayMode)) return "Anti-flash".equals(name) ? new String[]{"50Hz,60Hz", antiFlash} : null;
        int i = indexOf(MODE_NAMES, displayMode);
        if (i < 0) return null;
        if ("duration".equals(name)) {
            return "LPSE_REC".equals(MODES[i]) ? new String[]{"OFF,5Min,10Min,20Min,30Min,1H,2H,3H,5H", duration} : null;
        }
        String type = MENU_TO_TYPE.get(name);
        if (type == null) return null;
        return new String[]{caps.get(MODES[i]).get(type), params.get(MODES[i]).get(type)};
    }

    private static boolean allowed(String cap, String value) {
        if (value == null) return false;
        Matcher range = Pattern.compile("(\\d+)-(\\d+)").matcher(cap);
        if (range.matches()) {
            if (!value.matches("\\d{1,9}")) return false;
            int v = Integer.parseInt(value);
            return v >= Integer.parseInt(range.group(1)) && v <= Integer.parseInt(range.group(2));
        }
        return Arrays.asList(cap.split(",")).contains(value);
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) if (a[i].equals(s)) return i;
        return -1;
    }

    private static String displayName(String m) {
        int i = indexOf(MODES, m);
        return i < 0 ? m : MODE_NAMES[i];
    }

    private String pastSeconds() {
        return recording ? String.valueOf((System.currentTimeMillis() - recordStart) / 1000) : "0";
    }

    /** Capture commands: 2 photo, 6/7 timer photo start/stop, 9 stop photo, 10/11, 18/19, 14/15 record start/stop. */
    private Reply command(String cmdText) {
        int cmd;
        try {
            cmd = Integer.parseInt(cmdText);
        } catch (RuntimeException e) {
            return Reply.status(400);
        }
        switch (cmd) {
            case 2:
                if (!"SING_PHOTO".equals(mode)) return Reply.status(409);
                if (!sdPresent) return Reply.status(503);
                addPhoto("SING", now());
                event = "2";
                return vars("result", "0");
            case 6: {
                if (!"DLAY_PHOTO".equals(mode) || timerPhoto != null) return Reply.status(409);
                if (!sdPresent) return Reply.status(503);
                String delay = param("DLAY_PHOTO", "DELAY_TIME");
                int seconds = Integer.parseInt(delay.replace("Sec", ""));
                timerPhoto = timer.schedule(() -> {
                    synchronized (CameraStub.this) {
                        timerPhoto = null;
                        addPhoto("DLAY", now());
                        event = "6";
                    }
                }, seconds, TimeUnit.SECONDS);
                event = "6";
                return vars("result", "0");
            }
            case 7:
            case 9:
                cancelTimerPhoto();
                return vars("result", "0");
            case 10:
                return startRecord("NORM_REC", cmd);
            case 18:
                return startRecord("SLOW_REC", cmd);
            case 14:
                return startRecord("LPSE_REC", cmd);
            case 11:
            case 19:
            case 15: {
                if (!recording) return Reply.status(409);
                int seconds = (int) Math.max(1, (System.currentTimeMillis() - recordStart) / 1000);
                recording = false;
                addVideo(mode.substring(0, 4), now() - seconds * 1000L, seconds);
                event = String.valueOf(cmd);
                push();
                return vars("result", "0");
            }
            default:
                return Reply.status(400);
        }
    }

    private Reply startRecord(String needed, int cmd) {
        if (!needed.equals(mode) || recording) return Reply.status(409);
        if (!sdPresent) return Reply.status(503);
        recording = true;
        recordStart = System.currentTimeMillis();
        event = String.valueOf(cmd);
        push();
        return vars("result", "0");
    }

    private void cancelTimerPhoto() {
        if (timerPhoto != null) {
            timerPhoto.cancel(false);
            timerPhoto = null;
        }
    }

    /** Sends the current work state to the phone's MessageService; no listener, no push. */
    private void push() {
        final String json = "{\"mode\":\"" + displayName(mode) + "\",\"state\":\"" + (recording ? STATE_RECORDING : STATE_IDLE)
                + "\",\"event\":\"" + event + "\",\"pasttime\":\"" + pastSeconds() + "\"}";
        workers.execute(() -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(HOST, PUSH_PORT), 1000);
                s.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
                synchronized (CameraStub.this) {
                    pushes++;
                }
            } catch (IOException ignored) {
                // the phone is not listening
            }
        });
    }

    private Reply serveFile(Request req) {
        String name = req.path.startsWith("/") ? req.path.substring(1) : req.path;
        byte[] data = fileBytes(name);
        if (data == null) return Reply.status(404);
        Reply r = new Reply();
        r.contentType = name.toUpperCase(Locale.ROOT).matches(".*\\.(JPG|THM)") ? "image/jpeg" : "video/mp4";
        r.headers.put("Accept-Ranges", "bytes");
        String range = req.headers.get("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            r.body = data; // no Range, or one that is not well formed: the whole file
            return r;
        }
        long size = data.length;
        long from, to;
        if (m.group(1).isEmpty()) { // suffix: the last n bytes
            long n = Long.parseLong(m.group(2));
            from = Math.max(0, size - n);
            to = size - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
        }
        if (from >= size || from > to) {
            Reply bad = Reply.status(416);
            bad.headers.put("Content-Range", "bytes */" + size);
            return bad;
        }
        r.status = 206;
        r.body = Arrays.copyOfRange(data, (int) from, (int) to + 1);
        r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + size);
        return r;
    }

    /** One block of UpgradeDevice's multipart POST /sd: the file part is appended to what came before. */
    private Reply sdUpload(Request req) {
        String type = req.headers.get("Content-Type");
        Matcher b = type == null ? null : Pattern.compile("boundary=(\\S+)").matcher(type);
        if (b == null || !b.find()) return Reply.status(400);
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        int partStart = body.indexOf(delimiter);
        int headerEnd = body.indexOf("\r\n\r\n", partStart);
        int partEnd = body.indexOf("\r\n" + delimiter + "--", headerEnd);
        if (partStart < 0 || headerEnd < 0 || partEnd < 0) return Reply.status(400);
        Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(body.substring(partStart, headerEnd));
        if (!fn.find()) return Reply.status(400);
        synchronized (this) {
            if (!sdPresent) return Reply.status(503);
            sdUploads.computeIfAbsent(fn.group(1), k -> new ByteArrayOutputStream())
                    .write(req.body, headerEnd + 4, partEnd - headerEnd - 4);
        }
        return vars("result", "0");
    }

    // ---- firmware upload on port 8080 ----

    private void serveUpload(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] header = new byte[72];
        in.readFully(header);
        int cmd = le32(header, 0);
        int nameLength = le32(header, 4);
        if (cmd != 2 || nameLength <= 0 || nameLength > 64) return;
        String name = new String(header, 8, nameLength, StandardCharsets.UTF_8);
        boolean sd;
        synchronized (this) {
            sd = sdPresent;
        }
        out.write(sd ? 0x00 : 0x03);
        out.flush();
        if (!sd) return;
        byte[] md5 = new byte[32];
        in.readFully(md5);
        MessageDigest digest = MessageDigest.getInstance("MD5");
        long count = 0;
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            digest.update(buf, 0, n);
            count += n;
            if (count > 256L * 1024 * 1024) return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte x : digest.digest()) hex.append(String.format("%02x", x & 0xff));
        boolean ok = hex.toString().equalsIgnoreCase(new String(md5, StandardCharsets.ISO_8859_1));
        synchronized (this) {
            uploadName = name;
            uploadBytes = count;
            uploadOk = ok;
            Matcher v = Pattern.compile("JX01_(\\d+)\\.zip").matcher(name);
            if (ok && v.matches()) softVersion = "1.0." + v.group(1); // the camera runs the new firmware
        }
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
