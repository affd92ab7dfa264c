package unnamed;

/**
 * A pair of two strings.
 */
public class TextPair {
    
    /** First text in the pair. */
    private String first;
    
    /** Second text in the pair */
    private String second;
    
    /**
     * Creates a new pair.
     * @param first the first string
     * @param second the second string
     */
    public TextPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
    
    /**
     * Gets the first string.
     * @return first string
     */
    public final String getFirst() {
        return first;
    }
    
    /**
     * Gets the second string.
     * @return second string
     */
    public final String getSecond() {
        return second;
    }
    
    public TextPair() {
    }
    
    /**
     * Rounds a double value to a long value.
     * @param value the double value.
     * @return the long (rounded) value.
     */
    public static long roundToLong(double value) {
        // Rounds halves upward, for example 2.5 gives 3 and -2.5 gives -2.
        return (long) Math.floor(value + 0.5);
    }

}
