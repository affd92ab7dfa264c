/*
 * Runs a background thread that gets a location provider, registers itself as its listener, and
 * about once a second copies the latest fix into TwibbleMIDlet's latitude and longitude setters
 * until shutdown is called. The provider callbacks and the loop share the coordinates field under
 * this object's lock. shutdown sets stopRequested and notifies the same monitor, so the one-second
 * wait in run ends early.
 */
package ralsanor;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

import unnamed.Log;

public final class GpsThread extends Thread implements LocationListener {

    private boolean stopRequested;
    /**
     * Starts as all-zero coordinates, which the loop treats as no fix because it publishes only
     * when the latitude is non-zero.
     */
    private Coordinates coordinates = new Coordinates(0, 0, 0);
    public final synchronized void locationUpdated(final LocationProvider locationProvider, final Location location) {
        if (location != null) {
            coordinates = location.getQualifiedCoordinates();
        }
        // A null fix is replaced with zero coordinates, so the run loop never dereferences null
        // and simply skips publishing.
        if (coordinates == null) {
            coordinates = new Coordinates(0.0, 0.0, 0);
        }
    }

    public final synchronized void providerStateChanged(final LocationProvider locationProvider, final int newState) {
        if (Log.isInfoEnabled()) {
            Log.info("TwibbleLocationHandler providerStateChanged " + newState);
        }
    }

    public final void run() {
        if (Log.isInfoEnabled()) {
            Log.info("TwibbleLocationHandler running ...");
        }
        LocationProvider locationProvider = null;
        // The loop below runs only if a provider was obtained and the listener was registered,
        // and shutdown() was not called before.
        boolean registered = false;
        try {
            Criteria criteria = new Criteria();
            // getInstance can return null or throw. Either way locationProvider stays null, so no
            // listener is registered and the loop is skipped.
            locationProvider = LocationProvider.getInstance(criteria);
            if (Log.isInfoEnabled()) {
                Log.info("LocationProvider created!");
            }
        } catch (Throwable t) {
            Log.error("TwibbleLocationHandler: " + t.getMessage());
        }

        if (locationProvider != null) {
            try {
                // The three -1 arguments ask for the provider's default interval, timeout and
                // maximum age.
                locationProvider.setLocationListener(this, -1, -1, -1);
                registered = true;
            } catch (SecurityException se) {
                // A refused permission leaves registered false, so the thread goes straight to its
                // exit log without looping.
                stopRequested = true;
                Log.error("TwibbleLocationHandler run Security Exception caught " + se.getMessage());
            }
        }

        // publish the latest known position until stopped
        while (registered && !stopRequested) {
            // One fix is read, so latitude and longitude are published together.
            final Coordinates current;
            synchronized (this) {
                current = coordinates;
            }
            // A latitude of exactly 0 counts as no fix. This covers the initial value and the null
            // replacement, and nothing is published that round.
            if (current.getLatitude() != 0) {
                TwibbleMIDlet.getInstance().setLatitude(current.getLatitude());
                TwibbleMIDlet.getInstance().setLongitude(current.getLongitude());
            }
            try {
                synchronized (this) {
                    // Publishes at most once a second; shutdown() calls notify to end this wait early.
                    wait(1000);
                }
            } catch (InterruptedException ie) {
                Log.error("TwibbleLocationHandler run: " + ie.getMessage());
            }
        }
        if (registered) {
            // Detaches this object from the provider once the loop ends; skipped when registration
            // never succeeded.
            locationProvider.setLocationListener(null, -1, -1, -1);
        }
        if (Log.isInfoEnabled()) {
            Log.info("TwibbleLocationHandler run terminating location handler, bye ...");
        }
    }

    public final synchronized void shutdown() {
        if (Log.isInfoEnabled()) {
            Log.info("TwibbleLocationHandler stopping ...");
        }
        stopRequested = true;
        // Wakes run if it is inside wait(1000), so it sees stopRequested at once instead of after
        // up to a second.
        notify();
    }
}
