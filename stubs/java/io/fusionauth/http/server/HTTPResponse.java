/*
 * Stand-in for the maker's HTTP server library, which is not fetched: a response over the JDK's
 * com.sun.net.httpserver.
 */
package io.fusionauth.http.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class HTTPResponse {
  private final HttpExchange exchange;

  private boolean committed;

  public HTTPResponse(HttpExchange exchange) {
    this.exchange = exchange;
  }

  public boolean isCommitted() {
    return committed;
  }

  public void send(int status, String contentType, byte[] body) throws IOException {
    committed = true;
    if (contentType != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType);
    }

    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
  }

  public void sendRedirect(String uri) throws IOException {
    exchange.getResponseHeaders().set("Location", uri);
    send(302, null, new byte[0]);
  }
}
