/*
 * Stand-in for an Elasticsearch server, which can't be had here: a JDK HTTP server that holds its
 * indexes and aliases in memory and answers the requests the maintenance mode sends.
 *
 * Start it with: java -cp target/classes standin.SearchEngineServer [port, default 9200]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SearchEngineServer {
  private final Map<String, String> aliases = new ConcurrentHashMap<>();

  private final Set<String> indexes = ConcurrentHashMap.newKeySet();

  private final HttpServer server;

  public SearchEngineServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    SearchEngineServer server = new SearchEngineServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
    server.start();
    System.out.println("Search engine stand-in listening on port " + server.server.getAddress().getPort());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
    String index = path[0];
    // The body is read and dropped, so settings and mappings sent with a PUT are not kept, unlike
    // Elasticsearch, which applies them to the new index.
    exchange.getRequestBody().readAllBytes();
    if (index.isEmpty()) {
      // The root returns a fixed name and version number only, while Elasticsearch also reports
      // cluster details such as cluster_name.
      send(exchange, 200, "{\"name\":\"search-engine-stand-in\",\"version\":{\"number\":\"9.2.0\"}}");
    } else if (path.length == 3 && path[1].equals("_alias") && method.equals("PUT")) {
      if (!indexes.contains(index)) {
        send(exchange, 404, error("index_not_found_exception", index));
      } else {
        aliases.put(path[2], index);
        send(exchange, 200, "{\"acknowledged\":true}");
      }
    } else if (path.length != 1) {
      send(exchange, 400, error("illegal_argument_exception", exchange.getRequestURI().getPath()));
    } else if (method.equals("HEAD")) {
      exchange.sendResponseHeaders(exists(index) ? 200 : 404, -1);
    } else if (method.equals("PUT")) {
      if (exists(index)) {
        send(exchange, 400, error("resource_already_exists_exception", index));
      } else {
        indexes.add(index);
        send(exchange, 200, "{\"acknowledged\":true,\"index\":\"" + index + "\"}");
      }
    } else if (method.equals("DELETE")) {
      if (indexes.remove(index)) {
        aliases.values().removeIf(index::equals);
        send(exchange, 200, "{\"acknowledged\":true}");
      } else {
        send(exchange, 404, error("index_not_found_exception", index));
      }
    } else {
      send(exchange, 405, error("method_not_allowed", method));
    }

    exchange.close();
  }

  private boolean exists(String name) {
    return indexes.contains(name) || aliases.containsKey(name);
  }

  private static String error(String type, String reason) {
    return "{\"error\":{\"type\":\"" + type + "\",\"reason\":\"" + reason.replaceAll("[\"\\\\]", "") + "\"}}";
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }
}
