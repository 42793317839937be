package com.torrofen.printhand;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Waiting in tests whose app work runs on other threads and reports through the main looper. */
public class LooperWait {

	/** Lets the main looper run, with other threads working, until the condition holds. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idle before testing, so the condition sees the work posted so far.
			shadowOf(getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is tested before the deadline, so one that holds on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Other threads get time to work between passes.
			Thread.sleep(50);
		}
	}
}
