/*
 * Hosts the app's WebView, registers the native plugins and schedules update checks. It also
 * decides, request by request, whether a page or asset comes from the APK's bundled files or from
 * the server. Bundled assets are served first when present. When there is no validated network, a
 * user with a session cookie gets the bundled index.html for known app routes. Online, app routes
 * are fetched directly so the bridge script can be injected and cookies kept in sync. It also
 * themes the bundled offline and WebView-version pages to match the system dark mode.
 */
package com.lorratro.elpsycongroo;

import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(AppearancePlugin.class);
    registerPlugin(UpdaterPlugin.class);
    registerPlugin(FileExportPlugin.class);
    registerPlugin(NativeMessagingPlugin.class);
    super.onCreate(savedInstanceState);
    AppUpdater.schedule(this);

    getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        updateBundledAppearance(view, url);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if ("GET".equals(request.getMethod()) && isAppOrigin(request.getUrl())) {
          String path = request.getUrl().getPath();
          // Matches one flat file name only: "/assets/index-a1.js" is served from the bundle here,
          // but "/assets/img/a.png" has a slash and is served from the bundle only when offline.
          if (path != null && path.matches("/assets/[A-Za-z0-9._-]+")) {
            WebResourceResponse response = bundledResource(path, false);
            // A missing bundled asset gives null and falls through to the later checks.
            if (response != null) return response;
          }
          if (!hasNetwork()) {
            // Offline, an app route opens the bundled index.html with the bridge injected, but
            // only for a user with a session cookie; otherwise it goes to the else branch or to
            // appDocument.
            if (request.isForMainFrame() && isAppRoute(path) && hasSession()) {
              WebResourceResponse response = bundledResource("/index.html", true);
              if (response != null) return response;
            } else if (
              path != null && !path.startsWith("/api/") &&
              path.matches("/[A-Za-z0-9._/-]+") && !path.contains("..")
            ) {
              WebResourceResponse response = bundledResource(path, false);
              if (response != null) return response;
            }
          }
          // Reached online, or when an offline bundled lookup returned null.
          if (request.isForMainFrame() && isAppRoute(path)) {
            return appDocument(request);
          }
        }
        if ("https".equals(request.getUrl().getScheme()) &&
          getBridge().getHost().equals(request.getUrl().getHost())) {
          String path = request.getUrl().getPath();
          // Only these exact paths on the bridge host are served from the public asset folder; any
          // other path gets a null type and is left to the default client.
          String mimeType = switch (path == null ? "" : path) {
            case "/lato-latin-400-normal.woff2", "/lato-latin-700-normal.woff2" -> "font/woff2";
            case "/emblem.png" -> "image/png";
            case "/offline.html", "/webview.html" -> "text/html";
            default -> null;
          };
          if (mimeType != null) {
            try {
              return new WebResourceResponse(
                mimeType, "UTF-8", getAssets().open("public" + path));
            } catch (IOException ignored) {}
          }
        }
        return super.shouldInterceptRequest(view, request);
      }
    });
    // On a WebView older than the bridge's minimum, the error page URL is reused with offline.html
    // swapped for webview.html.
    if (!getBridge().isMinimumWebViewInstalled()) {
      getBridge().getWebView().loadUrl(getBridge().getErrorUrl()
        .replace("offline.html", "webview.html"));
    }
  }

  private boolean isAppOrigin(Uri url) {
    String origin = getBridge().getServerUrl();
    if (origin == null) return false;
    Uri server = Uri.parse(origin);
    // Compares scheme plus encoded authority (host and any port) with the server URL, so the same
    // host on another port or scheme is not treated as the app.
    return server.getScheme().equals(url.getScheme()) &&
      server.getEncodedAuthority().equals(url.getEncodedAuthority());
  }

  private WebResourceResponse appDocument(WebResourceRequest request) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(
        request.getUrl().toString()).openConnection();
      // Short timeouts keep a slow server from holding up the page load for long before the
      // fallback applies.
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(5000);
      // Redirects are not followed, so a 3xx counts as non-2xx below and returns null; the WebView
      // then loads the URL itself.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "text/html");
      connection.setRequestProperty("Cache-Control", "no-cache");
      // The WebView's cookies are sent by hand because this connection doesn't share the WebView's
      // cookie store.
      String cookies = CookieManager.getInstance().getCookie(request.getUrl().toString());
      if (cookies != null) connection.setRequestProperty("Cookie", cookies);
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) {
        connection.disconnect();
        // Only server errors (500 and up) fall back to the bundled app for a user with a session;
        // 4xx and 3xx return null.
        return status >= 500 && hasSession() ? bundledResource("/index.html", true) : null;
      }
      String contentType = connection.getContentType();
      if (contentType == null || !contentType.startsWith("text/html")) {
        connection.disconnect();
        return null;
      }
      Map<String, String> headers = new HashMap<>();
      connection.getHeaderFields().forEach((name, values) -> {
        // HttpURLConnection reports the status line under a null header name, so it is skipped.
        if (name == null) return;
        if ("Set-Cookie".equalsIgnoreCase(name)) {
          // Set-Cookie values go into the WebView's cookie store instead of the response headers,
          // so the session stays in sync.
          values.forEach(value -> CookieManager.getInstance()
            .setCookie(request.getUrl().toString(), value));
        } else if (!"Content-Length".equalsIgnoreCase(name) &&
          !"Transfer-Encoding".equalsIgnoreCase(name)) {
          headers.put(name, String.join(", ", values));
        }
      });
      InputStream source = getBridge().getLocalServer()
        .getJavaScriptInjectedStream(connection.getInputStream());
      // The reason phrase is always "OK", whatever the actual 2xx status.
      return new WebResourceResponse("text/html", "UTF-8",
        status, "OK", headers, source);
    } catch (IOException error) {
      // A network failure falls back to the bundled app only for a user with a session; otherwise
      // null lets the WebView try the request itself.
      return hasSession() ? bundledResource("/index.html", true) : null;
    }
  }

  private boolean isAppRoute(String path) {
    // Exact match only: "/tasks/" or "/notes/5" are not app routes, and a null path is checked as
    // "", which never matches.
    return Set.of("/", "/our-space", "/tasks", "/routines", "/notes",
      "/journal", "/expenses", "/kitchen", "/calendar", "/bookshelf",
      "/analytics", "/settings", "/elpsycongro").contains(path == null ? "" : path);
  }

  private boolean hasSession() {
    String cookies = CookieManager.getInstance()
      .getCookie(getBridge().getServerUrl());
    if (cookies == null) return false;
    for (String cookie : cookies.split(";")) {
      // The session cookie must have a non-empty value: "a=1; mood_check_session=" yields false.
      if (cookie.trim().startsWith("mood_check_session=") &&
          cookie.trim().length() > "mood_check_session=".length()) {
        return true;
      }
    }
    return false;
  }

  private boolean hasNetwork() {
    ConnectivityManager manager = getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = manager == null ? null :
      manager.getNetworkCapabilities(manager.getActiveNetwork());
    // Both capabilities are required, so a network that is connected but not validated counts as
    // offline.
    return capabilities != null &&
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  private WebResourceResponse bundledResource(String path, boolean injectBridge) {
    try {
      // Paths are looked up under public/app, so "/index.html" opens public/app/index.html; a
      // missing file throws and gives null.
      InputStream source = getAssets().open("public/app" + path);
      // JS, CSS and JSON types are set explicitly; other types are guessed from the name, and
      // octet-stream is used when the guess is null.
      String mimeType = path.endsWith(".js") ? "application/javascript" :
        path.endsWith(".css") ? "text/css" :
        path.endsWith(".json") ? "application/json" :
        URLConnection.guessContentTypeFromName(path);
      InputStream stream = injectBridge
        ? getBridge().getLocalServer().getJavaScriptInjectedStream(source)
        : source;
      return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType,
        "UTF-8", 200, "OK", Map.of("Cache-Control", "no-store"), stream);
    } catch (IOException error) {
      return null;
    }
  }

  private void updateBundledAppearance(WebView view, String url) {
    if (url == null) return;
    Uri pageUrl = Uri.parse(url);
    // && binds tighter than ||, so this returns unless the page is https on the bridge host and
    // its path is offline.html or webview.html.
    if (!"https".equals(pageUrl.getScheme()) ||
        !getBridge().getHost().equals(pageUrl.getHost()) ||
        !"/offline.html".equals(pageUrl.getPath()) &&
        !"/webview.html".equals(pageUrl.getPath())) return;
    boolean dark = (getResources().getConfiguration().uiMode &
      Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    // Sets the page's theme attribute to match the system night mode.
    view.evaluateJavascript("document.documentElement.dataset.theme = '" +
      (dark ? "dark" : "light") + "'", null);
    int background = Color.parseColor(dark ? "#121212" : "#FFFFFF");
    getWindow().getDecorView().setBackgroundColor(background);
    view.setBackgroundColor(background);
    WindowInsetsControllerCompat controller =
      new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    // Light bar icons are requested only in light mode, so icons stay readable against the
    // background set above.
    controller.setAppearanceLightStatusBars(!dark);
    controller.setAppearanceLightNavigationBars(!dark);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the theme when the system switches dark mode while a bundled page is showing; the
    // bridge may not exist yet.
    if (getBridge() != null) {
      updateBundledAppearance(getBridge().getWebView(), getBridge().getWebView().getUrl());
    }
  }

  @Override
  public void onPause() {
    // Flushes cookies to disk on pause so the session cookie that hasSession checks survives if
    // the process is killed.
    CookieManager.getInstance().flush();
    super.onPause();
  }
}
