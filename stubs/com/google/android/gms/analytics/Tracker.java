package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for an analytics tracker: it keeps the screen name it is given and drops the hits.
 */
public class Tracker {
	private String screenName;

	/** Sets the screen name that later hits belong to; null clears it. */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/** Sends a hit; the stand-in has nowhere to send it. */
	public void send(Map<String, String> hit) {
	}
}
