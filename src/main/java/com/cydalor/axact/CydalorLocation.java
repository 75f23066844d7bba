/*
 * Reads the device's last known position on demand, preferring the GPS provider over the network
 * provider. startLocation registers this object once with both providers, at most every 15 minutes
 * or 50 meters, and the update callbacks are left empty. getLocation asks each enabled provider
 * for its last known fix and formats the chosen one as decimal-degree strings. It falls back to
 * "0", "0", "error" when no fix exists or any call throws. stopLocation removes the registration.
 */
package com.cydalor.axact;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

class CydalorLocation implements LocationListener{

    private static final String TAG = "com.cydalor.axact";

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 50; // 50 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 15; // 15 minutes

    private LocationManager manager = null;

    public void startLocation(Service service)
    {
        // The null check makes repeated calls do nothing; stopLocation does not reset manager, so
        // a later startLocation does not register again.
        if (manager==null)
        {
            manager = (LocationManager) service.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // Each provider is requested in its own try, so a failure on GPS, such as a denied
            // permission, still lets the network request run.
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
            catch(Exception ex)
            {
                Log.d(TAG,"No location (gps) was found");
                Log.d(TAG,ex.toString());
            }

            try {

                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
            catch(Exception ex)
            {
                Log.d(TAG,"No location (network) was found");
                Log.d(TAG,ex.toString());
            }

        }
    }

    public void stopLocation()
    {
        if (manager!=null)
        {
            manager.removeUpdates(this);
        }
    }

    /**
     * Returns null when startLocation has not run or the provider is disabled; otherwise it
     * returns the platform's last fix, which may itself be null.
     */
    private  Location getLocation(String provider)
    {
        Location l = null;
        if (manager!=null)
        {
            boolean enabled = manager.isProviderEnabled(provider);
            if (enabled)
                l = manager.getLastKnownLocation(provider);

        }
        return l;
    }

    /**
     * Example: gps null and network set returns network; both set returns gps, whichever fix is
     * newer or more accurate.
     */
    private Location getLocation(Location gps,Location network)
    {
        // prefer gps, fall back to network
        Location l = null;
        if ((gps==null) && (network==null))
            l = null;
        else
        if (gps==null)
            l = network;
        else
            l = gps;

        return l;
    }

    /**
     * Never returns null: every path builds a CydalorLocationData, and "0", "0", "error" is the
     * failure value.
     */
    public CydalorLocationData getLocation()
    {
        CydalorLocationData l;
        try {
            Location gps = getLocation(LocationManager.GPS_PROVIDER);
            Location network = getLocation(LocationManager.NETWORK_PROVIDER);

            Location foundLocation = getLocation(gps,network);
            if (foundLocation!= null) {
                // FORMAT_DEGREES yields decimal degrees with up to five fraction digits rather
                // than degrees, minutes and seconds.
                String latitude = Location.convert(foundLocation.getLatitude(), Location.FORMAT_DEGREES);
                String longitude = Location.convert(foundLocation.getLongitude(), Location.FORMAT_DEGREES);
                // Records which provider gave the fix, "gps" or "network".
                String measureMethod = foundLocation.getProvider();
                l = new CydalorLocationData(latitude,longitude,measureMethod);
            }
            else
            {
                l = new CydalorLocationData("0","0","error");
            }
        }
        catch(Exception ex)
        {
            Log.d(TAG,"No location was found");
            Log.d(TAG,ex.toString());
            l = new CydalorLocationData("0","0","error");
        }

        return l;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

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
