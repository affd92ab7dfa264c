package unnamed;

import java.util.Hashtable;

/**
 * OAuth client to twitter, setting cryptograhic tokens and requesting
 * an xAuth token from twitter.
 */
public final class OAuthClient
{

    /**
     * consumer token used for authentication
     */
    private TextPair consumer;

    /**
     * mode of signature
     */
    private String signatureMethod;

    /**
     * creates an OAuth client
     * @param consumerToken consumer key
     * @param consumerSecret token enabling signature
     */
    public OAuthClient(String consumerToken, String consumerSecret)
    {
        this.consumer = new TextPair(consumerToken, consumerSecret);
        this.signatureMethod = "HMAC-SHA1";
    }

    /**
     * retrieve a xAuth token
     * @param uri URI of the request
     * @param user user name
     * @param pass password
     * @return xAuth token received from Twitter
     */
    public final TokenPair getXAuthToken(final String uri,
            final String user, final String pass)
    {
        // The credentials are added as parameters before signing, so they are covered by the
        // signature; they are sent in the POST body, never in the URL.
        OAuthRequest oauth;

        oauth = new OAuthRequest();
        oauth.setHttpMethod("POST");
        oauth.setUrl(uri);
        oauth.setConsumerKey(this.consumer.getFirst());
        oauth.addParameter("x_auth_username", user);
        oauth.addParameter("x_auth_password", pass);
        oauth.addParameter("x_auth_mode", "client_auth");
        oauth.sign(this.consumer.getSecond());

        String answer = Util.httpsPost(uri, oauth.getQueryString());

        // Both a missing answer and an unparseable answer give null, so callers cannot tell the
        // two apart.
        if (answer == null)
        {
            return null;
        }

        TokenPair reply = null;

        // parse answer to get tokens
        OAuthRequest response = new OAuthRequest();
        try
        {
            response.parseResponse(answer);
            reply = new TokenPair(
                    response.getToken(),
                    response.getTokenSecret(),
                    response.getUserId(),
                    response.getScreenName());
        }
        catch (OAuthException e)
        {
            reply = null;
        }
        return reply;
    }

    /**
     * Builds a signed GET-style URI. The signature covers method, base and params, so the URI must
     * be used with the same method. A null params table is treated as empty.
     */
    public final String buildRequestUri(String base, TokenPair token,
            Hashtable params, String method)
    {
        OAuthRequest oauth;
        oauth = new OAuthRequest();
        oauth.setHttpMethod(method);
        oauth.setUrl(base);
        oauth.setConsumerKey(this.consumer.getFirst());
        oauth.setToken(token.getToken());
        oauth.setTokenSecret(token.getTokenSecret());

        if (params == null)
        {
            oauth.setParameters(new Hashtable());
        }
        else
        {
            oauth.setParameters(params);
        }
        oauth.sign(this.consumer.getSecond());

        String uri = base + "?" + oauth.getQueryString();

        System.out.println("createOAuthUri: " + uri);

        return uri;
    }

    /**
     * Builds an OAuth Authorization header value. It is signed the same way as buildRequestUri,
     * but the values go into quoted header fields instead of the query string.
     */
    public final String buildAuthHeader(String base, TokenPair token,
            Hashtable params, String method)
    {
        OAuthRequest oauth;
        oauth = new OAuthRequest();
        oauth.setHttpMethod(method);
        oauth.setUrl(base);
        oauth.setConsumerKey(this.consumer.getFirst());
        oauth.setToken(token.getToken());
        oauth.setTokenSecret(token.getTokenSecret());

        if (params == null)
        {
            oauth.setParameters(new Hashtable());
        }
        else
        {
            oauth.setParameters(params);
        }
        oauth.sign(this.consumer.getSecond());

        String realm = "https://api.twitter.com";
        // Each value is passed through MenuFilter.encode and enclosed in double quotes.
        String oauthHeader = "OAuth realm=\"" + realm + "\""
                + ", oauth_nonce=\"" + MenuFilter.encode(oauth.getNonce()) + "\""
                + ", oauth_signature_method=\"" + MenuFilter.encode(oauth.getSignatureMethod()) + "\""
                + ", oauth_timestamp=\"" + MenuFilter.encode(oauth.getTimestamp()) + "\""
                + ", oauth_consumer_key=\"" + MenuFilter.encode(oauth.getConsumerKey()) + "\""
                + ", oauth_token=\"" + MenuFilter.encode(oauth.getToken()) + "\""
                + ", oauth_signature=\"" + MenuFilter.encode(oauth.getSignature()) + "\""
                + ", oauth_version=\"" + MenuFilter.encode(oauth.getVersion()) + "\"";

        return oauthHeader;
    }
}
