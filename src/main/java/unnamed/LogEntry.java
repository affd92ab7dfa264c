/*
 * Holds one log message with its level. The level field is public, set can replace both fields,
 * and toString renders "[level] message".
 */
package unnamed;

public final class LogEntry {

    public LogLevel level;
    private String message;

    protected LogEntry(LogLevel level, String message) {
        set(level, message);
    }

    protected final void set(LogLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public final String toString() {
        return "[" + level + "] " + message;
    }
}
