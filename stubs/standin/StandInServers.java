package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers that the app talks to and that can't be had here, all on 127.0.0.1:
 * - the API (ApiClient's URLs), HTTP on a port of its own: the form posts told apart by their
 *   action field (init, mresult, mobile-result, android) and the IP lookup at ip.php;
 * - a speed-test server on a TCP port, speaking the socket testers' line protocol;
 * - the HTTP method's speed-test server, on the given port (80 for the app's testers).
 * The init data it gives names its own speed-test servers.
 */
public class StandInServers {
	public static final String HOST = "127.0.0.1";
	/** Body size of a GET on the HTTP speed-test server. */
	public static final int GET_BYTES = 10 * 1024 * 1024;

	private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	private final ServerSocket apiSocket;
	private final ServerSocket testSocket;
	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private int resultIds = 0;
	private int rankIds = 0;

	public StandInServers(int httpPort) throws IOException {
		apiSocket = listen(0, new Handler() {
			public void serve(Socket socket) throws IOException {
				serveApi(socket);
			}
		});
		testSocket = listen(0, new Handler() {
			public void serve(Socket socket) throws IOException {
				serveTest(socket);
			}
		});
		listen(httpPort, new Handler() {
			public void serve(Socket socket) throws IOException {
				serveHttp(socket);
			}
		});
	}

	/** The API's address, for ApiClient's post URLs. */
	public String apiUrl() {
		return "http://" + HOST + ":" + apiSocket.getLocalPort() + "/api/";
	}

	/** The IP lookup's address, for ApiClient.ipUrl. */
	public String ipUrl() {
		return "http://" + HOST + ":" + apiSocket.getLocalPort() + "/ip.php?version";
	}

	public int testPort() {
		return testSocket.getLocalPort();
	}

	/** The form posts received so far, oldest first. */
	public synchronized List<Map<String, String>> received() {
		return new ArrayList<Map<String, String>>(received);
	}

	public void stop() throws IOException {
		for (ServerSocket socket : sockets)
			socket.close();
	}

	private interface Handler {
		void serve(Socket socket) throws IOException;
	}

	private ServerSocket listen(int port, final Handler handler) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName(HOST), port));
		sockets.add(server);
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					final Socket socket;
					try {
						socket = server.accept();
					} catch (IOException e) {
						return;
					}
					Thread connection = new Thread(new Runnable() {
						public void run() {
							try {
								handler.serve(socket);
							} catch (IOException e) {
								// the client went away
							} finally {
								try {
									socket.close();
								} catch (IOException e) {
								}
							}
						}
					});
					connection.setDaemon(true);
					connection.start();
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	// --- the API ---

	private void serveApi(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String requestLine = readLine(in);
		byte[] body = readBody(in);
		String reply;
		if (requestLine.contains("/ip.php")) {
			reply = ipReply(socket.getInetAddress());
		} else {
			Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
			String action = form.get("action");
			synchronized (this) {
				received.add(form);
				if ("init".equals(action))
					reply = initReply();
				else if ("mresult".equals(action))
					reply = Integer.toString(++resultIds);
				else if ("mobile-result".equals(action))
					reply = Integer.toString(++rankIds);
				else if ("android".equals(action))
					reply = "OK " + received.size();
				else
					reply = "";
			}
		}
		byte[] data = reply.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(((reply.isEmpty() ? "HTTP/1.1 400 Bad Request\r\n" : "HTTP/1.1 200 OK\r\n")
				+ "Content-Type: text/plain; charset=utf-8\r\n"
				+ "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.flush();
	}

	private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/** The caller's address as this server sees it, and the name that address resolves to. */
	private static String ipReply(InetAddress caller) {
		try {
			String name = caller.getCanonicalHostName();
			return new JSONObject().put("ip", caller.getHostAddress()).put("isp", name).put("org", name).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Init data whose every address is one of this stand-in's speed-test servers. */
	private String initReply() {
		String base = "http://" + HOST + "/";
		int port = testPort();
		try {
			JSONObject server = new JSONObject().put("name", "Stand-in " + HOST + ":" + port)
					.put("latency", base + "speedtest.php")
					.put("download", base + "random4000x4000.jpg")
					.put("upload", base + "upload.php");
			JSONObject ports = new JSONObject().put("latency", port).put("download", port).put("upload", port);
			return new JSONObject()
					.put("status", "OK")
					.put("serverLatency", server.get("latency"))
					.put("serverLatencyPort", port)
					.put("serversDownload", new JSONObject().put("1", server.get("download")))
					.put("serversDownloadPort", new JSONObject().put("1", port))
					.put("serversUpload", new JSONObject().put("1", server.get("upload")))
					.put("serversUploadPort", new JSONObject().put("1", port))
					.put("userServers", new JSONArray().put(server))
					.put("userServersPort", new JSONArray().put(ports))
					.put("sockettimeout", 1)
					.put("voteinterval", 3)
					.put("smartadsremove", 0)
					.put("smartadsfirst", 0)
					.put("startbaner", 1)
					.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// --- the socket speed-test server ---

	/**
	 * A line holding "Z" is answered by "A"; "MOBILEDOWN" by bytes until the client closes; each
	 * "MOBILEUP..." line by the number of characters that it held.
	 */
	private static void serveTest(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		String line;
		while ((line = readLine(in)) != null) {
			if (line.startsWith("MOBILEDOWN")) {
				sendBytes(out, Long.MAX_VALUE);
			} else if (line.startsWith("MOBILEUP")) {
				out.write((line.length() + "\n").getBytes(StandardCharsets.US_ASCII));
			} else if (line.contains("Z")) {
				out.write("A\n".getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
		}
	}

	// --- the HTTP speed-test server ---

	/** A GET is answered with GET_BYTES bytes; any other request after its body is read whole. */
	private static void serveHttp(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String requestLine = readLine(in);
		if (requestLine == null)
			return;
		byte[] body = readBody(in);
		OutputStream out = socket.getOutputStream();
		if (requestLine.startsWith("GET ")) {
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + GET_BYTES
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			sendBytes(out, GET_BYTES);
		} else {
			String reply = Integer.toString(body.length);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length()
					+ "\r\nConnection: close\r\n\r\n" + reply).getBytes(StandardCharsets.US_ASCII));
		}
		out.flush();
	}

	// --- shared parts ---

	private static void sendBytes(OutputStream out, long count) throws IOException {
		byte[] chunk = new byte[8192];
		Arrays.fill(chunk, (byte) '1');
		for (long sent = 0; sent < count; sent += chunk.length)
			out.write(chunk, 0, (int) Math.min(chunk.length, count - sent));
	}

	/** One line without its end, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String text = line.toString("UTF-8");
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	/** Reads the headers, then as many body bytes as Content-Length gives. */
	private static byte[] readBody(InputStream in) throws IOException {
		int length = 0;
		String header;
		while ((header = readLine(in)) != null && !header.isEmpty()) {
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		}
		byte[] body = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(body, read, length - read);
			if (n == -1)
				break;
			read += n;
		}
		return body;
	}
}
