package releases;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the release server (https://releases.example), which can't be had here. It serves what
 * that server serves, /android/latest.json and /android/ElPsyCongroo-VERSIONCODE.apk, from the files of
 * one folder that a test or a person writes; a missing file is a 404. It listens on this machine only.
 *
 * Run by hand: java stubs/releases/ReleaseServer.java FOLDER PORT
 */
public final class ReleaseServer implements AutoCloseable {
  private final HttpServer server;

  public ReleaseServer(Path folder, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/android/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/android/".length());
      Path file = folder.resolve(name);
      if (!"GET".equals(exchange.getRequestMethod()) ||
          !name.matches("latest\\.json|ElPsyCongroo-[0-9]+\\.apk") || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] body = Files.readAllBytes(file);
      exchange.getResponseHeaders().set("Content-Type",
        name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
  }

  /** Where the server answers, as http://127.0.0.1:PORT. */
  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    ReleaseServer server = new ReleaseServer(Path.of(args[0]), Integer.parseInt(args[1]));
    System.out.println("Serving " + args[0] + " at " + server.origin() + "/android/");
  }
}
