package com.torrofen.printhand.licensing;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printhand.PrintHand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's licence check: with no licensing service on the device, or with the licensing
 * server refusing, the app is not licensed (message 21) and stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidateTest {

	private final List<Integer> messages = new ArrayList<Integer>();

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Test
	public void withNoLicensingServiceTheAppIsNotLicensed() throws Exception {
		final CountDownLatch sent = new CountDownLatch(1);
		// The answer comes asynchronously. The latch lets the test wait until a message is queued
		// before it idles the looper.
		Handler counting = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Queues the message first and then releases the latch, so the message is already
				// waiting when the test idles.
				boolean queued = super.sendMessageAtTime(msg, uptimeMillis);
				sent.countDown();
				return queued;
			}

			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};

		new Validate(RuntimeEnvironment.getApplication(), counting).start();

		assertTrue(sent.await(60, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, messages.size());
		assertEquals(Integer.valueOf(21), messages.get(0));
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void theLicensingServerRefuses() {
		Validate validate = new Validate(RuntimeEnvironment.getApplication(), handler);

		// Connects Validate by hand to a bare Binder under the store's licensing component name,
		// without binding a service.
		validate.onServiceConnected(new ComponentName("com.android.vending", "LicensingService"), new Binder());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, messages.size());
		assertEquals(Integer.valueOf(21), messages.get(0));
		assertFalse(PrintHand.isPremium());
	}
}
