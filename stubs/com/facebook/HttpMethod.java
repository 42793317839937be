// Stand-in for the Facebook SDK request methods.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
