package unnamed;

/**
 * Takes the text of an edit box when it is accepted.
 */
public interface TextInputListener {
    /**
     * text is the box's content at the moment it is accepted.
     */
    public void textEntered(String text);
}
