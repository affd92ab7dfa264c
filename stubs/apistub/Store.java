// Part of the API server stand-in (apistub): its in-memory state (accounts, statuses, direct
// messages, friendships, favourites, tokens, pictures, uploads), the seed file reader and the
// JSON the app reads. Every method that touches state is synchronized.
package apistub;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {

    static final class User {
        final String name;
        final String password;
        final long id;
        final String imageUrl;
        String location;

        User(String name, String password, long id, String location, String imageUrl) {
            this.name = name;
            this.password = password;
            this.id = id;
            this.location = location;
            this.imageUrl = imageUrl;
        }
    }

    static final class Token {
        final String token;
        final String secret;
        final User user;

        Token(String token, String secret, User user) {
            this.token = token;
            this.secret = secret;
            this.user = user;
        }
    }

    /** An error answer: HTTP status and message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class MapRequest {
        final String location;
        final int width;
        final int height;
        final int zoom;

        MapRequest(String location, int width, int height, int zoom) {
            this.location = location;
            this.width = width;
            this.height = height;
            this.zoom = zoom;
        }
    }

    final long startMillis = System.currentTimeMillis();
    String consumerKey;
    String consumerSecret;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<ApiStub.Status> statuses = new ArrayList<ApiStub.Status>();
    private final List<ApiStub.DirectMessage> messages = new ArrayList<ApiStub.DirectMessage>();
    private final Map<String, Set<String>> following = new HashMap<String, Set<String>>();
    private final Map<String, Set<Long>> favorites = new HashMap<String, Set<Long>>();
    private final Set<String> retweets = new HashSet<String>();
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final Map<String, BufferedImage> pictures = new HashMap<String, BufferedImage>();
    private final List<ApiStub.Upload> uploads = new ArrayList<ApiStub.Upload>();
    private final List<MapRequest> maps = new ArrayList<MapRequest>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000001;

    // ---- seed ---------------------------------------------------------------------------------

    /** Reads the seed file; its format is described at the top of stubs/seed.txt. */
    static Store load(String seedFile) throws IOException {
        Store s = new Store();
        List<String> lines = Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8);
        // statuses and DMs get their ids in time order (oldest first), whatever the line order
        List<Object[]> timed = new ArrayList<Object[]>();
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                if (f[0].equals("consumer") && f.length == 3) {
                    s.consumerKey = f[1];
                    s.consumerSecret = f[2];
                } else if (f[0].equals("user") && (f.length == 4 || f.length == 5)) {
                    String image = f.length == 5 && !f[4].isEmpty() ? f[4]
                            : "http://a0.twimg.com/profile_images/" + f[1] + ".png";
                    s.users.put(f[1].toLowerCase(Locale.ROOT),
                            new User(f[1], f[2], 1000 + s.users.size() + 1, f[3], image));
                } else if (f[0].equals("follow") && f.length == 3) {
                    s.followingOf(s.known(f[1])).add(s.known(f[2]).name);
                } else if (f[0].equals("status") && f.length >= 5) {
                    s.known(f[1]);
                    timed.add(new Object[] {Integer.valueOf(f[2].trim()), f, Integer.valueOf(n)});
                } else if (f[0].equals("dm") && f.length >= 5) {
                    s.known(f[1]);
                    s.known(f[2]);
                    timed.add(new Object[] {Integer.valueOf(f[3].trim()), f, Integer.valueOf(n)});
                } else if (f[0].equals("picture") && f.length == 3 && f[1].equals("twitpic")) {
                    s.pictures.put("http://twitpic.com/" + f[2], Images.placeholder(f[2], 320, 240));
                } else if (f[0].equals("picture") && f.length == 3 && f[1].equals("moby")) {
                    s.pictures.put("http://moby.to/" + f[2], Images.placeholder(f[2], 320, 240));
                } else {
                    throw new IllegalArgumentException("unknown line");
                }
            } catch (RuntimeException e) {
                throw new IOException(seedFile + ":" + n + ": " + e.getMessage() + ": " + raw, e);
            }
        }
        if (s.consumerKey == null) {
            throw new IOException(seedFile + ": no consumer line");
        }
        Collections.sort(timed, (a, b) -> {
            int c = ((Integer) b[0]).compareTo((Integer) a[0]);
            return c != 0 ? c : ((Integer) a[2]).compareTo((Integer) b[2]);
        });
        for (Object[] t : timed) {
            String[] f = (String[]) t[1];
            long created = s.startMillis - 60000L * (Integer) t[0];
            if (f[0].equals("status")) {
                Double lat = null;
                Double lon = null;
                if (!f[3].trim().isEmpty()) {
                    String[] ll = f[3].split(",");
                    lat = Double.valueOf(ll[0].trim());
                    lon = Double.valueOf(ll[1].trim());
                }
                s.statuses.add(new ApiStub.Status(s.nextId++, s.known(f[1]).name, join(f, 4), null,
                        lat, lon, "web", created));
            } else {
                s.messages.add(new ApiStub.DirectMessage(s.nextId++, s.known(f[1]).name,
                        s.known(f[2]).name, join(f, 4), created));
            }
        }
        return s;
    }

    private static String join(String[] f, int from) {
        StringBuilder sb = new StringBuilder(f[from]);
        for (int i = from + 1; i < f.length; i++) {
            sb.append('|').append(f[i]);
        }
        return sb.toString();
    }

    private User known(String name) {
        User u = users.get(name.toLowerCase(Locale.ROOT));
        if (u == null) {
            throw new IllegalArgumentException("unknown user " + name);
        }
        return u;
    }

    private Set<String> followingOf(User u) {
        Set<String> set = following.get(u.name);
        if (set == null) {
            set = new LinkedHashSet<String>();
            following.put(u.name, set);
        }
        return set;
    }

    // ---- accounts and tokens ------------------------------------------------------------------

    synchronized User user(String name) {
        return name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
    }

    synchronized User login(String name, String password) {
        User u = user(name);
        return u != null && u.password.equals(password) ? u : null;
    }

    /** The user's token, the same after a restart of the stand-in (a phone keeps its login). */
    synchronized Token newToken(User u) {
        Token t = new Token(u.id + "-" + digest("token", u), digest("secret", u), u);
        tokens.put(t.token, t);
        return t;
    }

    synchronized Token token(String token) {
        if (token != null && !tokens.containsKey(token)) {
            for (User u : users.values()) {
                if (token.equals(u.id + "-" + digest("token", u))) {
                    newToken(u);
                }
            }
        }
        return token == null ? null : tokens.get(token);
    }

    private static String digest(String kind, User u) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((kind + ":" + u.name + ":" + u.password).getBytes("UTF-8"));
            return new java.math.BigInteger(1, hash).toString(36);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reading ------------------------------------------------------------------------------

    /** True when text names @name (case-insensitive, not as the start of a longer name). */
    static boolean mentions(String text, String name) {
        String t = text.toLowerCase(Locale.ROOT);
        String m = "@" + name.toLowerCase(Locale.ROOT);
        for (int i = t.indexOf(m); i >= 0; i = t.indexOf(m, i + 1)) {
            int end = i + m.length();
            if (end == t.length() || !isNameChar(t.charAt(end))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static boolean inRange(long id, Long sinceId, Long maxId) {
        return (sinceId == null || id > sinceId) && (maxId == null || id <= maxId);
    }

    /** kind: "home_timeline", "mentions" or "direct_messages"; newest first, at most count. */
    synchronized String timeline(String kind, User u, Long sinceId, Long maxId, int count) {
        StringBuilder sb = new StringBuilder("[");
        int n = 0;
        if (kind.equals("direct_messages")) {
            for (int i = messages.size() - 1; i >= 0 && n < count; i--) {
                ApiStub.DirectMessage m = messages.get(i);
                if (m.recipient.equals(u.name) && inRange(m.id, sinceId, maxId)) {
                    sb.append(n++ > 0 ? "," : "");
                    dmJson(sb, m);
                }
            }
        } else {
            Set<String> friends = followingOf(u);
            for (int i = statuses.size() - 1; i >= 0 && n < count; i--) {
                ApiStub.Status s = statuses.get(i);
                boolean wanted = kind.equals("mentions") ? mentions(s.text, u.name)
                        : s.author.equals(u.name) || friends.contains(s.author);
                if (wanted && inRange(s.id, sinceId, maxId)) {
                    sb.append(n++ > 0 ? "," : "");
                    statusJson(sb, s);
                }
            }
        }
        return sb.append(']').toString();
    }

    /**
     * Statuses matching every word of q: from:NAME (author), to:NAME (text starts with @NAME),
     * anything else (including @NAME) must occur in the text; case-insensitive; newest first.
     */
    synchronized String search(String q, Long sinceId, Long maxId, int rpp) {
        String[] words = q.trim().toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder sb = new StringBuilder("{\"results\":[");
        int n = 0;
        long newest = -1;
        for (int i = statuses.size() - 1; i >= 0 && n < rpp; i--) {
            ApiStub.Status s = statuses.get(i);
            if (!inRange(s.id, sinceId, maxId) || !matches(s, words)) {
                continue;
            }
            newest = Math.max(newest, s.id);
            sb.append(n++ > 0 ? "," : "").append("{\"from_user\":");
            quote(sb, s.author);
            sb.append(",\"profile_image_url\":");
            quote(sb, known(s.author).imageUrl);
            sb.append(",\"created_at\":");
            quote(sb, format("EEE, dd MMM yyyy HH:mm:ss Z", s.createdAt));
            sb.append(",\"id\":").append(s.id).append(",\"text\":");
            quote(sb, s.text);
            sb.append('}');
        }
        sb.append("],\"max_id\":").append(newest).append(",\"since_id\":")
                .append(sinceId == null ? 0 : sinceId).append(",\"results_per_page\":").append(rpp)
                .append(",\"page\":1,\"query\":");
        quote(sb, OAuth.encode(q));
        return sb.append('}').toString();
    }

    private static boolean matches(ApiStub.Status s, String[] words) {
        String text = s.text.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (w.startsWith("from:") && w.length() > 5) {
                if (!s.author.equalsIgnoreCase(w.substring(5))) {
                    return false;
                }
            } else if (w.startsWith("to:") && w.length() > 3) {
                String m = "@" + w.substring(3);
                if (!text.startsWith(m) || (text.length() > m.length() && isNameChar(text.charAt(m.length())))) {
                    return false;
                }
            } else if (w.startsWith("@") && w.length() > 1) {
                if (!mentions(text, w.substring(1))) {
                    return false;
                }
            } else if (!text.contains(w)) {
                return false;
            }
        }
        return true;
    }

    // ---- changes ------------------------------------------------------------------------------

    private ApiStub.Status status(long id) {
        for (ApiStub.Status s : statuses) {
            if (s.id == id) {
                return s;
            }
        }
        throw new Fail(404, "No status found with that ID.");
    }

    private ApiStub.Status addStatus(User u, String text, Long inReplyTo, Double lat, Double lon, String source) {
        ApiStub.Status s = new ApiStub.Status(nextId++, u.name, text, inReplyTo, lat, lon, source,
                System.currentTimeMillis());
        statuses.add(s);
        return s;
    }

    synchronized String update(User u, String text, Long inReplyTo, Double lat, Double lon, String source) {
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(403, "Status is empty.");
        }
        for (int i = statuses.size() - 1; i >= 0; i--) {
            ApiStub.Status s = statuses.get(i);
            if (s.author.equals(u.name)) {
                if (s.text.equals(text)) {
                    throw new Fail(403, "Status is a duplicate.");
                }
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        statusJson(sb, addStatus(u, text, inReplyTo, lat, lon, source == null ? "web" : source));
        return sb.toString();
    }

    synchronized String retweet(User u, long id) {
        ApiStub.Status original = status(id);
        if (!retweets.add(u.name + ":" + id)) {
            throw new Fail(403, "Share sharing is not permissable for this status (Share validations failed)");
        }
        StringBuilder sb = new StringBuilder();
        statusJson(sb, addStatus(u, "RT @" + original.author + ": " + original.text, null, null, null, "twibble"));
        return sb.toString();
    }

    synchronized String favorite(User u, long id) {
        ApiStub.Status s = status(id);
        Set<Long> set = favorites.get(u.name);
        if (set == null) {
            set = new LinkedHashSet<Long>();
            favorites.put(u.name, set);
        }
        if (!set.add(id)) {
            throw new Fail(403, "You have already favorited this status.");
        }
        StringBuilder sb = new StringBuilder();
        statusJson(sb, s);
        return sb.toString();
    }

    synchronized String newMessage(User u, String to, String text) {
        User recipient = user(to);
        if (recipient == null) {
            throw new Fail(403, "There was an error sending your message: recipient unknown.");
        }
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(403, "There was an error sending your message: text is empty.");
        }
        ApiStub.DirectMessage m = new ApiStub.DirectMessage(nextId++, u.name, recipient.name, text,
                System.currentTimeMillis());
        messages.add(m);
        StringBuilder sb = new StringBuilder();
        dmJson(sb, m);
        return sb.toString();
    }

    synchronized String friendship(User u, String name, boolean create) {
        User other = user(name);
        if (other == null) {
            throw new Fail(404, "No user with that screen name.");
        }
        Set<String> set = followingOf(u);
        if (create && other == u) {
            throw new Fail(403, "You can't follow yourself.");
        }
        if (create && !set.add(other.name)) {
            throw new Fail(403, "You are already following " + other.name + ".");
        }
        if (!create && !set.remove(other.name)) {
            throw new Fail(403, "You are not friends with " + other.name + ".");
        }
        StringBuilder sb = new StringBuilder();
        userJson(sb, other);
        return sb.toString();
    }

    synchronized String updateLocation(User u, String location) {
        if (location == null) {
            throw new Fail(403, "No location given.");
        }
        u.location = location;
        StringBuilder sb = new StringBuilder();
        userJson(sb, u);
        return sb.toString();
    }

    /** Keeps an uploaded picture under a new public URL (prefix + random id). */
    synchronized ApiStub.Upload addUpload(String host, String urlPrefix, User u, String message,
            byte[] data, BufferedImage image, Map<String, String> fields) {
        String url;
        do {
            url = urlPrefix + Long.toString(100000000L + random.nextInt(1000000000), 36);
        } while (pictures.containsKey(url));
        pictures.put(url, image);
        ApiStub.Upload up = new ApiStub.Upload(host, url, u.name, message, data.length,
                image.getWidth(), image.getHeight(), fields);
        uploads.add(up);
        return up;
    }

    /** The picture kept for a public URL (http://twitpic.com/ID, http://moby.to/ID), or null. */
    synchronized BufferedImage picture(String url) {
        return pictures.get(url);
    }

    synchronized int addMap(MapRequest m) {
        maps.add(m);
        return maps.size() - 1;
    }

    synchronized MapRequest map(int id) {
        return id >= 0 && id < maps.size() ? maps.get(id) : null;
    }

    /** The user whose profile_image_url is this URL, or null. */
    synchronized User userWithImage(String url) {
        for (User u : users.values()) {
            if (u.imageUrl.equalsIgnoreCase(url)) {
                return u;
            }
        }
        return null;
    }

    // ---- for tests ----------------------------------------------------------------------------

    synchronized List<ApiStub.Status> statuses() {
        return Collections.unmodifiableList(new ArrayList<ApiStub.Status>(statuses));
    }

    synchronized List<ApiStub.DirectMessage> messages() {
        return Collections.unmodifiableList(new ArrayList<ApiStub.DirectMessage>(messages));
    }

    synchronized List<ApiStub.Upload> uploads() {
        return Collections.unmodifiableList(new ArrayList<ApiStub.Upload>(uploads));
    }

    synchronized Set<Long> favorites(String name) {
        User u = user(name);
        Set<Long> set = u == null ? null : favorites.get(u.name);
        return Collections.unmodifiableSet(set == null ? new LinkedHashSet<Long>() : new LinkedHashSet<Long>(set));
    }

    synchronized Set<String> following(String name) {
        User u = user(name);
        return Collections.unmodifiableSet(u == null ? new LinkedHashSet<String>()
                : new LinkedHashSet<String>(followingOf(u)));
    }

    synchronized String location(String name) {
        User u = user(name);
        return u == null ? null : u.location;
    }

    // ---- JSON ---------------------------------------------------------------------------------

    static String format(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static String number(double d) {
        return BigDecimal.valueOf(d).toPlainString();
    }

    /**
     * User objects here carry only screen_name, profile_image_url and location, fewer fields than
     * the real API's user objects, which also include the numeric id, so the app gets nothing else
     * about a user.
     */
    private void userJson(StringBuilder sb, User u) {
        sb.append("{\"screen_name\":");
        quote(sb, u.name);
        sb.append(",\"profile_image_url\":");
        quote(sb, u.imageUrl);
        sb.append(",\"location\":");
        quote(sb, u.location == null ? "" : u.location);
        sb.append('}');
    }

    private void statusJson(StringBuilder sb, ApiStub.Status s) {
        sb.append("{\"id\":").append(s.id).append(",\"created_at\":");
        quote(sb, format("EEE MMM dd HH:mm:ss Z yyyy", s.createdAt));
        sb.append(",\"text\":");
        quote(sb, s.text);
        sb.append(",\"user\":");
        userJson(sb, known(s.author));
        sb.append(",\"geo\":");
        if (s.latitude != null && s.longitude != null) {
            sb.append("{\"type\":\"Point\",\"coordinates\":[").append(number(s.latitude)).append(',')
                    .append(number(s.longitude)).append("]}");
        } else {
            sb.append("null");
        }
        sb.append(",\"in_reply_to_status_id\":")
                .append(s.inReplyToStatusId == null ? "null" : s.inReplyToStatusId.toString()).append('}');
    }

    private void dmJson(StringBuilder sb, ApiStub.DirectMessage m) {
        sb.append("{\"id\":").append(m.id).append(",\"created_at\":");
        quote(sb, format("EEE MMM dd HH:mm:ss Z yyyy", m.createdAt));
        sb.append(",\"text\":");
        quote(sb, m.text);
        sb.append(",\"sender\":");
        userJson(sb, known(m.sender));
        sb.append(",\"sender_screen_name\":");
        quote(sb, m.sender);
        sb.append(",\"recipient_screen_name\":");
        quote(sb, m.recipient);
        sb.append('}');
    }
}
