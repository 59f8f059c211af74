// Stand-in for the licensing server that com.nordanix.licensemanager talks to (the real one can't be had).
// It ALWAYS refuses: validation answers status "1" (not licensed, no 2D->3D), parameter and activation calls
// answer status "1" with a message. Run on its own: java stubservers.LicenseServer [port] (default 18095).
package stubservers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer {

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      String path = exchange.getRequestURI().getPath();
      String body = path.endsWith("/validate")
          ? "{\"status\":\"1\",\"to23\":\"0\"}"
          : "{\"status\":\"1\",\"message\":\"licence refused\"}";
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18095;
    start(port);
    System.out.println("licence server stand-in (always refuses) on 127.0.0.1:" + port);
  }
}
