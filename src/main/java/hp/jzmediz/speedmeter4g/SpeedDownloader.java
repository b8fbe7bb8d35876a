/*
 * Measures download throughput: several downloader threads pull data from a server and add the
 * bytes they receive to shared static counters, which SpeedStats turns into a rate. In mode 1,
 * runDownload() sends one command line over a socket and reads until the stream ends or a limit is
 * hit. In mode 0, it sends HTTP GET requests on port 80, reads each body, and reconnects when that
 * body is nearly finished. isWithinLimits() bounds every loop by the time since the last
 * SpeedStats was built and, optionally, by total bytes, while adjustLimits() can shorten the test
 * after a fast start. Speed comes either from the shared byte counter or from device receive
 * counters, as useTotalTraffic chooses, and shared counters are reset when instanceCount falls to
 * zero.
 */
package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class SpeedDownloader implements Runnable {

    /**
     * Holds no state of its own and reads and writes the outer class's statics.
     */
    public static class SpeedStats {
        /**
         * Marks the start of a measurement: startTime drives elapsed time and the limits, and
         * startBytes is the device counter baseline. Every runDownload() call builds one, so each
         * thread that starts resets these for all threads, while totalBytes and firstByteTime are
         * left alone.
         */
        public SpeedStats() {
            startTime = System.currentTimeMillis();
            startBytes = getRxBytes();
            speed = 0.0;
        }

        public static double getSpeed() {
            return speed;
        }

        public static void setStopped(boolean value) {
            stopped = value;
        }

        /**
         * Returns kbit/s times speedScale and also stores it in speed. In traffic mode, 1,250,000
         * bytes received over 2000 ms since the first byte gives 1,250,000 * 8 / 2.0 / 1000 =
         * 5000.
         */
        public static double calculateSpeed() {
            long timeDiff;

            if (!stopped) {
                // A getRxBytes() of 0 means the counters are unsupported or show nothing, so the
                // socket byte count is used instead.
                if ((useTotalTraffic) && (getRxBytes() > 0)) {
                    long dataDiff = getRxBytes() - startBytes;
                    timeDiff = System.currentTimeMillis() - firstByteTime;
                    if ((timeDiff > 0) && (dataDiff > 0)) { // ms
                        speed = ((dataDiff * 8.0) / (timeDiff / 1000.0)) / 1000.0 * speedScale;
                        return speed;
                    } else {
                        speed = 0.0;
                        return speed;
                    }
                } else {
                    // only if more than 200ms elapsed since the first byte
                    timeDiff = System.currentTimeMillis() - firstByteTime;
                    if ((timeDiff > 200) && (totalBytes > 0)) { // ms
                        // For example, 500,000 bytes over 400 ms gives 4,000,000 / 0.4 / 1000 =
                        // 10,000 kbit/s.
                        speed = (totalBytes * 8.0) * speedScale / (timeDiff / 1000.0) / 1000.0; // kbit/s
                        return speed;
                    } else {
                        speed = 0.0;
                        return speed;
                    }
                }
            } else {
                speed = 0.0;
                return speed;
            }
        }

        /**
         * Clamped to at least 1 ms and also gives 1 when startTime has been reset to 0, so a reset
         * test still counts as within the time limit.
         */
        public static long getElapsedTime() {
            long result;

            result = System.currentTimeMillis() - startTime;
            if ((result <= 0) || (startTime <= 0)) {
                result = 1;
            }

            return result;
        }
    }

    /**
     * These statics are shared by every downloader and by SpeedStats. The threads add to
     * totalBytes under the class lock; other reads and writes are not synchronized.
     */
    static long totalBytes;
    static long startTime;
    static long firstByteTime;
    static long startBytes;
    static double speed;
    /**
     * A multiplier on both speed formulas; at 1.0 the values stay in plain kbit/s.
     */
    private static double speedScale = 1.0;

    public static int retryCount = 5;
    /**
     * Upper bound in ms on every download loop, and adjustLimits() can lower it to 5000.
     */
    public static int testDurationMs = 9000;
    /**
     * adjustLimits() lowers this to 5.
     */
    public static int threadCount = 9;
    /**
     * This is 120 * 1024 * 1024 bytes; it caps the download when Main.optimizeData is set, and
     * half of it is the early-speed threshold in adjustLimits().
     */
    public static long maxBytes = 125829120;

    int threadId;
    Context context;
    static boolean stopped;
    boolean running;
    /**
     * Raised by each constructor and lowered only in finalize(), so it counts downloader objects
     * not yet collected.
     */
    static int instanceCount = 0;
    /**
     * Static, so the last constructed downloader picks the mode for every thread.
     */
    static int mode;
    Server server;
    /**
     * Values 2 and 3 make getRxBytes() read the mobile counter.
     */
    static int networkType;
    static boolean useTotalTraffic;

    /**
     * Each construction overwrites the shared mode, networkType and useTotalTraffic, and clears
     * stopped for all threads. A null host is replaced by a default Server.
     */
    public SpeedDownloader(int mode, Server host,
                           int threadId, int networkType, Context context, boolean useTotalTraffic) {
        instanceCount++;
        SpeedDownloader.mode = mode;
        stopped = false;
        this.running = true;
        this.threadId = threadId;
        if (host != null) {
            this.server = host;
        } else {
            this.server = new Server();
        }
        SpeedDownloader.networkType = networkType;
        SpeedDownloader.useTotalTraffic = useTotalTraffic;

        this.context = context;
    }

    /**
     * The download runs for testDurationMs. With Main.optimizeData set, it also stops once
     * maxBytes is passed.
     */
    public static boolean isWithinLimits() {
        boolean result = false;
        // At the default 9000 ms, an elapsed time of 8999 still passes, while 9000 does not.
        if (SpeedStats.getElapsedTime() < testDurationMs) {
            result = true;
            // condition limits max download size
            if ((Main.optimizeData) && (totalBytes > maxBytes)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * During the first third of the test, which is 3000 ms at the default, getting more than
     * maxBytes / 2 = 62,914,560 bytes cuts the test to 5000 ms and five threads. Because the
     * duration itself shrinks, a later call checks against 5000 / 3 = 1666 ms.
     */
    public static void adjustLimits() {
        if (SpeedStats.getElapsedTime() < testDurationMs / 3) {
            // lower the limits when much data arrived early
            if (totalBytes > SpeedDownloader.maxBytes / 2) {
                SpeedDownloader.testDurationMs = 5000;
                SpeedDownloader.threadCount = 5;
            }
        }
    }

    public static long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Returns the device's received-byte count: the mobile counter for network types 2 and 3,
     * otherwise total minus mobile. Gives 0 when both counters are unsupported or the chosen value
     * is not positive.
     */
    public static long getRxBytes() {
        long result = 0;
        long mobileRxBytes = TrafficStats.getMobileRxBytes();
        long totalRxBytes = TrafficStats.getTotalRxBytes();
        if ((mobileRxBytes != TrafficStats.UNSUPPORTED) ||
                (totalRxBytes != TrafficStats.UNSUPPORTED)) {
            long diff = totalRxBytes - mobileRxBytes;
            // network types 2 and 3 count mobile traffic only
            if ((networkType == 2) || (networkType == 3)) {
                if (mobileRxBytes > 0) {
                    result = mobileRxBytes;
                } else {
                    // default
                    result = 0;
                }
            } else {
                if (diff > 0) {
                    result = diff;
                }
            }
        }

        return result;
    }

    /**
     * Any IOException, such as a failed connect, ends this thread's download quietly, and the
     * bytes already counted stay in totalBytes.
     */
    public void runDownload() {
        float timeoutFactor = Prefs.getSocketTimeout(NetTestApp.getAppContext());
        try {
            // socket based download method
            if (mode == 1) {
                if (NetTestApp.debug) {
                    Log.e("socket download", "socket download host: " + server);
                }
                // Socket mode uses the host of the URL with the server's own port.
                URL url = new URL(server.getUrl());
                // resets the start time and counters
                new SpeedStats();
                Socket socket = new Socket();
                if (NetTestApp.debug) {
                    Log.e("socket download", "socket download connecting...");
                }
                socket.connect(new InetSocketAddress(url.getHost(), server.getPort()), (int) (3000 * timeoutFactor));
                if (socket.isConnected()) {
                    if (NetTestApp.debug) {
                        Log.e("socket download", "socket download connected");
                    }
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    if (NetTestApp.debug) {
                        Log.e("socket download", "socket download streams created");
                    }

                    // A single command line starts the transfer; after it, the loop only reads
                    // until the server closes the stream, the test stops, or a limit is hit.
                    out.write("MOBILEDOWN\n");
                    out.flush();
                    if (NetTestApp.debug) {
                        Log.e("socket download", "socket download after first write");
                    }
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int read;
                    byte[] buffer = new byte[8192];
                    while ((read = in.read(buffer)) > 0) {
                        // The check comes after each read, so the chunk read just before breaking
                        // is not counted.
                        if ((stopped) || (!isWithinLimits())) {
                            break;
                        }
                        // The class lock keeps concurrent additions from being lost and lets only
                        // the first chunk across all threads set firstByteTime.
                        synchronized (SpeedDownloader.class) {
                            // set firstByteTime when the first byte is downloaded
                            if (totalBytes == 0) {
                                firstByteTime = System.currentTimeMillis();
                            }
                            totalBytes += read;
                        }
                    }
                    if (NetTestApp.debug) {
                        Log.e("socket download", "socket download finished reading");
                    }
                    out.close();
                    in.close();
                    if ((socket != null) && socket.isConnected()) {
                        socket.close();
                    }
                    if (NetTestApp.debug) {
                        Log.e("socket download", "socket download ended");
                    }
                }
            } else {
                if (mode == 0) {
                    URL url = new URL(server.getUrl());
                    if (NetTestApp.debug) {
                        Log.e("http download", "http download host: " + server);
                    }
                    String request =
                            "GET " + url.getPath() + " HTTP/1.1\r\n" +
                                    "Host: " + url.getHost() + "\r\n" +
                                    "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n" +
                                    "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n" +
                                    "Accept-Language: en-us,en;q=0.5\r\n" +
                                    "Accept-Encoding: gzip,deflate\r\n" +
                                    "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n" +
                                    "Keep-Alive: 300\r\n" +
                                    "Connection: keep-alive\r\n" +
                                    "Pragma: no-cache\r\n" +
                                    "Cache-Control: no-cache\r\n" +
                                    "\r\n";
                    if (NetTestApp.debug) {
                        Log.e("http download", "http download header created");
                    }

                    boolean reconnect = true;
                    // Resets the start time after the request is built, so elapsed time and limits
                    // count from here.
                    new SpeedStats();
                    // A new request is sent only while the previous body was read nearly in full,
                    // the test is not stopped, and time and byte limits allow it.
                    while (reconnect && !stopped && isWithinLimits()) {
                        reconnect = false;

                        if (NetTestApp.debug) {
                            Log.e("http download", "http download connecting...");
                        }
                        Socket socket = new Socket();
                        // Plain HTTP on port 80, whatever port the server has.
                        socket.connect(new InetSocketAddress(url.getHost(), 80), (int) (3000 * timeoutFactor));
                        if (socket.isConnected()) {
                            if (NetTestApp.debug) {
                                Log.e("http download", "http download connected");
                            }
                            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

                            if (NetTestApp.debug) {
                                Log.e("http download", "http download streams created");
                            }

                            out.write(request);
                            out.flush();
                            if (NetTestApp.debug) {
                                Log.e("http download", "http download after first write");
                            }
                            // read the Content-Length header
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                            String line;
                            // 100 * 1024 * 1024 bytes is used when no numeric Content-Length line
                            // is found.
                            int contentLength = 100 * 1024 * 1024;
                            // Lines are read until the first one that contains "Content-Length: ",
                            // not until the blank line that ends the headers.
                            while ((line = in.readLine()) != null) {
                                if (line.contains("Content-Length: ")) {
                                    // Strips the header name; a value that ApiClient.isNumeric
                                    // rejects keeps the default length.
                                    String len = line.replace("Content-Length: ", "");
                                    if (ApiClient.isNumeric(len)) {
                                        contentLength = Integer.valueOf(len);
                                    }
                                    break;
                                }
                            }
                            if (NetTestApp.debug) {
                                Log.e("http download", "http download contentLength: " + contentLength);
                            }

                            // read the body as raw bytes
                            DataInputStream bodyIn = new DataInputStream(socket.getInputStream());
                            int read;
                            int totalRead = 0;
                            byte[] buffer = new byte[8192];
                            if (NetTestApp.debug) {
                                Log.e("http download", "http download downloading...");
                            }
                            // Stops within 1,000,000 bytes of the announced length: for a
                            // Content-Length of 10,000,000, the loop ends once 9,000,000 bytes
                            // have been counted. A length of zero or less stops it at once.
                            while ((read = bodyIn.read(buffer)) > 0) {
                                if ((stopped) || (!isWithinLimits()) || (totalRead >= contentLength - 1000000) || (contentLength <= 0)) {
                                    break;
                                }
                                synchronized (SpeedDownloader.class) {
                                    // set firstByteTime when the first byte is downloaded
                                    if (totalBytes == 0) {
                                        firstByteTime = System.currentTimeMillis();
                                    }
                                    totalBytes += read;
                                }
                                // Counts bytes for this connection only, while totalBytes is
                                // shared by all threads.
                                totalRead += read;
                            }
                            out.close();
                            in.close();
                            bodyIn.close();
                            if ((socket != null) && socket.isConnected()) {
                                socket.close();
                            }
                            if (NetTestApp.debug) {
                                Log.e("http download", "http download ended");
                            }
                            // reconnect when the content was read almost completely
                            if ((totalRead >= contentLength - 1000000) && (contentLength > 0)) {
                                // The outer loop checks stop and the limits again before opening
                                // the next connection.
                                reconnect = true;
                                if (NetTestApp.debug) {
                                    Log.e("http download", "http download reconnect");
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (NetTestApp.debug) {
                Log.e("download exception", "download exception: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Runs only when the garbage collector reclaims an instance, at an uncertain time. When the
     * last one goes, it clears every shared counter, including totalBytes and speed.
     */
    @Override
    protected void finalize() {
        instanceCount--;
        if (instanceCount == 0) {
            startTime = 0;
            firstByteTime = 0;
            startBytes = 0;
            speed = 0.0;
            totalBytes = 0;
        }
    }

    @Override
    public void run() {
        if (NetTestApp.debug) {
            Log.e("download", "download start run thread: " + this.threadId);
        }
        this.running = true;
        runDownload();
        // reset timing when no instance is left
        if (instanceCount == 0) {
            // Unlike finalize(), this leaves totalBytes and speed as they were.
            startTime = 0;
            firstByteTime = 0;
            startBytes = 0;
        }
        running = false;
        if (NetTestApp.debug) {
            Log.e("download", "download end run thread: " + this.threadId);
        }
    }
}
