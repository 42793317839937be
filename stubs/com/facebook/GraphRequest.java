// Stand-in for the Facebook SDK Graph API request. A request without a valid token fails as the
// SDK's does; any other is sent to the Graph API address that ServiceHost points at this machine,
// with the token and the parameters in the query, and its JSON answer (or its error) is returned.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.common.net.ServiceHost;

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
		try {
			Uri.Builder uri = Uri.parse("https://graph.facebook.com/" + graphPath).buildUpon();
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
				}
			}
			uri.appendQueryParameter("access_token", accessToken.getToken());
			HttpURLConnection connection = (HttpURLConnection) new URL(ServiceHost.resolve(uri.build().toString())).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// The parameters stay in the query for POST and DELETE too; the SDK sends a POST's
			// parameters in the request body.
			connection.setRequestMethod(httpMethod == null ? "GET" : httpMethod.name());
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			connection.disconnect();
			JSONObject json = body.size() > 0 ? new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)) : new JSONObject();
			if (code != 200 || json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				return new GraphResponse(null, new FacebookRequestError(error != null ? error.optString("type", "OAuthException") : "HTTP " + code,
						error != null ? error.optString("message", "") : "HTTP " + code));
			}
			return new GraphResponse(json, null);
		} catch (Exception e) {
			return new GraphResponse(null, new FacebookRequestError("NetworkError", e.toString()));
		}
	}
}
