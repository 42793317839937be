package com.torrofen;

import app.crash.CrashReporter;

/**
 * The program's error sink: forwards what callers catch to the crash reporter.
 */
public class UEH {

	public static void reportThrowable(Throwable t) {
		// Does nothing but forward. Catching the throwable stays with the caller.
		CrashReporter.reportException(t);
	}
}
