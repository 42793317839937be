package com.torrofen.printhand.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the billing service's answers to the registered observers, on the main thread.
 */
public class ResponseHandler {

	/**
	 * The list is guarded by the class lock.
	 */
	private static final List<PurchaseObserver> observers = new ArrayList<PurchaseObserver>();
	private static Handler mainHandler;

	public static synchronized void register(PurchaseObserver observer) {
		// Registering twice keeps one entry, so the observer is not called twice.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Callbacks iterate a copy, so an observer may unregister itself during a callback.
	 */
	private static synchronized List<PurchaseObserver> snapshot() {
		return new ArrayList<PurchaseObserver>(observers);
	}

	private static void post(Runnable runnable) {
		synchronized (ResponseHandler.class) {
			// The handler is made lazily and bound to the main looper, so any thread may post.
			// After that it never changes, which is why it is read outside the lock.
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		mainHandler.post(runnable);
	}

	public static void checkBillingSupportedResponse(final boolean supported, final String type) {
		post(new Runnable() {
			@Override
			public void run() {
				// The snapshot is taken when the runnable runs, so observers registered between
				// posting and running also hear the answer.
				for (PurchaseObserver observer : snapshot()) {
					observer.onBillingSupported(supported, type);
				}
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		post(new Runnable() {
			@Override
			public void run() {
				for (PurchaseObserver observer : snapshot()) {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		post(new Runnable() {
			@Override
			public void run() {
				for (PurchaseObserver observer : snapshot()) {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			}
		});
	}
}
