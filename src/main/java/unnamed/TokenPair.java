/*
 * Value holder for a token, its secret, a user id and a screen name, with getters and setters and
 * no other behavior. The no-argument constructor leaves every field as an empty string. The
 * four-argument constructor stores its arguments as given, including nulls.
 */
package unnamed;

//POJO
public final class TokenPair {
    private String token = "";
    private String tokenSecret = "";
    private String userId = "";
    private String screenName = "";

    public final String getUserId() {
        return this.userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getScreenName() {
        return this.screenName;
    }

    public final void setScreenName(String s) {
        this.screenName = s;
    }

    public TokenPair() {

    }

    /**
     * Argument order is token, secret, user id, then screen name.
     */
    public TokenPair(String token, String tokenSecret, String userId,
            String screenName) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.userId = userId;
        this.screenName = screenName;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getTokenSecret() {
        return tokenSecret;
    }

    public final void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

}
