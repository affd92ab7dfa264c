// Part of the API server stand-in (apistub): checks OAuth 1.0a HMAC-SHA1 signatures exactly as
// RFC 5849 describes them (section 3.4), the way the real status API checked the app's requests.
package apistub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verifies OAuth 1.0a HMAC-SHA1 request signatures. requestParams merges the query and form
 * parameters with the decoded Authorization header parameters. baseString percent-encodes, sorts
 * and joins them with the method and base URL, and sign computes the HMAC. verify checks the
 * signature method, consumer key and version before comparing signatures in constant time. Unlike
 * a server that follows RFC 5849 in full, verify never checks oauth_timestamp or oauth_nonce, so a
 * replayed request is still accepted.
 */
final class OAuth {
    private OAuth() {
    }

    private static final Pattern HEADER_PARAM = Pattern.compile("\\s*([^=\\s,]+)\\s*=\\s*\"([^\"]*)\"\\s*,?");

    /** RFC 5849 3.6: UTF-8, unreserved A-Z a-z 0-9 - . _ ~ kept, the rest as %XX (upper case). */
    static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * The parameters of an "OAuth k="v", ..." header value, decoded, without realm; null when the
     * value is not an OAuth header.
     */
    static List<String[]> headerParams(String value) {
        if (value == null || !value.trim().regionMatches(true, 0, "OAuth ", 0, 6)) {
            return null;
        }
        List<String[]> out = new ArrayList<String[]>();
        Matcher m = HEADER_PARAM.matcher(value.trim().substring(6));
        while (m.find()) {
            String name = Http.decode(m.group(1), false);
            if (!name.equals("realm")) {
                out.add(new String[] {name, Http.decode(m.group(2), false)});
            }
        }
        return out;
    }

    /** RFC 5849 3.4.1.3.1: query, form body and Authorization header parameters together. */
    static List<String[]> requestParams(Http.Request r) {
        List<String[]> all = r.params();
        List<String[]> header = headerParams(r.header("authorization"));
        if (header != null) {
            all.addAll(header);
        }
        return all;
    }

    /** RFC 5849 3.4.1: METHOD & enc(base URL) & enc(sorted, encoded parameters). */
    static String baseString(String method, String baseUrl, List<String[]> params) {
        List<String[]> encoded = new ArrayList<String[]>();
        for (String[] p : params) {
            if (!p[0].equals("oauth_signature")) {
                encoded.add(new String[] {encode(p[0]), encode(p[1])});
            }
        }
        Collections.sort(encoded, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] p : encoded) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(p[0]).append('=').append(p[1]);
        }
        return method.toUpperCase() + "&" + encode(baseUrl) + "&" + encode(normalized.toString());
    }

    /** RFC 5849 3.4.2: base64(HMAC-SHA1(enc(consumer secret) & enc(token secret), base string)). */
    static String sign(String baseString, String consumerSecret, String tokenSecret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null when the parameters carry a valid signature, otherwise what is wrong. */
    static String verify(String method, String baseUrl, List<String[]> params, String consumerKey,
            String consumerSecret, String tokenSecret) {
        String signature = Http.first(params, "oauth_signature");
        if (signature == null) {
            return "no oauth_signature";
        }
        if (!"HMAC-SHA1".equals(Http.first(params, "oauth_signature_method"))) {
            return "oauth_signature_method is not HMAC-SHA1: " + Http.first(params, "oauth_signature_method");
        }
        if (!consumerKey.equals(Http.first(params, "oauth_consumer_key"))) {
            return "unknown oauth_consumer_key: " + Http.first(params, "oauth_consumer_key");
        }
        String version = Http.first(params, "oauth_version");
        if (version != null && !version.equals("1.0")) {
            return "oauth_version is not 1.0: " + version;
        }
        String base = baseString(method, baseUrl, params);
        String expected = sign(base, consumerSecret, tokenSecret);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8))) {
            return "bad oauth_signature " + signature + " (expected " + expected + ") for base string " + base;
        }
        return null;
    }
}
