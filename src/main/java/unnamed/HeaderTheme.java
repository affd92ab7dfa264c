package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A theme built from a table of colours, with the colours of the screen header. The slot
 * constants name the positions in the table given to the constructor.
 */
public final class HeaderTheme extends Theme
{
    
    /** Screen background. */
    public static final int BACKGROUND = 0;
    /** Fill of plain text rows (WrappedText), the first colour of the activity indicator. */
    public static final int TEXT = 1;
    /** Text drawn on rows and tweets, the last colour of the activity indicator. */
    public static final int BORDER = 2;
    /** Check box frame, divider lines, scroll bar edge. */
    public static final int TRACK = 3;
    /** Check box mark and selection ring. */
    public static final int HIGHLIGHT = 4;
    /** Selected background, also the scroll track. */
    public static final int SELECTED = 5;
    /** Selected highlight, also the scroll thumb. */
    public static final int SELECTED_HIGHLIGHT = 6;
    /** Fill of a tweet. */
    public static final int DIVIDER = 7;
    /** Fill of the selected row or tweet. */
    public static final int SEPARATOR = 8;
    /** Outline of the selected tweet. */
    public static final int LINK = 9;
    /**
     * Header fill and the text drawn on it.
     */
    public static final int HEADER = 10;
    public static final int HEADER_TEXT = 11;
    /**
     * Minimum table length; entries past it are ignored.
     */
    public static final int COLOR_COUNT = 12;
    
    private static final String ICON_PATH = "/icons/header.png";
    
    /**
     * The icon drawn at the right end of the header; a blank image when the resource is missing.
     */
    public static Image icon;
    
    /**
     * Runs once, when the class is first used; afterwards icon is never null, because a missing
     * resource gives a blank image.
     */
    static
    {
        try
        {
            icon = Image.createImage(ICON_PATH);
        }
        catch (IOException e)
        {
            Log.logWithException("HeaderTheme: cannot load " + ICON_PATH, e);
            // A mutable image of this size starts blank, so the header shows an empty 48 x 24
            // area.
            icon = Image.createImage(48, 24);
        }
    }
    
    private final int[] colors;
    
    /**
     * @param aColors COLOR_COUNT colours as 0xRRGGBB, indexed by the slot constants
     */
    public HeaderTheme(final int[] aColors)
    {
        // Null or shorter tables are refused; longer ones are accepted.
        if (aColors == null || aColors.length < COLOR_COUNT)
        {
            throw new IllegalArgumentException("HeaderTheme needs " + COLOR_COUNT + " colors");
        }
        // Copied, so later changes to the caller's array do not alter the theme.
        this.colors = new int[COLOR_COUNT];
        System.arraycopy(aColors, 0, this.colors, 0, COLOR_COUNT);
    }
    
    /**
     * Every getter returns its colour as given, 0xRRGGBB.
     */
    public int getHeaderColor()
    {
        return colors[HEADER];
    }
    
    public int getHeaderTextColor()
    {
        return colors[HEADER_TEXT];
    }
    
    public int getBackgroundColor()
    {
        return colors[BACKGROUND];
    }
    
    public int getTextColor()
    {
        return colors[TEXT];
    }
    
    public int getBorderColor()
    {
        return colors[BORDER];
    }
    
    public int getTrackColor()
    {
        return colors[TRACK];
    }
    
    public int getHighlightColor()
    {
        return colors[HIGHLIGHT];
    }
    
    public int getSelectedBackground()
    {
        return colors[SELECTED];
    }
    
    public int getSelectedHighlight()
    {
        return colors[SELECTED_HIGHLIGHT];
    }
    
    public int getDividerColor()
    {
        return colors[DIVIDER];
    }
    
    public int getSeparatorColor()
    {
        return colors[SEPARATOR];
    }
    
    public int getLinkColor()
    {
        return colors[LINK];
    }
    
}
