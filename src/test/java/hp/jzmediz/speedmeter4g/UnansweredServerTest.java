/*
 * Checks that the probes of both tabs give up on a server that accepts connections but never
 * answers. Two local ServerSockets accept without reading or writing, and the socket timeout is
 * set short. For socket mode and for HTTP mode, ServerPinger, LatencyTester and ServerTester each
 * run on a thread that must end within five seconds and leave a failure behind.
 */
package hp.jzmediz.speedmeter4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The probes of both tabs against a server that takes the connection and never answers. */
@RunWith(RobolectricTestRunner.class)
public class UnansweredServerTest {

	private static void finishes(Runnable probe) throws InterruptedException {
		Thread thread = new Thread(probe);
		thread.start();
		// join waits at most five seconds; a thread still alive after that means the probe is
		// hung.
		thread.join(5000);
		assertFalse("still waiting for a reply", thread.isAlive());
	}

	@Test
	public void everyProbeGivesUpOnAServerThatNeverAnswers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A 300 ms timeout. The listening sockets accept without ever reading or writing.
		Prefs.setSocketTimeout(context, 0.1f);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket socketPort = new ServerSocket(0, 50, local);
		// The URL names no port, so HTTP goes to the default port 80, which this socket holds.
		ServerSocket httpPort = new ServerSocket(80, 50, local);
		try {
			String url = "http://127.0.0.1/speedtest.php";
			// true runs the socket probes against socketPort; false runs the HTTP probes.
			for (boolean socket : new boolean[] {true, false}) {
				Server server = new Server(url, socketPort.getLocalPort(), 0);
				finishes(new ServerPinger(socket, server, context));
				// After the unanswered probe neither the socket flag nor the HTTP flag is set.
				assertFalse(server.isSocketOk() || server.isHttpOk());

				finishes(new LatencyTester(socket ? 1 : 0, new ArrayList<Server>(Arrays.asList(server)), 0, context));
				// LatencyTester.latencies is static; it stays empty because no latency was
				// measured.
				assertTrue(LatencyTester.latencies.isEmpty());

				ServerEntry2 entry = new ServerEntry2(0, "Silent", new ServerAddress(url, socketPort.getLocalPort()), false);
				finishes(new ServerTester(socket, entry, context));
				// -2 is the latency left for a server that never answered.
				assertEquals(-2, entry.getLatency());
			}
		} finally {
			// Closing both sockets in finally frees port 80 even when an assertion fails.
			socketPort.close();
			httpPort.close();
		}
	}
}
