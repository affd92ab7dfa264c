// The API server stand-in (apistub): a small working replacement, on this machine, for the status
// API the app talks to (HTTPS, OAuth 1.0a signed, the API root typed into Options) and for the
// fixed hosts in the app's code (search.twitter.com, api.twitpic.com, twitpic.com,
// api.mobypicture.com, local.yahooapis.com, profile image hosts), which the emulator's JVM reaches
// through this stub as its HTTP proxy. State is in memory, seeded from stubs/seed.txt.
//
// Run: java -cp target/twibble-stubs.jar apistub.ApiStub <seedFile> <tlsDir> <httpsPort> <proxyPort>
// In-process (tests): ApiStub.start(...), the accessors below, stop().
package apistub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ApiStub {

    /** The URL the app signs its OAuth echo header for (picture uploads). */
    public static final String VERIFY_CREDENTIALS_URL = "https://api.twitter.com/1/account/verify_credentials.json";

    private static final String STOREPASS = "changeit";
    private static final Pattern ID_ROUTE = Pattern.compile("/1/(statuses/retweet|favorites/create)/([^/]+)\\.json");
    private static final Pattern FRIEND_ROUTE = Pattern.compile("/1/friendships/(create|destroy)/([^/]+)\\.json");

    /** A status as kept by the stub. */
    public static final class Status {
        public final long id;
        public final String author;
        public final String text;
        public final Long inReplyToStatusId;
        public final Double latitude;
        public final Double longitude;
        public final String source;
        public final long createdAt;

        Status(long id, String author, String text, Long inReplyToStatusId, Double latitude,
                Double longitude, String source, long createdAt) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.inReplyToStatusId = inReplyToStatusId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.source = source;
            this.createdAt = createdAt;
        }

        public String toString() {
            return "Status " + id + " @" + author + ": " + text
                    + (inReplyToStatusId == null ? "" : " (reply to " + inReplyToStatusId + ")")
                    + (latitude == null ? "" : " (at " + latitude + "," + longitude + ")");
        }
    }

    /** A direct message as kept by the stub. */
    public static final class DirectMessage {
        public final long id;
        public final String sender;
        public final String recipient;
        public final String text;
        public final long createdAt;

        DirectMessage(long id, String sender, String recipient, String text, long createdAt) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
            this.createdAt = createdAt;
        }

        public String toString() {
            return "DM " + id + " " + sender + " -> " + recipient + ": " + text;
        }
    }

    /** A picture upload received (twitpic or mobypicture). */
    public static final class Upload {
        /** "api.twitpic.com" or "api.mobypicture.com" */
        public final String host;
        /** the URL handed back, http://twitpic.com/ID or http://moby.to/ID */
        public final String url;
        public final String uploader;
        /** the twitpic "message" or the mobypicture "d" part; "" when missing */
        public final String message;
        /** bytes of the file part */
        public final int size;
        public final int width;
        public final int height;
        /** all text parts of the form (name to value) */
        public final Map<String, String> fields;

        Upload(String host, String url, String uploader, String message, int size, int width,
                int height, Map<String, String> fields) {
            this.host = host;
            this.url = url;
            this.uploader = uploader;
            this.message = message;
            this.size = size;
            this.width = width;
            this.height = height;
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
        }

        public String toString() {
            return "Upload " + url + " by " + uploader + " to " + host + " (" + size + " bytes, "
                    + width + "x" + height + "): " + message;
        }
    }

    private final Store store;
    private final File trustStore;
    private final ExecutorService pool;
    private final HttpsServer https;
    private final Http.PlainServer proxy;
    private volatile long delayMillis;
    private volatile boolean verbose;
    private volatile String lastAuthError;
    private int failNext;
    private final Map<String, String> lastUri = new HashMap<String, String>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private final List<String> requestLog = new ArrayList<String>();

    private ApiStub(Store store, File tlsDir, int httpsPort, int proxyPort) throws IOException {
        this.store = store;
        this.trustStore = new File(ensureKeys(tlsDir), "trust.p12").getAbsoluteFile();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apistub https");
            t.setDaemon(true);
            return t;
        });
        SSLContext ssl;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(tlsDir, "server.p12"))) {
                ks.load(in, STOREPASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STOREPASS.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load " + tlsDir + "/server.p12", e);
        }
        proxy = new Http.PlainServer(proxyPort, this::proxyRequest);
        try {
            // The HTTPS listener binds to the loopback address only, so unlike the real API host
            // it cannot be reached from another machine.
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpsPort), 50);
        } catch (IOException e) {
            proxy.stop();
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(pool);
        https.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                serveHttps(exchange);
            }
        });
        // started from a daemon thread so that the server's dispatcher thread is a daemon too
        Thread starter = new Thread(https::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts both listeners on 127.0.0.1 (port 0: any free port). The TLS key pair and trust store
     * are made in tlsDir when missing.
     */
    public static ApiStub start(String seedFile, File tlsDir, int httpsPort, int proxyPort) throws IOException {
        return new ApiStub(Store.load(seedFile), tlsDir, httpsPort, proxyPort);
    }

    public void stop() {
        https.stop(0);
        proxy.stop();
        pool.shutdownNow();
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public int getProxyPort() {
        return proxy.port();
    }

    /** The API root to type into the app's Options, https://127.0.0.1:PORT. */
    public String getApiRoot() {
        return "https://127.0.0.1:" + getHttpsPort();
    }

    /** Absolute path of trust.p12 (password "changeit"), for javax.net.ssl.trustStore. */
    public String getTrustStore() {
        return trustStore.getPath();
    }

    /** An SSLContext that trusts the stub's certificate (e.g. for HttpsURLConnection.setDefaultSSLSocketFactory). */
    public SSLContext getClientSslContext() throws IOException {
        try (InputStream in = new FileInputStream(trustStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STOREPASS.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- test controls and read-only views ------------------------------------------------------

    /** The next /1/ request answers this HTTP status with an empty body, once. */
    public synchronized void failNext(int httpStatus) {
        failNext = httpStatus;
    }

    /** Delay before answering /1/ requests and picture uploads (0: none). */
    public void setDelayMillis(long millis) {
        delayMillis = millis;
    }

    /** Print one line per request to stdout. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** All statuses, seed first, in id order. */
    public List<Status> getStatuses() {
        return store.statuses();
    }

    /** All direct messages, seed first, in id order. */
    public List<DirectMessage> getDirectMessages() {
        return store.messages();
    }

    /** Ids of the statuses the user marked as favourite. */
    public Set<Long> getFavorites(String user) {
        return store.favorites(user);
    }

    /** Screen names the user follows. */
    public Set<String> getFollowing(String user) {
        return store.following(user);
    }

    public boolean isFollowing(String user, String other) {
        for (String name : store.following(user)) {
            if (name.equalsIgnoreCase(other)) {
                return true;
            }
        }
        return false;
    }

    /** The user's profile location ("" when none, null for an unknown user). */
    public String getProfileLocation(String user) {
        return store.location(user);
    }

    /** Picture uploads received (the seed pictures are not listed). */
    public List<Upload> getUploads() {
        return store.uploads();
    }

    /**
     * The full URL (as received, query still encoded) of the last request of a kind, or null.
     * Kinds: access_token, home_timeline, mentions, direct_messages, update, direct_messages_new,
     * retweet, favorites_create, friendships_create, friendships_destroy, update_location,
     * search, twitpic_upload, twitpic_thumb, twitpic_image, moby_upload, moby_image, map,
     * map_image, profile_image, other.
     */
    public synchronized String getLastRequestUri(String kind) {
        return lastUri.get(kind);
    }

    /** How many requests of a kind arrived (kinds as for getLastRequestUri). */
    public synchronized int getRequestCount(String kind) {
        Integer n = counts.get(kind);
        return n == null ? 0 : n;
    }

    /** "METHOD URL" of every request so far, in arrival order. */
    public synchronized List<String> getRequestLog() {
        return Collections.unmodifiableList(new ArrayList<String>(requestLog));
    }

    /** Why the last request was answered 401 (e.g. the expected signature base string), or null. */
    public String getLastAuthError() {
        return lastAuthError;
    }

    // ---- plumbing -------------------------------------------------------------------------------

    private synchronized void record(String kind, Http.Request r) {
        lastUri.put(kind, r.url());
        counts.put(kind, getRequestCount(kind) + 1);
        requestLog.add(r.method + " " + r.url());
    }

    private synchronized int takeFailNext() {
        int status = failNext;
        failNext = 0;
        return status;
    }

    private void pause() {
        long d = delayMillis;
        if (d > 0) {
            try {
                Thread.sleep(d);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serveHttps(HttpExchange ex) {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                body.write(buf, 0, n);
            }
            URI uri = ex.getRequestURI();
            String host = headers.containsKey("host") ? headers.get("host") : "127.0.0.1:" + getHttpsPort();
            Http.Request r = new Http.Request("https", ex.getRequestMethod().toUpperCase(Locale.ROOT), host,
                    uri.getRawPath(), uri.getRawQuery(), headers, body.toByteArray());
            Http.Response resp = guarded(r, true);
            if (resp.contentType != null) {
                ex.getResponseHeaders().set("Content-Type", resp.contentType);
            }
            if (resp.location != null) {
                ex.getResponseHeaders().set("Location", resp.location);
            }
            boolean empty = resp.body.length == 0 || r.method.equals("HEAD");
            ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
            if (!empty) {
                ex.getResponseBody().write(resp.body);
            }
        } catch (IOException e) {
            // the client went away (e.g. a cancelled send)
        } finally {
            ex.close();
        }
    }

    private Http.Response proxyRequest(Http.Request r) {
        return guarded(r, false);
    }

    private Http.Response guarded(Http.Request r, boolean api) {
        Http.Response resp;
        try {
            resp = api ? api(r) : fixedHost(r);
        } catch (Store.Fail f) {
            resp = error(f.status, f.getMessage(), r);
        } catch (IllegalArgumentException e) {
            resp = error(400, e.getMessage(), r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = error(500, e.toString(), r);
        }
        if (verbose) {
            System.out.println(r.method + " " + r.url() + " -> " + resp.status);
        }
        return resp;
    }

    private static Http.Response error(int status, String message, Http.Request r) {
        StringBuilder sb = new StringBuilder("{\"error\":");
        Store.quote(sb, message == null ? "" : message);
        sb.append(",\"request\":");
        Store.quote(sb, r.path);
        return Http.Response.json(status, sb.append('}').toString());
    }

    private Store.Fail authFailure(Http.Request r, String why) {
        lastAuthError = why;
        System.err.println("apistub: 401 for " + r.method + " " + r.url() + ": " + why);
        return new Store.Fail(401, "Could not authenticate you.");
    }

    private static int intParam(Http.Request r, String name, int dflt, int min, int max) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) {
            return dflt;
        }
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            throw new Store.Fail(400, name + " is not a number: " + v);
        }
    }

    private static Long longParam(Http.Request r, String name) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            throw new Store.Fail(400, name + " is not a number: " + v);
        }
    }

    private static Double coordinate(String v, double limit) {
        try {
            double d = Double.parseDouble(v.trim());
            return Math.abs(d) <= limit ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void requireMethod(Http.Request r, String method) {
        if (!r.method.equals(method)) {
            throw new Store.Fail(405, "This method requires a " + method + ".");
        }
    }

    // ---- the status API (HTTPS) -----------------------------------------------------------------

    private Http.Response api(Http.Request r) {
        String path = r.path;
        if (path.equals("/oauth/access_token")) {
            record("access_token", r);
            return accessToken(r);
        }
        String kind = "other";
        String arg = null;
        Matcher m;
        if (path.equals("/1/statuses/home_timeline.json")) {
            kind = "home_timeline";
        } else if (path.equals("/1/statuses/mentions.json")) {
            kind = "mentions";
        } else if (path.equals("/1/direct_messages.json")) {
            kind = "direct_messages";
        } else if (path.equals("/1/statuses/update.json")) {
            kind = "update";
        } else if (path.equals("/1/direct_messages/new.json")) {
            kind = "direct_messages_new";
        } else if (path.equals("/1/account/update_location.json")) {
            kind = "update_location";
        } else if ((m = ID_ROUTE.matcher(path)).matches()) {
            kind = m.group(1).equals("favorites/create") ? "favorites_create" : "retweet";
            arg = m.group(2);
        } else if ((m = FRIEND_ROUTE.matcher(path)).matches()) {
            kind = "friendships_" + m.group(1);
            arg = Http.decode(m.group(2), false);
        }
        record(kind, r);
        if (!path.startsWith("/1/")) {
            return error(404, "Not found", r);
        }
        pause();
        // The real API has no failNext switch. Here the status is consumed by the next /1/ request
        // that gets past the path check, before any OAuth check, so even an unsigned request
        // receives it, and it comes back with no body.
        int fail = takeFailNext();
        if (fail != 0) {
            return Http.Response.empty(fail);
        }
        Store.User u = authenticate(r);
        switch (kind) {
            case "home_timeline":
            case "mentions":
            case "direct_messages":
                requireMethod(r, "GET");
                return Http.Response.json(200, store.timeline(kind, u, longParam(r, "since_id"),
                        longParam(r, "max_id"), intParam(r, "count", 20, 1, 200)));
            case "update": {
                requireMethod(r, "POST");
                String lat = r.param("lat");
                String lon = r.param("long");
                Double la = lat == null ? null : coordinate(lat, 90);
                Double lo = lon == null ? null : coordinate(lon, 180);
                Long reply = null;
                try {
                    reply = r.param("in_reply_to_status_id") == null ? null
                            : Long.valueOf(r.param("in_reply_to_status_id").trim());
                } catch (NumberFormatException e) {
                    reply = null;
                }
                return Http.Response.json(200, store.update(u, r.param("status"), reply,
                        la != null && lo != null ? la : null, la != null && lo != null ? lo : null,
                        r.param("source")));
            }
            case "direct_messages_new":
                requireMethod(r, "POST");
                return Http.Response.json(200, store.newMessage(u, r.param("user"), r.param("text")));
            case "update_location":
                requireMethod(r, "POST");
                return Http.Response.json(200, store.updateLocation(u, r.param("location")));
            case "retweet":
            case "favorites_create": {
                requireMethod(r, "POST");
                long id;
                try {
                    id = Long.parseLong(arg);
                } catch (NumberFormatException e) {
                    throw new Store.Fail(404, "No status found with that ID.");
                }
                return Http.Response.json(200, kind.equals("retweet") ? store.retweet(u, id) : store.favorite(u, id));
            }
            case "friendships_create":
            case "friendships_destroy":
                requireMethod(r, "POST");
                return Http.Response.json(200, store.friendship(u, arg, kind.equals("friendships_create")));
            default:
                return error(404, "Not found", r);
        }
    }

    /** Checks the signature with the token's secret; base URL = https:// + Host header + path. */
    private Store.User authenticate(Http.Request r) {
        List<String[]> params = OAuth.requestParams(r);
        Store.Token t = store.token(Http.first(params, "oauth_token"));
        if (t == null) {
            throw authFailure(r, "unknown or missing oauth_token: " + Http.first(params, "oauth_token"));
        }
        String why = OAuth.verify(r.method, "https://" + r.host + r.path, params, store.consumerKey,
                store.consumerSecret, t.secret);
        if (why != null) {
            throw authFailure(r, why);
        }
        return t.user;
    }

    /** xAuth: a POST signed by the consumer (no token) with user name and password; answers a new token. */
    private Http.Response accessToken(Http.Request r) {
        requireMethod(r, "POST");
        List<String[]> params = OAuth.requestParams(r);
        String why = OAuth.verify(r.method, "https://" + r.host + r.path, params, store.consumerKey,
                store.consumerSecret, "");
        if (why == null && !"client_auth".equals(Http.first(params, "x_auth_mode"))) {
            why = "x_auth_mode is not client_auth";
        }
        Store.User u = null;
        if (why == null) {
            u = store.login(Http.first(params, "x_auth_username"), Http.first(params, "x_auth_password"));
            if (u == null) {
                why = "wrong x_auth_username or x_auth_password";
            }
        }
        if (why != null) {
            authFailure(r, why);
            return Http.Response.text(401, "text/plain; charset=utf-8", "Invalid xAuth credentials.");
        }
        Store.Token t = store.newToken(u);
        return Http.Response.text(200, "text/plain; charset=utf-8", "oauth_token=" + OAuth.encode(t.token)
                + "&oauth_token_secret=" + OAuth.encode(t.secret) + "&user_id=" + u.id
                + "&screen_name=" + OAuth.encode(u.name));
    }

    // ---- the fixed hosts (through the proxy listener) --------------------------------------------

    private Http.Response fixedHost(Http.Request r) {
        String host = r.hostName();
        String path = r.path;
        if (host.equals("search.twitter.com") && path.equals("/search.json")) {
            record("search", r);
            String q = r.param("q");
            if (q == null || q.trim().isEmpty()) {
                return error(403, "You must enter a query.", r);
            }
            return Http.Response.json(200, store.search(q, longParam(r, "since_id"), longParam(r, "max_id"),
                    intParam(r, "rpp", 20, 1, 100)));
        }
        if (host.equals("api.twitpic.com") && path.equals("/2/upload.json")) {
            record("twitpic_upload", r);
            return upload(r, true);
        }
        if (host.equals("twitpic.com") && path.startsWith("/show/thumb/")) {
            record("twitpic_thumb", r);
            String id = path.substring("/show/thumb/".length());
            if (store.picture("http://twitpic.com/" + id) == null) {
                return Http.Response.text(404, "text/plain", "no such picture\n");
            }
            return Http.Response.redirect("http://twitpic.com/images/thumb/" + id + ".png");
        }
        if (host.equals("twitpic.com") && path.startsWith("/images/thumb/") && path.endsWith(".png")) {
            record("twitpic_image", r);
            String id = path.substring("/images/thumb/".length(), path.length() - 4);
            return picture(store.picture("http://twitpic.com/" + id), 150);
        }
        if (host.equals("api.mobypicture.com") && "postMediaUrl".equals(r.param("action"))) {
            record("moby_upload", r);
            return upload(r, false);
        }
        if (host.equals("api.mobypicture.com") && r.param("t") != null) {
            record("moby_image", r);
            String size = r.param("s");
            return picture(store.picture(r.param("t")), "medium".equals(size) ? 300
                    : "full".equals(size) ? Integer.MAX_VALUE : 150);
        }
        if (host.equals("local.yahooapis.com") && path.equals("/MapsService/V1/mapImage")) {
            record("map", r);
            return map(r);
        }
        if (host.equals("local.yahooapis.com") && path.startsWith("/MapsService/V1/image/") && path.endsWith(".png")) {
            record("map_image", r);
            Store.MapRequest m;
            try {
                m = store.map(Integer.parseInt(path.substring(22, path.length() - 4)));
            } catch (NumberFormatException e) {
                m = null;
            }
            if (m == null) {
                return Http.Response.text(404, "text/plain", "no such map\n");
            }
            // The map picture is drawn here from the stored location text, size and zoom; unlike
            // the real map service, no geographic data is looked up.
            return new Http.Response(200, "image/png",
                    Images.encode(Images.map(m.location, m.width, m.height, m.zoom), "png"), null);
        }
        if (path.startsWith("/profile_images/")) {
            record("profile_image", r);
            Store.User u = store.userWithImage("http://" + host + path);
            if (u == null) {
                return Http.Response.text(404, "text/plain", "no such profile image\n");
            }
            String lower = path.toLowerCase(Locale.ROOT);
            String format = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpeg"
                    : lower.endsWith(".gif") ? "gif" : "png";
            // A real image host returns the picture that was uploaded. Here each matching URL
            // instead gets a 48x48 placeholder drawn from the screen name, in a format chosen by
            // the file ending: jpeg for .jpg or .jpeg, gif for .gif, and png otherwise.
            return new Http.Response(200, "image/" + format,
                    Images.encode(Images.placeholder(u.name, 48, 48), format), null);
        }
        record("other", r);
        return Http.Response.text(404, "text/plain", "apistub: nothing at " + r.url() + "\n");
    }

    private static Http.Response picture(java.awt.image.BufferedImage image, int maxSize) {
        if (image == null) {
            return Http.Response.text(404, "text/plain", "no such picture\n");
        }
        return new Http.Response(200, "image/png", Images.encode(Images.thumbnail(image, maxSize), "png"), null);
    }

    /** Yahoo Maps style answer: the image URL right after XMLSchema-instance"> up to the next '<'. */
    private Http.Response map(Http.Request r) {
        String location = r.param("location");
        int width = intParam(r, "image_width", 620, 1, 2048);
        int height = intParam(r, "image_height", 585, 1, 2048);
        int zoom = intParam(r, "zoom", 6, 1, 12);
        String xml;
        // Unlike the real service, which answered with this error for places it could not find,
        // any non-blank location without '<' is accepted here and given a map id.
        if (location == null || location.trim().isEmpty() || location.contains("<")) {
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<Error xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                    + "<Message>Unable to find the location.</Message></Error>\n";
        } else {
            int id = store.addMap(new Store.MapRequest(location.trim(), width, height, zoom));
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<Result xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                    + "http://local.yahooapis.com/MapsService/V1/image/" + id + ".png</Result>\n";
        }
        return Http.Response.text(200, "text/xml; charset=utf-8", xml);
    }

    /** twitpic / mobypicture upload: OAuth echo check, multipart form, a decodable image. */
    private Http.Response upload(Http.Request r, boolean twitpic) {
        pause();
        requireMethod(r, "POST");
        String provider = r.header("x-auth-service-provider");
        List<String[]> echo = OAuth.headerParams(r.header("x-verify-credentials-authorization"));
        Store.Token t = echo == null ? null : store.token(Http.first(echo, "oauth_token"));
        String why;
        if (!VERIFY_CREDENTIALS_URL.equals(provider)) {
            why = "X-Auth-Service-Provider is not " + VERIFY_CREDENTIALS_URL + ": " + provider;
        } else if (echo == null) {
            why = "no OAuth X-Verify-Credentials-Authorization header";
        } else if (t == null) {
            why = "unknown or missing oauth_token in X-Verify-Credentials-Authorization";
        } else {
            // With OAuth Echo, a real picture service sends the echo header on to the
            // verify_credentials URL and lets the API check it. Here the signature is checked
            // directly against the stored token secret as a GET to that URL, so no API request is
            // recorded for it.
            why = OAuth.verify("GET", VERIFY_CREDENTIALS_URL, echo, store.consumerKey, store.consumerSecret, t.secret);
        }
        if (why != null) {
            throw authFailure(r, why);
        }
        String fileField = twitpic ? "media" : "i";
        Map<String, String> fields = new LinkedHashMap<String, String>();
        byte[] file = null;
        for (Http.Part p : Http.multipart(r)) {
            if (fileField.equals(p.name)) {
                file = p.data;
            } else if (p.name != null) {
                fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
        }
        if (file == null) {
            throw new Store.Fail(400, "no file part \"" + fileField + "\"");
        }
        java.awt.image.BufferedImage image = Images.decode(file);
        if (image == null) {
            throw new Store.Fail(400, "the file is not an image");
        }
        String message = fields.get(twitpic ? "message" : "d");
        Upload up = store.addUpload(twitpic ? "api.twitpic.com" : "api.mobypicture.com",
                twitpic ? "http://twitpic.com/" : "http://moby.to/", t.user,
                message == null ? "" : message, file, image, fields);
        StringBuilder sb = new StringBuilder("{");
        if (twitpic) {
            sb.append("\"id\":");
            Store.quote(sb, up.url.substring(up.url.lastIndexOf('/') + 1));
            sb.append(",\"text\":");
            Store.quote(sb, up.message);
            sb.append(',');
        }
        sb.append("\"url\":");
        Store.quote(sb, up.url);
        return Http.Response.json(200, sb.append('}').toString());
    }

    // ---- TLS material ---------------------------------------------------------------------------

    /** Makes server.p12 (key pair) and trust.p12 (its certificate) with keytool when missing. */
    private static synchronized File ensureKeys(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File server = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        File cert = new File(dir, "server.cer");
        if (!server.exists()) {
            trust.delete();
            // The key pair is made with the JDK's keytool and is self-signed for localhost and
            // 127.0.0.1. Unlike the real API host, whose certificate chains to a public authority,
            // a client must be given trust.p12 or getClientSslContext before TLS will succeed.
            keytool("-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", server.getPath(), "-storepass", STOREPASS);
        }
        if (!trust.exists()) {
            cert.delete();
            keytool("-exportcert", "-rfc", "-alias", "srv", "-keystore", server.getPath(), "-storetype", "PKCS12",
                    "-storepass", STOREPASS, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "srv", "-file", cert.getPath(), "-keystore",
                    trust.getPath(), "-storetype", "PKCS12", "-storepass", STOREPASS);
        }
        return dir;
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + out.toString("UTF-8"));
            }
        } catch (InterruptedException e) {
            throw new IOException("interrupted", e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java -cp twibble-stubs.jar apistub.ApiStub <seedFile> <tlsDir> <httpsPort> <proxyPort>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        ApiStub stub = start(args[0], new File(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        stub.setVerbose(true);
        System.out.println("apistub https port: " + stub.getHttpsPort() + " (API root " + stub.getApiRoot() + ")");
        System.out.println("apistub proxy port: " + stub.getProxyPort());
        System.out.println("apistub trust store: " + stub.getTrustStore() + " (password changeit)");
        System.out.flush();
        Thread.currentThread().join();
    }
}
