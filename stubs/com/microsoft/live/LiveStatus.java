// Stand-in for the Microsoft Live SDK sign-in states.
package com.microsoft.live;

public enum LiveStatus {
	UNKNOWN, CONNECTED, NOT_CONNECTED
}
