package hp.jzmediz.speedmeter4g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The start tab. It fetches the init data, then on Start measures latency, download and upload
 * one after the other, each on its own threads, and hands the results on to the API, the results
 * database and AfterTestActivity.
 */
public class MainActivity extends Activity {
	/** True while a test runs; the settings tab checks no servers meanwhile. */
	public static volatile boolean testRunning = false;

	private ProgressWheel progressWheel;
	private Button startButton;
	private TextView pingText;
	private TextView downloadText;
	private TextView uploadText;

	// Location of the running test; 91 and 181 stand for none, as ResultsDatabase reads them.
	private volatile boolean locationDone;
	private double latitude;
	private double longitude;
	private double accuracy;
	private int locationSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		startButton = (Button) findViewById(R.id.start_btn);
		pingText = (TextView) findViewById(R.id.ping_value_txt);
		downloadText = (TextView) findViewById(R.id.download_value_txt);
		uploadText = (TextView) findViewById(R.id.upload_value_txt);

		// Start waits for the set-up, which fills the server list.
		startButton.setEnabled(false);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startTest();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				loadInitData();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The menu buttons live in the hosting tab activity's layout, not in this one.
		Button startMenuButton = (Button) getParent().findViewById(R.id.startMenuBtn);
		Button resultsMenuButton = (Button) getParent().findViewById(R.id.wynikiMenuBtn);
		Button settingsMenuButton = (Button) getParent().findViewById(R.id.ustawieniaMenuBtn);
		if (startMenuButton != null && resultsMenuButton != null && settingsMenuButton != null) {
			startMenuButton.setSelected(true);
			resultsMenuButton.setSelected(false);
			settingsMenuButton.setSelected(false);
			startMenuButton.setTypeface(Typeface.create(startMenuButton.getTypeface(), Typeface.BOLD));
			resultsMenuButton.setTypeface(Typeface.create(resultsMenuButton.getTypeface(), Typeface.NORMAL));
			settingsMenuButton.setTypeface(Typeface.create(settingsMenuButton.getTypeface(), Typeface.NORMAL));
		}
	}

	/**
	 * Builds the upload packets and asks the API for the init data. Without an answer the init
	 * data kept from an earlier start is used, and without that the built-in server list.
	 */
	private void loadInitData() {
		final Context context = getApplicationContext();
		NetTestApp.clearPackets();
		NetTestApp.buildUploadPackets();
		// Runs on the background thread because it is network work. The reply reads "error" when
		// it fails.
		final String data = ApiClient.postInit(ApiClient.apiUrl, CountryProvider.getCountry(context),
				DeviceInfoCollector.getVersionCodeString(context));
		// The prefs and the server list change on the main thread, and Start is enabled on every
		// branch.
		runOnUiThread(new Runnable() {
			public void run() {
				if (!data.equals("error")) {
					Prefs.setInitData(context, data);
					Prefs.setSocketTimeout(context, (float) ApiClient.parseSocketTimeout(data));
					Prefs.setVoteInterval(context, ApiClient.parseVoteInterval(data));
					Prefs.setSmartAdsRemove(context, ApiClient.parseSmartAdsRemove(data));
					Prefs.setSmartAdsFirst(context, ApiClient.parseSmartAdsFirst(data));
					ApiClient.parseUserServers(context, data, Main.results);
				} else if (!TextUtils.isEmpty(Prefs.getInitData(context))) {
					ApiClient.parseUserServers(context, Prefs.getInitData(context), Main.results);
				} else {
					ApiClient.fillDefaultServers(Main.results);
				}
				startButton.setEnabled(true);
			}
		});
	}

	private void startTest() {
		// Set before the test thread starts, so the flag is true as soon as the click returns.
		testRunning = true;
		startButton.setEnabled(false);
		pingText.setText("");
		downloadText.setText("");
		uploadText.setText("");

		// The location is looked for while the test runs; its timer needs the main thread.
		locationDone = false;
		latitude = 91;
		longitude = 181;
		accuracy = 0;
		locationSource = 0;
		new LocationFinder(true).requestLocation(this, new LocationFinder.Callback() {
			public void onNoLocation() {
				locationDone = true;
			}

			public void onLocation(double lat, double lng, float acc, long fixAgeNanos, int source) {
				latitude = lat;
				longitude = lng;
				accuracy = acc;
				locationSource = source;
				// The flag is written last, so the test thread, which polls this volatile flag,
				// sees the coordinates written before it.
				locationDone = true;
			}
		});

		new Thread(new Runnable() {
			public void run() {
				try {
					runTest();
				} finally {
					testRunning = false;
					runOnUiThread(new Runnable() {
						public void run() {
							startButton.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Servers from the built-in catalogue: the automatic choice for the country, or the chosen
	 * entry of the built-in list.
	 */
	private static ArrayList<Server> catalogueServers(String country, int useServer, int mode) {
		// -1 means automatic choice.
		if (useServer == -1)
			return ServerSelector.getServers(country, mode);
		return ServerSelector.getServerById(Integer.toString(useServer), mode);
	}

	/**
	 * Pings every chosen server at once and leaves out each one that does not answer.
	 */
	private void checkServers(boolean socket, List<ArrayList<Server>> lists) {
		List<Thread> threads = new ArrayList<Thread>();
		for (ArrayList<Server> list : lists)
			for (Server server : list)
				threads.add(startThread(new ServerPinger(socket, server, this)));
		// One connect timeout and as long again for the reply.
		joinAll(threads, (long) (2 * 3000 * Prefs.getSocketTimeout(this)));
		for (ArrayList<Server> list : lists)
			for (Iterator<Server> it = list.iterator(); it.hasNext(); ) {
				Server server = it.next();
				// A server that has not answered when the wait ends is dropped as well.
				if (!(socket ? server.isSocketOk() : server.isHttpOk()))
					it.remove();
			}
	}

	private void runTest() {
		Context context = getApplicationContext();
		long started = System.currentTimeMillis();
		String country = CountryProvider.getCountry(context);
		boolean socket = Main.testMethod.equals("0");
		// The testers' mode 1 is the socket method and mode 0 HTTP.
		int mode = socket ? 1 : 0;
		boolean deviceTraffic = Main.measurementMethod.equals("1");

		// Network type as ResultsAdapter's icons read it: 1 Wi-Fi, 2 fast (4G and later)
		// mobile, 3 other mobile.
		int networkType = 0;
		String networkTypeName = "";
		String technology = "";
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null) {
			networkTypeName = Utils.nullToEmpty(info.getTypeName());
			technology = networkTypeName;
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = 1;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE
						|| info.getSubtype() == TelephonyManager.NETWORK_TYPE_NR) ? 2 : 3;
				// For mobile, the subtype name such as "LTE" replaces the type name; Wi-Fi keeps
				// "WIFI".
				if (!TextUtils.isEmpty(info.getSubtypeName()))
					technology = info.getSubtypeName();
			}
		}

		String initData = Prefs.getInitData(context);
		int useServer = ApiClient.parseIntOrDefault(Main.testServer);
		ArrayList<Server> latencyServers = new ArrayList<Server>();
		ArrayList<Server> downloadServers = new ArrayList<Server>();
		ArrayList<Server> uploadServers = new ArrayList<Server>();
		// Falls back to the catalogue when there is no init data, a built-in server is chosen, or
		// the init data offers no test for the choice.
		if (TextUtils.isEmpty(initData) || ApiClient.hasBuiltInServer(Main.results)
				|| ApiClient.countAvailableTests(initData, useServer) == 0) {
			// PHP mode (one server) measures latency, the simple download file the download,
			// and the download mode's script takes the upload.
			latencyServers = catalogueServers(country, useServer, ServerSelector.MODE_PHP);
			downloadServers = catalogueServers(country, useServer, ServerSelector.MODE_SIMPLE);
			uploadServers = catalogueServers(country, useServer, ServerSelector.MODE_DOWNLOAD);
		} else {
			// A chosen server is one address for each phase; automatic takes every server
			// that the init data lists.
			latencyServers.add(new Server(ApiClient.parseLatencyServer(initData, useServer), Server.STATE_PENDING, false));
			int downloads = useServer == -1 ? ApiClient.countDownloadServers(initData) : 1;
			for (int i = 0; i < downloads; i++)
				downloadServers.add(new Server(ApiClient.parseDownloadServer(initData, i, useServer), Server.STATE_PENDING, false));
			int uploads = useServer == -1 ? ApiClient.countUploadServers(initData) : 1;
			for (int i = 0; i < uploads; i++)
				uploadServers.add(new Server(ApiClient.parseUploadServer(initData, i, useServer), Server.STATE_PENDING, true));
		}
		// An empty list skips its phase, and that result stays -1.
		checkServers(socket, Arrays.asList(latencyServers, downloadServers, uploadServers));

		String ms = getString(R.string.msTxt);
		String speedUnit = getString(Main.unit == 0 ? R.string.kbpsTxt : R.string.mbpsTxt);

		// Latency
		long phaseStart = System.currentTimeMillis();
		int latency = -1;
		if (!latencyServers.isEmpty()) {
			Thread thread = startThread(new LatencyTester(mode, latencyServers, 0, context));
			while (thread.isAlive()) {
				showProgress((int) LatencyTester.LatencyStats.getProgress(),
						Long.toString(LatencyTester.LatencyStats.getLatencyValue()), ms);
				sleep(100);
			}
			if (!LatencyTester.latencies.isEmpty()) {
				latency = (int) LatencyTester.LatencyStats.getLatencyValue();
				// 3001 is the value that the history shows as "> 3000".
				if (latency > 3000)
					latency = 3001;
			}
		}
		long latencyTime = System.currentTimeMillis() - phaseStart;
		showResult(pingText, R.string.pingTxt, latency == -1 ? "-" : latency + " " + ms);

		// Download. The shared counters are otherwise cleared only when the last downloader is
		// finalized, which may not have happened since the last test.
		int download = -1;
		long downloadTime = 0;
		long downloadBytes = 0;
		if (!downloadServers.isEmpty()) {
			SpeedDownloader.startTime = 0;
			SpeedDownloader.totalBytes = 0;
			List<Thread> threads = new ArrayList<Thread>();
			for (int i = 0; i < SpeedDownloader.threadCount; i++)
				threads.add(startThread(new SpeedDownloader(mode, downloadServers.get(i % downloadServers.size()),
						i, networkType, context, deviceTraffic)));
			double speed = 0;
			// Ends at the first limit reached or when every downloader has finished.
			while (SpeedDownloader.isWithinLimits() && anyAlive(threads)) {
				SpeedDownloader.adjustLimits();
				speed = SpeedDownloader.SpeedStats.calculateSpeed();
				// Progress is a percentage of the phase time; for example, 750 ms of 1500 gives
				// 50.
				showProgress((int) (SpeedDownloader.SpeedStats.getElapsedTime() * 100 / SpeedDownloader.testDurationMs),
						speedText(speed), speedUnit);
				sleep(100);
			}
			SpeedDownloader.SpeedStats.setStopped(true);
			downloadTime = SpeedDownloader.SpeedStats.getElapsedTime();
			downloadBytes = SpeedDownloader.getTotalBytes();
			// The speed is the last one computed in the loop. With no bytes moved, the result
			// stays -1.
			if (downloadBytes > 0)
				download = (int) speed;
			// At most 3 s in all, so a downloader that hangs does not hold up the upload.
			joinAll(threads, 3000);
		}
		showResult(downloadText, R.string.downloadTxt, download == -1 ? "-" : speedText(download) + " " + speedUnit);

		// Upload, with its shared counters cleared in the same way.
		int upload = -1;
		long uploadTime = 0;
		long uploadBytes = 0;
		if (!uploadServers.isEmpty()) {
			SpeedUploader.startTime = 0;
			SpeedUploader.bytesSent = 0;
			SpeedUploader.firstReplyTime = 0;
			List<Thread> threads = new ArrayList<Thread>();
			for (int i = 0; i < SpeedUploader.defaultThreadCount; i++)
				threads.add(startThread(new SpeedUploader(mode, uploadServers.get(i % uploadServers.size()),
						i, networkType, context, 0, deviceTraffic)));
			double speed = 0;
			while (SpeedUploader.withinLimits() && anyAlive(threads)) {
				SpeedUploader.reduceLimits();
				speed = SpeedUploader.SpeedCalculator.getSpeed();
				showProgress((int) (SpeedUploader.SpeedCalculator.getElapsedTime() * 100 / SpeedUploader.testDurationMs),
						speedText(speed), speedUnit);
				sleep(100);
			}
			SpeedUploader.SpeedCalculator.setStopped(true);
			uploadTime = SpeedUploader.SpeedCalculator.getElapsedTime();
			uploadBytes = SpeedUploader.getBytesSent();
			if (uploadBytes > 0)
				upload = (int) speed;
			joinAll(threads, 3000);
		}
		showResult(uploadText, R.string.uploadTxt, upload == -1 ? "-" : speedText(upload) + " " + speedUnit);

		// 91 and 181 stay when the callback reported no location.
		while (!locationDone)
			sleep(100);

		// "" when the request fails, so the IP and ISP are parsed from an empty body.
		String ipData = get(ApiClient.ipUrl);
		String ip = ApiClient.parseIp(ipData);
		String isp = ApiClient.parseIsp(ipData);

		// The readings that need no permission; device and subscriber ids and cell info need
		// privileges that a normal app no longer gets.
		JSONObject misc = new JSONObject();
		DeviceInfoCollector.putCountry(context, misc);
		DeviceInfoCollector.putOsVersion(misc);
		DeviceInfoCollector.putRoaming(context, misc);
		DeviceInfoCollector.putIpAddress(misc);
		DeviceInfoCollector.putTrafficTotals(misc);
		DeviceInfoCollector.putSimOperatorName(context, misc);
		DeviceInfoCollector.putSimOperator(context, misc);
		DeviceInfoCollector.putSimCountryIso(context, misc);
		DeviceInfoCollector.putNetworkOperatorName(context, misc);
		DeviceInfoCollector.putNetworkOperator(context, misc);
		DeviceInfoCollector.putNetworkCountryIso(context, misc);
		DeviceInfoCollector.collectAppTraffic(this, misc);

		String testId = "";
		String rankId = "";
		if (Main.sentStatisticsEnabled) {
			String reply = ApiClient.postResult(Integer.toString(download), Integer.toString(upload),
					Integer.toString(latency), Long.toString(downloadTime), Long.toString(downloadBytes),
					Long.toString(uploadTime), Long.toString(uploadBytes), Long.toString(latencyTime),
					Integer.toString(networkType), technology, networkTypeName,
					DeviceInfoCollector.getVersionCodeString(context), socket);
			// A reply that is not numeric leaves the test id "".
			if (ApiClient.isNumeric(reply))
				testId = reply;
			// The ranking knows the user by the device's ANDROID_ID.
			rankId = ApiClient.postMobileResult(
					Utils.nullToEmpty(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)),
					Integer.toString(latency), Integer.toString(download), Integer.toString(upload), misc.toString());
			ApiClient.postAndroidStats(longitude, latitude, accuracy, locationSource,
					DeviceInfoCollector.getVersionCodeEncoded(context), latency, download, upload,
					misc.toString(), country, socket);
			// One report of the whole test: its result is the download speed, its data every
			// byte that the test moved.
			ApiClient.postTestReport(socket ? "socket" : "http", country, longitude, latitude, accuracy,
					locationSource, started, networkType, download, downloadBytes + uploadBytes, !socket,
					SpeedDownloader.threadCount, Build.VERSION.RELEASE,
					DeviceInfoCollector.getVersionCode(context), misc.toString(), 0);
		}

		// The history shows a latency with no answer as "> 3000" and a speed with no data as 0.
		ResultsDatabase db = new ResultsDatabase(context).open();
		// Math.max stores -1 as 0.
		db.insertTest(testId, Integer.toString(Math.max(download, 0)), Integer.toString(Math.max(upload, 0)),
				Integer.toString(latency == -1 ? 3001 : latency),
				Long.toString(downloadTime), Long.toString(downloadBytes), Long.toString(uploadTime),
				Long.toString(uploadBytes), Long.toString(latencyTime),
				new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(started)),
				Integer.toString(networkType), technology, ip, latitude, longitude, rankId);
		db.close();
		Prefs.setTestsCounter(context, Prefs.getTestsCounter(context) + 1);

		final Intent intent = new Intent(this, AfterTestActivity.class);
		intent.putExtra("result_download", download);
		intent.putExtra("result_upload", upload);
		intent.putExtra("result_latency", latency);
		intent.putExtra("technology", technology);
		intent.putExtra("ip_address", ip);
		intent.putExtra("isp_name", isp);
		intent.putExtra("test_id", testId);
		intent.putExtra("test_id_pl", rankId);
		// The activity is started from the main thread with request code 1.
		runOnUiThread(new Runnable() {
			public void run() {
				startActivityForResult(intent, 1);
			}
		});
	}

	/** The body of a GET, or "" when it fails. */
	private static String get(String url) {
		// A new client for each call, with 3 s to connect and 3 s to read.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(3, TimeUnit.SECONDS)
				.readTimeout(3, TimeUnit.SECONDS)
				.build();
		try {
			Response response = client.newCall(new Request.Builder().url(url).build()).execute();
			try {
				// The response is closed even when reading the body throws. Such an IOException
				// also yields "".
				return response.body().string();
			} finally {
				response.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	/** A speed in kbps, in Main.unit: whole kbps, or Mbps with two decimals. */
	private static String speedText(double kbps) {
		// For example, 1499.6 kbps shows as "1500".
		if (Main.unit == 0)
			return Long.toString(Math.round(kbps));
		// For example, 12345 kbps shows as "12.35". Locale.US keeps the dot as the decimal
		// separator.
		return String.format(Locale.US, "%.2f", kbps / 1000.0);
	}

	/**
	 * Called from the test thread, so the views are updated through the UI thread.
	 */
	private void showProgress(final int progress, final String value, final String unit) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressWheel.setProgress(progress);
				progressWheel.setText(value);
				progressWheel.setTextUnit(unit);
			}
		});
	}

	private void showResult(final TextView view, final int label, final String value) {
		runOnUiThread(new Runnable() {
			public void run() {
				view.setText(getString(label) + ": " + value);
				// With animations on in the settings, the result fades in.
				if (Main.tweenAnimations) {
					Animation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setDuration(Prefs.getAnimationDuration(MainActivity.this));
					view.startAnimation(fadeIn);
				}
			}
		});
	}

	private static Thread startThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.start();
		return thread;
	}

	private static boolean anyAlive(List<Thread> threads) {
		for (Thread thread : threads)
			if (thread.isAlive())
				return true;
		return false;
	}

	/** Waits for the threads, at most timeoutMillis in all. */
	private static void joinAll(List<Thread> threads, long timeoutMillis) {
		// One deadline for all the threads, not one per thread.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		try {
			for (Thread thread : threads)
				thread.join(Math.max(1, deadline - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			// Keeps the interrupt status; the threads not yet joined are not waited for.
			Thread.currentThread().interrupt();
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Keeps the interrupt status for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
