/*
 * Receives each location fix that LocationHelper delivers, on the main thread.
 */
package com.pelronor;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location);
}
