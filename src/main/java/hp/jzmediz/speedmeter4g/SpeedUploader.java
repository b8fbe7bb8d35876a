/*
 * Runs one upload worker per instance while all workers share static counters, so a combined
 * upload speed can be read during the test. Worker 0 builds a SpeedCalculator, which resets the
 * shared start time and counters; each worker then writes packet buffers in a loop until
 * withinLimits fails or stopped is set, adding to bytesSent under the class lock. Protocol 1
 * streams over one raw socket to the server's port, and protocol 0 opens a new port-80 connection
 * for each HTTP POST. After each packet the buffer index steps up if the packet took under 0.5 s
 * and down if over 1 s.
 */
package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class SpeedUploader implements Runnable {

    /**
     * Incremented by each constructor and decremented only in finalize; getElapsedTime divides the
     * summed setup time by it.
     */
    static int activeCount = 0;
    /**
     * protocol, networkType and useTrafficStats are static, so each new worker's constructor
     * overwrites them for all workers; 1 selects the raw socket path, 0 the HTTP path.
     */
    static int protocol = 0;
    boolean running;
    int threadId;
    static int networkType;

    //variables to track the speed
    static long startTxBytes = 0;
    /**
     * Total bytes written by all workers since the last SpeedCalculator reset.
     */
    static long bytesSent = 0;
    /**
     * Sum of every worker's connection setup time; getElapsedTime subtracts its per-worker
     * average.
     */
    static long setupMillis = 0;
    static long startTime = 0;
    /**
     * Time of the first reply read by any worker, 0 until then; getSpeed measures throughput from
     * here.
     */
    static long firstReplyTime = 0;
    static double lastSpeed = 0;
    static double peakSpeed = 0;
    /**
     * Only multiplies computed speeds; at 1.0 it leaves them unchanged.
     */
    private static double speedFactor = 1.0;

    static boolean useTrafficStats = false;
    Context context;
    int sizeIndex;
    Server server;
    /**
     * Shared stop flag: setStopped sets it and every constructor clears it.
     */
    static boolean stopped;

    public static int defaultThreadCount = 5;
    /**
     * Both this and shortTestLevel can be lowered by reduceLimits.
     */
    public static int testDurationMs = 9000;
    public static int shortTestLevel = 9;
    /**
     * 120 MiB, that is 125,829,120 bytes; enforced only when Main.optimizeData is set.
     */
    public static long maxTransferBytes = 120 * 1024 * 1024;

    public SpeedUploader(int proto, Server serverAdd, int id, int net, Context ctx, int bufferIndex, boolean trafficStats) {
        protocol = proto;
        running = true;
        stopped = false;
        threadId = id;
        if (serverAdd != null)
            this.server = serverAdd;
        else
            server = new Server();
        networkType = net;
        useTrafficStats = trafficStats;
        activeCount++;
        context = ctx;
        sizeIndex = bufferIndex;
    }

    /**
     * True while elapsed test time is under testDurationMs and, with data saving on, no more than
     * maxTransferBytes have been sent.
     */
    public static boolean withinLimits() {
        return SpeedCalculator.getElapsedTime() < SpeedUploader.testDurationMs && !(Main.optimizeData && bytesSent > maxTransferBytes);
    }

    public static void reduceLimits() {
        // With defaults this triggers when over 60 MiB are sent within the first 3000 ms,
        // shortening the test to 5000 ms.
        if (SpeedCalculator.getElapsedTime() < SpeedUploader.testDurationMs / 3 && bytesSent > maxTransferBytes / 2) {
            SpeedUploader.testDurationMs = 5000;
            SpeedUploader.shortTestLevel = 5;
        }
    }

    public static long getBytesSent() {
        return bytesSent;
    }

    /**
     * For networkType 2 or 3 the mobile counter is returned, otherwise total minus mobile, with
     * negatives clamped to 0: total 500 and mobile 200 give 200 or 300.
     */
    public static long getTxBytes() {
        long total = TrafficStats.getTotalTxBytes();
        long mobile = TrafficStats.getMobileTxBytes();
        long t = 0;
        // Only the case where both counters are unsupported leaves the result at 0.
        if (mobile != TrafficStats.UNSUPPORTED || total != TrafficStats.UNSUPPORTED) {
            t = total - mobile;
            if (networkType == 2 || networkType == 3) {
                if (mobile > 0)
                    t = mobile;
                else
                    t = 0;
            } else {
                if (t <= 0)
                    t = 0;
            }
        }
        return t;
    }

    /**
     * Runs when the garbage collector finalizes an instance; when activeCount falls to 0 the
     * shared baseline and bytesSent are cleared.
     */
    @Override
    protected void finalize() {
        activeCount--;
        if (activeCount == 0) {
            startTime = 0;
            firstReplyTime = 0;
            startTxBytes = 0;
            bytesSent = 0;
        }
    }

    public void upload() {

        float timeoutFactor = Prefs.getSocketTimeout(NetTestApp.getAppContext());
        String hdr = "";
        URL url;
        Socket sock = null;
        try {
            if (protocol == 1) {
                if (NetTestApp.debug)
                    Log.e("socket upload", "socket upload host: " + server);

                // Only worker 0 resets the shared counters and start time, which all workers then
                // measure against.
                if (threadId == 0) {
                    new SpeedCalculator();
                }
                // Setup time runs from here until the streams exist and is added to setupMillis so
                // it is not counted as test time.
                long setupStart = System.currentTimeMillis();
                int packet = 0;
                url = new URL(server.getUrl());

                sock = new Socket();
                // The send buffer matches the current packet size and is resized whenever
                // sizeIndex changes.
                sock.setSendBufferSize(NetTestApp.getBufferSize(sizeIndex));
                if (NetTestApp.debug)
                    Log.e("socket upload", "socket upload connecting...");

                sock.connect(new InetSocketAddress(url.getHost(), server.getPort()), (int) (3000 * timeoutFactor));

                if (sock.isConnected()) {
                    if (NetTestApp.debug)
                        Log.e("socket upload", "socket upload connected");

                    BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));

                    BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
                    if (NetTestApp.debug)
                        Log.e("socket upload", "socket upload streams created");

                    synchronized (SpeedUploader.class) {
                        setupMillis = setupMillis + (System.currentTimeMillis() - setupStart);
                    }

                    if (NetTestApp.debug)
                        Log.e("socket upload", "socket upload time diff: " + SpeedCalculator.getElapsedTime());
                    if (NetTestApp.debug)
                        Log.e("socket upload", "socket upload stop flag: " + stopped);

                    while (withinLimits() &&
                            !stopped) {
                        long packetNanos = System.nanoTime();

                        if (NetTestApp.debug)
                            Log.e("socket upload", "socket upload write length: " + NetTestApp.packetBuffers[sizeIndex].getBytes("UTF-8").length);

                        wr.write(NetTestApp.packetBuffers[sizeIndex]);
                        wr.flush();

                        synchronized (SpeedUploader.class) {
                            // Counts the nominal buffer size, not the encoded length or any
                            // protocol overhead.
                            bytesSent += NetTestApp.getBufferSize(sizeIndex);
                        }

                        // Replies are awaited only for small buffers or the first 10 packets;
                        // after that large packets are timed by the write alone.
                        if (sizeIndex < 10 || packet < 10) {
                            if (NetTestApp.debug)
                                Log.e("socket upload", "socket upload read");


                            rd.readLine();
                            if (firstReplyTime == 0)
                                firstReplyTime = System.currentTimeMillis();
                        }
                        packetNanos = System.nanoTime() - packetNanos;

                        if (NetTestApp.debug)
                            Log.e("socket upload", "socket upload packet time: " + packetNanos / 1000 / 1000 + " size: " + (NetTestApp.getBufferSize(sizeIndex)));

                        // Adapts packet size: 300 ms steps up one index, 1.2 s steps down one, 0.5
                        // to 1 s keeps it; the index stays within the buffer array.
                        if (sizeIndex < NetTestApp.packetBuffers.length - 1 && packetNanos < 500 * 1000 * 1000) {
                            sizeIndex++;
                            sock.setSendBufferSize(NetTestApp.getBufferSize(sizeIndex));
                        } else if (sizeIndex > 0 && packetNanos > 2 * 500 * 1000 * 1000) {
                            sizeIndex--;
                            sock.setSendBufferSize(NetTestApp.getBufferSize(sizeIndex));
                        }

                        packet++;
                    }

                    wr.close();
                    rd.close();
                    if (sock != null) {
                        if (sock.isConnected()) {
                            sock.close();
                        }
                    }

                    if (NetTestApp.debug)
                        Log.e("socket upload", "socket upload ended");
                }
            } else if (protocol == 0) {
                if (NetTestApp.debug)
                    Log.e("http upload", "http upload host: " + server);

                if (threadId == 0) {
                    new SpeedCalculator();
                }
                long setupStart = System.currentTimeMillis();
                int packet = 0;
                url = new URL(server.getUrl());

                // The header is built once per worker; Content-Length is appended per request
                // because the packet size changes.
                hdr = "POST " + url.getPath() + " HTTP/1.1\r\n";
                hdr += "Host: " + url.getHost() + "\r\n";
                hdr += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
                hdr += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
                hdr += "Accept-Language: en-us,en;q=0.5\r\n";
                hdr += "Accept-Encoding: gzip,deflate\r\n";
                hdr += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
                hdr += "Keep-Alive: 300\r\n";
                hdr += "Connection: keep-alive\r\n";

                // Here setup covers only URL parsing and header building, since connections are
                // opened inside the loop.
                synchronized (SpeedUploader.class) {
                    setupMillis = setupMillis + (System.currentTimeMillis() - setupStart);
                }

                if (NetTestApp.debug)
                    Log.e("http upload", "http upload header created");

                while (withinLimits() &&
                        !stopped) {
                    // 11 is the length of the "uploadTest=" prefix that precedes the buffer in the
                    // body.
                    String request = hdr +
                            "Content-Length: " + (NetTestApp.getBufferSize(sizeIndex) + 11) + "\r\n\r\n" +
                            "uploadTest=" + NetTestApp.packetBuffers[sizeIndex];
                    // len is the whole encoded request, headers included, and is what bytesSent
                    // counts in HTTP mode.
                    int len = request.getBytes("UTF-8").length;
                    if (NetTestApp.debug)
                        Log.e("http upload", "http upload full header created");
                    long packetNanos = System.nanoTime();
                    // A new connection is opened for every request, so connect time is counted
                    // inside packetNanos and in the size adaptation.
                    sock = new Socket();
                    sock.setSendBufferSize(len);

                    if (NetTestApp.debug)
                        Log.e("http upload", "http upload connecting...");

                    sock.connect(new InetSocketAddress(url.getHost(), 80), (int) (3000 * timeoutFactor));

                    if (sock.isConnected()) {
                        if (NetTestApp.debug)
                            Log.e("http upload", "http upload connected");

                        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));
                        BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));

                        if (NetTestApp.debug)
                            Log.e("http upload", "http upload streams created");

                        if (NetTestApp.debug)
                            Log.e("http upload", "http upload write");

                        wr.write(request);
                        wr.flush();

                        synchronized (SpeedUploader.class) {
                            bytesSent += len;
                        }

                        if (sizeIndex < 10 || packet < 10) {
                            if (NetTestApp.debug)
                                Log.e("http upload", "http upload read");

                            rd.readLine();
                            if (firstReplyTime == 0)
                                firstReplyTime = System.currentTimeMillis();

                        }
                        packetNanos = System.nanoTime() - packetNanos;

                        if (NetTestApp.debug)
                            Log.e("http upload", "http upload packet time: " + packetNanos / 1000 / 1000 + " size: " + len);

                        // Same thresholds as the socket path; no resize is needed here since each
                        // new socket is sized from its request.
                        if (sizeIndex < NetTestApp.packetBuffers.length - 1 && packetNanos < 500 * 1000 * 1000) {
                            sizeIndex++;
                        } else if (sizeIndex > 0 && packetNanos > 2 * 500 * 1000 * 1000) {
                            sizeIndex--;
                        }

                        packet++;
                        wr.close();
                        rd.close();
                        if (sock != null) {
                            if (sock.isConnected()) {
                                sock.close();
                            }
                        }
                        if (NetTestApp.debug)
                            Log.e("http upload", "http upload packet ended");
                    }
                }
                if (NetTestApp.debug)
                    Log.e("http upload", "http upload ended");
            }
        } catch (IOException e) {
            if (NetTestApp.debug)
                Log.e("upload exception", "upload exception: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void run() {
        if (NetTestApp.debug)
            Log.e("upload", "upload start run thread: " + threadId);

        running = true;
        upload();
        // Clears the shared timing baseline only when activeCount reads 0; bytesSent is kept for
        // getBytesSent.
        if (activeCount == 0) {
            startTime = 0;
            firstReplyTime = 0;
            startTxBytes = 0;
        }
        running = false;

        if (NetTestApp.debug)
            Log.e("upload", "upload end run thread: " + threadId);
    }

    /**
     * Holds no state of its own: constructing it resets the shared counters, and its static
     * methods read them.
     */
    public static class SpeedCalculator {

        public SpeedCalculator() {
            startTime = System.currentTimeMillis();
            startTxBytes = getTxBytes();
            bytesSent = 0;
            firstReplyTime = 0;
            setupMillis = 0;
            lastSpeed = 0;
            peakSpeed = 0;
        }

        /**
         * Returns kbit/s: 2,500,000 bytes over 4000 ms is 625,000 B/s, 5,000,000 bit/s, so 5000
         * before speedFactor; 0 once stopped.
         */
        public static double getSpeed() {
            double speed = 0;
            long bytes = 0;
            long t = 0;

            if (!stopped) {
                // With traffic stats on and a positive counter, bytes come from the device
                // counter's growth since the reset rather than from bytesSent.
                if (useTrafficStats && getTxBytes() > 0) {
                    bytes = getTxBytes() - startTxBytes;
                    t = (System.currentTimeMillis() - firstReplyTime);
                    if (t > 0 && bytes > 0)
                        speed = speedFactor * ((bytes / (t / 1000.0)) * 8) / 1000.0;

                } else {
                    bytes = bytesSent;
                    t = (System.currentTimeMillis() - firstReplyTime);
                    // The byte-count path also waits until more than 200 ms of test time have
                    // passed.
                    if (getElapsedTime() > 200 && t > 0 && bytes > 0)
                        speed = speedFactor * ((bytes / (t / 1000.0)) * 8) / 1000.0;
                }
            }
            return speed;
        }

        public static void setStopped(boolean stop) {
            stopped = stop;
        }

        /**
         * Subtracts the average setup time per worker: started 5000 ms ago with 5 workers and 1000
         * ms of setup gives 5000 - 200 = 4800; the result is at least 1, and 1 before any start.
         */
        public static long getElapsedTime() {
            long elapsed;
            int newActiveCount = activeCount;
            if (newActiveCount == 0)
                newActiveCount = 1;

            if (startTime > 0) {
                elapsed = System.currentTimeMillis() - startTime - (setupMillis / newActiveCount);
            } else {
                elapsed = 1;
            }
            if (elapsed <= 0)
                elapsed = 1;
            return elapsed;
        }
    }
}
