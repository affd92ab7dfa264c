package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class provides an API needed for the twibble GUI.
 * Extend this class to create own themes.
 * Remember to hide the font instances with i.e. a private modifier
 * but to provide a getter for it (via getFont()).
 */
public abstract class Theme
{

    private Font font;
    private Font regularFont;
    private Font boldFont;

    public Theme()
    {
        this.font = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.regularFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.boldFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public final Font getFont()
    {
        return this.font;
    }

    public final Font getRegularFont()
    {
        return this.regularFont;
    }

    public final Font getBoldFont()
    {
        return this.boldFont;
    }

    /**
     * Colors are 0xRRGGBB ints; subclasses override these getters to retheme.
     */
    public int getBorderColor()
    {
        return 128;
    }

    public int getBackgroundColor()
    {
        return 16777215;
    }

    public int getShadowColor()
    {
        return 12632256;
    }

    public int getPanelColor()
    {
        return getBackgroundColor();
    }

    public int getTrackColor()
    {
        return 128;
    }

    public int getTextColor()
    {
        return 16777215;
    }

    public int getHighlightColor()
    {
        return 33023;
    }

    public int getSelectedColor()
    {
        return getSelectedBackground();
    }

    public int getAccentColor()
    {
        return getBorderColor();
    }

    public int getSelectedBackground()
    {
        return 128;
    }

    public int getSelectedHighlight()
    {
        return 33023;
    }


    /**
     * Bold row is the bold font height plus one pixel of padding above and below.
     */
    public final int getBoldRowHeight()
    {
        return this.boldFont.getHeight() + 2;
    }

    /**
    * Returns a height of a normal text row. Row has 1 pixel padding on top and
    * bottom.
    */
    public final int getRowHeight()
    {
        return regularFont.getHeight() + 2;
    }

    /**
     * Draws a 6-pixel-wide bar at the right edge of the area; the thumb is proportional to
     * aHeight/size, at least 12 pixels.
     */
    public final void drawScrollbar(Graphics graphics, int aX, int aY,
                                    int aWidth, int aHeight, int position, int size)
    {
        int i = aX + aWidth - 6;
        int j = aHeight;
        int k = 6;
        Graphics g = graphics;
        int l = i;
        int i1 = aY;
        int j1 = l;
        int k1 = i1;
        Theme theme = this;
        int l1 = getScrollTrackColor();
        g.setColor(l1);
        g.fillRect(j1, k1, k, j);
        graphics.setColor(getTrackColor());
        graphics.drawLine(i, aY, i, aY + aHeight);
        // Scrollable range; if size equals aHeight this is 0 and the position division gives NaN
        // or infinity.
        int i2 = size - aHeight;
        // Thumb length, e.g. aHeight 100 and size 400 gives 25.
        int j2 = (int)TextPair.roundToLong((double)aHeight * (double)((double)aHeight / size));
        int k2 = Math.max(j2, 12);
        int l2 = k2 / 2;
        // Thumb top moves linearly from aY at position 0 to aY+aHeight-k2 at the end of the range.
        int i3 = aY + l2 + (int)TextPair.roundToLong((double)position / (double)i2 * (double)(aHeight - l2 * 2)) - l2;
        int j3 = k2;
        int k3 = 6;
        Graphics g1 = graphics;
        int l3 = i;
        int i4 = i3;
        int j4 = l3;
        int k4 = i4;
        Theme theme1 = this;
        int l4 = getScrollThumbColor();
        g1.setColor(l4);
        g1.fillRect(j4, k4, k3, j3);
    }

    public int getScrollTrackColor()
    {
        return getSelectedBackground();
    }

    public int getScrollThumbColor()
    {
        return getSelectedHighlight();
    }

    public int getDividerColor()
    {
        return 2236962;
    }

    public int getSeparatorColor()
    {
        return 14540253;
    }

    public int getLinkColor()
    {
        return 14540253;
    }
}
