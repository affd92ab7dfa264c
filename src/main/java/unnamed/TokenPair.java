package unnamed;

//POJO
public final class TokenPair {
    private String consumerKey = "";
    private String consumerSecret = "";
    private String token = "";
    private String tokenSecret = "";

    public final String getToken() {
        return this.token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getTokenSecret() {
        return this.tokenSecret;
    }

    public final void setTokenSecret(String s) {
        this.tokenSecret = s;
    }

    public TokenPair() {

    }

    /**
     * Values are stored as given; null arguments replace the empty defaults.
     */
    public TokenPair(String consumerKey, String consumerSecret, String token,
            String tokenSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public final String getConsumerKey() {
        return consumerKey;
    }

    public final void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public final String getConsumerSecret() {
        return consumerSecret;
    }

    public final void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

}
