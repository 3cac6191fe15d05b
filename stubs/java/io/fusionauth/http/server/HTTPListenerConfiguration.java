/*
 * Stand-in for the maker's HTTP server library, which is not fetched: the port a server listens on.
 */
package io.fusionauth.http.server;

public class HTTPListenerConfiguration {
  public final int port;

  public HTTPListenerConfiguration(int port) {
    this.port = port;
  }
}
