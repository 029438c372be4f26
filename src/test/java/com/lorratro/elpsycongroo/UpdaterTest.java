/*
 * Exercises the Updater plugin and UpdateWorker against a ReleaseServer that serves files from a
 * temporary folder, reached through the "hosts.releases.example" system property. Before each case
 * the app starts with no active network, is marked as signed by KEY and allowed to request
 * installs, and the updater's SharedPreferences are opened for reading (latest, session,
 * confirmation, error, automatic). publish writes an archive and latest.json and registers archive
 * info for the cache path the download takes. installerAnswers plays the package installer by
 * sending a status through the receiver that the committed session holds.
 */
package com.lorratro.elpsycongroo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import releases.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  /**
   * Hex signature given to the installed app; publishing with the same string makes the archive's
   * signer match, and any other string makes it differ.
   */
  private static final String KEY = "30820122300d06092a864886f70d01010105000382010f00";
  /**
   * Its root is both the server's directory and the place publish writes to.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private ReleaseServer server;
  private MainActivity activity;
  private PackageManager packageManager;
  private SharedPreferences preferences;

  @Before
  public void start() throws Exception {
    // Without a connection WorkManager holds the app's periodic check, so only each case's own runs.
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // Port 0 lets the server pick a free port.
    server = new ReleaseServer(folder.getRoot().toPath(), 0);
    // Set before start so the app resolves the release host to this server.
    System.setProperty("hosts.releases.example", server.origin());
    activity = Host.start("120.0.6099.230").get();
    packageManager = activity.getPackageManager();
    shadowOf(packageManager).setCanRequestPackageInstalls(true);
    // The installed app's signature becomes KEY, which the archive signer is compared against.
    shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(KEY);
    // The same preferences the app writes, so the assertions read its stored state directly.
    preferences = AppUpdater.preferences(activity);
  }

  @After
  public void stop() {
    server.close();
    System.clearProperty("hosts.releases.example");
  }

  /**
   * Builds signing info holding one Signature made from the hex string.
   */
  private static SigningInfo signedBy(String key) {
    SigningInfo signing = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(key)});
    return signing;
  }

  /**
   * Metadata for release 2, with size and SHA-256 taken from the bytes; e.g. {1, 2, 3} gives size
   * 3.
   */
  private static JSONObject release(byte[] apk) throws Exception {
    return new JSONObject().put("appId", "com.example.elpsycongroo").put("versionCode", 2)
      .put("versionName", "1.0.1").put("downloadPath", "/android/ElPsyCongroo-2.apk").put("size", apk.length)
      .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
  }

  /** Publishes release 2 (1.0.1) with the given metadata changes; the archive is signed by signer. */
  private void publish(byte[] apk, String signer, String... changes) throws Exception {
    Files.write(folder.getRoot().toPath().resolve("ElPsyCongroo-2.apk"), apk);
    JSONObject latest = release(apk);
    // changes are key and value pairs, e.g. ("sha256", "000…") overrides the hash; an odd count
    // runs off the end of the array.
    for (int i = 0; i < changes.length; i += 2) latest.put(changes[i], changes[i + 1]);
    Files.writeString(folder.getRoot().toPath().resolve("latest.json"), latest.toString());
    PackageInfo archive = new PackageInfo();
    archive.packageName = activity.getPackageName();
    archive.versionName = "1.0.1";
    archive.setLongVersionCode(2);
    archive.signingInfo = signedBy(signer);
    // Registered under cacheDir/updates/release.apk so that reading the downloaded file yields
    // this version and signer.
    shadowOf(packageManager).setPackageArchiveInfo(
      new File(activity.getCacheDir(), "updates/release.apk").getAbsolutePath(), archive);
  }

  private JSONObject updater(String method, String options) throws Exception {
    return Host.call(activity, "Updater", method, options);
  }

  private int session() {
    // -1 when no session is stored.
    return preferences.getInt("session", -1);
  }

  /** What the app handed the installer when it committed the stored session. */
  private IntentSender statusReceiver() throws Exception {
    PackageInstaller.Session committed = packageManager.getPackageInstaller().openSession(session());
    // The shadow keeps the receiver in a private field, so it is read through reflection.
    return ReflectionHelpers.getField(Shadow.extract(committed), "statusReceiver");
  }

  /** The installer's answer for a session, sent through the PendingIntent that the commit handed it. */
  private void installerAnswers(int session, int status, Intent confirmation) throws Exception {
    // Carries the session id, the status and, for pending user action, the confirmation intent, as
    // the installer would.
    statusReceiver().sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
      .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation), null, null);
    // A condition that is always true idles the main looper once, which delivers the broadcast.
    Host.until(() -> true);
  }

  private String notification() {
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // The text of the first posted notification, or null when there is none.
    return shadowOf(manager).getAllNotifications().isEmpty() ? null :
      shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString();
  }

  @Test
  public void checkCachesOnlyValidMetadataOfBoundedSize() throws Exception {
    // Metadata pointing at a different download path is rejected, and nothing is cached.
    publish(new byte[] {1, 2, 3}, KEY, "downloadPath", "/android/ElPsyCongroo-3.apk");
    assertEquals("The update information is invalid.",
      updater("check", "{}").getJSONObject("error").getString("message"));
    assertFalse(preferences.contains("latest"));

    // 17 KiB of notes pushes the metadata past the size the updater accepts.
    publish(new byte[] {1, 2, 3}, KEY, "releaseNotes", "x".repeat(17 * 1024));
    assertEquals("The update information is too large.",
      updater("check", "{}").getJSONObject("error").getString("message"));

    publish(new byte[] {1, 2, 3}, KEY);
    JSONObject state = updater("check", "{}").getJSONObject("data");
    assertEquals(2, state.getJSONObject("latest").getInt("versionCode"));
    // versionCode 1 is the installed app's own version, reported next to the cached release.
    assertEquals(1, state.getInt("versionCode"));
  }

  @Test
  public void stateHidesAReleaseNoNewerAndClearsAStaleSession() throws Exception {
    // A cached release with versionCode 1 is no newer than the app, and session 4242 is unknown to
    // the installer.
    preferences.edit().putString("latest", release(new byte[] {1, 2, 3}).put("versionCode", 1)
      .put("downloadPath", "/android/ElPsyCongroo-1.apk").toString())
      .putInt("session", 4242).putString("confirmation", "intent:#Intent;end").commit();
    JSONObject state = updater("getState", "{}").getJSONObject("data");
    assertFalse(state.has("latest"));
    assertFalse(state.getBoolean("installing"));
    assertFalse(state.getBoolean("confirmation"));
    // The stale session is dropped along with its confirmation.
    assertFalse(preferences.contains("session"));
  }

  @Test
  public void installAsksForThePermissionThenCommitsAVerifiedSession() throws Exception {
    publish("a release archive".getBytes(), KEY);
    // Without install permission, install first opens the unknown-sources settings for this
    // package.
    shadowOf(packageManager).setCanRequestPackageInstalls(false);
    String call = Host.post(activity, "Updater", "install", "{}");
    IntentForResult asked = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
    assertEquals("package:com.example.elpsycongroo", asked.intent.getDataString());

    // Permission is granted before the result arrives, so the app's recheck passes and it commits.
    shadowOf(packageManager).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    assertTrue(Host.answer(activity, call).getJSONObject("data").getBoolean("installing"));
    assertNotNull(statusReceiver());
    assertTrue(updater("getState", "{}").getJSONObject("data").getBoolean("installing"));
  }

  @Test
  public void installRefusesAnArchiveThatFailsItsChecks() throws Exception {
    // A wrong hash fails verification; the error is also kept for getState, and the download is
    // removed.
    publish("a release archive".getBytes(), KEY, "sha256", "0".repeat(64));
    assertEquals("The update could not be verified. Try downloading it again.",
      updater("install", "{}").getJSONObject("error").getString("message"));
    assertEquals("The update could not be verified. Try downloading it again.",
      updater("getState", "{}").getJSONObject("data").getString("error"));
    // Nothing is left in the updates directory after the failed check.
    assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);

    // A good hash but a different signer is refused with its own message.
    publish("a release archive".getBytes(), "3082010a0282010100");
    assertEquals("This update was signed with a different key and cannot be installed.",
      updater("install", "{}").getJSONObject("error").getString("message"));
    // No session is stored after either refusal.
    assertEquals(-1, session());
  }

  /** The installer's answers, and a stored confirmation reopened. */
  @Test
  public void theInstallersAnswerHoldsOrEndsTheSession() throws Exception {
    publish("a release archive".getBytes(), KEY);
    updater("install", "{}");
    int session = session();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller");
    // Pending user action stores the confirmation, posts a notification and launches the
    // confirmation at once.
    installerAnswers(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertTrue(preferences.getString("confirmation", "").contains("CONFIRM_INSTALL"));
    assertEquals("Android needs your confirmation. Tap to finish installing the update.", notification());
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(activity).getNextStartedActivity().getAction());

    // Installing again while a confirmation is stored reopens it instead of opening a new session.
    assertTrue(updater("install", "{}").getJSONObject("data").getBoolean("confirmation"));
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(session, session());

    // An answer for another session id is ignored.
    installerAnswers(session + 1, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals(session, session());
    installerAnswers(session, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals(-1, session());
    assertFalse(preferences.contains("confirmation"));
    // Success clears the session and confirmation and stores an empty error.
    assertEquals("", preferences.getString("error", null));

    updater("install", "{}");
    assertNotEquals(-1, session());
    // An aborted install ends the session with a message the user can act on.
    installerAnswers(session(), PackageInstaller.STATUS_FAILURE_ABORTED, null);
    assertEquals("Update cancelled. You can try again.", preferences.getString("error", null));
  }

  @Test
  public void automaticUpdatesTurnOffAtOnceAndOnOnlyWhenInstallingIsAllowed() throws Exception {
    preferences.edit().putBoolean("automatic", true).commit();
    // Turning automatic updates off needs no permission and takes effect at once.
    assertFalse(updater("setAutomatic", "{\"enabled\":false}").getJSONObject("data").getBoolean("automatic"));

    shadowOf(packageManager).setCanRequestPackageInstalls(false);
    // Turning them on without permission asks first; a refusal leaves them off.
    String call = Host.post(activity, "Updater", "setAutomatic", "{\"enabled\":true}");
    IntentForResult asked = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Updates were not allowed. You can enable them in Android Settings.",
      Host.answer(activity, call).getJSONObject("error").getString("message"));
    assertFalse(preferences.getBoolean("automatic", false));

    shadowOf(packageManager).setCanRequestPackageInstalls(true);
    assertTrue(updater("setAutomatic", "{\"enabled\":true}").getJSONObject("data").getBoolean("automatic"));
    assertTrue(preferences.getBoolean("automatic", false));
  }

  /**
   * Enqueues one UpdateWorker run and waits until it finishes, or until it is enqueued again after
   * one attempt, which is how a retry shows.
   */
  private WorkInfo runWorker() throws Exception {
    OneTimeWorkRequest request = OneTimeWorkRequest.from(UpdateWorker.class);
    WorkManager.getInstance(activity).enqueue(request);
    return Host.until(() -> {
      try {
        WorkInfo info = WorkManager.getInstance(activity).getWorkInfoById(request.getId()).get();
        // && binds tighter than ||, so ENQUEUED counts only after at least one attempt.
        return info.getState().isFinished() ||
          info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0 ? info : null;
      } catch (Exception error) {
        throw new AssertionError(error);
      }
    });
  }

  @Test
  public void theWorkerNotifiesOrInstallsAndRetriesWhenTheServerIsUnreachable() throws Exception {
    publish("a release archive".getBytes(), KEY);
    // Without automatic updates the worker only notifies and opens no session.
    assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
    assertEquals("Version 1.0.1 is ready. Tap to update.", notification());
    assertEquals(-1, session());

    preferences.edit().putBoolean("automatic", true).commit();
    // With automatic updates on, the worker goes on to install and stores a session.
    assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
    assertNotEquals(-1, session());

    // With the host property cleared the server cannot be reached, so the worker asks to retry: it
    // is enqueued again after one attempt.
    System.clearProperty("hosts.releases.example");
    WorkInfo retried = runWorker();
    assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
    assertEquals(1, retried.getRunAttemptCount());
  }
}
