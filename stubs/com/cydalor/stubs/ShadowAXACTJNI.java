/*
 * Keeps settings in a static map and the data model as XML text in a file, which
 * cwmpclientDispatch writes on its first run and the parameter methods reread and rewrite on each
 * call. Each diagnostics call only queues the test's object name. The dispatch loop on the
 * caller's thread takes one request per 50 ms poll and runs it, reporting through the listener
 * registered at that moment, until its stop flag is set. reset sets the old flag before replacing
 * it and the queue, so a loop left from an earlier test ends and cannot take later requests.
 */
package com.cydalor.stubs;

import com.cydalor.axact.AXACTEvents;
import com.cydalor.axact.AXACTJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for libaxact_shared, the maker's native CWMP client, and for the ACS that drives it:
 * a Robolectric shadow of AXACTJNI. It keeps the settings, the data model in
 * sysconf_path/cwmp/cwmp.xml, and runs the download, upload and UDP echo tests for real against the
 * servers that the data model names. The integrator-key check always refuses. It lies outside
 * com.cydalor.axact, which Robolectric instruments, so that its clock is the real one.
 */
@Implements(AXACTJNI.class)
public class ShadowAXACTJNI {

    private static final String DOWNLOAD = "Device.IP.Diagnostics.DownloadDiagnostics.";
    private static final String UPLOAD = "Device.IP.Diagnostics.UploadDiagnostics.";
    private static final String UDP_ECHO = "Device.IP.Diagnostics.UDPEchoDiagnostics.";
    private static final String PARAMETER = "<par><n>%s</n><v>%s</v><o>0</o><a>0</a></par>";
    private static final String DATA_MODEL = "<cwmp>\n"
            + "<obj><n>" + DOWNLOAD + "</n><a></a>\n"
            + "    " + String.format(PARAMETER, "DownloadURL", "") + "\n"
            + "</obj>\n"
            + "<obj><n>" + UPLOAD + "</n><a></a>\n"
            + "    " + String.format(PARAMETER, "UploadURL", "") + "\n"
            + "    " + String.format(PARAMETER, "TestFileLength", "0") + "\n"
            + "</obj>\n"
            + "<obj><n>" + UDP_ECHO + "</n><a></a>\n"
            + "    " + String.format(PARAMETER, "Host", "") + "\n"
            + "    " + String.format(PARAMETER, "Port", "0") + "\n"
            + "    " + String.format(PARAMETER, "NumberOfRepetitions", "1") + "\n"
            + "    " + String.format(PARAMETER, "Timeout", "1000") + "\n"
            + "</obj>\n"
            + "</cwmp>\n";

    private static volatile AXACTEvents events;
    private static final Map<String, String> config = new ConcurrentHashMap<>();
    private static BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private static AtomicBoolean stopped = new AtomicBoolean();

    @Resetter
    public static void reset() {
        stopped.set(true);
        stopped = new AtomicBoolean();
        requests = new LinkedBlockingQueue<>();
        events = null;
        config.clear();
    }

    @Implementation
    protected static void registerEventsListener(AXACTEvents cb) {
        events = cb;
    }

    @Implementation
    protected static void unregisterReceiver(AXACTEvents cb) {
        if (events == cb) events = null;
    }

    @Implementation
    protected static void cwmpclientInit() {
        // A client stopped before is ready again; the settings stay.
        if (stopped.get()) stopped = new AtomicBoolean();
    }

