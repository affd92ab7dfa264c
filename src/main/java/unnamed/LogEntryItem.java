package unnamed;

public final class LogEntryItem extends WrappedText
{
    
    public LogEntryItem(final LogEntry aEntry)
    {
        setText(aEntry.toString());
        
        // The branch evaluates a comparison and discards it; every entry gets color -1 whatever
        // its level.
        if (!aEntry.level.equals(LogLevel.INFO) && !aEntry.level.equals(LogLevel.WARN))
        {
            aEntry.level.equals(LogLevel.ERROR);
        }
        setColor(-1);
    }
    
}
