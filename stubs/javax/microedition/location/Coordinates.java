// Stand-in for JSR 179 (Location API) javax.microedition.location.Coordinates, which no jar here
// provides: a plain position (degrees, metres). Only what the app's GpsThread uses.
package javax.microedition.location;

public class Coordinates {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    /**
     * Unchecked degrees, unlike JSR 179, which throws.
     */
    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
