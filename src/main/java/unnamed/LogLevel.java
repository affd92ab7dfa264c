package unnamed;

/**
 * Severity of a log message; a message is logged when its level value is at least the value of
 * the current level. Compare levels by identity or by value: there is exactly one instance each.
 */
public final class LogLevel
{
    
    /**
     * Values rise with severity from 0, so a plain comparison of values orders the levels and OFF
     * stays above them all.
     */
    public static final LogLevel TRACE = new LogLevel("TRACE", 0);
    public static final LogLevel DEBUG = new LogLevel("DEBUG", 1);
    public static final LogLevel INFO = new LogLevel("INFO", 2);
    public static final LogLevel WARN = new LogLevel("WARN", 3);
    public static final LogLevel ERROR = new LogLevel("ERROR", 4);
    /**
     * Higher than every message level, so nothing is logged.
     */
    public static final LogLevel OFF = new LogLevel("OFF", 5);
    
    /**
     * Level used when the chosen one cannot be set; Log.setLevelByValue accepts its value.
     */
    public static final LogLevel DEFAULT = WARN;
    
    public final int value;
    private final String name;
    
    /**
     * Private, so these six constants are the only instances and comparing by identity stays
     * valid.
     */
    private LogLevel(final String aName, final int aValue)
    {
        this.name = aName;
        this.value = aValue;
    }
    
    public int getValue()
    {
        return value;
    }
    
    /**
     * The level's name, e.g. "WARN"; LogEntry prints it as "[WARN] message".
     */
    public String toString()
    {
        return name;
    }
    
}
