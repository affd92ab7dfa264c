// Stand-in for JSR 179 javax.microedition.location.LocationProvider: a plain stand-in for the
// phone's GPS device. It reports the position given at start in the system property
// gps.position ("lat,long", e.g. -Dgps.position=52.5200,13.4050) to the listener from a daemon
// thread, once per interval. Without (or with a bad) property it reports a location that is not
// valid and has no coordinates.
package javax.microedition.location;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final QualifiedCoordinates position;
    private Thread reporter;

    protected LocationProvider(QualifiedCoordinates position) {
        this.position = position;
    }

    /**
     * Criteria is ignored and a provider always returned; JSR 179 returns null when none meets it.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider(parse(System.getProperty("gps.position")));
    }

    private static QualifiedCoordinates parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String[] parts = text.trim().split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            float alt = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 0f;
            if (parts.length > 3 || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                throw new IllegalArgumentException("out of range");
            }
            return new QualifiedCoordinates(lat, lon, alt, 10f, 10f);
        } catch (RuntimeException e) {
            System.err.println("LocationProvider stand-in: ignoring gps.position=" + text + " (" + e + ")");
            return null;
        }
    }

    /**
     * Starts reporting to the listener every interval seconds (-1: the default, 1 s; 0: no
     * updates); a null listener or a new call stops the previous reporting. Timeout and max age
     * are not used.
     */
    public synchronized void setLocationListener(final LocationListener listener, int interval,
            int timeout, int maxAge) {
        // Only interval is checked; JSR 179 also throws for timeout or maxAge out of range.
        if (interval < -1) {
            throw new IllegalArgumentException("interval " + interval);
        }
        if (reporter != null) {
            reporter.interrupt();
            reporter = null;
        }
        if (listener == null || interval == 0) {
            return;
        }
        final long periodMillis = interval == -1 ? 1000L : interval * 1000L;
        final Location location = new Location(position);
        reporter = new Thread("LocationProvider stand-in") {
            public void run() {
                while (isCurrent(this)) {
                    try {
                        listener.locationUpdated(LocationProvider.this, location);
                    } catch (RuntimeException e) {
                        System.err.println("LocationProvider stand-in: listener failed: " + e);
                    }
                    try {
                        Thread.sleep(periodMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        reporter.setDaemon(true);
        reporter.start();
    }

    private synchronized boolean isCurrent(Thread thread) {
        return reporter == thread;
    }
}
