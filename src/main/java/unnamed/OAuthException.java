package unnamed;

/**
 * Checked exception for OAuth answers that cannot be used.
 */
public final class OAuthException extends Exception
{
    /**
     * The message is kept as given; no cause is attached.
     */
    public OAuthException(String message)
    {
        super(message);
    }
}
