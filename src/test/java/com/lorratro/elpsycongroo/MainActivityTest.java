/*
 * Starts MainActivity through Host and checks what it loads and how its WebView client answers
 * requests: bundled assets, the offline shell for app routes that have a session cookie, pages
 * fetched from a local HttpServer standing in for the app's origin, bridge host pages, and the
 * theme following night mode. serveApp points the app host at that server through the
 * "hosts.elpsycongroo.example" system property, which stopServer clears after every case. network
 * sets what ConnectivityManager reports. get calls the installed client's shouldInterceptRequest
 * directly; a null answer means the WebView loads the URL itself.
 */
package com.lorratro.elpsycongroo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The app's origin; the first case expects start to load exactly this URL.
   */
  private static final String APP = "https://elpsycongroo.example";
  /** What the web app's server answers, set by each case. */
  private int status = 200;
  /**
   * Changing this to a non-HTML type shows that the app does not take the server's answer.
   */
  private String contentType = "text/html; charset=utf-8";
  /**
   * The Cookie header of the last request the server received, or null if there was none.
   */
  private String cookieSent;
  private HttpServer server;

  @After
  public void stopServer() {
    // Null in cases that never call serveApp.
    if (server != null) server.stop(0);
    // Cleared so later cases in the same JVM do not route the app host to a stopped server.
    System.clearProperty("hosts.elpsycongroo.example");
  }

  /** A small server on this machine in place of the web app's, reached through server.url. */
  private void serveApp() throws IOException {
    // Port 0 lets the system pick a free port on loopback; a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // Records what the app forwarded, so the online case can check that the session cookie went
      // through.
      cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
      byte[] body = "<html><head><title>Notes</title></head><body>Server notes</body></html>".getBytes(UTF_8);
      exchange.getResponseHeaders().add("Content-Type", contentType);
      // Every answer renews the session, so the test can see the app copy server cookies back into
      // CookieManager.
      exchange.getResponseHeaders().add("Set-Cookie", "mood_check_session=renewed; Path=/");
      // The status is chosen per case: 503 leads the app to the bundled shell, and 404 leads to
      // null.
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.setProperty("hosts.elpsycongroo.example", "http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** The network as ConnectivityManager reports it: validated internet, or none. */
  private static void network(boolean validated) {
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // When validated is false the capabilities stay empty, which reads as having no internet.
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (validated) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    // Applied to the active network, which is the one the app asks about.
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** A GET as the WebView hands it to the client that MainActivity installed. */
  private static WebResourceResponse get(MainActivity activity, String url, boolean mainFrame) {
    WebView view = activity.getBridge().getWebView();
    // Calls the client with a minimal main-frame or subframe GET that has no headers, as the
    // WebView would.
    return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  private static String body(WebResourceResponse response) throws IOException {
    // Reads the whole stream; each response can be read once.
    return new String(response.getData().readAllBytes(), UTF_8);
  }

  /** The README's start command runs this test alone and shows what it prints. */
  @Test
  public void startLoadsTheServerWithThePluginsAndSchedulesTheReleaseCheck() throws Exception {
    // A WebView version new enough that the app loads its origin rather than webview.html.
    MainActivity activity = Host.start("120.0.6099.230").get();
    Bridge bridge = activity.getBridge();
    String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
    // Counting entries under the unique name shows that start scheduled the check exactly once.
    List<WorkInfo> checks =
      WorkManager.getInstance(activity).getWorkInfosForUniqueWork("android-release-check").get();
    System.out.println("Loaded in the WebView: " + url);
    for (String plugin : new String[] {"Appearance", "Updater", "FileExport", "NativeMessaging"}) {
      System.out.println("Plugin registered: " + bridge.getPlugin(plugin).getId() + " -> " +
        bridge.getPlugin(plugin).getInstance().getClass().getName());
    }
    System.out.println("Scheduled: android-release-check, " + checks);

    // The first load goes to the app's origin, not to the bridge host.
    assertEquals("https://elpsycongroo.example", url);
    assertNotNull(bridge.getPlugin("Appearance").getInstance());
    assertNotNull(bridge.getPlugin("Updater").getInstance());
    assertNotNull(bridge.getPlugin("FileExport").getInstance());
    assertNotNull(bridge.getPlugin("NativeMessaging").getInstance());
    assertEquals(1, checks.size());
  }

  @Test
  public void flatAssetsComeFromTheBundleAndMissingOnesFallThrough() throws Exception {
    network(true);
    MainActivity activity = Host.start("120.0.6099.230").get();

    // A subframe request for a file that is in the bundle.
    WebResourceResponse asset = get(activity, APP + "/assets/app.css", false);
    assertEquals("text/css", asset.getMimeType());
    // Bundled assets are answered with no-store.
    assertEquals("no-store", asset.getResponseHeaders().get("Cache-Control"));
    assertTrue(body(asset).contains("#app"));
    // A missing bundled asset gives null, so the WebView fetches it from the network.
    assertNull(get(activity, APP + "/assets/missing.css", false));
  }

  @Test
  public void offlineAppRoutesGetTheBundledShellOnlyWithASession() throws Exception {
    network(false);
    MainActivity activity = Host.start("120.0.6099.230").get();
    // The session cookie is set after start, before any request is intercepted.
    CookieManager.getInstance().setCookie(APP, "mood_check_session=abc");

    // The offline shell also carries the injected bridge script, checked by the next assertion.
    String shell = body(get(activity, APP + "/tasks", true));
    assertTrue(shell.contains("<main id=\"app\">"));
    assertTrue(shell.contains("var nativeBridge"));
    // /index.html gets the shell even as a subframe request.
    assertTrue(body(get(activity, APP + "/index.html", false)).contains("<main id=\"app\">"));
    // API paths never get the shell; they fall through to the network.
    assertNull(get(activity, APP + "/api/tasks", false));

    // An empty session value counts as no session, so the route falls through.
    CookieManager.getInstance().setCookie(APP, "mood_check_session=");
    assertNull(get(activity, APP + "/tasks", true));
  }

  @Test
  public void onlineAppRoutesAreFetchedWithTheBridgeAndFallBackByStatus() throws Exception {
    network(true);
    serveApp();
    MainActivity activity = Host.start("120.0.6099.230").get();
    CookieManager.getInstance().setCookie(APP, "mood_check_session=abc");

    // Online, the route comes from the local server with the bridge script added to its HTML.
    String page = body(get(activity, APP + "/notes", true));
    assertTrue(page.contains("Server notes"));
    assertTrue(page.contains("var nativeBridge"));
    // The app forwarded CookieManager's cookie to the server.
    assertEquals("mood_check_session=abc", cookieSent);
    // The server's Set-Cookie was stored back, replacing "abc".
    assertEquals("mood_check_session=renewed", CookieManager.getInstance().getCookie(APP));

    status = 503;
    // A 503 from the server is answered with the bundled shell.
    assertTrue(body(get(activity, APP + "/notes", true)).contains("<main id=\"app\">"));
    status = 404;
    // A 404 gives null, so the WebView shows whatever the server serves.
    assertNull(get(activity, APP + "/notes", true));
    status = 200;
    contentType = "application/json";
    // A non-HTML answer gives null even with status 200.
    assertNull(get(activity, APP + "/notes", true));
    server.stop(0);
    // With the server unreachable, the route gets the shell again.
    assertTrue(body(get(activity, APP + "/notes", true)).contains("<main id=\"app\">"));
  }

  @Test
  public void bridgeHostPagesComeFromTheBundleAndAnOldWebViewGetsWebviewHtml() throws Exception {
    // localhost is the bridge's own host; its fonts, images and pages come from the bundle.
    MainActivity activity = Host.start("120.0.6099.230").get();
    assertEquals("font/woff2", get(activity, "https://localhost/lato-latin-400-normal.woff2", false).getMimeType());
    assertEquals("font/woff2", get(activity, "https://localhost/lato-latin-700-normal.woff2", false).getMimeType());
    assertEquals("image/png", get(activity, "https://localhost/emblem.png", false).getMimeType());
    assertTrue(body(get(activity, "https://localhost/offline.html", true)).contains("You are offline"));
    assertEquals("text/html", get(activity, "https://localhost/webview.html", true).getMimeType());

    // A second start in the same test works because Host.start clears the singletons; an old
    // WebView makes the app load webview.html instead of the origin.
    MainActivity outdated = Host.start("59.0.3071.125").get();
    assertEquals("https://localhost/webview.html",
      shadowOf(outdated.getBridge().getWebView()).getLastLoadedUrl());
  }

  @Test
  public void bundledPagesFollowNightMode() throws Exception {
    // Qualifiers are set before start so the activity is created in night mode.
    RuntimeEnvironment.setQualifiers("+night");
    ActivityController<MainActivity> controller = Host.start("120.0.6099.230");
    MainActivity activity = controller.get();
    WebView view = activity.getBridge().getWebView();
    view.loadUrl("https://localhost/offline.html");
    // The callback is called by hand; the assertions show this is where the client applies the
    // page theme.
    shadowOf(view).getWebViewClient().onPageFinished(view, "https://localhost/offline.html");
    assertEquals("document.documentElement.dataset.theme = 'dark'", shadowOf(view).getLastEvaluatedJavascript());
    // 0xFF121212 is used for both the window and the WebView in the dark theme.
    assertEquals(0xFF121212, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(0xFF121212, shadowOf(view).getBackgroundColor());

    RuntimeEnvironment.setQualifiers("+notnight");
    // The controller delivers the new configuration, so the app reapplies the light theme to the
    // page, the WebView and the status bar.
    controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
    assertEquals("document.documentElement.dataset.theme = 'light'", shadowOf(view).getLastEvaluatedJavascript());
    assertEquals(0xFFFFFFFF, shadowOf(view).getBackgroundColor());
    assertTrue(new WindowInsetsControllerCompat(activity.getWindow(), view).isAppearanceLightStatusBars());
  }
}
