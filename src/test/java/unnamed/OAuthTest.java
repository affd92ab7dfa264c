/*
 * Signs a request with OAuthClient, first as an Authorization header and then as a query URI, and
 * compares the result with an RFC 5849 HMAC-SHA1 signature computed separately with javax.crypto.
 * The nonce and timestamp change on every call, so they are read back from the client's output and
 * fed into the reference calculation. The last two tests give OAuthRequest.parseResponse a
 * well-formed xAuth answer and an HTML body.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class OAuthTest
{
    private static final String BASE = "https://api.twitter.com/1/statuses/update.json";
    private static final String CONSUMER_KEY = "consumer-key";
    /**
     * The secrets contain a space, '&', '/' and '=', so the signing key is correct only if each
     * part is percent-encoded before the two parts are joined with '&'.
     */
    private static final String CONSUMER_SECRET = "consumer secret&1";
    private static final String TOKEN = "819797-token";
    private static final String TOKEN_SECRET = "token/secret=";

    private static OAuthClient client()
    {
        return new OAuthClient(CONSUMER_KEY, CONSUMER_SECRET);
    }

    /** OAuthClient signs with the access token and secret of the token pair */
    private static TokenPair token()
    {
        return new TokenPair(TOKEN, TOKEN_SECRET, "", "");
    }

    private static Hashtable params()
    {
        Hashtable params = new Hashtable();
        // Non-ASCII letters, '@', ':', '~' and '%' test the encoding: '~' must stay as it is and
        // '%' must become %25.
        params.put("status", "Grüße aus Köln: mail me@example.com ~50%");
        params.put("count", "5");
        // "count" must sort before "count2" (RFC 5849 sorts by name, then value)
        params.put("count2", "a b");
        return params;
    }

    private static String enc(String s) throws Exception
    {
        // URLEncoder does form encoding, and these replacements turn it into RFC 3986 encoding:
        // for example "a b*~" becomes a+b*%7E and then a%20b%2A~.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    /** RFC 5849 signature computed independently with javax.crypto */
    private static String expectedSignature(String method, Map<String, String> all)
            throws Exception
    {
        // The TreeMap orders the parameters by encoded name; each name occurs once here, so
        // ordering by value never comes into play.
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : all.entrySet())
        {
            sorted.put(enc(e.getKey()), enc(e.getValue()));
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet())
        {
            if (normalized.length() > 0)
            {
                normalized.append('&');
            }
            normalized.append(e.getKey()).append('=').append(e.getValue());
        }
        // The parameters are encoded once inside the normalized string and again here, so "a b"
        // ends up as a%2520b in the base string.
        String baseString = method + "&" + enc(BASE) + "&" + enc(normalized.toString());
        // For example, "token/secret=" becomes token%2Fsecret%3D, and "consumer secret&1" becomes
        // consumer%20secret%261.
        String key = enc(CONSUMER_SECRET) + "&" + enc(TOKEN_SECRET);

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes("UTF-8")));
    }

    private static Map<String, String> requestParameters(String nonce, String timestamp)
    {
        Map<String, String> all = new HashMap<String, String>();
        Hashtable params = params();
        for (Object name : params.keySet())
        {
            all.put((String) name, (String) params.get(name));
        }
        all.put("oauth_consumer_key", CONSUMER_KEY);
        all.put("oauth_token", TOKEN);
        all.put("oauth_signature_method", "HMAC-SHA1");
        all.put("oauth_version", "1.0");
        all.put("oauth_nonce", nonce);
        all.put("oauth_timestamp", timestamp);
        return all;
    }

    @Test
    public void authHeaderCarriesRfc5849Signature() throws Exception
    {
        String header = client().buildAuthHeader(BASE, token(), params(), "GET");

        Map<String, String> fields = new HashMap<String, String>();
        // Only the name="value" pairs of the header are picked up; each value is percent-decoded
        // so it can be compared with the raw parameters.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find())
        {
            fields.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }

        Map<String, String> all = requestParameters(fields.get("oauth_nonce"),
                fields.get("oauth_timestamp"));
        assertEquals(expectedSignature("GET", all), fields.get("oauth_signature"));
    }

    @Test
    public void requestUriCarriesParametersAndRfc5849Signature() throws Exception
    {
        String uri = client().buildRequestUri(BASE, token(), params(), "POST");
        assertTrue(uri.startsWith(BASE + "?"));

        Map<String, String> query = new HashMap<String, String>();
        // Each pair is split at its first '='; both the name and the value are URL-decoded.
        for (String pair : uri.substring(BASE.length() + 1).split("&"))
        {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // Once the signature is removed, the query must hold exactly the request parameters plus
        // the six oauth_ fields; the assertEquals at 298 fails on any extra or missing one.
        String signature = query.remove("oauth_signature");

        Map<String, String> all = requestParameters(query.get("oauth_nonce"),
                query.get("oauth_timestamp"));
        assertEquals(all, query);
        assertEquals(expectedSignature("POST", all), signature);
    }

    @Test
    public void parsesXAuthAnswer() throws Exception
    {
        OAuthRequest response = new OAuthRequest();
        // The percent-encoded values and the trailing newline check that %2B decodes to '+',
        // %C3%BC decodes to 'ü', %20 decodes to a space, and that the newline does not stay on
        // screen_name.
        response.parseResponse("oauth_token=819797-Jxq8aYUDRmy&oauth_token_secret=J6zix3Ff%2BA9L"
                + "&user_id=819797&screen_name=j%C3%BCrgen%20x\n");

        assertEquals("819797-Jxq8aYUDRmy", response.getToken());
        assertEquals("J6zix3Ff+A9L", response.getTokenSecret());
        assertEquals("819797", response.getUserId());
        assertEquals("jürgen x", response.getScreenName());
    }

    @Test(expected = OAuthException.class)
    public void malformedXAuthAnswerThrows() throws Exception
    {
        // A body that holds no name=value pairs must make parseResponse throw OAuthException.
        new OAuthRequest().parseResponse("<html>Failed to validate oauth signature and token</html>");
    }
}
