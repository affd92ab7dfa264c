package unnamed;

public final class LogEntryItem extends WrappedText
{
    
    public LogEntryItem(final LogEntry aEntry)
    {
        setText(aEntry.toString());
        // Every entry gets color -1 whatever its level.
        setColor(-1);
    }
    
}
