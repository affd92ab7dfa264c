package unnamed;

/**
 * Represents null value.
 */
final class NullMarker {

    /* returns true if o is null or this marker */
    public final boolean equals(Object o) {
        // Equals both null and this instance, so the marker compares equal to null.
        return o == null || o == this;
    }

    public final String toString() {
        return "null";
    }
}
