package ralsanor;

import unnamed.ConsumerCredentials;

public final class OAuthConfig
{
	// consumer credentials
	public final static ConsumerCredentials consumerCredentials = new ConsumerCredentials("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
	
	// UI themes 
	public final static String[] themes = new String[] {"twibble", "grey", "darkred", "pink", "tazaar", "white"};
}
