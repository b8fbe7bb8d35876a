package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's entry point (no such service runs here): one instance per
 * process, handing out trackers that send nothing anywhere.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** A tracker for the given tracking id. */
	public Tracker newTracker(String trackingId) {
		// Ignores the id, unlike the library.
		return new Tracker();
	}

	/** A tracker configured by an XML resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
