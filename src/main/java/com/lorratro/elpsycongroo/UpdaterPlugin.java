/*
 * Exposes app-update operations to the web layer as a Capacitor plugin: reading stored update
 * state, checking for updates, installing, and switching automatic updates on or off. Blocking
 * AppUpdater work runs on one background thread, so calls queue in order, while anything that
 * opens a system screen goes through the bridge's main thread. Installing and enabling automatic
 * updates both go through requestPermission. It either proceeds at once when the app may install
 * packages, or opens the unknown-sources settings screen and resumes in permissionResult. proceed
 * then branches on the calling method's name, and every path ends by resolving with current state
 * or rejecting with a message.
 */
package com.lorratro.elpsycongroo;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {
    /**
     * One worker thread means overlapping check and install calls never run AppUpdater work at the
     * same time; it is shut down in handleOnDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private void resolveState(PluginCall call) throws Exception {
        call.resolve(JSObject.fromJSONObject(AppUpdater.state(getContext())));
    }

    @PluginMethod
    public void getState(PluginCall call) {
        try {
            resolveState(call);
        } catch (Exception error) {
            call.reject(AppUpdater.message(error));
        }
    }

    @PluginMethod
    public void check(PluginCall call) {
        executor.execute(() -> {
            try {
                AppUpdater.check(getContext());
                resolveState(call);
            } catch (Exception error) {
                call.reject(AppUpdater.message(error));
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        // A stored "confirmation" intent URI means an earlier install left Android's confirmation
        // screen pending, so it is relaunched instead of going through permission and
        // AppUpdater.install again.
        var intentUri = AppUpdater.preferences(getContext()).getString("confirmation", null);

        if (intentUri != null) {
            getBridge().executeOnMainThread(() -> {
                try {
                    var intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                    getActivity().startActivity(intent);
                    resolveState(call);
                } catch (Exception error) {
                    call.reject("Could not reopen Android's installation screen. Try again.");
                }
            });
            return;
        }
        requestPermission(call);
    }

    @PluginMethod
    public void setAutomatic(PluginCall call) {
        // Disabling needs no permission, so the flag is written and state resolved right away; a
        // missing "enabled" counts as false.
        if (!call.getBoolean("enabled", false)) {
            AppUpdater.preferences(getContext()).edit().putBoolean("automatic", false).apply();

            try {
                resolveState(call);
            } catch (Exception error) {
                call.reject(AppUpdater.message(error));
            }
            return;
        }
        requestPermission(call);
    }

    private void requestPermission(PluginCall call) {
        if (AppUpdater.canInstall(getContext())) {
            proceed(call);
            return;
        }

        var intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName())
        );

        getBridge().executeOnMainThread(() -> {
            try {
                // The "permissionResult" string must match the @ActivityCallback method name
                // below.
                startActivityForResult(call, intent, "permissionResult");
            } catch (Exception error) {
                call.reject("Open Android Settings and allow El Psy Congroo to install unknown apps, then try again.");
            }
        });
    }

    @ActivityCallback
    private void permissionResult(PluginCall call, ActivityResult result) {
        // With no saved call delivered there is nothing to resolve or reject.
        if (call == null) {
            return;
        }
        // The result code is not consulted; permission is rechecked directly.
        if (!AppUpdater.canInstall(getContext())) {
            call.reject("Updates were not allowed. You can enable them in Android Settings.");
            return;
        }
        proceed(call);
    }

    private void proceed(PluginCall call) {
        // The flag is written before the background task, so the state it resolves already shows
        // automatic as true.
        if ("setAutomatic".equals(call.getMethodName())) {
            AppUpdater.preferences(getContext()).edit().putBoolean("automatic", true).apply();
        }
        executor.execute(() -> {
            try {
                // For setAutomatic this task only resolves state; only install triggers the
                // installation.
                if ("install".equals(call.getMethodName())) {
                    AppUpdater.install(getContext());
                }
                resolveState(call);
            } catch (Exception error) {
                call.reject(AppUpdater.message(error));
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        executor.shutdown();
    }
}
