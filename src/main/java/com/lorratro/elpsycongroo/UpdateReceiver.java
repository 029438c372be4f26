/*
 * Handles status broadcasts from the package installer for the update session stored in
 * AppUpdater's preferences. A pending-confirmation status saves the confirmation intent, posts a
 * notification and tries to open the confirmation screen. Any other status ends the session: it
 * clears the stored session and confirmation, records an error message ("" on success) and removes
 * the update notification.
 */
package com.lorratro.elpsycongroo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.core.app.NotificationManagerCompat;

public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
		// Broadcasts with no session id, or for any session other than the stored one, are
		// ignored.
		if (session < 0 || session != AppUpdater.preferences(context).getInt("session", -1)) return;
		int status = intent.getIntExtra(
			PackageInstaller.EXTRA_STATUS,
			PackageInstaller.STATUS_FAILURE
		);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirmation == null) return;
			confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppUpdater.preferences(context).edit()
				.putString("confirmation", confirmation.toUri(Intent.URI_INTENT_SCHEME))
				.apply();
			// The notification is posted before the launch attempt, so the user can still confirm
			// if the activity can't be started from here.
			AppUpdater.notify(context, "Android needs your confirmation. Tap to finish installing the update.", confirmation);
			try {
				context.startActivity(confirmation);
			} catch (Exception ignored) {
				// The notification remains pending.
			}
			return;
		}
		AppUpdater.preferences(context).edit()
			.remove("session")
			.remove("confirmation")
			.putString("error", status == PackageInstaller.STATUS_SUCCESS ? "" :
				status == PackageInstaller.STATUS_FAILURE_ABORTED ? "Update cancelled. You can try again." :
					"Android could not install the update. You can try again.")
			.apply();
		NotificationManagerCompat.from(context).cancel(AppUpdater.NOTIFICATION_ID);
	}
}
