/*
 * Probes one Server within run and writes the outcome back into that Server. Socket mode connects
 * to the host of the server's testUrl on the server's port, sends a Z line and expects a reply
 * line containing A. HTTP mode connects to port 80 of that host, sends a GET for the URL path and
 * accepts any first response line. On success it stores the round trip in milliseconds and sets
 * the matching flag; any failure stores latency -2 and clears that flag. running is true while run
 * executes and turns false once the result is stored.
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
import java.net.SocketAddress;
import java.net.URL;

/**
 * Test połączenia HTTP oraz SOCKET z wybranym serwerem
 *
 */
public class ServerPinger implements Runnable {
    /**
     * run changes this object in place; results are read from it, not returned.
     */
    Server server;
    Context context;
    /**
     * true selects the Z/A socket probe, false the HTTP probe on port 80.
     */
    boolean socketMode;
    boolean running;

    public ServerPinger(boolean socketMode, Server server, Context context) {
        this.socketMode = socketMode;
        this.server = server;
        this.context = context;
        running = true;
    }

    @Override
    public void run() {
        running = true;

        // The multiplier comes from the app-wide preferences, not the context field. The default
        // 1.0 gives 3000 ms timeouts, and 1.5 would give 4500 ms for both connect and read.
        float timeoutFactor = Prefs.getSocketTimeout(NetTestApp.getAppContext());

        if (NetTestApp.debug)
            Log.e("server test" + (socketMode ? " SOCKET" : " HTTP"), "server test: " + server);

        if (socketMode) {
            try {
                // A malformed testUrl throws MalformedURLException, which is an IOException, so it
                // reaches the catch and is recorded as failure -2.
                URL url = new URL(server.getTestUrl());
                Socket socket = new Socket();
                String content = "Z\n";

                if (NetTestApp.debug)
                    Log.e("server test SOCKET", "server test connecting to host: " + server);

                // Only the host is taken from testUrl; the port comes from the Server, not from
                // the URL.
                SocketAddress socketAddr = new InetSocketAddress(url.getHost(), server.getPort());
                // The reply line has as long as the connect.
                socket.connect(socketAddr, (int) (3000 * timeoutFactor));
                socket.setSoTimeout((int) (3000 * timeoutFactor));

                if (socket.isConnected()) {

                    if (NetTestApp.debug)
                        Log.e("server test SOCKET", "server test connected to host: " + server);

                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    // Timing starts after connect, so latency covers only the write and the wait
                    // for the first reply line, not TCP setup. For example, start 1000 and end
                    // 1042 store 42 ms.
                    long start = System.currentTimeMillis();
                    bufferedWriter.write(content);
                    bufferedWriter.flush();

                    // A reply slower than the read timeout throws SocketTimeoutException, which
                    // the catch records as failure.
                    String line = bufferedReader.readLine();

                    long end = System.currentTimeMillis();

                    // readLine returns null if the server closes without sending a line. A reply
                    // that lacks A counts as failure, the same as no reply.
                    if (line != null && line.indexOf("A") != -1) {
                        long latency = (end - start);

                        if (NetTestApp.debug)
                            Log.e("server test SOCKET", "server test latency: " + latency + " [ms] host: " + server);

                        server.setLatency(latency);
                        server.setSocketOk(true);
                    } else {
                        if (NetTestApp.debug)
                            Log.e("server test SOCKET", "server test ERROR host: " + server);

                        server.setLatency(-2);
                        server.setSocketOk(false);
                    }

                    bufferedWriter.close();
                    bufferedReader.close();

                    if (socket != null && socket.isConnected()) {
                        socket.close();
                    }
                } else {
                    if (NetTestApp.debug)
                        Log.e("server test SOCKET", "server test ERROR host: " + server);

                    server.setLatency(-2);
                    server.setSocketOk(false);
                }
            } catch (IOException e) {
                if (NetTestApp.debug)
                    Log.e("server test SOCKET", "server test ERROR host: " + server);

                server.setLatency(-2);
                server.setSocketOk(false);
            }
        } else {
            try {
                URL url = new URL(server.getTestUrl());
                // Raw HTTP/1.1 request ending in a blank line. Only the status line is read
                // afterwards, so headers and body are never consumed.
                String content = "GET " + url.getPath() + " HTTP/1.1\r\n" +
                        "Host: " + url.getHost() + "\r\n" +
                        "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n" +
                        "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n" +
                        "Accept-Language: en-us,en;q=0.5\r\n" +
                        "Accept-Encoding: gzip,deflate\r\n" +
                        "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n" +
                        "Keep-Alive: 300\r\n" +
                        "Connection: keep-alive\r\n" +
                        "Pragma: no-cache\r\n" +
                        "Cache-Control: no-cache\r\n\r\n";
                Socket socket = new Socket();

                if (NetTestApp.debug)
                    Log.e("server test HTTP", "server test connecting to host: " + server);

                // Always port 80 in HTTP mode, regardless of the server's port or any port in the
                // URL.
                SocketAddress socketAddr = new InetSocketAddress(url.getHost(), 80);
                socket.connect(socketAddr, (int) (3000 * timeoutFactor));
                socket.setSoTimeout((int) (3000 * timeoutFactor));

                if (socket.isConnected()) {

                    if (NetTestApp.debug)
                        Log.e("server test HTTP", "server test connected to host: " + server);

                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    long start = System.currentTimeMillis();
                    bufferedWriter.write(content);
                    bufferedWriter.flush();

                    String line = bufferedReader.readLine();

                    long end = System.currentTimeMillis();

                    // Any first line counts as success, including an error status, because the
                    // line is not parsed.
                    if (line != null) {
                        long latency = (end - start);

                        if (NetTestApp.debug)
                            Log.e("server test HTTP", "server test latency: " + latency + " [ms] host: " + server);

                        server.setLatency(latency);
                        server.setHttpOk(true);
                    } else {
                        if (NetTestApp.debug)
                            Log.e("server test HTTP", "server test ERROR host: " + server);

                        server.setLatency(-2);
                        server.setHttpOk(false);
                    }

                    bufferedWriter.close();
                    bufferedReader.close();

                    if (socket != null && socket.isConnected()) {
                        socket.close();
                    }
                } else {
                    if (NetTestApp.debug)
                        Log.e("server test HTTP", "server test ERROR host: " + server);

                    server.setLatency(-2);
                    server.setHttpOk(false);
                }
            } catch (IOException e) {
                if (NetTestApp.debug)
                    Log.e("server test HTTP", "server test ERROR host: " + server);

                server.setLatency(-2);
                server.setHttpOk(false);
            }
        }

        // Reached on the success path and on every caught failure.
        running = false;
    }

}
