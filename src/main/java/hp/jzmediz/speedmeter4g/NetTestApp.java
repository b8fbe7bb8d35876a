/*
 * Application object holding process-wide state: upload payload strings, a server-check flag
 * polled by CustomListServerPreference, the application context and analytics trackers created on
 * demand. The constructor empties the payloads and sets serverCheckState to -1 before onCreate
 * stores the context. buildUploadPackets appends to the payloads, so it needs empty buffers from
 * the constructor or clearPackets; getBufferSize gives the resulting length for each index.
 * attachBaseContext installs MultiDex before anything else runs.
 */
package hp.jzmediz.speedmeter4g;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Custom Application class that keeps one analytics tracker per tracker id and the upload packet buffers.
 */
public class NetTestApp extends Application {
	/** Enables debug logging. */
	public static boolean debug = false;
	/** Enum used to identify the tracker that needs to be used for tracking. */
	public static enum TrackerId {
		APP_TRACKER,
		GLOBAL_TRACKER,
	}

	public static int counter = 0;
	/**
	 * Index n holds getBufferSize(n) characters once buildUploadPackets has run on empty buffers.
	 */
	public static String packetBuffers[] = new String[11];
	public static int serverCheckState; // -1 while the server check is pending, 1 when a server answered, 0 otherwise
	
	/**
	 * Equals 1024 * 2^n + 1 for n from 0 to 10, matching the payload lengths below; for example n
	 * = 3 gives 8192 + 1 = 8193. Any other n gives 0.
	 */
	public static int getBufferSize(int n) {
		int count;
		switch (n) {
		case 0:
			count = 1025;
			break;
		case 1:
			count = 2049;
			break;
		case 2:
			count = 4097;
			break;
		case 3:
			count = 8193;
			break;
		case 4:
			count = 16385;
			break;
		case 5:
			count = 32769;
			break;
		case 6:
			count = 65537;
			break;
		case 7:
			count = 131073;
			break;
		case 8:
			count = 262145;
			break;
		case 9:
			count = 524289;
			break;
		case 10:
			count = 1048577;
			break;
		default:
			count = 0;
			break;
		}
		return count;
	}
	
	/**
	 * Set in onCreate, so getAppContext returns null before the application is created.
	 */
	private static Context appContext; 
	
	public NetTestApp() {
		packetBuffers[0] = "";
		packetBuffers[1] = "";
		packetBuffers[2] = "";
		packetBuffers[3] = "";
		packetBuffers[4] = "";
		packetBuffers[5] = "";
		packetBuffers[6] = "";
		packetBuffers[7] = "";
		packetBuffers[8] = "";
		packetBuffers[9] = "";
		packetBuffers[10] = "";
		// -1 means no server check has answered yet; CustomListServerPreference polls this value.
		NetTestApp.serverCheckState = -1;
	}
	
	public static Context getAppContext() {
		return NetTestApp.appContext;
	}
	
	
	public static void buildUploadPackets() {
		String s = "MOBILEUP" ;

		// "MOBILEUP" (8 characters) plus 1016 ones gives a 1024-character block.
		for (int i=0; i<1016; i++)
			s += "1";		

	    for (int i=0; i<1; i++)
	      packetBuffers[0] += s;

		// Each level is the previous one twice over, so lengths double from 1024 up to 1048576
		// characters at index 10. A second call without clearPackets appends again, and the
		// lengths then no longer match getBufferSize.
		for (int i=0; i<2; i++)
			packetBuffers[1] += packetBuffers[0];
		for (int i=0; i<2; i++)
			packetBuffers[2] += packetBuffers[1];
		for (int i=0; i<2; i++)
			packetBuffers[3] += packetBuffers[2];
		for (int i=0; i<2; i++)
			packetBuffers[4] += packetBuffers[3];
		for (int i=0; i<2; i++)
			packetBuffers[5] += packetBuffers[4];
		for (int i=0; i<2; i++)
			packetBuffers[6] += packetBuffers[5];
		for (int i=0; i<2; i++)
			packetBuffers[7] += packetBuffers[6];
		for (int i=0; i<2; i++)
			packetBuffers[8] += packetBuffers[7];
		for (int i=0; i<2; i++)
			packetBuffers[9] += packetBuffers[8];
		for (int i=0; i<2; i++)
			packetBuffers[10] += packetBuffers[9];

	    // The trailing newline adds the final character counted by getBufferSize.
	    packetBuffers[0] += "\n";
	    packetBuffers[1] += "\n";
	    packetBuffers[2] += "\n";
	    packetBuffers[3] += "\n";
	    packetBuffers[4] += "\n";
	    packetBuffers[5] += "\n";
	    packetBuffers[6] += "\n";
	    packetBuffers[7] += "\n";
	    packetBuffers[8] += "\n";
	    packetBuffers[9] += "\n";
	    packetBuffers[10] += "\n";
	    
		if (debug)
			Log.e("socket upload", "socket upload packets created");
	}
	
	public static void clearPackets() {
		packetBuffers[0] = "";
		packetBuffers[1] = "";
		packetBuffers[2] = "";
		packetBuffers[3] = "";
		packetBuffers[4] = "";
		packetBuffers[5] = "";
		packetBuffers[6] = "";
		packetBuffers[7] = "";
		packetBuffers[8] = "";
		packetBuffers[9] = "";
		packetBuffers[10] = "";
		
		if (debug)
			Log.e("socket upload", "socket upload packets clear");
	}

  /**
   * One tracker per id, read and filled only inside the synchronized getTracker.
   */
  HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

  /**
   * Creates a tracker the first time an id is asked for and returns that same instance afterwards.
   * GLOBAL_TRACKER and any other non-app id are configured from R.xml.global_tracker.
   */
  synchronized Tracker getTracker(TrackerId trackerId) {
    if (!trackers.containsKey(trackerId)) {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      Tracker t;
      if (trackerId == TrackerId.APP_TRACKER) {
        t = analytics.newTracker("");
      } else if (trackerId == TrackerId.GLOBAL_TRACKER) {
        t = analytics.newTracker(R.xml.global_tracker);
      } else {
        t = analytics.newTracker(R.xml.global_tracker);
      }

      trackers.put(trackerId, t);
    }
    return trackers.get(trackerId);
  }

  @Override
  public void onCreate() {
  	super.onCreate();
  	NetTestApp.appContext = getApplicationContext();
  }  

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
     // Installing here makes the secondary dex files loadable before onCreate and before other
     // application classes are used.
     MultiDex.install(this);
  }

}
