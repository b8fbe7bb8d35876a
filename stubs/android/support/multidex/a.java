package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for MultiDex.install: this build has one class path, so there is nothing to install.
 */
public class a {
	public static void a(Context context) {
	}
}
