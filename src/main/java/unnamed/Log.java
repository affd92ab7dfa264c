/*
 * Keeps the latest 25 log messages in a static ring buffer and also prints each one to System.err.
 * A message is kept only when the current level's value is at or below the value of the message's
 * level, so the level acts as a numeric threshold. log writes into the ring, getRecentEntries
 * copies it out oldest first, and reset empties it. These three are synchronized on the class; the
 * level checks and setters are not.
 */
package unnamed;

/**
 * really stupid class to hold current log entries..
 *
 */
public final class Log
{
    
    /**
     * Ring of 25 slots; slots not written since the last reset stay null.
     */
    private static LogEntry[] entries;
    /**
     * Slot of the oldest entry, or -1 when nothing has been logged since reset.
     */
    private static int start;
    /**
     * Slot of the newest entry, or -1 when the ring is empty.
     */
    private static int index;
    private static LogLevel level;
    
    static {
        // Default threshold; reset then allocates the empty ring.
        level = LogLevel.DEBUG;
        reset();
    }
    
    public static LogLevel getLevel()
    {
        return level;
    }
    
    /**
     * Only the values of INFO, DEBUG, WARN, ERROR and OFF are matched; any other value throws
     * IllegalArgumentException.
     */
    public static void setLevelByValue(final int aLevelValue)
    {
        if (aLevelValue == LogLevel.INFO.value)
        {
            setLevel(LogLevel.INFO);
        }
        else if (aLevelValue == LogLevel.DEBUG.value)
        {
            setLevel(LogLevel.DEBUG);
        }
        else if (aLevelValue == LogLevel.WARN.value)
        {
            setLevel(LogLevel.WARN);
        }
        else if (aLevelValue == LogLevel.ERROR.value)
        {
            setLevel(LogLevel.ERROR);
        }
        else if (aLevelValue == LogLevel.OFF.value)
        {
            setLevel(LogLevel.OFF);
        }
        else
        {
            throw new IllegalArgumentException("getLevel("+aLevelValue+") not a valid level");
        }
    }
    
    public static void setLevel(final LogLevel aLevel)
    {
        level = aLevel;
    }
    
    public static void trace(final String aMessage)
    {
        if (level.value <= LogLevel.TRACE.value)
        {
            log(aMessage, LogLevel.TRACE, null);
        }
    }
    
    public static void info(final String aMessage)
    {
        if (level.value <= LogLevel.INFO.value)
        {
            log(aMessage, LogLevel.INFO, null);
        }
    }
    
    public static void debug(final String aMessage)
    {
        if (level.value <= LogLevel.DEBUG.value)
        {
            log(aMessage, LogLevel.DEBUG, null);
        }
    }
    
    public static void warn(final String aMessage)
    {
        if (level.value <= LogLevel.WARN.value)
        {
            log(aMessage, LogLevel.WARN, null);
        }
    }
    
    /**
     * Logs at WARN and appends the throwable's toString to the stored entry; the stack trace goes
     * only to stderr.
     */
    public static void logWithException(final String aMessage, final Throwable aThrowable)
    {
        if (level.value <= LogLevel.WARN.value)
        {
            log(aMessage, LogLevel.WARN, aThrowable);
        }
    }
    
    public static void error(final String aMessage)
    {
        if (level.value <= LogLevel.ERROR.value)
        {
            log(aMessage, LogLevel.ERROR, null);
        }
    }
    
    /**
     * Lets callers skip building message strings that would be filtered out.
     */
    public static boolean isInfoEnabled()
    {
        if (level.value <= LogLevel.INFO.value)
        {
            return true;
        }
        return false;
    }
    
    public static boolean isDebugEnabled()
    {
        if (level.value <= LogLevel.DEBUG.value)
        {
            return true;
        }
        return false;
    }
    
    public static boolean isTraceEnabled()
    {
        if (level.value <= LogLevel.TRACE.value)
        {
            return true;
        }
        return false;
    }
    
    private static synchronized void log(final String aMessage,
        final LogLevel aLevel, final Throwable aThrowable)
    {
        String message = aMessage;
        if (message == null)
        {
            message = "";
        }
        // The stored text carries the throwable, while stderr gets the bare message followed by
        // the stack trace.
        String fullMessage = message;
        if (aThrowable != null)
        {
            fullMessage += "\n" + aThrowable.toString();
        }
        
        System.err.print("[");
        System.err.print(aLevel);
        System.err.print("] ");
        System.err.println(message);
        if (aThrowable != null)
        {
            aThrowable.printStackTrace();
        }
        
        // Moves to the next slot with wrap-around; e.g. index 24 becomes 0.
        index = (index + 1) % 25;
        // Reaching start means the ring is full, so the oldest entry is overwritten in place and
        // start moves one slot ahead.
        if (index == start)
        {
            entries[index].set(aLevel, fullMessage);
            start = (start + 1) % 25;
        }
        else
        {
            entries[index] = new LogEntry(aLevel, fullMessage);
        }
        // This happens only on the first log after reset: index goes from -1 to 0 while start is
        // still -1.
        if (start < 0)
        {
            start = 0;
        }
    }
    
    /**
     * Returns a new array of up to 25 entries, oldest first.
     */
    public static synchronized LogEntry[] getRecentEntries()
    {
        int numEntries;
        
        if (index < 0)
        {
            numEntries = 0;
        }
        else if (index >= start)
        {
            // The ring has not wrapped yet; e.g. start 0 and index 4 give 5 entries.
            numEntries = index - start + 1;
        }
        else
        {
            // An index behind start means the ring has wrapped and is full.
            numEntries = 25;
        }
        
        LogEntry[] result = new LogEntry[numEntries];
        
        for (int i = 0; i < numEntries; ++i)
        {
            // Walks back from the newest entry and fills the result from its end; e.g. index 2 and
            // i 5 give -3 + 25 = 22.
            int elementPos = index - i;
            
            if (elementPos < 0)
            {
                elementPos += 25;
            }
            
            result[numEntries - i - 1] = entries[elementPos];
        }
        
        return result;
    }
    
    /**
     * Discards all stored entries by allocating a new array; the level is kept.
     */
    public static synchronized void reset()
    {
        start = -1;
        index = -1;
        entries = new LogEntry[25];
    }
    
}
