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
        return 0x000080;
    }

    public int getBackgroundColor()
    {
        return 0xFFFFFF;
    }

    public int getShadowColor()
    {
        return 0xC0C0C0;
    }

    public int getPanelColor()
    {
        return getBackgroundColor();
    }

    public int getTrackColor()
    {
        return 0x000080;
    }

    public int getTextColor()
    {
        return 0xFFFFFF;
    }

    public int getHighlightColor()
    {
        return 0x0080FF;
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
        return 0x000080;
    }

    public int getSelectedHighlight()
    {
        return 0x0080FF;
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
        int x = aX + aWidth - 6;
        graphics.setColor(getScrollTrackColor());
        graphics.fillRect(x, aY, 6, aHeight);
        graphics.setColor(getTrackColor());
        graphics.drawLine(x, aY, x, aY + aHeight);
        // Scrollable range; if size equals aHeight this is 0 and the position division gives NaN
        // or infinity.
        int range = size - aHeight;
        // Thumb length, e.g. aHeight 100 and size 400 gives 25.
        int thumbLength = Math.max((int)TextPair.roundToLong(aHeight * ((double)aHeight / size)), 12);
        int halfThumb = thumbLength / 2;
        // Thumb top moves linearly from aY at position 0 to aY+aHeight-thumbLength at the end of
        // the range.
        int thumbTop = aY + halfThumb
            + (int)TextPair.roundToLong((double)position / range * (aHeight - halfThumb * 2)) - halfThumb;
        graphics.setColor(getScrollThumbColor());
        graphics.fillRect(x, thumbTop, 6, thumbLength);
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
        return 0x222222;
    }

    public int getSeparatorColor()
    {
        return 0xDDDDDD;
    }

    public int getLinkColor()
    {
        return 0xDDDDDD;
    }
}
