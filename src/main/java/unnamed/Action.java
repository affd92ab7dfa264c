/*
 * A command that pairs a display label with the work its execute method performs.
 */
package unnamed;

public interface Action {
    public String getLabel();

    public void execute();
}
