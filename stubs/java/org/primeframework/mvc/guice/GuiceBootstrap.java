/*
 * Stand-in for the maker's web framework, which is not fetched: builds an injector in which the
 * current request's HTTPRequest, HTTPResponse and MessageStore can be injected.
 */
package org.primeframework.mvc.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import io.fusionauth.http.server.HTTPRequest;
import io.fusionauth.http.server.HTTPResponse;

import java.util.Arrays;

import org.primeframework.mvc.message.MessageStore;

public class GuiceBootstrap {
  /**
   * The request, response and message store of the request that this thread serves.
   */
  public static final ThreadLocal<Object[]> CurrentRequest = new ThreadLocal<>();

  public static Injector initialize(Module... modules) {
    Module[] all = Arrays.copyOf(modules, modules.length + 1);
    all[modules.length] = new AbstractModule() {
      @Override
      protected void configure() {
        bind(HTTPRequest.class).toProvider(() -> (HTTPRequest) CurrentRequest.get()[0]);
        bind(HTTPResponse.class).toProvider(() -> (HTTPResponse) CurrentRequest.get()[1]);
        bind(MessageStore.class).toProvider(() -> (MessageStore) CurrentRequest.get()[2]);
      }
    };
    return Guice.createInjector(all);
  }
}
