/*
 * Turns an export file URI into a File and accepts it only if it names an existing regular file
 * inside the given cache directory, throwing IOException otherwise.
 */
package com.lorratro.elpsycongroo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

final class CacheExportFile {
  static File resolve(File cacheDir, String rawUri) throws IOException, URISyntaxException {
    if (rawUri == null) throw new IOException("Missing export file");

    // Resolve the file URI to a canonical path before checking where it lies.
    File file;
    try {
      file = new File(new URI(rawUri)).getCanonicalFile();
    } catch (IllegalArgumentException error) {
      throw new IOException("Invalid export file", error);
    }

    // The trailing separator stops a sibling such as cache-old from matching as a prefix. It also
    // rejects the cache directory itself.
    String root = cacheDir.getCanonicalPath() + File.separator;
    if (!file.getPath().startsWith(root) || !file.isFile()) {
      throw new IOException("Export file must be in the app cache");
    }
    return file;
  }
}
