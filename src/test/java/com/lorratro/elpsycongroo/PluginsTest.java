/*
 * Calls plugin methods through Host as the page would, each against a new MainActivity started
 * before the case. Methods that answer at once use Host.call. Methods that wait for a dialog or
 * another activity are posted first; the test then drives the UI through Robolectric shadows (a
 * dialog item click, or an activity result) and reads the reply with Host.answer. The cases cover
 * Appearance colours, FileExport's chooser and save flow, and NativeMessaging configuration and
 * auto-init.
 */
package com.lorratro.elpsycongroo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    // The same WebView version as in MainActivityTest, so the bridge and its plugins load
    // normally.
    activity = Host.start("120.0.6099.230").get();
  }

  @Test
  public void setThemeColoursTheWindowAndTheWebView() throws Exception {
    // The answer's success flag is checked together with the colours the theme sets.
    assertTrue(Host.call(activity, "Appearance", "setTheme", "{\"dark\":true}").getBoolean("success"));
    assertEquals(0xFF121212, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(0xFF121212, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());

    Host.call(activity, "Appearance", "setTheme", "{\"dark\":false}");
    assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(0xFFFFFFFF, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
  }

  /**
   * Posts chooseAction, picks entry item (0 = save, 1 = share) or cancels when item is negative,
   * and returns the action the plugin answered.
   */
  private String chosen(int item) throws Exception {
    String call = Host.post(activity, "FileExport", "chooseAction", "{}");
    // Casting null gives null, so until keeps polling until the dialog is shown.
    AlertDialog dialog = Host.until(() -> (AlertDialog) ShadowDialog.getLatestDialog());
    ListView items = dialog.getListView();
    assertEquals("Save to phone", items.getAdapter().getItem(0));
    assertEquals("Share", items.getAdapter().getItem(1));
    if (item < 0) dialog.cancel();
    else items.performItemClick(null, item, item);
    // Reset so that the next call's wait does not find this old dialog.
    ShadowDialog.reset();
    return Host.answer(activity, call).getJSONObject("data").getString("action");
  }

  @Test
  public void chooseActionAnswersThePickedItemOrCancel() throws Exception {
    assertEquals("save", chosen(0));
    assertEquals("share", chosen(1));
    // A cancelled dialog still answers, with "cancel" as the action.
    assertEquals("cancel", chosen(-1));
  }

  @Test
  public void saveFileCopiesACachedFileIntoThePickedDocument() throws Exception {
    File export = new File(activity.getCacheDir(), "export.csv");
    // The source file is written in the cache directory, which is where saveFile accepts it from.
    Files.writeString(export.toPath(), "date,mood\n2026-12-16,calm\n");
    String options = new JSONObject().put("uri", export.toURI().toString()).put("name", "moods.csv")
      .put("mimeType", "text/csv").toString();

    String call = Host.post(activity, "FileExport", "saveFile", options);
    // The plugin answers only after the document picker returns.
    IntentForResult picker = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("text/csv", picker.intent.getType());
    assertEquals("moods.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    // A second save while the picker is still open is refused at once.
    assertEquals("Finish saving the current file first.",
      Host.call(activity, "FileExport", "saveFile", options).getJSONObject("error").getString("message"));

    File document = new File(activity.getFilesDir(), "moods.csv");
    // Returning a file URI in the files directory makes the plugin copy the cached content there.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    assertTrue(Host.answer(activity, call).getJSONObject("data").getBoolean("saved"));
    assertEquals("date,mood\n2026-12-16,calm\n", new String(Files.readAllBytes(document.toPath()), UTF_8));

    call = Host.post(activity, "FileExport", "saveFile", options);
    picker = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
    // A cancelled picker answers saved false rather than an error.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertFalse(Host.answer(activity, call).getJSONObject("data").getBoolean("saved"));

    // A URI outside the cache directory (the document written above) is refused without opening a
    // picker, which the last assertion checks.
    String outside = new JSONObject().put("uri", document.toURI().toString()).toString();
    assertEquals("This file could not be saved.",
      Host.call(activity, "FileExport", "saveFile", outside).getJSONObject("error").getString("message"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void messagingIsConfiguredAndItsAutoInitFollowsSetEnabled() throws Exception {
    // With the test's Firebase setup the plugin reports that messaging is configured.
    assertTrue(Host.call(activity, "NativeMessaging", "configuration", "{}")
      .getJSONObject("data").getBoolean("configured"));

    Host.call(activity, "NativeMessaging", "setEnabled", "{\"enabled\":true}");
    // setEnabled switches FirebaseMessaging auto-init on and off.
    assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    Host.call(activity, "NativeMessaging", "setEnabled", "{\"enabled\":false}");
    assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
  }
}
