/*
 * Stand-in for the maker's HTTP server library, which is not fetched: what one server listens on.
 * The serving itself is handed on to the JDK's com.sun.net.httpserver by BasePrimeMain.
 */
package io.fusionauth.http.server;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class HTTPServerConfiguration {
  public final List<HTTPListenerConfiguration> listeners = new ArrayList<>();

  public Duration initialReadTimeout = Duration.ofSeconds(2);

  public HTTPServerConfiguration withInitialReadTimeout(Duration duration) {
    this.initialReadTimeout = duration;
    return this;
  }

  public HTTPServerConfiguration withListener(HTTPListenerConfiguration listener) {
    listeners.add(listener);
    return this;
  }
}
