package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The user's country, as the upper-case two-letter code that server choice matches, and whether a
 * network is connected.
 */
public class CountryProvider {

	/**
	 * The country of the mobile network, else of the SIM, else of the default locale.
	 */
	public static String getCountry(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephonyManager.getNetworkCountryIso();
		if (TextUtils.isEmpty(country))
			country = telephonyManager.getSimCountryIso();
		// The locale may have no country either, and then the result is "".
		if (TextUtils.isEmpty(country))
			country = Locale.getDefault().getCountry();
		// Locale.US keeps upper-casing independent of the device language; for example, "pl"
		// becomes "PL".
		return country.toUpperCase(Locale.US);
	}

	/**
	 * True only when there is an active network and it is connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
