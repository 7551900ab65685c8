/*
 * Keeps the latest usable position from the GPS or network provider while enabled.
 * setEnabled(true) obtains the LocationManager, picks the best provider for coarse, low-power
 * criteria and registers the matching ProviderListener; setEnabled(false) unregisters both
 * listeners. Each ProviderListener copies incoming fixes into its own Location and marks it valid
 * until its provider is disabled or reports being unavailable. getLocation() reads the listeners
 * in array order, so a valid GPS fix wins over a network one.
 */
package com.torrodor.camera;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * Keeps the last location reported by the GPS or network provider.
 */
public final class LocationTracker {
    private Context context;

    private LocationCallback callback;
    private boolean enabled;

    private LocationManager locationManager;

    private final long minTimeMs = 30000L; // minimum time between updates in ms
    private final float minDistance = 10.0F; // minimum distance between updates in meters

    /**
     * Index 0 must stay the GPS listener and index 1 the network listener, because setEnabled
     * registers them by index and getLocation checks GPS first.
     */
    ProviderListener[] listeners = new ProviderListener[]{
            new ProviderListener(LocationManager.GPS_PROVIDER),
            new ProviderListener(LocationManager.NETWORK_PROVIDER)
    };

    public interface LocationCallback {
    }

    public LocationTracker(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void removeUpdates() {
        // Each listener is removed in its own try block, so a failure for one still lets the other
        // be removed; nothing happens while no LocationManager has been obtained.
        if (locationManager != null) {
            for (int i = 0; i < listeners.length; i++) {
                try {
                    locationManager.removeUpdates(listeners[i]);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Holds the last valid fix for one provider; hasFix says whether lastLocation may be returned.
     */
    private final class ProviderListener implements LocationListener {
        String provider;
        Location lastLocation;
        boolean hasFix = false;

        public ProviderListener(String p) {
            provider = p;
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix at exactly latitude 0 and longitude 0 is ignored and leaves hasFix unchanged.
            if (location.getLatitude() != 0.0 || location.getLongitude() != 0.0) {
                if (callback != null && enabled && LocationManager.GPS_PROVIDER.equals(provider)) {

                }
                // Copies into the existing object, so a Location already returned by getLocation
                // keeps changing as later fixes arrive.
                lastLocation.set(location);
                hasFix = true;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Clearing the flag makes getLocation skip this provider until the next fix arrives;
            // the stored coordinates are kept.
            hasFix = false;
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // AVAILABLE leaves hasFix unchanged; only a new fix in onLocationChanged sets it
            // again.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                    hasFix = false;
                    if (callback != null && enabled && LocationManager.GPS_PROVIDER.equals(provider)) {
                    }
                    break;
                }
            }
        }
    }

    public final Location getLocation() {
        if (enabled) {
            for (int i = 0; i < listeners.length; i++) {
                ProviderListener pl = listeners[i];
                // Example: with GPS lacking a fix and network holding one, index 0 is skipped and
                // the network Location is returned; with neither, the result is null.
                Location loc = pl.hasFix ? pl.lastLocation : null;
                if (loc != null) {
                    return loc;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Only a change of state does anything. Disabling does not clear hasFix, so after enabling
     * again getLocation can return a fix stored earlier.
     */
    public final void setEnabled(boolean flag) {
        if (enabled != flag) {
            enabled = flag;
            if (enabled) {
                String provider = null;

                // The provider is chosen again on every enable.
                if (locationManager == null) {
                    // The manager is fetched once and reused on later enables.
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
                if (locationManager != null) {
                    final Criteria cri = new Criteria();
                    cri.setAccuracy(Criteria.ACCURACY_COARSE);
                    cri.setAltitudeRequired(false);
                    cri.setBearingRequired(false);
                    cri.setCostAllowed(true);
                    cri.setPowerRequirement(Criteria.POWER_LOW);

                    // Passing false allows a provider that is currently disabled to be chosen, and
                    // only the one provider returned here is registered per enable.
                    provider = locationManager.getBestProvider(cri, false);
                }

                // If no provider is returned, or it is neither GPS nor network, nothing is
                // registered and getLocation can only return fixes stored earlier.
                if (locationManager != null && provider != null) {
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        try {
                            // A SecurityException is ignored and leaves the tracker enabled with
                            // no updates coming in.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistance,
                                    listeners[0]);
                        } catch (SecurityException se) {
                        } catch (IllegalArgumentException illegalArgumentException) {
                            new StringBuilder().append("provider does not exist ").append(illegalArgumentException.getMessage());
                        }
                    } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        try {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistance,
                                    listeners[1]);
                        } catch (SecurityException se) {
                        } catch (IllegalArgumentException illegalArgumentException) {
                            new StringBuilder().append("provider does not exist ").append(illegalArgumentException.getMessage());
                        }
                    }
                }
            } else {
                removeUpdates();
            }
        }
    }
}
