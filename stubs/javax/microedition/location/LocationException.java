// Stand-in for JSR 179 javax.microedition.location.LocationException.
package javax.microedition.location;

public class LocationException extends Exception {
    private static final long serialVersionUID = 1L;

    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
