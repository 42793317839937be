// Stand-in for the Facebook SDK Graph API request. The Graph API cannot be reached from this
// machine: a request without a valid token fails as the SDK's does, and any other with a network
// error.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
	}

	public GraphResponse executeAndWait() {
		if (accessToken == null || accessToken.isExpired()) {
			return new GraphResponse(null, new FacebookRequestError("OAuthException", "An active access token must be used to query " + graphPath));
		}
		return new GraphResponse(null, new FacebookRequestError("NetworkError", "Facebook is not reachable"));
	}
}
