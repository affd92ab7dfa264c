package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widget (Panel) to pad space between other widgets.
 *
 */
public final class Panel
extends Widget
{
    /** amoung of space beween other widgets */
    private int value;

    /**
     * Constructor.
     * @param value requested size (not used, the panel starts with size 0)
     */
    public Panel(int value)
    {
        super();
        // The argument is ignored, so every panel starts at 0 until setValue is called.
        this.setValue(0);
    }

    /**
     * Set the size of padding.
     * @param v Size of padding
     */
    public final void setValue(int v)
    {
        // Negative sizes are clamped to 0, so the preferred height is never negative.
        if (v < 0)
        {
            v = 0;
        }
        this.value = v;
        // Triggers a relayout so the new height takes effect.
        this.invalidate();
    }

    /**
     * Draw the content onto the graphics; the panel draws nothing.
     * @param g Graphics to be painted on
     * @param theme Theme
     * @param width Layout width
     * @param count Count of lines available
     * @param selected True if this manu line is the current selected.
     */
    protected final void paintItem(
            Graphics g, Theme theme, int width,
            int count, boolean selected)
    {

    }

    /**
     * Get a proposal for size (2-dimensional).
     * @param theme Theme
     * @param width Layout width in pixels
     * @return Array of 2 components: width and "lines" available to the widget
     */
    protected final int[] computeSize(Theme theme, int width, int height)
    {
        int [] r = new int[2];
        r[0] = width;
        r[1] = this.value;

        return r;
    }
}
