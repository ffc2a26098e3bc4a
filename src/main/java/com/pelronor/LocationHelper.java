/*
 * Wraps LocationManager updates for one callback. The setters configure accuracy, distance filter
 * and autoStop, and start reads accuracy and filter, so those two must be set before start. start
 * cancels any earlier request, picks a provider and registers one listener on the main looper;
 * stop removes it. Fixes go to the LocationCallback, while the no-provider error goes straight to
 * the MDModule callback id.
 */
package com.pelronor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelronor.hybird.md.engine.bridge.MDModule;

/**
 * Continuous location updates. Accuracy 1 asks the GPS provider and 2 the network provider;
 * either falls back to the other when it is off. With autoStop (the default) the updates stop
 * after the first fix. The filter is the least distance in metres between two updates.
 */
public class LocationHelper {
    private final LocationCallback callback;
    /**
     * Read on each fix rather than at start, so changing it while updates run takes effect on the
     * next fix.
     */
    private boolean autoStop = true;
    private float filter = 0f;
    /**
     * 2 prefers the network provider; 1 and any other value prefer GPS.
     */
    private int accuracy = 1;
    private LocationManager locationManager;
    private LocationListener listener;

    public LocationHelper(LocationCallback callback) {
        this.callback = callback;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public void setFilter(float filter) {
        this.filter = filter;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * With no location provider on, the module's callback gets the error {code:-1}.
     */
    @SuppressLint("MissingPermission")
    public void start(Context context, MDModule module, String callbackId) {
        // Cancels a running request, so repeated starts never leave two listeners registered.
        stop();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String first = accuracy == 2 ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        String second = accuracy == 2 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // Example: accuracy 2 with network off but GPS on gives gps; both off gives null.
        String provider = locationManager.isProviderEnabled(first) ? first
                : locationManager.isProviderEnabled(second) ? second : null;
        if (provider == null) {
            // Only the error argument is filled, and no listener is registered, so a later stop
            // does nothing.
            module.excuteCallback(callbackId, null, "{\"code\":-1,\"msg\":\"定位服务未开启\"}");
            return;
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Stopping before the callback means a callback that calls start again gets a
                // fresh request that this stop cannot cancel.
                if (autoStop) {
                    stop();
                }
                callback.onLocation(location);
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
        };
        // At least 1000 ms and filter metres lie between updates, and the main looper delivers
        // them on the UI thread whatever thread called start.
        locationManager.requestLocationUpdates(provider, 1000L, filter, listener, Looper.getMainLooper());
    }

    public void stop() {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
        // Cleared so that a second stop, or a stop after the error path, does nothing.
        listener = null;
    }
}
