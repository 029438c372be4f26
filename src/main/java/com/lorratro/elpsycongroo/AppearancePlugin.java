/*
 * Gives the web layer a setTheme call that paints the window and web view background dark when
 * dark is true, and white otherwise.
 */
package com.lorratro.elpsycongroo;

import android.graphics.Color;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Appearance")
public class AppearancePlugin extends Plugin {
  @PluginMethod
  public void setTheme(PluginCall call) {
    // Match the window and web view background to the requested theme.
    int color = Color.parseColor(call.getBoolean("dark", false) ? "#121212" : "#FFFFFF");
    // Views may only be changed on the main thread, and the call is resolved there once both
    // colors are set.
    getBridge().executeOnMainThread(() -> {
      getActivity().getWindow().getDecorView().setBackgroundColor(color);
      getBridge().getWebView().setBackgroundColor(color);
      call.resolve();
    });
  }
}
