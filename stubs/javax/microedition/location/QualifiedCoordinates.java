// Stand-in for JSR 179 javax.microedition.location.QualifiedCoordinates: what
// Location.getQualifiedCoordinates() returns. The accuracies are taken and not reported.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
    }
}
