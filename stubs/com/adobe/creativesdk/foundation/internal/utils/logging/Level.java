// Stand-in for the Adobe Creative SDK log levels.
package com.adobe.creativesdk.foundation.internal.utils.logging;

public enum Level {
	DEBUG, INFO, WARN, ERROR
}
