/*
 * Widget that word-wraps a text to the offered width and draws it line by line, adding a
 * half-height gap after each newline. Wrapped lines are cached with the width they were made for.
 * computeSize and paintItem rewrap only when that cache is cleared or the width differs, and
 * setText, invalidate and setBold clear it. paintItem records the drawn height, which
 * getContentHeight reports while lines are cached. paintItem, computeSize and setText are
 * synchronized, so setText cannot change the text in the middle of a paint or size pass.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText extends Widget {
    private String text;
    /**
     * Cached wrapped lines. A null entry marks the half-height gap inserted after a newline, and
     * the whole array is null when the cache is stale.
     */
    private String[] lines;
    /**
     * Width the cached lines were wrapped for, compared on every pass to decide whether to rewrap.
     */
    private int wrapWidth; 
    private int contentHeight;
    private Font font;
    /**
     * A negative value means no color is set. The first paint replaces it with the theme's border
     * color and keeps that value afterwards.
     */
    private int color = -1;

    public WrappedText() {
    }

    public WrappedText(String text) {
        this.setText(text);
    }

    /**
     * Clears the line cache before the base invalidation, so the next size or paint pass rewraps
     * the text.
     */
    protected final void invalidate() {
        lines = null;
        super.invalidate();
    }

    public String getText() {
        return text;
    }

    public synchronized void setText(String text) {
        this.text = text;
        invalidate();
    }

    private Font resolveFont(final Theme theme) {
        return font != null ? font : theme.getFont();
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Draws the text in the theme's bold font, or back in its regular font. */
    public final void setBold(boolean bold) {
        Theme theme = ThemeManager.getTheme();
        font = bold ? theme.getBoldFont() : theme.getFont();
        // rewrap with the new font; the row keeps its place, so focus changes while painting
        // leave the screen's layout alone
        lines = null;
    }

    protected synchronized void paintItem(Graphics g, Theme theme, int width, int height, boolean active) {
        if (text != null) {
            // The background uses the separator color when active and the theme text color
            // otherwise. The text itself is drawn in color, not in the theme text color.
            g.setColor(active ? theme.getSeparatorColor() : theme.getTextColor());
            g.fillRect(0, 0, width, height);

            // A font chosen here is stored, so later changes to the theme font do not affect this
            // widget unless setBold runs again.
            if (font == null)
            	font = theme.getFont();
            
            g.setFont(font);
            if (color < 0)
                color = theme.getBorderColor();

            g.setColor(color);

            final int lineHeight = font.getHeight();
            // Example: a 14 pixel font leaves a 7 pixel gap for each null entry.
            final int blankLineHeight = lineHeight / 2;
            int y = 0;
            
            final int align = this.getAlignment();
            final int anchor = align | Graphics.TOP;
            final int lineX =
                (align == Graphics.LEFT) ? 0 :
                    (align == Graphics.HCENTER) ? width / 2 : 
                        width;

            if (this.lines == null || this.wrapWidth != width) {
            	this.lines = wrapLines(font, text, width);
            	this.wrapWidth = width;
            }

            final int clipY = g.getClipY();
            final int bottom = clipY + g.getClipHeight();
            // Lines outside the clip are skipped for drawing but still advance y, so contentHeight
            // covers the whole text.
            for (int n=0; n<lines.length; n++) {
            	final String line = this.lines[n];
            	
                if (line == null) {
                    y += blankLineHeight;
                }
                else {
                    // only draw lines inside the clip area
                	if (y+lineHeight>=clipY && y<=bottom) {
                        g.drawString(line, lineX, y, anchor);
                    }
                    
                    y += lineHeight;
                }
            }
            this.contentHeight = y;
        }
    }

    /**
     * Uses resolveFont without storing it, and reports the widest wrapped line as the width, so
     * text narrower than the offered width yields a narrower widget. Null text gives a size of 0
     * by 0.
     */
    protected synchronized int[] computeSize(Theme theme, int width, int height) {
        int contentWidth = 0;
        this.contentHeight = 0;
        
        if (text != null) {
            final Font font = resolveFont(theme);
            if (this.lines == null || this.wrapWidth != width) {
            	this.lines = wrapLines(font, text, width);
            	this.wrapWidth = width;
            }
            final  int lineHeight = font.getHeight();
            final int blankLineHeight = lineHeight / 2;
            for (int n=0; n<lines.length; n++) {
                if (lines[n] == null) {
                    contentHeight += blankLineHeight;
                }
                else {
                    final int lineWidth = font.stringWidth(lines[n]);
                    if (lineWidth > contentWidth) {
                        contentWidth = lineWidth;
                    }
                    contentHeight += lineHeight;
                }
            }
        }
        
        return new int[] { contentWidth, contentHeight };
    }

    /**
     * Before any wrapping, this defers to the base class. Afterwards it reports the height summed
     * by the latest size or paint pass.
     */
    public int getContentHeight() {
    	return (lines == null) ? super.getContentHeight() : contentHeight;
    }
    
    /**
     * Splits s into lines no wider than maxWidth minus the width of one 'O'. A line ends at a
     * newline or a carriage return, or when the characters since startPos overflow. On overflow it
     * breaks after the last '-' or '/', or after the last word before a space, and otherwise cuts
     * mid-word. Each piece is trimmed, and a newline adds a null entry after its line. The final
     * remainder is always added, so an empty string yields one empty line; null input returns
     * null.
     */
    private static String[] wrapLines(final Font font, final String s, final int maxWidth) {
        String[] result = null;

        if (s != null) {
            final Vector lines = new Vector();
            int startPos = 0;
            int breakPos = 0;
            int sizePos = 0;
            int maxLineWidth = maxWidth;

            // keep one character's width as margin
            maxLineWidth -= font.charWidth('O');

            final char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                boolean isBreakChar = false;
                boolean isWhiteSpace = false;
                boolean isNewLine = false;
                boolean doSplit = false;

                if ((c == '-') || (c == '/')) {
                    isBreakChar = true;
                }
                else {
                    if (c == ' ') {
                        isWhiteSpace = true;
                    }
                    else {
                        if (c == '\n') {
                            doSplit = true;
                            isNewLine = true;
                        }
                        else {
                            if (c == '\r') {
                                doSplit = true;
                            }
                        }
                    }
                }

                // Width of the characters from startPos up to chars[i], excluding chars[i], so the
                // current character is not yet counted.
                final int substringWidth = font.charsWidth(chars, startPos, i - startPos);
                if (doSplit || (substringWidth > maxLineWidth)) {
                    String line;
                    if (doSplit) {
                        line = s.substring(startPos, i).trim();
                        startPos = i + 1;
                    }
                    else if (breakPos > startPos) {
                        line = s.substring(startPos, breakPos).trim();
                        startPos = breakPos;
                    }
                    else {
                        // No break point since startPos, so the line ends two characters back and
                        // the next line starts at i - 1. Example: startPos 0 and an overflow at i
                        // = 10 give a line of chars 0 to 8 and a new start of 9.
                        line = s.substring(startPos, i - 1).trim();
                        startPos = i - 1;
                    }
                    lines.addElement(line);

                    if (isNewLine) {
                        // insert blank line
                        lines.addElement(null);
                    }
                }

                // Breaking after a hyphen or slash keeps that character on the earlier line.
                if (isBreakChar) {
                    breakPos = i + 1;
                }

                // For a space, the break point is one past the last non-space character, so the
                // line ends right after the previous word and trim drops the spaces.
                if (isWhiteSpace) {
                    breakPos = sizePos + 1;
                }
                else {
                    sizePos = i;
                }
            }

            lines.addElement(s.substring(startPos).trim());

            result = new String[lines.size()];
            final Enumeration en = lines.elements();
            int i = 0;
            while (en.hasMoreElements()) {
                result[i++] = (String) en.nextElement();
            }
        }
        
        return result;
    }

}
