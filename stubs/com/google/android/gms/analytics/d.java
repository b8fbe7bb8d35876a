package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics hit builders: each builds the map of one hit.
 */
public class d {

	/** Builds a screen-view hit. */
	public static class a {
		public Map<String, String> a() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	/** Builds a named event hit. */
	public static class b {
		private final Map<String, String> hit = new HashMap<String, String>();

		public b() {
			hit.put("type", "event");
		}

		public b a(String name) {
			hit.put("name", name);
			return this;
		}

		public Map<String, String> a() {
			return new HashMap<String, String>(hit);
		}
	}
}
