/*
 * Measures round-trip latency to a list of servers on a worker thread and publishes the results
 * through static state that LatencyStats reads. The constructor stores the mode and host list, and
 * clears the shared latency list and the stop flag. run() then takes samplesPerHost samples per
 * host in one of two ways: in mode 1 it sends a short line over one open socket, and in mode 0 it
 * opens a new connection and sends an HTTP GET for each sample. After every sample, the host's
 * running median goes into that host's slot in latencies and progress is raised, so LatencyStats
 * can be polled while run() works. The reported latency is the smallest median across hosts, and
 * setting stopped makes the sample loops exit and the getters return 0.
 */
package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class LatencyTester implements Runnable {

    /**
     * The progress field holds test progress as a percent while run() is working.
     */
    public static class LatencyStats {

        static double progress;

        /**
         * All fields here are static, so every instance shares them; building one only resets
         * progress, and run() does this once at its start.
         */
        public LatencyStats() {
            LatencyStats.progress = 0.0;
        }

        public static double getProgress() {
            return progress;
        }

        /**
         * Although static, run() calls this through its LatencyStats instance; the value is a
         * percent from 0 to 100.
         */
        public static void setProgress(double value) {
            progress = value;
        }

        /**
         * Sets the outer class's stopped flag, which each sample loop checks before every sample
         * and which also makes both latency getters return 0.
         */
        public static void setStopped(boolean value) {
            stopped = value;
        }

        /**
         * Adds -1 or 0 ms to the minimum, because nextInt(2) yields 0 or 1; a minimum of 40 gives
         * 39 or 40. Returns 0 while stopped or before any latency is recorded, and a new Random is
         * made on every call.
         */
        public static int getJitteredLatency() {
            int result = 0;
            if (!stopped) {
                Random random = new Random();
                int minLatency = getMinLatency();
                if (minLatency > 0) {
                    result = minLatency - 1 + random.nextInt(2);
                }
            }
            return result;
        }

        /**
         * Gives the minimum median without jitter, widened to long, or 0 when stopped.
         */
        public static long getLatencyValue() {
            return (!stopped) ? getMinLatency() : 0;
        }

        // minimal measured latency value
        private static int getMinLatency() {
            // Returns 0 when the list is null or still empty.
            int result = 0;
            if ((latencies != null) && (latencies.size() > 0)) {
                try {
                    // The list stays in host order, since run() writes each host's slot by index.
                    result = Collections.min(latencies);
                } catch (Exception e) {
                    // Any exception from Collections.min falls back to the first host's median.
                    result = latencies.get(0);
                }
            }
            return result;
        }

    }

    static ArrayList<Server> hosts;
    /**
     * Index i holds the current median, in ms, for hosts.get(i).
     */
    static ArrayList<Integer> latencies;
    /**
     * With 3 hosts this gives 30 samples in total, the denominator run() uses for progress.
     */
    public static int samplesPerHost = 10;
    boolean running;
    /**
     * Volatile so that a stop set from another thread is seen by run() before its next sample.
     */
    static volatile boolean stopped;
    int threadId;
    Context context;
    /**
     * 1 selects socket sampling and 0 HTTP sampling; with any other value run() records nothing
     * and only clears running.
     */
    static int mode;


    /**
     * Replaces both static lists, so results from an earlier tester are dropped and the getters
     * report 0 until run() records a sample. A null server list leaves hosts empty, and then run()
     * takes no samples.
     */
    public LatencyTester(int mode, ArrayList<Server> servers, int threadId, Context context) {
        hosts = new ArrayList<>();
        latencies = new ArrayList<>();
        LatencyTester.mode = mode;
        stopped = false;
        if (servers != null)
            hosts = servers;
        this.running = true;
        this.threadId = threadId;
        this.context = context;
    }

    /**
     * Sorts the given list in place and returns its middle value; for an even count it returns the
     * floor of the mean of the two middle values, so [30, 41, 50, 3001] gives (41 + 50) / 2 =
     * 45.5, floored to 45. An empty list gives 0. Because failures are stored as 3001, one failed
     * sample in several barely moves the result.
     */
    private static int median(ArrayList<Integer> list) {
        double result;

        if (list.size() > 0) {
            // sort it here
            Collections.sort(list);
            if (list.size() % 2 == 0) {
                result = ((double)list.get(list.size() / 2) +
                        (double)list.get((list.size() / 2) - 1)) / 2.0;
            } else {
                result = (double) list.get(list.size() / 2);
            }
            return (int) Math.floor(result);
        } else {
            return 0;
        }
    }

    @Override
    public void run() {
        this.running = true;
        // Scales both the 3000 ms connect timeout and the read timeout; a factor of 1.5 gives 4500
        // ms.
        float timeoutFactor = Prefs.getSocketTimeout(NetTestApp.getAppContext());
        // total number of measurements for all hosts
        int latencyAllCount = samplesPerHost * hosts.size();
        // number of multiple measurements per one host
        int serverRunCount = samplesPerHost;
        // Counts completed samples across all hosts and is the numerator of progress.
        int currentCount = 0;
        if (NetTestApp.debug) {
            Log.e("socket/http latency", "socket/http latency serverRunCount: " + serverRunCount);
        }
        // Starts progress at 0 for this run.
        LatencyStats latencyStats = new LatencyStats();
        // socket based latency method
        if (mode == 1) {
            try {
                if (NetTestApp.debug) {
                    Log.e("socket latency", "socket latency hosts: " + hosts.size());
                }
                // An IOException from any host, such as a refused connect or a read timeout,
                // leaves this loop, so later hosts get no entry in latencies.
                for (int i = 0; i < hosts.size(); i++) {
                    Server host = hosts.get(i);
                    // Only the host name of the test URL is used; the port comes from the Server
                    // itself.
                    URL url = new URL(host.getTestUrl());
                    Socket socket = new Socket();
                    if (NetTestApp.debug) {
                        Log.e("socket latency", "socket latency connecting to host: " + host);
                    }
                    socket.connect(new InetSocketAddress(url.getHost(), host.getPort()), (int) (3000 * timeoutFactor)); // latency sampling
                    // A reply that does not come within the timeout ends the test as a failed
                    // connect does.
                    socket.setSoTimeout((int) (3000 * timeoutFactor));
                    if (socket.isConnected()) {
                        if (NetTestApp.debug) {
                            Log.e("socket latency", "socket latency connected to host: " + host);
                        }
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        String line;
                        long time;
                        ArrayList<Integer> values = new ArrayList<>();
                        // Every sample reuses one connection, so connect time is excluded and each
                        // time covers only writing "Z\n" and reading one reply line.
                        for (int j = 0; j < serverRunCount; j++) {
                            if (stopped) {
                                break;
                            }
                            time = System.currentTimeMillis();
                            out.write("Z\n");
                            out.flush();
                            line = in.readLine();
                            // Only a reply line that contains "A" counts as a response; a null
                            // line at end of stream or any other text is stored as 3001 ms.
                            if ((line != null) && (line.indexOf("A") != -1)) {
                                int value = (int) (System.currentTimeMillis() - time);
                                values.add(value);
                            } else {
                                // fail
                                values.add(3001);
                            }
                            currentCount++;
                            // With 3 hosts and 10 samples each, the 15th sample sets progress to
                            // 15 * 100.0 / 30 = 50.0.
                            latencyStats.setProgress(currentCount * 100.0 / latencyAllCount);
                            // The median is recomputed over all samples so far, so the host's slot
                            // always shows a running median that can be read mid-test.
                            int latency = median(values);
                            if (NetTestApp.debug) {
                                Log.e("socket latency", "socket latency value: " + latency + " [ms] host: " + host);
                            }
                            // The first sample of host i appends its slot and later samples
                            // overwrite it. The index lines up because any earlier failure would
                            // have thrown and ended the loop.
                            if (latencies.size() > i) {
                                latencies.set(i, latency); // replace latency
                            } else {
                                latencies.add(latency); // add latency
                            }
                        }
                        out.close();
                        in.close();
                        if ((socket != null)&&socket.isConnected()) {
                            socket.close();
                        }
                    } else {
                        currentCount += serverRunCount;
                    }
                }
            } catch (IOException e) {
                if (NetTestApp.debug) {
                    Log.e("socket latency", "socket latency exception: " + e.getLocalizedMessage());
                }
            }
        } else {
            if (mode == 0) {
                // http based latency method
                try {
                    if (NetTestApp.debug) {
                        Log.e("http latency", "http latency hosts: " + hosts.size());
                    }
                    for (int i = 0; i < hosts.size(); i++) {
                        Server host = hosts.get(i);
                        URL url = new URL(host.getTestUrl());
                        // Built once per host; it sends only the URL path, without its query, and
                        // the HTTP port 80 is used no matter what port the server has.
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
                        String line;
                        long time;
                        ArrayList<Integer> values = new ArrayList<>();
                        // Each sample opens a new connection, but the clock starts only after
                        // connect, so it measures from sending the request to the first response
                        // line.
                        for (int j = 0; j < serverRunCount; j++) {
                            if (stopped) {
                                break;
                            }
                            Socket socket = new Socket();
                            if (NetTestApp.debug) {
                                Log.e("http latency", "http latency connecting to host: " + host);
                            }
                            socket.connect(new InetSocketAddress(url.getHost(), 80), (int) (3000 * timeoutFactor)); // latency sampling
                            socket.setSoTimeout((int) (3000 * timeoutFactor));
                            if (socket.isConnected()) {
                                if (NetTestApp.debug) {
                                    Log.e("http latency", "http latency connected to host: " + host);
                                }
                                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                                time = System.currentTimeMillis();
                                out.write(request);
                                out.flush();
                                line = in.readLine();
                                // Any first line counts as a response here, unlike the "A" check
                                // in socket mode.
                                if (line != null) {
                                    // ok
                                    int value = (int) (System.currentTimeMillis() - time);
                                    values.add(value);
                                } else {
                                    // fail
                                    values.add(3001);
                                }
                                currentCount++;
                                latencyStats.setProgress(currentCount * 100.0 / latencyAllCount);
                                out.close();
                                in.close();
                                if ((socket != null)&&socket.isConnected()) {
                                    socket.close();
                                }
                            } else {
                                currentCount += serverRunCount;
                            }
                            // Runs after every sample, as in socket mode, so latencies shows
                            // progress while a host is still being sampled.
                            int latency = median(values);
                            if (NetTestApp.debug) {
                                Log.e("http latency", "http latency value: " + latency + " [ms] host: " + host);
                            }
                            if (latencies.size() > i) {
                                latencies.set(i, latency); // replace latency
                            } else {
                                latencies.add(latency); // add latency
                            }
                        }
                    }
                } catch (IOException e) {
                    if (NetTestApp.debug) {
                        Log.e("http latency", "http latency exception: " + e.getLocalizedMessage());
                    }
                }
            }
        }
        // Cleared after both modes, including when an IOException ended the run early.
        this.running = false;
    }
}
