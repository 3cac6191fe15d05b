/*
 * Stand-in for the maker's HTTP server library, which is not fetched: a request over the JDK's
 * com.sun.net.httpserver, served at the root context.
 */
package io.fusionauth.http.server;

import com.sun.net.httpserver.HttpExchange;

public class HTTPRequest {
  private final HttpExchange exchange;

  public HTTPRequest(HttpExchange exchange) {
    this.exchange = exchange;
  }

  /**
   * This stub always gives the root context, whereas java-http gives the context path the server
   * was configured with.
   */
  public String getContextPath() {
    return "";
  }

  public String getPath() {
    return exchange.getRequestURI().getPath();
  }
}
