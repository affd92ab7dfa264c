// Part of the API server stand-in (apistub, used instead of the real status API and the fixed
// hosts the app calls): the request and response shape both listeners share, the plain HTTP
// listener the emulator's JVM uses as its HTTP proxy, and URL, form and multipart parsing.
package apistub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Http {
    private Http() {
    }

    /** One request as received; names of headers are lower case. */
    static final class Request {
        final String scheme;
        final String method;
        final String host;
        final String path;
        final String query;
        final Map<String, String> headers;
        final byte[] body;
        private final String url;

        Request(String scheme, String method, String host, String path, String query,
                Map<String, String> headers, byte[] body) {
            this.scheme = scheme;
            this.method = method;
            this.host = host == null ? "" : host;
            this.url = scheme + "://" + this.host + (path == null ? "" : path) + (query == null ? "" : "?" + query);
            this.path = path == null || path.isEmpty() ? "/" : path;
            this.query = query;
            this.headers = headers;
            this.body = body == null ? new byte[0] : body;
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** The host name without port, lower case. */
        String hostName() {
            String h = host.toLowerCase(Locale.ROOT);
            int colon = h.lastIndexOf(':');
            return colon > h.lastIndexOf(']') ? h.substring(0, colon) : h;
        }

        /** The URL as requested (for a proxy request: the request target as received). */
        String url() {
            return url;
        }

        boolean isForm() {
            String type = header("content-type");
            return type != null
                    && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
        }

        /** The query parameters followed by the form body parameters, decoded. */
        List<String[]> params() {
            List<String[]> all = parseForm(query);
            if (isForm()) {
                all.addAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            return all;
        }

        String param(String name) {
            return first(params(), name);
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        Response(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body;
            this.location = location;
        }

        static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8",
                    json.getBytes(StandardCharsets.UTF_8), null);
        }

        static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8), null);
        }

        static Response empty(int status) {
            return new Response(status, null, null, null);
        }

        static Response redirect(String location) {
            return new Response(302, null, null, location);
        }
    }

    interface Handler {
        Response handle(Request request);
    }

    static String first(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    /** application/x-www-form-urlencoded pairs, decoded; null or empty text gives none. */
    static List<String[]> parseForm(String text) {
        List<String[]> out = new ArrayList<String[]>();
        if (text == null) {
            return out;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.add(new String[] {decode(k, true), decode(v, true)});
        }
        return out;
    }

    /** Percent-decoding as UTF-8; '+' is a space when plusIsSpace. Bad escapes throw. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%') {
                if (i + 3 > s.length()) {
                    throw new IllegalArgumentException("bad percent escape in " + s);
                }
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
                i++;
            } else {
                int j = i;
                while (j < s.length() && s.charAt(j) != '%' && !(plusIsSpace && s.charAt(j) == '+')) {
                    j++;
                }
                byte[] b = s.substring(i, j).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i = j;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    /**
     * Splits a multipart/form-data body at its boundary. A part's data is everything between the
     * blank line after its headers and the CRLF before the next delimiter, whatever the part's
     * own headers (e.g. a Content-Length line) say. Malformed bodies throw.
     */
    static List<Part> multipart(Request r) {
        String type = r.header("content-type");
        int b = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || b < 0) {
            throw new IllegalArgumentException("not multipart/form-data: " + type);
        }
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] body = r.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<Part>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("no boundary in body");
        }
        pos += delimiter.length;
        while (!(pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')) {
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
                pos += 2;
            }
            int headersEnd = indexOf(body, blank, pos);
            if (headersEnd < 0) {
                throw new IllegalArgumentException("unterminated part headers");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int dataStart = headersEnd + blank.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) {
                throw new IllegalArgumentException("unterminated part");
            }
            String name = null;
            String filename = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    filename = attribute(line, "filename");
                }
            }
            parts.add(new Part(name, filename, Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = dataEnd + next.length;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(name + "=")) {
                String v = piece.substring(name.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1
                        ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "Status " + status;
        }
    }

    /**
     * The plain HTTP listener that the emulator's JVM uses as its HTTP proxy. It is its own small
     * server, not com.sun.net.httpserver: that one answers 404 ("No context found") to an
     * absolute-form request URI with an empty path, such as the app's
     * "GET http://api.mobypicture.com?t=... HTTP/1.1". Here the empty path is read as "/".
     * One request per connection: every answer carries "Connection: close".
     */
    static final class PlainServer {
        private final ServerSocket server;
        private final Handler handler;
        private volatile boolean stopped;

        PlainServer(int port, Handler handler) throws IOException {
            this.handler = handler;
            this.server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
            Thread accept = new Thread("apistub proxy accept") {
                public void run() {
                    acceptLoop();
                }
            };
            accept.setDaemon(true);
            accept.start();
        }

        int port() {
            return server.getLocalPort();
        }

        void stop() {
            stopped = true;
            try {
                server.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        private void acceptLoop() {
            while (!stopped) {
                try {
                    final Socket s = server.accept();
                    Thread t = new Thread("apistub proxy") {
                        public void run() {
                            serve(s);
                        }
                    };
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!stopped) {
                        System.err.println("apistub proxy: accept failed: " + e);
                    }
                }
            }
        }

        private void serve(Socket socket) {
            try {
                socket.setSoTimeout(60000);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                String line = readLine(in);
                if (line == null || line.isEmpty()) {
                    return;
                }
                String[] parts = line.split(" ");
                Response response;
                Request request = null;
                Map<String, String> headers = new HashMap<String, String>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                        // Only the first of repeated header lines is kept and later ones are
                        // dropped. HTTP allows a field to repeat, and a general server keeps every
                        // value, so handlers here never see a second Cookie or similar line.
                        if (!headers.containsKey(name)) {
                            headers.put(name, h.substring(colon + 1).trim());
                        }
                    }
                }
                if (parts.length != 3) {
                    response = Response.text(400, "text/plain", "bad request line\n");
                } else {
                    request = parseTarget(parts[0], parts[1], headers, readBody(in, headers));
                    if (request == null) {
                        response = Response.text(405, "text/plain", "only http:// requests\n");
                    } else {
                        try {
                            response = handler.handle(request);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            response = Response.text(500, "text/plain", e + "\n");
                        }
                    }
                }
                write(socket.getOutputStream(), response, request != null && "HEAD".equals(request.method));
            } catch (IOException e) {
                // the client went away (e.g. a cancelled send)
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closed anyway
                }
            }
        }

        /** Absolute form "http://host[:port][/path][?query]", or origin form with a Host header. */
        private static Request parseTarget(String method, String target, Map<String, String> headers,
                byte[] body) {
            String host = headers.get("host");
            String rest = target;
            // A CONNECT request's target is "host:port", which is neither absolute nor origin
            // form, so it gets 405. A general-purpose HTTP proxy would open a tunnel instead, so
            // HTTPS cannot pass through this listener.
            if (target.regionMatches(true, 0, "http://", 0, 7)) {
                rest = target.substring(7);
                int end = rest.length();
                for (char c : new char[] {'/', '?', '#'}) {
                    int i = rest.indexOf(c);
                    if (i >= 0 && i < end) {
                        end = i;
                    }
                }
                host = rest.substring(0, end);
                rest = rest.substring(end);
            } else if (!target.startsWith("/")) {
                return null;
            }
            int hash = rest.indexOf('#');
            if (hash >= 0) {
                rest = rest.substring(0, hash);
            }
            int q = rest.indexOf('?');
            String path = q < 0 ? rest : rest.substring(0, q);
            String query = q < 0 ? null : rest.substring(q + 1);
            return new Request("http", method.toUpperCase(Locale.ROOT), host, path, query, headers, body);
        }

        private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
            String te = headers.get("transfer-encoding");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
                while (true) {
                    String size = readLine(in);
                    if (size == null) {
                        throw new IOException("unterminated chunked body");
                    }
                    int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                    if (n == 0) {
                        for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                            // trailers are ignored
                        }
                        return out.toByteArray();
                    }
                    copy(in, out, n);
                    readLine(in);
                }
            }
            String length = headers.get("content-length");
            if (length != null) {
                copy(in, out, Integer.parseInt(length.trim()));
            }
            return out.toByteArray();
        }

        private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
            byte[] buf = new byte[8192];
            while (n > 0) {
                int r = in.read(buf, 0, Math.min(buf.length, n));
                if (r < 0) {
                    throw new IOException("body shorter than announced");
                }
                out.write(buf, 0, r);
                n -= r;
            }
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    break;
                }
                if (sb.length() > 65536) {
                    throw new IOException("line too long");
                }
                sb.append((char) c);
            }
            if (c == -1 && sb.length() == 0) {
                return null;
            }
            int len = sb.length();
            if (len > 0 && sb.charAt(len - 1) == '\r') {
                sb.setLength(len - 1);
            }
            return sb.toString();
        }

        private static void write(OutputStream out, Response r, boolean head) throws IOException {
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
            if (r.contentType != null) {
                h.append("Content-Type: ").append(r.contentType).append("\r\n");
            }
            if (r.location != null) {
                h.append("Location: ").append(r.location).append("\r\n");
            }
            boolean bodyless = r.status == 204 || r.status == 304;
            if (!bodyless) {
                h.append("Content-Length: ").append(r.body.length).append("\r\n");
            }
            h.append("Connection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!bodyless && !head) {
                out.write(r.body);
            }
            out.flush();
        }
    }
}
