/*
 * Checks a fixed release feed for a newer build of this app, downloads and verifies that build,
 * and hands it to the platform package installer. schedule queues periodic background checks, and
 * check fetches and validates the feed and caches it under "latest". install runs check, then
 * download (size and hash), then verify (package, version and signers), and then streams the file
 * into an installer session and commits it. Shared preferences carry state between calls: the
 * pending session id, the version being installed, a confirmation marker and the last error
 * message, which state reads back for display.
 */
package com.lorratro.elpsycongroo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class AppUpdater {
  /**
   * There is one fixed id, so each notify call replaces the previous update notification instead
   * of adding another.
   */
  static final int NOTIFICATION_ID = 7201;
  private static final String CHANNEL = "app-updates";
  /**
   * install holds this for its whole run, so concurrent install calls run one after another and
   * never share the single release.apk file mid-run.
   */
  static final Object LOCK = new Object();

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("android-updater", Context.MODE_PRIVATE);
  }

  static void schedule(Context context) {
    PeriodicWorkRequest request =
      new PeriodicWorkRequest.Builder(UpdateWorker.class, 12, TimeUnit.HOURS)
        .setConstraints(new Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build())
        .build();
    // KEEP leaves an already queued check and its timing in place, so calling schedule again does
    // not restart the 12-hour period.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      "android-release-check",
      ExistingPeriodicWorkPolicy.KEEP,
      request
    );
  }

  static long installedCode(Context context) throws Exception {
    PackageInfo info =
      context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // getLongVersionCode exists from Android P onward; earlier releases offer only the int field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
      info.getLongVersionCode() : info.versionCode;
  }

  static boolean canInstall(Context context) {
    // Below Android O there is no per-app install permission to query, so this returns true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      context.getPackageManager().canRequestPackageInstalls();
  }

  static HttpURLConnection connect(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    // Redirects are not followed, so a 3xx answer counts as a non-200 status and fails below
    // rather than leaving the fixed origin.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    // Reading the status performs the request. On any status other than 200 the connection is
    // closed before the throw; on success the caller owns the connection and must disconnect it.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IllegalStateException("Could not download the update. Check your connection and try again.");
    }
    return connection;
  }

  static AndroidRelease check(Context context) throws Exception {
    HttpURLConnection connection = connect(AndroidRelease.ORIGIN + "/android/latest.json");
    try (InputStream input = connection.getInputStream()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1;) {
        // The size is checked before each write, which caps the body at 16 KiB. A 16,384-byte feed
        // is accepted, and one more byte throws.
        if (output.size() + read > 16 * 1024) {
          throw new IllegalArgumentException("The update information is too large.");
        }
        output.write(buffer, 0, read);
      }
      AndroidRelease release = new AndroidRelease(
        new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8))
      );
      // Only a feed that passed validation is cached, in its normalized form, and state parses it
      // again later.
      preferences(context).edit().putString("latest", release.json().toString()).apply();
      return release;
    } finally {
      connection.disconnect();
    }
  }

  static JSONObject state(Context context) throws Exception {
    SharedPreferences preferences = preferences(context);
    JSONObject result = new JSONObject()
      .put("versionCode", installedCode(context))
      .put(
        "versionName",
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
      )
      .put("automatic", preferences.getBoolean("automatic", false))
      .put("canInstall", canInstall(context))
      .put("error", preferences.getString("error", ""));
    // The cached release is reported only while it is newer than the installed build, so it stops
    // appearing once the update is in place.
    String latest = preferences.getString("latest", null);
    if (latest != null) {
      AndroidRelease release = new AndroidRelease(new JSONObject(latest));
      if (release.versionCode > installedCode(context)) {
        result.put("latest", release.json());
      }
    }
    int pendingSession = preferences.getInt("session", -1);
    // A stored session id that the installer no longer knows is dropped along with its
    // confirmation marker, so both installing and confirmation then report false.
    if (
      pendingSession != -1 &&
      context.getPackageManager().getPackageInstaller().getSessionInfo(pendingSession) == null
    ) {
      preferences.edit().remove("session").remove("confirmation").apply();
      pendingSession = -1;
    }
    result.put("installing", pendingSession != -1);
    result.put(
      "confirmation",
      pendingSession != -1 && preferences.contains("confirmation")
    );
    return result;
  }

  static void install(Context context) throws Exception {
    synchronized (LOCK) {
      SharedPreferences preferences = preferences(context);
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      int pendingSession = preferences.getInt("session", -1);
      // A live session from an earlier run means an install is already under way. Returning here
      // avoids creating a second session.
      if (pendingSession != -1 && installer.getSessionInfo(pendingSession) != null) {
        return;
      }
      if (!canInstall(context)) {
        throw new IllegalStateException("Allow El Psy Congroo to install updates in Android Settings.");
      }
      // The feed is fetched again rather than read from the cache, so the install targets the
      // currently published release.
      AndroidRelease release = check(context);
      if (release.versionCode <= installedCode(context)) {
        return;
      }
      // Old error and confirmation entries are cleared only after the newer-version test. An
      // up-to-date result therefore leaves any earlier error in place.
      preferences.edit().remove("error").remove("confirmation").apply();
      File cacheDirectory = new File(context.getCacheDir(), "updates");
      if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
        throw new IllegalStateException("Could not prepare the update.");
      }
      // The same file name is reused for every attempt, and the finally block deletes the file
      // whatever the outcome.
      File download = new File(cacheDirectory, "release.apk");
      int sessionId = -1;
      try {
        download(release, download);
        verify(context, release, download);
        PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(release.size);
        // From Android S onward this asks the platform to skip the user prompt where it permits
        // that. Otherwise the installer may still ask for confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          params.setRequireUserAction(
            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
          );
        }
        sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
          try (
            InputStream input = new FileInputStream(download);
            OutputStream output = session.openWrite("base.apk", 0, release.size)
          ) {
            // The verified file is copied into the session in 64 KiB chunks, and fsync flushes the
            // written bytes before the session is committed.
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) {
              output.write(buffer, 0, read);
            }
            session.fsync(output);
          }
          // commit() writes synchronously, so the session id is already stored when the result
          // broadcast for this session arrives.
          preferences.edit()
            .putInt("session", sessionId)
            .putInt("installVersion", release.versionCode)
            .commit();
          Intent callback = new Intent(context, UpdateReceiver.class)
            .setAction(context.getPackageName() + ".UPDATE_RESULT");
          int flags = PendingIntent.FLAG_UPDATE_CURRENT;
          // The installer adds status extras to the callback, which from Android S requires a
          // mutable PendingIntent. Using sessionId as the request code gives each session its own
          // PendingIntent.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
          }
          session.commit(
            PendingIntent.getBroadcast(context, sessionId, callback, flags).getIntentSender()
          );
        }
      } catch (Exception error) {
        // Once a session exists, a failure abandons it. The message is then stored for state, and
        // the exception is rethrown to the caller.
        if (sessionId != -1) {
          try {
            installer.abandonSession(sessionId);
          } catch (Exception ignored) {
            // Abandoning the session is best effort.
          }
        }
        preferences.edit().remove("session").putString("error", message(error)).apply();
        throw error;
      } finally {
        // This also runs on success; by then the bytes have already been copied into the session.
        download.delete();
      }
    }
  }

  static void download(AndroidRelease release, File destination) throws Exception {
    HttpURLConnection connection = connect(AndroidRelease.ORIGIN + release.path);
    try (
      InputStream input = connection.getInputStream();
      OutputStream output = new FileOutputStream(destination)
    ) {
      // A length of -1 means the server sent no length, and then only the byte count below guards
      // the size.
      long expectedLength = connection.getContentLengthLong();
      if (expectedLength >= 0 && expectedLength != release.size) {
        throw new IllegalArgumentException("The update download is incomplete.");
      }
      long total = 0;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1;) {
        total += read;
        // The download stops as soon as the running total exceeds the declared size, before the
        // excess bytes are written.
        if (total > release.size) {
          throw new IllegalArgumentException("The update download is too large.");
        }
        digest.update(buffer, 0, read);
        output.write(buffer, 0, read);
      }
      StringBuilder hash = new StringBuilder();
      // Each byte becomes two lowercase hex digits, and & 0xff turns a byte of -1 into 255, giving
      // "ff". The 32 digest bytes yield 64 characters, the form AndroidRelease requires.
      for (byte value : digest.digest()) {
        hash.append(String.format("%02x", value & 0xff));
      }
      // A stream that ends early still exits the loop normally, so the exact total is checked here
      // together with the hash.
      if (total != release.size || !hash.toString().equals(release.sha256)) {
        throw new IllegalArgumentException("The update could not be verified. Try downloading it again.");
      }
    } finally {
      connection.disconnect();
    }
  }

  static void verify(Context context, AndroidRelease release, File file) throws Exception {
    PackageManager manager = context.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
      PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    // Reads the downloaded archive's manifest and signers, and the installed app's signers, using
    // the same flags for both.
    PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
    // The APK must be this package, carry exactly the announced version code and name, and still
    // be newer than the installed build.
    if (
      archive == null ||
      !context.getPackageName().equals(archive.packageName) ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
        archive.getLongVersionCode() : archive.versionCode) != release.versionCode ||
      !release.versionName.equals(archive.versionName) ||
      release.versionCode <= installedCode(context)
    ) {
      throw new IllegalArgumentException("This APK is not a newer El Psy Congroo release.");
    }
    // Signers are compared as ordered arrays, so both must hold equal signatures in the same
    // order.
    Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
      installed.signingInfo.getApkContentsSigners() : installed.signatures;
    Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
      archive.signingInfo.getApkContentsSigners() : archive.signatures;
    if (
      installedSignatures == null ||
      archiveSignatures == null ||
      !Arrays.equals(installedSignatures, archiveSignatures)
    ) {
      throw new IllegalArgumentException("This update was signed with a different key and cannot be installed.");
    }
  }

  static String message(Exception error) {
    // Exceptions of these two types carry the user-facing texts thrown in this class and are shown
    // as they are. Any other failure, such as an I/O error, gets one generic message.
    return error instanceof IllegalArgumentException || error instanceof IllegalStateException ?
      error.getMessage() :
      "Could not install the update. Check your connection and try again.";
  }

  static void notify(Context context, String text, Intent destination) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Notification channels exist from Android O onward. Creating one again with the same id does
    // not reset an existing channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
        new NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
      );
    }
    // Nothing is posted when notifications are turned off for the app.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
      return;
    }
    // The tap target is immutable, and it reuses NOTIFICATION_ID as its request code.
    // FLAG_UPDATE_CURRENT then refreshes the existing PendingIntent with the new destination.
    PendingIntent pending = PendingIntent.getActivity(
      context,
      NOTIFICATION_ID,
      destination,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    try {
      NotificationManagerCompat.from(context).notify(
        NOTIFICATION_ID,
        new NotificationCompat.Builder(context, CHANNEL)
          .setSmallIcon(R.drawable.ic_stat_reminder)
          .setContentTitle("El Psy Congroo update")
          .setContentText(text)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
          .setContentIntent(pending)
          .setAutoCancel(true)
          .build()
      );
    } catch (SecurityException ignored) {
      // Posting is skipped when notifications are not permitted.
    }
  }
}
