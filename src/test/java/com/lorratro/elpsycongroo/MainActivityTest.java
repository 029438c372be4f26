package com.lorratro.elpsycongroo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Job 1; the README's start command runs this test alone and shows what it prints. */
  @Test
  public void startLoadsTheServerWithThePluginsAndSchedulesTheReleaseCheck() throws Exception {
    MainActivity activity = Host.start("120.0.6099.230");
    Bridge bridge = activity.getBridge();
    String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
    List<WorkInfo> checks =
      WorkManager.getInstance(activity).getWorkInfosForUniqueWork("android-release-check").get();
    System.out.println("Loaded in the WebView: " + url);
    for (String plugin : new String[] {"Appearance", "Updater", "FileExport", "NativeMessaging"}) {
      System.out.println("Plugin registered: " + bridge.getPlugin(plugin).getId() + " -> " +
        bridge.getPlugin(plugin).getInstance().getClass().getName());
    }
    System.out.println("Scheduled: android-release-check, " + checks);

    assertEquals("https://elpsycongroo.example", url);
    assertNotNull(bridge.getPlugin("Appearance").getInstance());
    assertNotNull(bridge.getPlugin("Updater").getInstance());
    assertNotNull(bridge.getPlugin("FileExport").getInstance());
    assertNotNull(bridge.getPlugin("NativeMessaging").getInstance());
    assertEquals(1, checks.size());
  }
}
