/*
 * Fetches one device location and hands it to a callback. start registers both GPS and network
 * listeners with zero minimum time and distance and arms a 10-second timer. The first live fix
 * from either listener cancels the timer, reaches the callback and unregisters both listeners. If
 * no fix arrives in time, the timer task unregisters the listeners and falls back to the
 * providers' last-known positions. The listeners and the timer task share listener,
 * locationManager, timeoutTimer and the two provider flags, all of which start sets.
 */
package app.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {
    /**
     * Created anew by each start call, and cancelled by whichever path delivers a location first.
     */
    Timer timeoutTimer;
    LocationCallback listener;
    LocationManager locationManager;
    /**
     * The timer task also reads both flags to choose which last-known positions to query. If
     * isProviderEnabled throws, a flag keeps the value from the previous start call.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * Receives the found location, either from a listener or on the timer's thread. It is not
     * called at all when neither provider has a last-known position.
     */
    public static abstract class LocationCallback{
        public abstract void onLocationFound(Location location);
    }

    LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            timeoutTimer.cancel();
            listener.onLocationFound(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }
        // Provider state changes are only logged; they neither end nor restart the search.
        public void onProviderDisabled(String provider) {
            Log.e("","");
        }
        public void onProviderEnabled(String provider) {
            Log.e("","");
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("","");
        }
    };

    LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            timeoutTimer.cancel();
            listener.onLocationFound(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }
        public void onProviderDisabled(String provider) {
            Log.e("","");
        }
        public void onProviderEnabled(String provider) {
            Log.e("","");
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("","");
        }
    };

    /**
     * Returns false when neither provider is enabled, without registering anything or starting the
     * timer. Otherwise returns true, which means a callback may follow.
     */
    public boolean start(Context context, LocationCallback callback){
        this.listener = callback;

        // The manager is fetched once and reused by later start calls.
        if(locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //phone has gps enabled ?
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {

        }

        //phone has network enabled for location ?
        try{
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {

        }

        if(!gpsEnabled && !networkEnabled)
            return false;

        if(gpsEnabled)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        if(networkEnabled)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0 , 0, networkListener);

        timeoutTimer = new Timer();

        // 10000 ms: if no live fix arrives within 10 seconds, the last-known fallback runs.
        timeoutTimer.schedule(new LastKnownLocationTask() , 10000);

        return true;
    }

    /**
     * Runs on the Timer's own thread, so onLocationFound may be called off the UI thread. When
     * both last-known positions exist, the one with the larger getTime wins; when neither exists,
     * the callback is not called. Both listeners are unregistered and the timer ends first, so no
     * later live fix calls back again.
     */
    private class LastKnownLocationTask extends TimerTask{
        @Override
        public void run() {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            timeoutTimer.cancel();
            Location gpsLocation = null;
            Location networkLocation = null;

            //last known from gps ?
            if(gpsEnabled)
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            //last known from network ?
            if(networkEnabled)
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //there is locations
            if(gpsLocation != null && networkLocation!=null){

                //gps is later
                if(gpsLocation.getTime() > networkLocation.getTime()){
                    // Ties go to the network position: with equal getTime values the condition is
                    // false and the else branch runs.
                    listener.onLocationFound(gpsLocation);
                } else{
                    listener.onLocationFound(networkLocation);
                }

            } else if(gpsLocation != null){
                listener.onLocationFound(gpsLocation);
            } else if(networkLocation!= null){
                listener.onLocationFound(networkLocation);
            }
        }
    }


}
