/*
 * Lets the web layer ask the user whether to save or share an attachment, and saves a cached file
 * to a location the user picks. The web layer calls chooseAction, then saveFile for "save".
 * saveFile checks the cached file, then opens Android's create-document picker. fileCreated
 * receives the picker's result and copies the cached file to the chosen location on a background
 * thread. The saving flag allows one save at a time, and it is read and written on the main
 * thread.
 */
package com.lorratro.elpsycongroo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "FileExport")
public class FileExportPlugin extends Plugin {
	/**
	 * True from the moment the picker is launched until fileCreated finishes or gives up; each
	 * exit path clears it.
	 */
	private boolean saving;

	@PluginMethod
	public void chooseAction(PluginCall call) {
		getBridge().executeOnMainThread(() -> new AlertDialog.Builder(getActivity())
			.setTitle("Save or share attachment")
			.setItems(new String[] { "Save to phone", "Share" }, (dialog, which) -> {
				JSObject result = new JSObject();
				result.put("action", which == 0 ? "save" : "share");
				call.resolve(result);
			})
			.setOnCancelListener(dialog -> {
				JSObject result = new JSObject();
				result.put("action", "cancel");
				call.resolve(result);
			})
			.show());
	}

	@PluginMethod
	public void saveFile(PluginCall call) {
		try {
			// Resolved here only so that a bad uri is rejected before the picker opens; the result
			// is thrown away and resolved again in fileCreated.
			CacheExportFile.resolve(getContext().getCacheDir(), call.getString("uri"));
		} catch (Exception error) {
			call.reject("This file could not be saved.");
			return;
		}

		getBridge().executeOnMainThread(() -> {
			if (saving) {
				call.reject("Finish saving the current file first.");
				return;
			}
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Without mimeType or name from the caller, the picker gets a generic binary type and
			// the title "attachment".
			intent.setType(call.getString("mimeType", "application/octet-stream"));
			intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "attachment"));
			saving = true;
			try {
				startActivityForResult(call, intent, "fileCreated");
			} catch (Exception error) {
				saving = false;
				call.reject("Android's file picker could not be opened.");
			}
		});
	}

	@ActivityCallback
	private void fileCreated(PluginCall call, ActivityResult result) {
		// Without a saved call there is nobody to answer, so only the flag is cleared.
		if (call == null) {
			saving = false;
			return;
		}
		Uri destination = result.getData() == null ? null : result.getData().getData();
		// A cancelled picker, or one that returns no URI, resolves with saved false instead of
		// rejecting.
		if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
			saving = false;
			JSObject response = new JSObject();
			response.put("saved", false);
			call.resolve(response);
			return;
		}

		getBridge().execute(() -> {
			try {
				try (
					InputStream input = new FileInputStream(
						CacheExportFile.resolve(getContext().getCacheDir(), call.getString("uri"))
					);
					OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")
				) {
					if (output == null) throw new IOException("Missing destination");
					byte[] buffer = new byte[8192];
					int size;
					while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
				}
				JSObject response = new JSObject();
				response.put("saved", true);
				call.resolve(response);
			} catch (Exception error) {
				call.reject("The file could not be saved. Choose another location and try again.");
			} finally {
				// The flag goes back to false on the main thread, where saveFile reads it, whether
				// the copy worked or failed.
				getBridge().executeOnMainThread(() -> saving = false);
			}
		});
	}
}
