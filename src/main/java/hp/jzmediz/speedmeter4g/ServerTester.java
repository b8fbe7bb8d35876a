/*
 * Measures round-trip latency to one ServerEntry2 and stores the result in that entry: -1 while
 * the test runs, a millisecond figure on success, and -2 when connecting, reading or the reply
 * fails. In socket mode it connects to the entry's host and port, sends "Z\n" twice and sums half
 * of each round trip whose reply line contains "A"; in HTTP mode it sends one GET to port 80 and
 * times the first response line. Connect and read timeouts are 3000 ms scaled by the socket
 * timeout preference, and running drops to false when run finishes.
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

public class ServerTester implements Runnable {

	/**
	 * running is set true by the constructor and by run, and false at the end of run, so callers
	 * can poll whether this test is still in progress.
	 */
	boolean useSocket,running;
	ServerEntry2 server;
	Context context;

	public ServerTester(boolean useSocket,ServerEntry2 server,Context ctx) {
		this.useSocket = useSocket;
		this.server = server;
		this.context = ctx;
		this.running = true;
	}
	
	@Override
	public void run() {

		running = true;
		// Resetting to -1 marks the result as pending and lets addLatency start its sum from 0.
		server.setLatency(-1);
		// Scales both timeouts; a factor of 1.5 gives 4500 ms for the connect and for each read.
		float timeoutFactor = Prefs.getSocketTimeout(NetTestApp.getAppContext());
		if (NetTestApp.debug)
			Log.e("user server test" + (useSocket?" SOCKET":" HTTP"), "user server test: " + server);
		if (useSocket) {
			URL url;
			int port = 0;
			long time;
			try {
				// The stored host is parsed as a full URL and only its host part is used; a
				// malformed value throws MalformedURLException, an IOException, so it ends in -2.
				url = new URL(server.getServer().getHost());
				port = server.getServer().getPort();
				String request = "Z\n";

				Socket sock = new Socket();

				if (NetTestApp.debug)
					Log.e("user server test SOCKET", "user server test connecting to server: " + server);

				sock.connect(new InetSocketAddress(url.getHost(), port), (int) (3000 * timeoutFactor));
				sock.setSoTimeout((int) (3000 * timeoutFactor));
				if (sock.isConnected()) {
					if (NetTestApp.debug)
						Log.e("user server test SOCKET", "user server test connected to server: " + server);
					BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));
					BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
					String result = "";
					// Each pass adds half its round trip, so two passes sum to their average: 80
					// ms and 60 ms give 40 + 30 = 70, with integer division dropping odd halves.
					int tests = 2; // number of times to test the sockets
					for (int i = 0; i < tests; i++) {
						time = System.currentTimeMillis();
						wr.write(request);
						wr.flush();
						// readLine blocks up to the read timeout; a timeout throws an IOException
						// and the catch below records -2.
						result = rd.readLine();
						if (result != null) {
							if (result.indexOf("A") != -1) {
								time = System.currentTimeMillis() - time;
								if (NetTestApp.debug)
									Log.e("user server test SOCKET", "user server test latency " + i + ": " + time + " [ms] server: " + server);
								// A failed pass sets -2, which a later successful pass keeps.
								if (server.getLatency() != -2)
									server.addLatency(time / 2);
							} else {
								if (NetTestApp.debug)
									Log.e("user server test SOCKET", "user server test ERROR server: " + server);
								// A bad reply on the second pass replaces any sum from the first.
								server.setLatency(-2);
							}
						} else {
							if (NetTestApp.debug)
								Log.e("user server test SOCKET", "user server test ERROR server: " + server);
							server.setLatency(-2);
						}
					}
					wr.close();
					rd.close();
					if (sock != null) {
						if (sock.isConnected()) {
							sock.close();
						}
					}
				} else {
					if (NetTestApp.debug)
						Log.e("user server test SOCKET", "user server test ERROR server: " + server);
					server.setLatency(-2);
				}
			} catch (IOException e) {
				if (NetTestApp.debug)
					Log.e("user server test SOCKET", "user server test ERROR server: " + server);
				server.setLatency(-2);
			}
		} else {
			URL url;
			long time;
			try {
				url = new URL(server.getServer().getHost());
				String hdr = "GET " + url.getPath() + " HTTP/1.1\r\n";
				hdr += "Host: " + url.getHost() + "\r\n";
				hdr += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
				hdr += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
				hdr += "Accept-Language: en-us,en;q=0.5\r\n";
				hdr += "Accept-Encoding: gzip,deflate\r\n";
				hdr += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
				hdr += "Keep-Alive: 300\r\n";
				hdr += "Connection: keep-alive\r\n";
				hdr += "Pragma: no-cache\r\n";
				hdr += "Cache-Control: no-cache\r\n\r\n";

				Socket sock = new Socket();

				if (NetTestApp.debug) Log.e("user server test HTTP", "user server test connecting to server: " + server);

				// Always port 80, whatever port the entry holds.
				sock.connect(new InetSocketAddress(url.getHost(), 80), (int) (3000 * timeoutFactor));
				sock.setSoTimeout((int) (3000 * timeoutFactor));
				if (sock.isConnected()) {
					if (NetTestApp.debug)
						Log.e("user server test HTTP", "user server test connected to server: " + server);
					BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));
					BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
					String result = "";
					// The timer covers sending the request and the reply up to its first line, so
					// server processing time is included.
					time = System.currentTimeMillis();
					wr.write(hdr);
					wr.flush();
					result = rd.readLine();
					if (result != null) {
						time = System.currentTimeMillis() - time;
						if (NetTestApp.debug)
							Log.e("user server test HTTP", "user server test latency: " + time + " [ms] server: " + server);
						// A single sample is stored with setLatency, replacing the pending -1.
						server.setLatency(time);
					} else {
						if (NetTestApp.debug) Log.e("user server test HTTP", "user server test ERROR server: " + server);
						server.setLatency(-2);
					}
					wr.close();
					rd.close();
					if (sock != null) {
						if (sock.isConnected()) {
							sock.close();
						}
					}
				} else {
					if (NetTestApp.debug) Log.e("user server test HTTP", "user server test ERROR server: " + server);
					server.setLatency(-2);
				}
			} catch (IOException e) {
				if (NetTestApp.debug) Log.e("user server test HTTP", "user server test ERROR server: " + server);
				server.setLatency(-2);
			}
		}
		running = false;
	}
}
