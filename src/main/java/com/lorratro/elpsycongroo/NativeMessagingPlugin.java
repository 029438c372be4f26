/*
 * Reports to the web layer whether a google_app_id string resource exists, and turns Firebase
 * Messaging auto-init on or off.
 */
package com.lorratro.elpsycongroo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "NativeMessaging")
public class NativeMessagingPlugin extends Plugin {
	@PluginMethod
	public void configuration(PluginCall call) {
		JSObject result = new JSObject();
		// getIdentifier returns 0 when no such resource exists, so any non-zero id means
		// configured.
		result.put("configured", getContext().getResources().getIdentifier(
			"google_app_id", "string", getContext().getPackageName()) != 0);
		call.resolve(result);
	}

	@PluginMethod
	public void setEnabled(PluginCall call) {
		try {
			// The enabled flag defaults to false when absent; an IllegalStateException still
			// resolves the call, so the caller cannot tell whether the setting took effect.
			FirebaseMessaging.getInstance().setAutoInitEnabled(call.getBoolean("enabled", false));
			call.resolve();
		} catch (IllegalStateException error) {
			call.resolve();
		}
	}
}
