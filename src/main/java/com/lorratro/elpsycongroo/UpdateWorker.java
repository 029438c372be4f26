/*
 * Background job that checks for a newer release. It installs the release when automatic updates
 * are on and installing is allowed, and otherwise posts a notification that opens the updates
 * screen in MainActivity.
 */
package com.lorratro.elpsycongroo;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class UpdateWorker extends Worker {
	public UpdateWorker(Context context, WorkerParameters parameters) {
		super(context, parameters);
	}

	@Override
	public Result doWork() {
		Context context = getApplicationContext();
		try {
			AndroidRelease release = AppUpdater.check(context);
			// A release whose versionCode is not above the installed one counts as success with
			// nothing to do.
			if (release.versionCode <= AppUpdater.installedCode(context)) {
				return Result.success();
			}
			boolean automatic = AppUpdater.preferences(context).getBoolean("automatic", false);
			if (automatic && AppUpdater.canInstall(context)) {
				AppUpdater.install(context);
			} else {
				AppUpdater.notify(
					context,
					"Version " + release.versionName + " is ready. Tap to update.",
					new Intent(context, MainActivity.class).putExtra("openUpdates", true)
				);
			}
			return Result.success();
		} catch (Exception error) {
			// Any exception from the check, install or notify asks WorkManager to retry later
			// instead of failing the job.
			return Result.retry();
		}
	}
}
