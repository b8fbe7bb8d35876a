package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's entry point (no such service runs here): one instance per
 * process, handing out trackers that send nothing anywhere.
 */
public class c {
	private static c instance;

	public static synchronized c a(Context context) {
		if (instance == null) {
			instance = new c();
		}
		return instance;
	}

	/** A tracker for the given tracking id. */
	public g a(String trackingId) {
		return new g();
	}

	/** A tracker configured by an XML resource. */
	public g a(int configResId) {
		return new g();
	}
}
