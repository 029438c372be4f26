/*
 * Parses one release description from JSON, validates it, and can write it back in the same shape.
 * The constructor reads every field first and then rejects the whole object if any check fails.
 * json() emits the same keys, including appId, so its output can be passed to the constructor
 * again when it is reloaded.
 */
package com.lorratro.elpsycongroo;

import java.net.URI;

import org.json.JSONObject;

final class AndroidRelease {
  static final String ORIGIN = "https://releases.example";
  static final long MAX_SIZE = 64L * 1024 * 1024;
  final int versionCode;
  final String versionName;
  final String path;
  final String sha256;
  final long size;
  final String notes;

  AndroidRelease(JSONObject json) throws Exception {
    versionCode = json.getInt("versionCode");
    versionName = json.getString("versionName");
    path = json.getString("downloadPath");
    sha256 = json.getString("sha256");
    size = json.getLong("size");
    notes = json.optString("releaseNotes", "An update is ready for your shared space.");
    // getInt and getLong coerce their values, so the raw values are read again and must be real
    // numbers. A string "7" is not a Number, and 3.5 gives versionCode 3 while doubleValue stays
    // 3.5, so both are rejected.
    Object versionNumber = json.get("versionCode");
    Object sizeNumber = json.get("size");
    if (!(versionNumber instanceof Number) || ((Number) versionNumber).doubleValue() != versionCode ||
      !(sizeNumber instanceof Number) || ((Number) sizeNumber).doubleValue() != size ||
      notes.length() > 2000 || !"com.example.elpsycongroo".equals(json.getString("appId")) ||
      versionCode < 1 || versionCode > 2100000000 || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
      !sha256.matches("[a-f0-9]{64}") || size < 1 || size > MAX_SIZE ||
      !path.equals("/android/ElPsyCongroo-" + versionCode + ".apk") ||
      !URI.create(ORIGIN + path).getHost().equals("releases.example")) {
      throw new IllegalArgumentException("The update information is invalid.");
    }
  }

  JSONObject json() throws Exception {
    return new JSONObject()
      .put("appId", "com.example.elpsycongroo")
      .put("versionCode", versionCode)
      .put("versionName", versionName)
      .put("downloadPath", path)
      .put("sha256", sha256)
      .put("size", size)
      .put("releaseNotes", notes);
  }
}
