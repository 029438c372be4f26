/*
 * Drives the app under Robolectric the way Android and the page would. start clears process-wide
 * singletons that would otherwise survive between tests, sets the WebView package version, and
 * creates every declared content provider before building and fully setting up MainActivity, as a
 * process start would. post sends a call message with a fresh callback id to the bridge's
 * "androidBridge" JavaScript interface. answer then runs the main looper until the last evaluated
 * script carries that id, and parses the JSON inside it. The static counter behind the ids is
 * shared by every start in the test JVM.
 */
package com.lorratro.elpsycongroo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;

import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** What Android does around the app in the tests: starts its process and calls plugins as the page does. */
final class Host {
  /**
   * Never reset, so callback ids stay unique across all tests in one JVM: call1, call2, and so on.
   */
  private static int calls;

  private Host() {}

  /** Starts the app as Android does, on a WebView of the given version. */
  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> start(String webViewVersion) throws Exception {
    // Singletons that outlive a Robolectric test, where Android would start a new process.
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    // WorkManager keeps two static instances; both are cleared so the provider-driven
    // initialization below builds a new one bound to this test's application.
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    // Cleared so the providers started below set up a fresh default Firebase app for this start.
    FirebaseApp.clearInstancesForTest();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = webViewVersion;
    // The activity reads its WebView version from this package; MainActivityTest passes
    // "59.0.3071.125" to get the old-WebView page.
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context context = RuntimeEnvironment.getApplication();
    // Providers are created before the activity, as at process start, so their initializers run
    // first; the cast assumes every declared provider name is a ContentProvider class.
    for (ProviderInfo info : context.getPackageManager().getPackageInfo(
        context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
      Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
    }
    // setup() moves the activity through create, start, postCreate, resume and visible.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Posts a plugin call to the bridge as the page does and returns its callback id. */
  static String post(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    // The pre-increment makes the first id "call1".
    String id = "call" + ++calls;
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    return id;
  }

  /** The bridge's answer to a call, as the page receives it. */
  static JSONObject answer(MainActivity activity, String id) throws Exception {
    String script = until(() -> {
      String last = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
      // The closing quote is part of the match, so waiting for "call1" is not satisfied by a
      // script for "call12".
      return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
    });
    // The answer script wraps the JSON in a single function call, so everything after the first
    // '(' minus the last character is the object, e.g. "f({...})" gives "{...}".
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
  }

  /** Runs the main looper, as Android would, until the value is there (not null nor false). */
  static <T> T until(Supplier<T> value) throws InterruptedException {
    // Bounded by 20 seconds of wall-clock time; each round idles the main looper before checking,
    // then sleeps 10 ms so background threads can progress.
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = value.get();
      // Boolean.FALSE counts as not ready, so a boolean condition works; a supplier that returns
      // true stops after a single idle.
      if (result != null && !Boolean.FALSE.equals(result)) return result;
      Thread.sleep(10);
    }
    throw new AssertionError("Timed out waiting");
  }

  /**
   * For methods that answer without user interaction; the others are posted, driven through
   * shadows, then answered.
   */
  static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    return answer(activity, post(activity, plugin, method, options));
  }
}
