/*
 * Finds the device position for each request by sending a single GPS update and a single network
 * update against a countdown timer, and reports the result through a Callback. A GPS fix is passed
 * on as soon as it arrives. A network fix is only stored in the shared fields, and the timer
 * passes it on when it ends if GPS has not fixed. If neither fix arrives, the timer falls back to
 * cached last-known locations, then to onNoLocation. The listeners and the timer share the fix
 * flags and last-location fields, which are reset at the start of each request.
 */
package hp.jzmediz.speedmeter4g;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

public class LocationFinder {

	/**
	 * Set by the network listener; the timer reads it to decide whether the stored network fix
	 * still has to be reported.
	 */
	private boolean networkFixed = false;
	/**
	 * Set once a GPS fix has already been sent to the callback, so the timer then reports nothing
	 * more.
	 */
	private boolean gpsFixed = false;
	/**
	 * Latest fresh fix from either listener; whichever arrives last overwrites it.
	 */
	private Location lastLocation = null;
	private int lastSource = 0; // 1=gps, 2=network, 3=passive
	private long lastFixAge = 0; // nanosecs
	/**
	 * Last-known locations read at request start, used only by the timer fallback.
	 */
	private Location gpsLocation = null, networkLocation = null, passiveLocation = null;
	/**
	 * Countdown length: how long a request waits for fresh fixes before it decides.
	 */
	private int timeoutMillis = 15000;
	/**
	 * Tick spacing of the countdown; onTick does nothing, so this value does not change the
	 * result.
	 */
	private int intervalMillis = 1000;
	private boolean updatesEnabled = false;
	
	public interface Callback {
		void onNoLocation();
		/**
		 * fixAgeNanos is 0 on releases below API 17, where a fix has no elapsed-realtime stamp.
		 */
		void onLocation(double lat, double lng, float accuracy, long fixAgeNanos, int source);
	}
	
	public LocationFinder(int timeoutMillis, int intervalMillis, boolean updatesEnabled) {
		this.timeoutMillis = timeoutMillis;
		this.intervalMillis = intervalMillis;
		this.updatesEnabled = updatesEnabled;
	}
	
	/**
	 * Uses the same 15 s timeout and 1 s tick as the field defaults.
	 */
	public LocationFinder(boolean updatesEnabled) {
		this.timeoutMillis = 15000;
		this.intervalMillis = 1000;
		this.updatesEnabled = updatesEnabled;
	}
	
	/**
	 * Returns at once and the answer arrives later through callback; the timer and the null-looper
	 * single updates deliver on the calling thread, which therefore needs a Looper.
	 */
	public void requestLocation(Context context, final Callback callback) {
		networkFixed = false;
		gpsFixed = false;
		lastLocation = null;
		lastSource = 0;
		lastFixAge = 0;

		boolean gpsEnabled = false, networkEnabled = false;
		final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
		
		if (locationManager != null) {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Without updatesEnabled no cached location is read and no update is requested, so
			// the timer alone runs and reports no location.
			if (this.updatesEnabled) {
				// Without location permission these calls throw SecurityException, which is
				// swallowed so the request still ends through the timer.
				try {
					gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					passiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				} catch (SecurityException ex) {}
			}
		}

		final LocationListener gpsListener = new LocationListener() {
			@Override
			@SuppressLint("NewApi")
			public void onLocationChanged(Location location) {
				gpsFixed = true;
				
				// Fix age on the elapsed-realtime clock, e.g. now 5,000,000,000 ns minus a fix
				// stamped 3,000,000,000 ns gives 2,000,000,000 ns, two seconds.
				long fixAge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1?
						android.os.SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos():
						0;
				lastLocation = location;
				lastSource = 1;
				lastFixAge = fixAge;
				
				// GPS is reported here at once, which is why the timer returns without reporting
				// whenever gpsFixed is set.
				callback.onLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastFixAge, lastSource);
			}
	
			@Override
			public void onProviderDisabled(String provider) { }
	
			@Override
			public void onProviderEnabled(String provider) { }
	
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) { }
	
		};

		final LocationListener networkListener = new LocationListener() {
			
			@Override
			@SuppressLint("NewApi")
			public void onLocationChanged(Location location) {
				networkFixed = true;
				
				long fixAge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1?
						android.os.SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos():
						0;
				// Stored but not reported; the timer passes it on only if no GPS fix arrived.
				lastLocation = location;
				lastSource = 2;
				lastFixAge = fixAge;
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		    
		};
		
		// timeout counter 
		new CountDownTimer(timeoutMillis, intervalMillis) {

			@Override
			@SuppressLint("NewApi")
			public void onFinish() {
				// Cancels any single update still pending, so no late fix arrives after the
				// decision below.
				if (gpsListener != null) locationManager.removeUpdates(gpsListener);
				if (networkListener != null) locationManager.removeUpdates(networkListener);
				
				if (gpsFixed && networkFixed) return;
				if (!gpsFixed && networkFixed) {
					// lastLocation was set together with networkFixed; if GPS had fixed later, the
					// first check would already have returned.
					if (lastLocation != null) callback.onLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastFixAge, lastSource);
					return;
				}
				if (gpsFixed && !networkFixed) return;

				// No fresh fix arrived in time, so cached last-known locations are tried in the
				// order GPS, network, passive. They stay null unless updatesEnabled was set, so
				// that case always ends in onNoLocation.
				if (gpsLocation != null) {
					long fixAge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1?
							android.os.SystemClock.elapsedRealtimeNanos() - gpsLocation.getElapsedRealtimeNanos():
							0;
					callback.onLocation(gpsLocation.getLatitude(), gpsLocation.getLongitude(), gpsLocation.getAccuracy(), fixAge, 1);
				} else 
				if (networkLocation != null) {
					long fixAge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1?
							android.os.SystemClock.elapsedRealtimeNanos() - networkLocation.getElapsedRealtimeNanos():
							0;
					callback.onLocation(networkLocation.getLatitude(), networkLocation.getLongitude(), networkLocation.getAccuracy(), fixAge, 2);
				} else
				if (passiveLocation != null) {
					long fixAge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1?
							android.os.SystemClock.elapsedRealtimeNanos() - passiveLocation.getElapsedRealtimeNanos():
							0;
					callback.onLocation(passiveLocation.getLatitude(), passiveLocation.getLongitude(), passiveLocation.getAccuracy(), fixAge, 3);
				} else {
					callback.onNoLocation();
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
		
		if (networkEnabled){
			Criteria criteria = new Criteria();
			// Coarse criteria lets the platform choose a provider matching that accuracy for the
			// network listener.
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			
			if (this.updatesEnabled) {
				try {
					locationManager.requestSingleUpdate(criteria, networkListener, null);
				} catch (SecurityException ex) {}
			}
		}

		if (gpsEnabled){
			Criteria criteria = new Criteria();
			// Fine criteria asks for a high-accuracy provider for the GPS listener.
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			
			if (this.updatesEnabled) {
				try {
					locationManager.requestSingleUpdate(criteria, gpsListener, null);
				} catch (SecurityException ex) {}
			}
		}	
		
	}
}
