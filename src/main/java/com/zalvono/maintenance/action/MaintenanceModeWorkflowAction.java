/*
 * Answers each GET with a redirect to the current maintenance stage path, which the helper works
 * out from the injector.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;

import io.fusionauth.http.server.HTTPResponse;

import java.io.IOException;

import org.primeframework.mvc.action.annotation.Action;

/**
 * Sends the browser on to the current maintenance stage.
 */
@Action
public class MaintenanceModeWorkflowAction {
  private final Injector injector;

  private final HTTPResponse response;

  @Inject
  public MaintenanceModeWorkflowAction(Injector injector, HTTPResponse response) {
    this.injector = injector;
    this.response = response;
  }

  public String get() throws IOException {
    response.sendRedirect(MaintenanceModeThreadSafeHelper.getStage(injector));
    // Returns null; the redirect already holds the whole answer.
    return null;
  }
}
