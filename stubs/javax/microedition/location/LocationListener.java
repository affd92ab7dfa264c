// Stand-in for JSR 179 javax.microedition.location.LocationListener: what the stand-in
// LocationProvider calls.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
