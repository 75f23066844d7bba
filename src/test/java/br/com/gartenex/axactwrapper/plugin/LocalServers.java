/*
 * Runs an HTTP server and a UDP echo socket on loopback, on ports the system picks, and writes
 * their addresses into the client's data model. The constructor starts both; configureDataModel
 * must run after the client has begun making its data model; close stops both, which also ends the
 * echo thread.
 */
package br.com.gartenex.axactwrapper.plugin;

import com.cydalor.axact.AXACT;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The speed-test servers on 127.0.0.1 (HTTP download and upload, UDP echo), and the ACS's part:
 * pointing the client's data model at them.
 */
public class LocalServers implements AutoCloseable {

    /**
     * 1 << 20 = 1048576 bytes, used both as the download body length and as the upload
     * TestFileLength.
     */
    private static final int FILE_LENGTH = 1 << 20;

    private final HttpServer http;
    private final DatagramSocket echo;

    public LocalServers() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, which getAddress() returns later.
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/download", exchange -> {
            // The length is declared up front, then that many zero bytes are written.
            exchange.sendResponseHeaders(200, FILE_LENGTH);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[FILE_LENGTH]);
            }
        });
        http.createContext("/upload", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // 204 with length -1 sends no response body; the request body is read in full first so
            // the upload completes.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        echo = new DatagramSocket(0, loopback);
        Thread echoLoop = new Thread(() -> {
            // A 64-byte buffer, so a longer datagram is cut to 64 bytes and echoed that way.
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            try {
                while (true) {
                    // receive shrinks the length to what arrived, so it is reset each time;
                    // otherwise a short datagram would cap the next one.
                    packet.setLength(64);
                    echo.receive(packet);
                    echo.send(packet);
                }
            } catch (IOException closed) {
                // close() ends the loop.
            }
        });
        // A daemon thread does not keep the JVM alive if close is never called.
        echoLoop.setDaemon(true);
        echoLoop.start();
    }

    /** Waits for the client's session to make its data model, then points the three tests here. */
    public void configureDataModel() throws InterruptedException {
        String download = "Device.IP.Diagnostics.DownloadDiagnostics.";
        // Polls every 10 ms, up to 500 times (about 5 seconds), until DownloadURL exists; after
        // that it writes the values anyway.
        for (int i = 0; i < 500 && AXACT.getObjectParameterValue(download, "DownloadURL") == null; i++) {
            Thread.sleep(10);
        }
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        AXACT.setObjectParameterValue(download, "DownloadURL", base + "/download");
        AXACT.setObjectParameterValue("Device.IP.Diagnostics.UploadDiagnostics.", "UploadURL", base + "/upload");
        AXACT.setObjectParameterValue("Device.IP.Diagnostics.UploadDiagnostics.", "TestFileLength", String.valueOf(FILE_LENGTH));
        String udpEcho = "Device.IP.Diagnostics.UDPEchoDiagnostics.";
        AXACT.setObjectParameterValue(udpEcho, "Host", "127.0.0.1");
        AXACT.setObjectParameterValue(udpEcho, "Port", String.valueOf(echo.getLocalPort()));
        AXACT.setObjectParameterValue(udpEcho, "NumberOfRepetitions", "4");
    }

    @Override
    public void close() {
        http.stop(0);
        echo.close();
    }
}
