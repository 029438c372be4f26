/*
 * Redirects https requests in tests to a local origin chosen per host by a system property, so
 * unknown hosts fail rather than go out.
 */
package hosts.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

/**
 * The JVM's https handler in the tests (-Djava.protocol.handler.pkgs=hosts): a request for a host
 * that a test points at a server on this machine (system property "hosts.HOST" = "http://127.0.0.1:PORT")
 * goes there; every other host is unknown, so nothing leaves the machine.
 */
public class Handler extends URLStreamHandler {
  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    // Only the host name picks the target; the URL's port and user info are ignored.
    String target = System.getProperty("hosts." + url.getHost());
    if (target == null) throw new UnknownHostException(url.getHost());
    return new URL(target + url.getFile()).openConnection();
  }
}
