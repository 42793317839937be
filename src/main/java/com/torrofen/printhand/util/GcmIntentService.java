/*
 * Turns push messages into notifications on the IntentService's worker thread. The message type
 * comes from GcmRegistrar, and an intent is handled only when its extras are non-empty and
 * PrintHand.isPushDisabled() is false. Send errors and deleted-message reports become an error
 * notification listing the extras, and "gcm" messages become a sale offer. Each branch catches and
 * reports its own exceptions, and every intent ends by completing the wakeful intent.
 */
package com.torrofen.printhand.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.crash.CrashReporter;
import app.push.client.messaging.gcm.GcmRegistrar;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityMain;
import androidx.legacy.content.WakefulBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GcmIntentService extends IntentService {

	private NotificationManager notificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GcmRegistrar.getInstance(this).getMessageType(intent);

		if (extras != null && !extras.isEmpty() && !PrintHand.isPushDisabled()) {
			if ("send_error".equals(messageType)) {
				try {
					String message = "Send error: " + extras.toString();
					showErrorNotification(message);
				} catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			} else if ("deleted_messages".equals(messageType)) {
				try {
					String message = "Deleted messages on server: " + extras.toString();
					showErrorNotification(message);
				} catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			} else if ("gcm".equals(messageType)) {
				try {
					showSaleNotification(extras);
				} catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			}
		}
		// Runs for every intent, handled or not, to release the wake lock held by the
		// WakefulBroadcastReceiver that started this service; returning before this line would
		// leave that lock held.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void showErrorNotification(String message) {
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(PrintHand.getContext(), ActivityMain.class);
		// Uses request code 0 with an intent to ActivityMain. FLAG_UPDATE_CURRENT refreshes a
		// matching existing PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(PrintHand.getContext(), 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		postNotification(contentIntent, "Error", message);

	}

	/**
	 * Builds the sale text from the push extras and posts it only while the offer has not expired.
	 * "header" and "message" hold names looked up in the app's string resources, and "salePercent"
	 * is formatted into the message as an int: given "25" and a message resource containing %d,
	 * the %d becomes 25. An unknown resource name or a non-numeric percent throws, and
	 * onHandleIntent catches and reports it.
	 */
	private void showSaleNotification(Bundle extras) {
		String sale = extras.getString("salePercent");
		String saleHeader = getResources().getString(getResources().getIdentifier(extras.getString("header"), "string", PrintHand.getContext().getPackageName()));
		String saleMessage = String.format(getResources().getString(getResources().getIdentifier(extras.getString("message"), "string", PrintHand.getContext().getPackageName())), Integer.parseInt(sale));
		String expiration = extras.getString("expirationDate");

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, ActivityMain.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle b = new Bundle();
		b.putBoolean("sale", true);
		b.putString("saleHeader", saleHeader);
		b.putString("saleMessage", saleMessage);
		b.putInt("saleValue", Integer.parseInt(sale));
		// Both dates start at the current time, expirationDate first. If parsing fails,
		// expirationDate stays earlier than or equal to currentDate, so after() is false and the
		// offer counts as expired.
		Date expirationDate = new Date(), currentDate = new Date();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			expirationDate = dateFormatter.parse(expiration);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (expirationDate.after(currentDate)) {
			// Saves the offer in the "GMC" preferences (mode 0, private to the app) only while it
			// is still valid; apply() writes in the background.
			SharedPreferences savedValues = PrintHand.getContext().getSharedPreferences("GMC", 0);
			SharedPreferences.Editor ed = savedValues.edit();
			ed.putInt("saleValue", Integer.parseInt(sale));
			ed.putString("expirationDate", expiration);
			ed.apply();

			notificationIntent.putExtras(b);
			// FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so the new sale extras
			// are the ones delivered.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
			postNotification(contentIntent, saleHeader, saleMessage);

		}
	}

	/**
	 * Always uses notification id 1, so each new notification replaces the previous one. The
	 * caller must set notificationManager first, as both show methods do.
	 */
	private void postNotification(PendingIntent contentIntent, String headerText, String messageText) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.printhand_notification);
		mBuilder.setContentTitle(headerText);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(messageText);
		mBuilder.setStyle(bigTextStyle);

		mBuilder.setContentText((CharSequence) messageText);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		notificationManager.notify(1, mBuilder.build());
	}

}
