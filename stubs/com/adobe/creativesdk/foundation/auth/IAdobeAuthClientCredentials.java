// Stand-in for the Adobe Creative SDK interface through which the app gives its client credentials.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {
	String getClientID();
	String getClientSecret();
	String getRedirectURI();
	String[] getAdditionalScopesList();
}
