// Stand-in for Google Cloud Messaging (GoogleCloudMessaging: getInstance, register, getMessageType).
// No push service exists on this machine: register fails as GCM does when its service is not
// available, and message types are read from the intent as GCM delivers them.
package app.push.client.messaging.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GcmRegistrar {
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GcmRegistrar instance;
	private final Context context;

	private GcmRegistrar(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized GcmRegistrar getInstance(Context context) {
		if (instance == null) {
			instance = new GcmRegistrar(context);
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
	}

	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
