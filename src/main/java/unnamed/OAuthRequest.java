package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * One OAuth 1.0a request signed with HMAC-SHA1 (RFC 5849), and the parser of a token answer.
 */
public final class OAuthRequest
{
    /** source of the nonces */
    private static final Random RANDOM = new Random();

    /** sorts before every character of an encoded name, so "a" comes before "a1" */
    private static final char SORT_SEPARATOR = '\u0000';

    private String url = "";
    private String httpMethod = "GET";
    private String consumerKey = "";
    private String token = "";
    private String tokenSecret = "";
    private String userId;
    private String screenName;

    private String nonce = "";
    private String timestamp = "";
    private String signature = "";

    /** request parameters, without the oauth_ ones */
    private Hashtable parameters = new Hashtable();

    /** request and oauth parameters including oauth_signature, set by sign */
    private Hashtable signedParameters;

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * @param method HTTP method of the request, "GET" when never set
     */
    public void setHttpMethod(String method)
    {
        this.httpMethod = method;
    }

    public void setConsumerKey(String consumerKey)
    {
        this.consumerKey = consumerKey;
    }

    public String getConsumerKey()
    {
        return this.consumerKey;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return this.token;
    }

    public void setTokenSecret(String tokenSecret)
    {
        this.tokenSecret = tokenSecret;
    }

    public String getTokenSecret()
    {
        return this.tokenSecret;
    }

    public String getUserId()
    {
        return this.userId;
    }

    public String getScreenName()
    {
        return this.screenName;
    }

    public String getNonce()
    {
        return this.nonce;
    }

    /**
     * @return seconds since 1970 at signing, as text
     */
    public String getTimestamp()
    {
        return this.timestamp;
    }

    public String getSignatureMethod()
    {
        return "HMAC-SHA1";
    }

    public String getVersion()
    {
        return "1.0";
    }

    /**
     * @return Base64 signature, empty before sign
     */
    public String getSignature()
    {
        return this.signature;
    }

    /**
     * add a request parameter; a null value is ignored
     */
    public void addParameter(String name, String value)
    {
        if (value != null)
        {
            this.parameters.put(name, value);
        }
    }

    /**
     * replace the request parameters with a copy of the given table
     */
    public void setParameters(Hashtable parameters)
    {
        this.parameters = Util.mergeTables(parameters, new Hashtable());
    }

    /**
     * sign the request with a fresh nonce and timestamp
     * @param consumerSecret secret of the consumer key
     */
    public void sign(String consumerSecret)
    {
        this.nonce = Long.toString(System.currentTimeMillis(), 36)
                + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
        this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        Hashtable oauthParameters = new Hashtable();
        oauthParameters.put("oauth_consumer_key", nonNull(this.consumerKey));
        oauthParameters.put("oauth_nonce", this.nonce);
        oauthParameters.put("oauth_signature_method", this.getSignatureMethod());
        oauthParameters.put("oauth_timestamp", this.timestamp);
        if (this.token != null && this.token.length() > 0)
        {
            oauthParameters.put("oauth_token", this.token);
        }
        oauthParameters.put("oauth_version", this.getVersion());

        Hashtable all = Util.mergeTables(oauthParameters, this.parameters);

        String baseString = this.httpMethod.toUpperCase()
                + "&" + MenuFilter.encode(this.url)
                + "&" + MenuFilter.encode(joinSorted(all));
        String key = MenuFilter.encode(nonNull(consumerSecret))
                + "&" + MenuFilter.encode(nonNull(this.tokenSecret));

        HmacSha1Signer signer = new HmacSha1Signer();
        signer.setKey(key);
        signer.setMessage(baseString);
        this.signature = signer.sign();

        all.put("oauth_signature", this.signature);
        this.signedParameters = all;
    }

    /**
     * all parameters as encoded name=value pairs joined by '&'; after sign these include the
     * oauth parameters and the signature
     */
    public String getQueryString()
    {
        if (this.signedParameters == null)
        {
            return joinSorted(this.parameters);
        }
        return joinSorted(this.signedParameters);
    }

    /**
     * read token, token secret, user id and screen name from a form encoded answer
     * @param response text like "oauth_token=..&oauth_token_secret=..&user_id=..&screen_name=.."
     * @throws OAuthException if the text is malformed or token or secret is missing
     */
    public void parseResponse(String response) throws OAuthException
    {
        if (response == null)
        {
            throw new OAuthException("no response");
        }
        String[] pairs = Util.splitString(response.trim(), "&");
        Hashtable values = new Hashtable();
        for (int i = 0; i < pairs.length; ++i)
        {
            int eq = pairs[i].indexOf('=');
            if (eq <= 0)
            {
                throw new OAuthException("malformed response: " + pairs[i]);
            }
            values.put(decode(pairs[i].substring(0, eq)), decode(pairs[i].substring(eq + 1)));
        }

        String newToken = (String) values.get("oauth_token");
        String newSecret = (String) values.get("oauth_token_secret");
        if (newToken == null || newToken.length() == 0
                || newSecret == null || newSecret.length() == 0)
        {
            throw new OAuthException("token or token secret missing");
        }
        this.token = newToken;
        this.tokenSecret = newSecret;
        this.userId = (String) values.get("user_id");
        this.screenName = (String) values.get("screen_name");
    }

    /**
     * encode every pair as name=value, sort them by name, then value (RFC 5849 3.4.1.3.2) and
     * join them with '&'
     */
    private static String joinSorted(Hashtable table)
    {
        Vector pairs = new Vector();
        Enumeration keys = table.keys();
        while (keys.hasMoreElements())
        {
            String name = (String) keys.nextElement();
            pairs.addElement(MenuFilter.encode(name) + SORT_SEPARATOR
                    + MenuFilter.encode((String) table.get(name)));
        }

        StringBuffer result = new StringBuffer();
        Enumeration sorted = Util.sortedElements(pairs.elements());
        while (sorted.hasMoreElements())
        {
            if (result.length() > 0)
            {
                result.append('&');
            }
            result.append(((String) sorted.nextElement()).replace(SORT_SEPARATOR, '='));
        }
        return result.toString();
    }

    private static String nonNull(String value)
    {
        return (value == null) ? "" : value;
    }

    /**
     * undo percent-encoding ('+' is a space) and decode the bytes as UTF-8
     */
    private static String decode(String text) throws OAuthException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '%')
            {
                if (i + 3 > text.length())
                {
                    throw new OAuthException("truncated escape in " + text);
                }
                int high = Character.digit(text.charAt(i + 1), 16);
                int low = Character.digit(text.charAt(i + 2), 16);
                if (high < 0 || low < 0)
                {
                    throw new OAuthException("bad escape in " + text);
                }
                bytes.write((high << 4) | low);
                i += 3;
            }
            else
            {
                if (c == '+')
                {
                    bytes.write(' ');
                }
                else if (c < 0x80)
                {
                    bytes.write(c);
                }
                else
                {
                    throw new OAuthException("unencoded character in " + text);
                }
                ++i;
            }
        }
        try
        {
            return new String(bytes.toByteArray(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new OAuthException(e.getMessage());
        }
    }
}
