/*
 * Renders one status as a list item. The first line is a bold header with the sender's screen
 * name, the status age, and a LOC marker when coordinates are known. The filtered body follows,
 * wrapped to the space right of an optional avatar. setStatus reads the fields from a JsonObject
 * and parses the creation date into a Unix timestamp, and updateDisplay builds the text from them.
 * measure and paintItem share the wrapped lines, which stay cached until the text or the width
 * changes, and both store the height that getPreferredHeight returns.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TweetView extends WrappedText {

    private String text;
    /**
     * The wrapped form of text. setText clears it, so the next measure or paint wraps again.
     */
    private String[] lines;
    /**
     * The width the cached lines were wrapped to; any other width forces a rewrap.
     */
    private int lineWidth;
    /**
     * The last height worked out by measure or paintItem.
     */
    private int textHeight;
    private String id;
    private String body;
    private String screenName;
    private String location;
    private String latitude = null;
    private String longitude = null;
    private String imageUrl;
    /**
     * 0 when avatars are off; otherwise the pixel size reserved for the avatar.
     */
    private int avatarSize;
    private Image avatar;
    private int indent = 0;
    private int lineSpacing = 2;
    /**
     * Picks the JSON layout: 3 reads flat fields, and any other value reads a nested user or
     * sender object.
     */
    private int kind;
    private JsonObject status;
    /**
     * Creation time in seconds since the epoch, or -1 when the date has the wrong shape.
     */
    private long timestamp;
    private static Hashtable MONTHS;

    static {
        // Maps three-letter English month abbreviations to Calendar's zero-based month numbers.
        MONTHS = new Hashtable();
        MONTHS.put("Jan", new Integer(0));
        MONTHS.put("Feb", new Integer(1));
        MONTHS.put("Mar", new Integer(2));
        MONTHS.put("Apr", new Integer(3));
        MONTHS.put("May", new Integer(4));
        MONTHS.put("Jun", new Integer(5));
        MONTHS.put("Jul", new Integer(6));
        MONTHS.put("Aug", new Integer(7));
        MONTHS.put("Sep", new Integer(8));
        MONTHS.put("Oct", new Integer(9));
        MONTHS.put("Nov", new Integer(10));
        MONTHS.put("Dec", new Integer(11));

    }

    private static int monthIndex(String monthText) {
        // Null, or any text that is not exactly three characters long, gives -1.
        if (monthText == null || monthText.length() != 3) {
            return -1;
        } else {
            return ((Integer) TweetView.MONTHS.get(monthText)).intValue();
        }
    }

    public final String getCoordinates() {
        // Both parts are needed. The result joins the two strings exactly as they came from the
        // status, e.g. "51.5,-0.1".
        if (latitude == null || longitude == null) {
            return null;
        }
        return latitude + "," + longitude;
    }

    public final String getLocation() {
        return location;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getScreenName() {
        return screenName;
    }

    public final String getBody() {
        return body;
    }

    public final String getId() {
        return id;
    }

    public final boolean isSelectable() {
        return true;
    }

    public TweetView(int kind, int avatarSize) {
        this.kind = kind;
        // Sizes of 10 or less turn avatars off by storing 0.
        if (avatarSize > 10) {
            this.avatarSize = avatarSize;
            avatar = null;
        } else {
            this.avatarSize = 0;
        }
        // The indent uses the argument rather than the stored size. A size of 48 gives 48 + 2 + 4
        // = 54 pixels of left margin for all text.
        indent = avatarSize + lineSpacing + 4;
    }

    /**
     * Parse date in format "Mon Apr 20 21:23:26 +0000 2009", return unix
     * timestamp
     */
    private long parseTimestamp(String s) {
        String time[] = null;
        int year, day, hour, minute, second;
        int month;			// 0..11

        // Both accepted layouts are split on single spaces into exactly six parts. Without a
        // comma, "Mon Apr 20 21:23:26 +0000 2009" puts the month Apr at 1, day 20 at 2, the time
        // at 3 and year 2009 at 5.
        if ((s.indexOf(',') == -1)) {
            String ds[] = split(s, " ");
            if (ds.length != 6) {
                Log.error("cannot parse date: " + ds);
                return -1;
            } else {
                year = Integer.parseInt(ds[5]);
                month = monthIndex(ds[1]);
                day = Integer.parseInt(ds[2]);

                time = split(ds[3], ":");
            }
        } else {
            // With a comma, as in "Mon, 20 Apr 2009 21:23:26 +0000", the day is at 1, the month at
            // 2, the year at 3 and the time at 4. A double space adds an empty part, and the count
            // check then rejects the date.
            String ds[] = split(s, " ");
            if (ds.length != 6) {
                Log.error("cannot parse date: " + ds);
                return -1;
            } else {
                year = Integer.parseInt(ds[3]);
                month = monthIndex(ds[2]);
                day = Integer.parseInt(ds[1]);

                time = split(ds[4], ":");
            }
        }

        // Then the time: hour, minute and second. The time is taken as UTC.

        if (time.length == 3) {
            // A time without exactly three colon-separated parts returns -1. Non-numeric parts
            // throw NumberFormatException to the caller.
            hour = Integer.parseInt(time[0]);
            minute = Integer.parseInt(time[1]);
            second = Integer.parseInt(time[2]);
        } else {
            Log.error("cannot parse time: " + time);
            return -1;
        }

        // Create a Date that describes the given date, using a Calendar.
        Calendar cal = Calendar.getInstance();
        // The numeric offset part is never read; the fields are always interpreted in GMT.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Seconds since the epoch.
        timestamp = cal.getTime().getTime() / 1000;
        return timestamp;
    }

    public final void loadAvatar() {
        // An avatar already held is kept, unless its height is 5, in which case the cache is asked
        // again.
        if (avatar != null && avatar.getHeight() != 5) {
            return;
        }
        if (screenName != null && imageUrl != null
                && avatarSize > 10) {
            // Only the ImageCache, keyed by screen name, is consulted. With no entry there, the
            // avatar stays as it was.
            if (ImageCache.getInstance().containsKey(screenName)) {
                avatar = ImageCache.getInstance().getImage(screenName);
            }
        }
    }

    /**
     * Fills this view from a status object and updates the displayed text.
     */
    public final void setStatus(JsonObject status) {

        this.status = status;

        try {
            // Kind 3 carries the sender in flat from_user and profile_image_url fields. Any
            // failure here, including a bad date, goes to the outer handlers.
            if (kind == 3) {
                screenName = status.getString("from_user");
                imageUrl = status.getString("profile_image_url"); // String
                timestamp = parseTimestamp(status.getString("created_at"));
                id = status.getString("id");
                body = MenuFilter.filter(status.getString("text"));
                location = null;
                updateDisplay();
            } else {
                JsonObject user;
                try {
                    // The user object is read from user, or from sender when reading user throws.
                    user = status.getObject("user");
                } catch (Exception e) {
                    user = status.getObject("sender");
                }

                imageUrl = null;
                // Image URL and date are optional in this layout: a failure is only logged as a
                // warning, and the remaining fields still load.
                try {
                    imageUrl = user.getString("profile_image_url");
                } catch (Exception e) {
                    Log.warn("TweetList setStatus: " + e.getMessage());
                }
                screenName = user.getString("screen_name");
                try {
                    timestamp = parseTimestamp(status.getString("created_at"));
                } catch (Exception e) {
                    Log.warn("TweetList setStatus: " + e.getMessage());
                }
                id = status.getString("id");
                body = MenuFilter.filter(status.getString("text"));
                location = user.getString("location");

                // Coordinates are optional; they are reset so a status without them shows none.
                // If get(1) fails after latitude was set, getCoordinates still returns null.
                latitude = null;
                longitude = null;
                try {
                    JsonObject geo = status.getObject("geo");
                    JsonArray coordinates = geo.getArray("coordinates");
                    latitude  = (String) coordinates.get(0);
                    longitude = (String) coordinates.get(1);
                    if (Log.isInfoEnabled()) {
                        Log.info("TweetList setStatus: lat/long: " + latitude + " " + longitude);
                    }
                } catch (Exception e) {
                    if (Log.isInfoEnabled()) {
                        Log.info("TweetList setStatus: " + e.getMessage());
                    }
                }
                updateDisplay();
            }
        } catch (TwibbleException e) {
            Log.warn("TweetList setStatus: " + e.getMessage());
        } catch (Exception e) {
            Log.error("TweetList setStatus: " + e.getMessage());
        }
    }

    public final void updateDisplay() {
        // ages are counted in minutes
        int hour = 60;
        int day = 24 * hour;
        long now = System.currentTimeMillis() / 1000;
        // Age is whole minutes since timestamp. For example, 90 gives "(90 min)"; 150 gives "(2h)"
        // because it exceeds 120; 1500 gives "(1d)" because it exceeds 1440; 2 or less gives
        // "(now)".
        int age = (int) ((now - timestamp) / 60);
        StringBuffer line1 = new StringBuffer(screenName);
        if (age > day) {	// More than a day.
            line1.append(" (" + age / day + "d)");
        } else if (age > hour * 2) {
            line1.append(" (" + age / hour + "h)");
        } else if (age > 2) {
            line1.append(" (" + age + " min)");
        } else {
            line1.append(" (now)");
        }
        if (getCoordinates() != null) {
            line1.append(" LOC");
        }
        // The newline makes wrapLines end the header there and add a null marker, e.g. ["alice
        // (now)", null, "hello"]. paintItem then draws the first entry in bold.
        setText(line1.toString() + '\n' + body);
    }

    public final JsonObject getStatus() {
        return status;
    }

    private static String[] split(String s, String delimiter) {
        // Splits on every occurrence and keeps empty pieces, so "a::b" on ":" gives ["a", "",
        // "b"]. The result always has at least one element.
        Vector vec = new Vector();
        int pos;
        String substr;

        pos = s.indexOf(delimiter);
        while (pos >= 0) {
            substr = s.substring(0, pos);
            vec.addElement(substr);
            s = s.substring(pos + delimiter.length());
            pos = s.indexOf(delimiter);
        }
        vec.addElement(s);

        String result[] = new String[vec.size()];
        if (vec.size() > 0) {
            for (int i = 0; i < vec.size(); i++) {
                result[i] = (String) vec.elementAt(i);
            }
        }
        return result;
    }

    public final String getText() {
        return text;
    }

    public final synchronized void setText(String text) {
        this.text = text;
        // Dropping the cached lines makes the next measure or paint wrap the new text.
        lines = null;
    }

    public final void setColor(int color) {
    }

    protected final synchronized void paintItem(Graphics g, Theme theme,
            int w, int h, boolean selected) {
        // Nothing is painted without text, which also keeps wrapLines from being called with null
        // here.
        if (text == null) {
            return;
        }
        int bgColor;
        Font font = theme.getFont();

        // A selected item is filled with the separator colour and outlined in the link colour.
        // Other items are filled with the divider colour.
        if (selected) {
            bgColor = theme.getSeparatorColor();
            g.setColor(bgColor);
            g.fillRect(0, 0, w, h);
            g.setColor(theme.getLinkColor());
            g.drawRect(0, 0, w - 1, h - 1);
        } else {
            bgColor = theme.getDividerColor();
            g.setColor(bgColor);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(bgColor);
        g.setColor(theme.getBorderColor());

        int y = 2;
        int anchor = getAlignment() | Graphics.TOP;
        // Text is laid out right of the indent, which leaves room for the avatar.
        int width = w - indent;

        if (lines == null || lineWidth != width) {
            lines = wrapLines(font, text, width);
            lineWidth = width;
        }

        // Lines wholly outside the clip range are not drawn, but y still advances, so the
        // positions of later lines do not change.
        int translatedYMin = g.getClipY();
        int translatedYMax = g.getClipY() + g.getClipHeight();

        // The first wrapped line, the header, uses the bold font but advances y by the regular
        // font's height.
        g.setFont(theme.getBoldFont());
        int bh = font.getHeight();
        if (lines[0] == null) {
            // skip an empty line at the top
        } else {
            if (y + bh >= translatedYMin && y <= translatedYMax) {
                g.drawString(lines[0], indent, y, anchor);
            }
            y += bh;
        }

        g.setFont(font);
        int lineHeight = font.getHeight();
        for (int i = 1; i < lines.length; i++) {
            if (lines[i] == null) {
                if ((i == lines.length - 1) || i <= 0) {
                    // skip empty multiline lines at top and bottom
                } else {
                    // A null marker adds only lineSpacing of gap rather than a full line, and adds
                    // nothing when it is the last entry.
                    y += lineSpacing;
                }
                continue;
            }
            if (y + lineHeight >= translatedYMin && y <= translatedYMax) {
                g.drawString(lines[i], indent, y, anchor);
            }
            y += lineHeight;
        }
        // The same height as measure gives; never less than avatarSize + 2, so the avatar is not
        // cut off.
        textHeight = Math.max(y + lineSpacing + 2, avatarSize + 2);

        // The avatar is drawn last, at the top-left corner inside the indent area, and only once
        // loadAvatar has found it.
        if (avatarSize > 10) {
            if (avatar != null) {
                g.drawImage(avatar, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected final synchronized int[] measure(Theme theme, int w, int h) {
        Font font = theme.getFont();

        int maxWidth = 0;
        textHeight = 0;
        int width = w - indent;
        if (text != null) {
            if (lines == null || lineWidth != width) {
                lines = wrapLines(font, text, width);
                lineWidth = width;
            }

            int lineHeight = font.getHeight();
            // Each text line adds a font height and each null marker adds lineSpacing, while the
            // widest line width is tracked.
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] == null) {
                    textHeight += lineSpacing;
                } else {
                    int lineWidth = font.stringWidth(lines[i]);
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                    textHeight += lineHeight;
                }
            }
        }
        // With a 12-pixel font, ["alice (now)", null, "hello"] gives 12 + 2 + 12 = 26, then 26 + 2
        // + 2 + 2 = 32. That is raised to 50 when avatarSize is 48.
        textHeight = Math.max(textHeight + lineSpacing + 2 + 2, avatarSize + 2);

        return new int[]{maxWidth, textHeight};
    }

    public final int getPreferredHeight() {
        // Until the first wrap the base WrappedText decides. After that, the last height from
        // measure or paintItem is used.
        if (lines == null) {
            return super.getPreferredHeight();
        }
        return textHeight;
    }

    /**
     * Wraps text into lines that fit the given width; a null entry stands
     * for an empty line after a newline.
     */
    private static String[] wrapLines(Font font, String text, int width) {
        if (text == null) {
            return null;
        }

        Vector v = new Vector();
        int newlineidx = 0;
        int spaceIndex = 0;
        int lastCharIndex = 0;
        int dashorslash;
        int space;
        int newline;
        int cr;
        int lineBreak;

        // One 'O' width is kept free as a margin, so lines break a little before the full width.
        int maxLineWidth = width - font.charWidth('O');
        char cs[] = text.toCharArray();

        for (int i = 0; i < cs.length; i++) {

            dashorslash = (cs[i] == '-' || cs[i] == '/') ? 1 : 0;
            space = (cs[i] == ' ') ? 1 : 0;
            newline = (cs[i] == '\n') ? 1 : 0;
            cr = (cs[i] == '\r') ? 1 : 0;
            lineBreak = (newline != 0 || cr != 0) ? 1 : 0;

            // The width of the current line so far, from its start up to but not including the
            // character at i.
            int lineWidth = font.charsWidth(cs, newlineidx,
                    i - newlineidx);
            if (lineBreak != 0 || lineWidth > maxLineWidth) {
                // A newline or carriage return breaks at itself. An overflow breaks at the
                // remembered break point when it lies inside this line; otherwise the line ends
                // before index i - 1, so the overflowing character and the current one move to the
                // next line.
                int breakIndex = (lineBreak != 0) ? i :
                    ((spaceIndex > newlineidx) ? spaceIndex : i - 1);
                v.addElement(text.substring(newlineidx, breakIndex).trim());
                // Only '\n' adds a null marker. After '\r', a following '\n' yields an empty line,
                // so "a\r\nb" gives ["a", "", null, "b"].
                if (lineBreak != 0) {
                    breakIndex++;
                    if (newline != 0) {
                        v.addElement(null);
                    }
                }
                newlineidx = breakIndex;
            }
            // After '-' or '/', the break point moves past that character, so it stays on the
            // earlier line. After a space, the break point sits just past the last non-space
            // character: in "ab cd" the space gives 2, and the line ends as "ab".
            if (dashorslash != 0) {
                spaceIndex = i + 1;
            }
            if (space != 0) {
                spaceIndex = lastCharIndex + 1;
            } else {
                lastCharIndex = i;
            }
        }
        // The remaining text is always added, trimmed, so the result is never empty. Text that
        // ends in a newline therefore ends with an empty string after the null marker.
        v.addElement(text.substring(newlineidx).trim());

        String[] lines = new String[v.size()];
        Enumeration ve = v.elements();
        int i = 0;
        while (ve.hasMoreElements()) {
            lines[i++] = (String) ve.nextElement();
        }
        return lines;
    }
}
