package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for MultiDex.install: this build has one class path, so there is nothing to install.
 */
public class MultiDex {
	/**
	 * Empty, while the library's loads secondary dex files on older platforms.
	 */
	public static void install(Context context) {
	}
}
