/*
 * Constants shared across the app: the OAuth consumer credentials and the list of UI theme names.
 */
package ralsanor;

import unnamed.OAuthClient;

public final class OAuthConfig
{
	// consumer credentials
	public final static OAuthClient consumerCredentials = new OAuthClient("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
	
	// UI themes 
	public final static String[] themes = new String[] {"twibble", "grey", "darkred", "pink", "tazaar", "white"};
}
