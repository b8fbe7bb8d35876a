package hp.jzmediz.speedmeter4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the start tab's server choice rests on, without and with init data. */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {

	private static List<String> urls(ArrayList<Server> servers) {
		List<String> urls = new ArrayList<String>();
		for (Server server : servers)
			urls.add(server.getUrl().replaceAll("^http://|\\.testnet\\.example.*$", ""));
		return urls;
	}

	@Test
	public void theBuiltInCatalogueWidensFromCountryToRegionToAll() {
		// Exact country first, in any case; PHP mode keeps one server.
		assertEquals("[waw1.ovh]", urls(ServerSelector.getServers("pl", ServerSelector.MODE_PHP)).toString());
		// The exact-country pass takes the US servers listed under BR although they are not enabled.
		assertEquals("[lw.us]", urls(ServerSelector.getServers("BR", ServerSelector.MODE_PHP)).toString());
		// No Polish download server: the rest of Europe, up to five.
		assertEquals("[lw.nl, gigate, pt1, edu, edu2]", urls(ServerSelector.getServers("PL", ServerSelector.MODE_DOWNLOAD)).toString());
		// An unknown country takes every enabled server.
		assertEquals("[lw.us, sfo.us, br, delhi, kolkata]", urls(ServerSelector.getServers("ZZ", ServerSelector.MODE_SIMPLE)).toString());
		assertTrue(ServerSelector.getServers("US", ServerSelector.MODE_DEFAULT).isEmpty());

		// The chosen server's test URL keeps the host and swaps the path for speedtest.php.
		Server chosen = ServerSelector.getServerById("7", ServerSelector.MODE_SIMPLE).get(0);
		assertEquals("http://delhi.testnet.example/vtester/simple.download.test", chosen.getUrl());
		assertEquals("http://delhi.testnet.example/vtester/speedtest.php", chosen.getTestUrl());
	}

	@Test
	public void initDataGivesTheSessionsServerOrTheChosenUserServer() {
		String data = "{\"serverLatency\":\"http://l\",\"serverLatencyPort\":81,"
				+ "\"serversDownload\":{\"1\":\"http://d1\",\"2\":\"http://d2\"},\"serversDownloadPort\":{\"1\":91,\"2\":92},"
				+ "\"userServers\":[{\"name\":\"U\",\"latency\":\"http://ul\",\"download\":\"http://ud\"}],"
				+ "\"userServersPort\":[{\"download\":71}]}";
		// Session 1 takes the second download entry with its own port. -1 means no user server.
		assertEquals("http://d2:92", ApiClient.parseDownloadServer(data, 1, -1).toString());
		// A session past the list takes one of its servers at random.
		assertTrue(ApiClient.parseDownloadServer(data, 5, -1).toString().matches("http://d1:91|http://d2:92"));
		// User server 0 takes its own download URL and port.
		assertEquals("http://ud:71", ApiClient.parseDownloadServer(data, 0, 0).toString());
		// The user server's latency port is missing: the shared latency server stands in.
		assertEquals("http://l:81", ApiClient.parseLatencyServer(data, 0).toString());
		// No upload group: two tests are available automatically, all three on a user server.
		assertEquals(2, ApiClient.countAvailableTests(data, -1));
		assertEquals(3, ApiClient.countAvailableTests(data, 0));
	}
}
