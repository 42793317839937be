// Stand-in for the Box SDK's broadcast receiver (app.cloud.sdk.box), which no registry serves. The
// SDK broadcasts a file's progress with the file under the extra "cloud_file"; the action's last
// word names the step. No Box SDK runs here, so nothing is broadcast.
package app.cloud.sdk.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CloudFileReceiver extends BroadcastReceiver {

	public static final String EXTRA_CLOUD_FILE = "cloud_file";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		CloudFile file = intent.getParcelableExtra(EXTRA_CLOUD_FILE);
		if (action == null) {
			return;
		}
		if (action.endsWith("STARTED")) {
			onStarted(context, file);
		} else if (action.endsWith("COMPLETED")) {
			onCompleted(context, file);
		} else if (action.endsWith("FAILED")) {
			onFailed(context, file);
		} else if (action.endsWith("OPENED")) {
			onOpened(context, file);
		}
	}

	public abstract void onStarted(Context context, CloudFile cloudData);

	public abstract void onCompleted(Context context, CloudFile cloudData);

	public abstract void onFailed(Context context, CloudFile cloudData);

	public abstract void onOpened(Context context, CloudFile cloudData);
}
