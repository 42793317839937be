package com.torrofen.printhand.billing.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.CampaignUtils;

import app.common.net.HttpRequest;
import app.common.net.ServiceHost;

/**
 * Asks the payments server for the web (card) payment page of this campaign. The server answers
 * with the page address, which the caller opens in a browser. Sending the request grants nothing:
 * premium comes only from a purchase that billing records (a later restore checked by the server).
 */
public class PaymentRequest {

	/** Time (ms) of the last web payment the user started. */
	public static final String PREF_WEB_PAYMENT = "web_payment_started";

	private static final String PAYMENT_URL = "https://payments.example/php/webpayment.php";

	private final String company;
	private final String packageName;
	/**
	 * Both fields are set by execute on the background thread, and only one of them per run.
	 */
	private String redirectUrl;
	private String errorMessage;

	PaymentRequest(String company, String packageName) {
		this.company = company;
		this.packageName = packageName;
	}

	/**
	 * Records that a web payment was started, so that a later restore knows to look for it.
	 */
	public static void markWebPayment(SharedPreferences prefs) {
		// apply writes asynchronously; the stored value is the current wall-clock time in ms.
		prefs.edit().putLong(PREF_WEB_PAYMENT, System.currentTimeMillis()).apply();
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sends the request on a background thread, then runs onSuccess (the redirect URL is set) or
	 * onFailure (the error message is set) on that thread.
	 */
	public void send(final Runnable onSuccess, final Runnable onFailure) {
		// Both callbacks run on this background thread, so UI work must be posted to the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				if (execute()) {
					onSuccess.run();
				} else {
					onFailure.run();
				}
			}
		}.start();
	}

	/**
	 * A success is an HTTP 200 whose body is an http(s) address; anything else is a failure.
	 */
	boolean execute() {
		Context context = PrintHand.getContext();
		HttpRequest request = new HttpRequest(context);
		try {
			// The timeout is 15 s.
			request.setTimeout(15000);
			request.addParam("company", company);
			request.addParam("package", packageName);
			request.post(ServiceHost.resolve(PAYMENT_URL));
			request.fetchResponse();
			// Any status other than 200 is treated like an empty body and reported as an upgrade
			// failure.
			String body = request.getResponseCode() == 200 ? request.getResponseBody() : null;
			if (body != null) {
				body = body.trim();
			}
			// The body is trimmed first, so a trailing newline is accepted. Any other scheme, or
			// text that is not an address, fails.
			if (body == null || !(body.startsWith("http://") || body.startsWith("https://"))) {
				errorMessage = context.getString(R.string.error_upgrade_failed);
				return false;
			}
			redirectUrl = body;
			return true;
		} catch (Exception e) {
			errorMessage = context.getString(R.string.error_server_unavailable);
			return false;
		} finally {
			// The connection is dropped on success and on failure alike.
			request.disconnect();
		}
	}

	public static class RequestBuilder {

		public PaymentRequest build() {
			return new PaymentRequest(CampaignUtils.getCampaignId(), PrintHand.getContext().getPackageName());
		}
	}
}
