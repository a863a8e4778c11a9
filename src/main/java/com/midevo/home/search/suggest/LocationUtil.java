/*
 * Finds the device location from the network and GPS providers. getLocationSync returns the newer
 * of the two last known fixes. getLocationAsync runs that lookup off the main thread; if it finds
 * nothing, it requests a single update through LocationListenerWithTimeout, which reports the new
 * fix, or null after 15 seconds.
 */
package com.midevo.home.search.suggest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class LocationUtil {
    private static final String TAG = LocationUtil.class.getSimpleName();
    private final static long LOCATION_LOCK_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    public interface LocationGetter {
        public void onLocationReceived(Location location);
    }

    /**
     * Returns true when either the GPS or the network provider is enabled.
     */
    public static boolean isPositioningServiceEnabled(Context context) {
        boolean isPositioningEnabled = false;
        LocationManager locationManager = getLocationManager(context);

        boolean isGpsEnabled = locationManager.isProviderEnabled("gps");
        boolean isNetworkEnabled = locationManager.isProviderEnabled("network");

        if (isGpsEnabled || isNetworkEnabled) {
            isPositioningEnabled = true;
        }

        return isPositioningEnabled;
    }

    /**
     * Checks only the fine location permission; coarse permission alone gives false.
     */
    public static boolean hasLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static Location getLocationSync(Context context) {
        LocationManager locationManager = getLocationManager(context);

        Location lastKnownNetworkLocation = locationManager.getLastKnownLocation("network");
        Location lastKnownGpsLocation = locationManager.getLastKnownLocation("gps");

        return compareLocations(lastKnownNetworkLocation, lastKnownGpsLocation);
    }

    public static void getLocationAsync(final Context context, final LocationGetter locationGetter) {
        new AsyncTask<Void, Void, Location>() {
            @Override
            protected Location doInBackground(Void... params) {
                return getLocationSync(context);
            }

            @Override
            protected void onPostExecute(Location location) {
                // onPostExecute runs on the main thread, so the fallback registration below
                // happens there, and the listener's Handler binds to the main looper.
                if (locationGetter != null && location != null) {
                    locationGetter.onLocationReceived(location);
                } else if (locationGetter != null) {
                    registerForLocationUpdates(context, locationGetter);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void registerForLocationUpdates(Context context, LocationGetter locationGetter) {
        LocationManager locationManager = getLocationManager(context);
        LocationListener locationListener = new LocationListenerWithTimeout(locationManager, locationGetter);
        String provider = getBestProvider(locationManager);

        // A null looper makes updates arrive on the calling thread's looper, which is the main
        // thread here.
        locationManager.requestSingleUpdate(provider, locationListener, null);
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Prefers network when it is enabled; otherwise it returns gps, even if GPS is disabled too.
     */
    private static String getBestProvider(LocationManager locationManager) {
        String provider = "gps";
        if (locationManager.isProviderEnabled("network")) {
            provider = "network";
        }
        return provider;
    }

    /**
     * Returns whichever fix has the later getTime. If one is null, the other is returned; if both
     * are null, the result is null. Equal times favour location2. Example: network at 1000 and GPS
     * at 900 returns the network fix.
     */
    private static Location compareLocations(Location location1, Location location2) {
        if (location1 != null) {
            if (location2 == null) {
                location2 = location1;
            } else if (location1.getTime() > location2.getTime()) {
                //location1 is more recent
                location2 = location1;
            }
        }
        return location2;
    }

    private static class LocationListenerWithTimeout implements LocationListener {

        /**
         * Timer tasks run on the timer's own thread, so the timeout result is posted through
         * mHandler to reach the looper that created the listener.
         */
        private final Timer mTimer = new Timer();
        private final Handler mHandler = new Handler(Looper.myLooper());
        private final LocationManager mLocationManager;
        private final LocationGetter mLocationGetter;
        private final TimerTask mTimerTask;

        public LocationListenerWithTimeout(LocationManager manager, LocationGetter locationGetter) {
            mLocationManager = manager;
            mLocationGetter = locationGetter;
            mTimerTask = getTimerTask();
            mTimer.schedule(mTimerTask, LOCATION_LOCK_TIMEOUT);
        }

        private TimerTask getTimerTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLocationGetter.onLocationReceived(null);
                        }
                    });
                    // Stops updates after the timeout so a late fix does not also report.
                    mLocationManager.removeUpdates(LocationListenerWithTimeout.this);
                }
            };
        }

        @Override
        public void onLocationChanged(Location location) {
            mLocationGetter.onLocationReceived(location);
            mLocationManager.removeUpdates(this);
            // Cancelling the task prevents the timeout from sending null after a real fix has
            // already been delivered.
            mTimerTask.cancel();
        }

        /**
         * Status and provider changes are ignored; only a fix or the timeout produces a result.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
