package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widget drawing a diagonal line.
 *
 */
public final class Divider
extends Widget
{
    private int count;
    private double ratio;

    /**
     * Constructor.
     */
    public Divider()
    {
        super();

        this.count = 1;
        // The line spans 90% of the layout width.
        this.ratio = 0.9;

        this.setAlignment(Graphics.HCENTER);
    }

    /**
     * Get the heigth of the widget.
     * @return Count of lines the divider could have in theory
     */
    public final int getCount()
    {
        return this.count;
    }

    /**
     * Draw the content onto the graphics.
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
        // For width 200, w = 180. Centred alignment gives xoffs = 10, left alignment gives 0, and
        // any other value gives 20.
        int w = (int) (((double) width) * ratio);
        int xoffs;

        switch (getAlignment())
        {
            case Graphics.HCENTER:
                xoffs = (width - w) / 2;
                break;
            case Graphics.LEFT:
                xoffs = 0;
                break;
            default:
                xoffs = width - w;
                break;
        }

        g.setColor(theme.getTrackColor());
        // Runs from the top row to the last of the count rows, so the line is diagonal.
        g.drawLine(xoffs, 0, xoffs + w, count - 1);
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
        // The height in lines is always count, which is 1 unless changed.
        r[1] = this.count;

        return r;
    }
}