    @Implementation
    protected static int cwmpclientDispatch() {
        AtomicBoolean sessionStopped = stopped;
        BlockingQueue<String> sessionRequests = requests;
        File model = cwmpFile();
        try {
            if (!model.exists()) {
                model.getParentFile().mkdirs();
                Files.write(model.toPath(), DATA_MODEL.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return 1;
        }
        AXACTEvents cb = events;
        if (cb != null) {
            cb.operatingSystemCb();
            cb.mobileNetworkCb();
            cb.powerDescriptorCb();
            cb.memoryStatusCb();
            cb.processStatusCb();
        }
        try {
            while (!sessionStopped.get()) {
                String test = sessionRequests.poll(50, TimeUnit.MILLISECONDS);
                cb = events;
                if (test == null || cb == null) continue;
                if (test.equals(DOWNLOAD)) download(cb);
                else if (test.equals(UPLOAD)) upload(cb);
                else udpEcho(cb);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    @Implementation
    protected static void cwmpclientStop() {
        stopped.set(true);
    }

    @Implementation
    protected static String configGet(String key) {
        return config.get(key);
    }

    @Implementation
    protected static void configSet(String key, String value) {
        config.put(key, value == null ? "" : value);
    }

    @Implementation
    protected static void verify(String enc, String cert) {
        throw new SecurityException("integrator key refused");
    }

    @Implementation
    protected static synchronized String getObjectParameterValue(String objectName, String parameterName) {
        String text = readModel();
        int[] block = objectBlock(text, objectName);
        if (block == null) return null;
        Matcher m = parameterPattern(parameterName).matcher(text).region(block[0], block[1]);
        return m.find() ? m.group(1) : null;
    }

    @Implementation
    protected static synchronized int setObjectParameterValue(String objectName, String parameterName, String value) {
        String text = readModel();
        int[] block = objectBlock(text, objectName);
        if (block == null) return 1;
        String parameter = String.format(PARAMETER, parameterName, value);
        Matcher m = parameterPattern(parameterName).matcher(text).region(block[0], block[1]);
        if (m.find()) {
            text = text.substring(0, m.start()) + parameter + text.substring(m.end());
        } else {
            text = text.substring(0, block[0]) + "\n    " + parameter + text.substring(block[0]);
        }
        try {
            Files.write(cwmpFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }

    @Implementation
    protected static int downloadDiagnostics() {
        requests.add(DOWNLOAD);
        return 0;
    }

    @Implementation
    protected static int uploadDiagnostics() {
        requests.add(UPLOAD);
        return 0;
    }

    @Implementation
    protected static int udpEchoDiagnostics() {
        requests.add(UDP_ECHO);
        return 0;
    }

    @Implementation
    protected static int getNetworkIndex() {
        String index = config.get("networkindex");
        return index == null || index.isEmpty() ? 0 : Integer.parseInt(index);
    }

    private static File cwmpFile() {
        return new File(new File(config.getOrDefault("sysconf_path", "."), "cwmp"), "cwmp.xml");
    }

    private static String readModel() {
        try {
            return new String(Files.readAllBytes(cwmpFile().toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Start (after the opening) and end of an object's parameters, or null when it is unknown. */
    private static int[] objectBlock(String text, String objectName) {
        String opening = "<obj><n>" + objectName + "</n><a></a>";
        int start = text.indexOf(opening);
        if (start < 0) return null;
        start += opening.length();
        int end = text.indexOf("</obj>", start);
        return new int[] { start, end < 0 ? text.length() : end };
    }

    private static Pattern parameterPattern(String parameterName) {
        return Pattern.compile("<par><n>" + Pattern.quote(parameterName) + "</n><v>(.*?)</v><o>0</o><a>0</a></par>");
    }

    private static float mbps(long bytes, long startNanos) {
        return bytes * 8000f / Math.max(1, System.nanoTime() - startNanos);
    }

    private static void download(AXACTEvents cb) {
        cb.downloadConfigured();
        cb.diagnosticsResult(0);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getObjectParameterValue(DOWNLOAD, "DownloadURL")).openConnection();
            long length = connection.getContentLengthLong();
            long start = System.nanoTime();
            long received = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    received += n;
                    cb.inProgressDownloadResult(mbps(received, start));
                    if (length > 0 && received < length) cb.diagnosticsResult((int) (received * 100 / length));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Nothing measured: the test still ends below.
        }
        cb.diagnosticsResult(100);
    }

    private static void upload(AXACTEvents cb) {
        cb.uploadConfigured();
        cb.diagnosticsResult(0);
        try {
            long length = Long.parseLong(getObjectParameterValue(UPLOAD, "TestFileLength"));
            HttpURLConnection connection = (HttpURLConnection) new URL(getObjectParameterValue(UPLOAD, "UploadURL")).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setFixedLengthStreamingMode(length);
            long start = System.nanoTime();
            long sent = 0;
            byte[] buffer = new byte[16384];
            try (OutputStream out = connection.getOutputStream()) {
                while (sent < length) {
                    int n = (int) Math.min(buffer.length, length - sent);
                    out.write(buffer, 0, n);
                    sent += n;
                    cb.inProgressUploadResult(mbps(sent, start));
                    if (sent < length) cb.diagnosticsResult((int) (sent * 100 / length));
                }
            }
            connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            // Nothing measured: the test still ends below.
        }
        cb.diagnosticsResult(100);
    }

    private static void udpEcho(AXACTEvents cb) {
        cb.udpEchoConfigured();
        cb.diagnosticsResult(0);
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress host = InetAddress.getByName(getObjectParameterValue(UDP_ECHO, "Host"));
            int port = Integer.parseInt(getObjectParameterValue(UDP_ECHO, "Port"));
            int repetitions = Integer.parseInt(getObjectParameterValue(UDP_ECHO, "NumberOfRepetitions"));
            socket.setSoTimeout(Integer.parseInt(getObjectParameterValue(UDP_ECHO, "Timeout")));
            int answered = 0;
            long totalNanos = 0;
            for (int i = 1; i <= repetitions; i++) {
                byte[] sent = ("echo " + i).getBytes(StandardCharsets.UTF_8);
                DatagramPacket reply = new DatagramPacket(new byte[64], 64);
                long start = System.nanoTime();
                socket.send(new DatagramPacket(sent, sent.length, host, port));
                try {
                    socket.receive(reply);
                    if (new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).equals("echo " + i)) {
                        answered++;
                        totalNanos += System.nanoTime() - start;
                    }
                } catch (java.net.SocketTimeoutException e) {
                    // Lost.
                }
                if (i < repetitions) cb.diagnosticsResult(i * 100 / repetitions);
            }
            float average = answered == 0 ? 0 : totalNanos / 1e6f / answered;
            cb.udpEchoDiagnosticsResultEx(average, (repetitions - answered) * 100f / repetitions);
        } catch (IOException | RuntimeException e) {
            // Nothing measured: the test still ends below.
        }
        cb.diagnosticsResult(100);
    }
}
