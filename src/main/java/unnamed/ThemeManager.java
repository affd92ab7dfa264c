package unnamed;

import ralsanor.TwibbleMIDlet;
import ralsanor.TwibbleSettings;

/**
 * Holds the colour tables of the six themes named in OAuthConfig.themes and hands out the one
 * chosen in Options. Each theme is built once, on first use.
 */
public final class ThemeManager
{
    
    /**
     * Index i here picks row i of COLORS, so both arrays must list the themes in the same order
     * and have the same length.
     */
    private static final String[] NAMES = {
        "twibble", "grey", "darkred", "pink", "tazaar", "white"
    };
    
    // Per theme, in the slot order of HeaderTheme: background, text, border, track, highlight,
    // selected, selected highlight, divider, separator, link, header, header text.
    private static final int[][] COLORS = {
        // twibble: light blue tweets, blue header
        { 0xFFFFFF, 0xFFFFFF, 0x1A2A40, 0x7F9DB9, 0x0080FF,
          0xD6E4F0, 0x3B8FD9, 0xE8F3FB, 0xBFDDF5, 0x0066CC, 0x0084B4, 0xFFFFFF },
        // grey
        { 0xE0E0E0, 0xE0E0E0, 0x202020, 0x808080, 0x404040,
          0xC0C0C0, 0x606060, 0xF0F0F0, 0xB8B8B8, 0x303030, 0x505050, 0xFFFFFF },
        // darkred: dark, light text
        { 0x200000, 0x200000, 0xF5E6E6, 0xA05050, 0xFF6060,
          0x4A0A0A, 0xC04040, 0x3A0808, 0x6E1414, 0xFF8080, 0x8B0000, 0xFFFFFF },
        // pink
        { 0xFFF0F5, 0xFFF0F5, 0x4A1030, 0xD070A0, 0xE0338A,
          0xF8C8DC, 0xE0669F, 0xFFE4EE, 0xF9B8D3, 0xC71585, 0xC2185B, 0xFFFFFF },
        // tazaar: sand and brown
        { 0xF5EBDC, 0xF5EBDC, 0x3B2A1A, 0xA0825A, 0xE07B00,
          0xE0CBA8, 0xB5651D, 0xFBF4EA, 0xF0C890, 0x8B4513, 0x6B4226, 0xFFE9C7 },
        // white: black on white
        { 0xFFFFFF, 0xFFFFFF, 0x000000, 0x999999, 0x333333,
          0xEEEEEE, 0x888888, 0xFFFFFF, 0xE0E0E0, 0x000000, 0xF2F2F2, 0x000000 }
    };
    
    /**
     * Filled lazily by getTheme; a slot stays null until its theme is first asked for.
     */
    private static final HeaderTheme[] themes = new HeaderTheme[NAMES.length];
    
    private ThemeManager()
    {
    }
    
    /**
     * The theme chosen in Options; the first theme while the MIDlet or its settings are not there
     * yet, or for an unknown name.
     */
    public static HeaderTheme getTheme()
    {
        // Stays null while the MIDlet or its settings are not there yet, which selects the first
        // theme below.
        String name = null;
        TwibbleMIDlet midlet = TwibbleMIDlet.getInstance();
        if (midlet != null)
        {
            TwibbleSettings settings = midlet.getTwibbleSettings();
            if (settings != null)
            {
                name = settings.getThemeName();
            }
        }
        return getTheme(name);
    }
    
    /**
     * Synchronized so two callers never build the same theme twice. Example: "pink" finds index 3
     * and builds from COLORS[3]; null or "blue" matches nothing and stays at index 0, "twibble".
     */
    private static synchronized HeaderTheme getTheme(final String aName)
    {
        int index = 0;
        for (int i = 0; i < NAMES.length; i++)
        {
            if (NAMES[i].equals(aName))
            {
                index = i;
                break;
            }
        }
        // Later calls return this same HeaderTheme instance.
        if (themes[index] == null)
        {
            themes[index] = new HeaderTheme(COLORS[index]);
        }
        return themes[index];
    }
    
}
