// Stand-in for JSR 179 javax.microedition.location.Location: one fix reported by the stand-in
// LocationProvider. Without a position it is not valid and has no coordinates.
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public boolean isValid() {
        return coordinates != null;
    }
}
