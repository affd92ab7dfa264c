/*
 * Static helpers for the network jobs and for status text, plus a Runnable that signs in and
 * refreshes the timelines. fetchUpdates starts run on a new thread, and run does its work in a
 * fixed order: an xAuth token exchange when the settings are not configured, then timeline loaders
 * 0, 1 and 2. encode escapes single values, and appendParameters uses it to build query strings.
 * The remaining helpers work on text: readResponse decodes a response body, and filter,
 * extractCoordinates and collectLinks read status text.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import ralsanor.OAuthConfig;
import ralsanor.TimelineLoader2;
import ralsanor.TwibbleMIDlet;
import ralsanor.TwibbleSettings;

/**
 * Helpers for the network jobs and for the text of statuses.
 */
public final class MenuFilter implements Runnable {

    /**
     * Indexed by a 4-bit value, so the byte 0x2F ('/') becomes "%2F".
     */
    private static final String HEX = "0123456789ABCDEF";

    /** Runs a job on a new thread. */
    public static void runInBackground(Runnable job) {
        // The thread is not kept, so callers cannot wait for or stop the job.
        new Thread(job).start();
    }

    /**
     * Refreshes all timelines off the UI thread, signing in first with xAuth when no login is
     * stored.
     */
    public static void fetchUpdates() {
        runInBackground(new MenuFilter());
    }

    public final void run() {
        TwibbleSettings settings = TwibbleMIDlet.getInstance().getTwibbleSettings();
        // Without a stored login, the username and password are exchanged for an access token
        // first.
        if (!settings.isConfigured()) {
            TokenPair tokens = OAuthConfig.consumerCredentials.getXAuthToken(
                    settings.getServer() + "/oauth/access_token",
                    settings.getUsername(), settings.getPassword());
            // A failed exchange leaves the settings unconfigured, so the next fetch tries again,
            // and no timeline is loaded.
            if (tokens == null) {
                TweetPager.getInstance().getCurrentPage().updateTitle("Not authorized");
                return;
            }
            settings.setOAuthToken(tokens);
            settings.setConfigured(true);
        }
        // The loaders run one after another on this background thread, so each waits for the one
        // before.
        new TimelineLoader2(0, null, null).run();
        new TimelineLoader2(1, null, null).run();
        new TimelineLoader2(2, null, null).run();
    }

    /** OAuth percent-encoding of the UTF-8 bytes. */
    public static String encode(String s) {
        // A null value becomes the empty string.
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the byte 0 to 255; a negative byte would make b >> 4 index outside
            // HEX. For example, 'é' is UTF-8 0xC3 0xA9 and is written as "%C3%A9".
            int b = bytes[i] & 0xff;
            // Only unreserved characters stay as they are; a space becomes "%20", not "+".
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '.' || b == '_' || b == '~') {
                result.append((char) b);
            } else {
                result.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0f));
            }
        }
        return result.toString();
    }

    /** Replaces every occurrence of from with to. */
    public static String replace(String s, String from, String to) {
        // For example, replace("a-b-c", "-", "+") gives "a+b+c".
        StringBuffer result = new StringBuffer();
        int start = 0;
        int pos = s.indexOf(from);
        while (pos >= 0) {
            result.append(s.substring(start, pos)).append(to);
            // The search resumes after the match, so inserted text is never rescanned and
            // replace("aa", "a", "aa") gives "aaaa".
            start = pos + from.length();
            pos = s.indexOf(from, start);
        }
        result.append(s.substring(start));
        return result.toString();
    }

    /** Appends the parameters, encoded, as the query of url. */
    public static String appendParameters(String url, Hashtable params) {
        StringBuffer result = new StringBuffer(url);
        // A url that already has a query is extended with '&'.
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        // Hashtable order is unspecified, so the order of the parameters can vary; every value
        // must be a String.
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            result.append(separator).append(encode(key)).append('=').append(encode((String) params.get(key)));
            separator = '&';
        }
        return result.toString();
    }

    /** The body of a response as text, null when empty; an unreadable body throws. */
    public static String readResponse(HttpConnection connection) throws IOException {
        byte[] bytes = Util.readResponseBytes(connection);
        // An unreadable body throws, but an empty one returns null, so callers must check for
        // both.
        if (bytes == null) {
            throw new IOException("unreadable response");
        }
        if (bytes.length == 0) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /** Decodes the HTML entities of a status text. */
    public static String filter(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = text.indexOf(';', i);
            // An entity is at most 7 characters between '&' and ';': for example, "&#39;" has end
            // - i = 4 and decodes to '\''.
            if (c == '&' && end > i && end - i <= 8) {
                String entity = text.substring(i + 1, end);
                int decoded = -1;
                if (entity.equals("amp")) {
                    decoded = '&';
                } else if (entity.equals("lt")) {
                    decoded = '<';
                } else if (entity.equals("gt")) {
                    decoded = '>';
                } else if (entity.equals("quot")) {
                    decoded = '"';
                } else if (entity.equals("apos")) {
                    decoded = '\'';
                } else if (entity.startsWith("#")) {
                    try {
                        // Only decimal numbers parse, so "&#x41;" stays literal.
                        decoded = Integer.parseInt(entity.substring(1));
                    } catch (NumberFormatException e) {
                        decoded = -1;
                    }
                }
                // Unknown entities such as "&nbsp;" fall through: the '&' is copied and scanning
                // resumes at the next character.
                if (decoded >= 0) {
                    result.append((char) decoded);
                    i = end + 1;
                    continue;
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }

    /** The "lat,long" of an "L:lat,long:" marker in the text, or null. */
    public static String extractCoordinates(String text) {
        if (text == null) {
            return null;
        }
        // Only the first "L:" counts: "at L:52.5,13.4: home" gives "52.5,13.4".
        int start = text.indexOf("L:");
        if (start < 0) {
            return null;
        }
        int end = text.indexOf(':', start + 2);
        if (end < 0) {
            return null;
        }
        String coordinates = text.substring(start + 2, end).trim();
        // A comma is required and must not come first, so "5" and ",5" give null.
        return coordinates.indexOf(',') > 0 ? coordinates : null;
    }

    /**
     * Adds the links and names of a text: "Preview" for picture links, one entry for each other
     * link and for each @name.
     */
    public static ActionList collectLinks(ActionList list, String text) {
        if (text == null) {
            return list;
        }
        // Line breaks count as spaces, so words on separate lines are split.
        String[] words = Util.splitString(text.replace('\n', ' '), " ");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.startsWith("http://") || word.startsWith("https://")) {
                // Picture links get the label "Preview" together with the link.
                if (word.indexOf("twitpic.com/") >= 0 || word.startsWith("http://moby")) {
                    list.addEntry("Preview", word);
                } else {
                    list.addEntry(word, word);
                }
            } else if (word.startsWith("@") && word.length() > 1) {
                int end = 1;
                // A name runs over letters, digits and '_', so "@bob:" adds "@bob" with "bob".
                while (end < word.length() && (Character.isDigit(word.charAt(end))
                        || Character.isLowerCase(word.charAt(end)) || Character.isUpperCase(word.charAt(end))
                        || word.charAt(end) == '_')) {
                    end++;
                }
                // A lone '@' followed by another character, as in "@!", adds nothing.
                if (end > 1) {
                    list.addEntry(word.substring(0, end), word.substring(1, end));
                }
            }
        }
        return list;
    }
}
