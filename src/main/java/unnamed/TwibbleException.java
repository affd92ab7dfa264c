/*
 * Checked exception. The Throwable constructor keeps only the cause's message, not the cause
 * object itself.
 */
package unnamed;

public final class TwibbleException extends Exception {
    public TwibbleException(String message) {
        super(message);
    }

    public TwibbleException(Throwable cause) {
        super(cause.getMessage());
    }
}
