/*
 * While the maintenance workflow reports a current stage, every request is redirected to a
 * maintenance page; static assets and the maintenance pages themselves still pass. perform asks
 * filterRequest whether to intercept. If so, it sends the request to the failure page when the
 * static MaintenanceModeFailed flag on BaseMaintenanceModePrimeMain is set, and to the workflow
 * page otherwise. If not, it continues the chain.
 */
package com.zalvono.maintenance.primeframework;

import com.google.inject.Inject;
import com.zalvono.maintenance.BaseMaintenanceModePrimeMain;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import io.fusionauth.http.server.HTTPRequest;
import io.fusionauth.http.server.HTTPResponse;

import java.io.IOException;
import java.util.Set;

import org.primeframework.mvc.workflow.Workflow;
import org.primeframework.mvc.workflow.WorkflowChain;

/**
 * Prime Framework workflow wrapper
 *
 */
public class MaintenanceModePrimeWorkflow implements Workflow {

  /**
   * Each prefix is matched after the context path and with a trailing slash, so "/js/app.js"
   * passes but a bare "/js" is redirected.
   */
  private static final Set<String> allowedPrefixes = Set.of("/js", "/images", "/css", "/fonts");

  private final HTTPRequest request;

  private final HTTPResponse response;

  private final MaintenanceModeWorkflow workflow;

  @Inject
  public MaintenanceModePrimeWorkflow(HTTPRequest request, HTTPResponse response, MaintenanceModeWorkflow workflow) {
    this.request = request;
    this.response = response;
    this.workflow = workflow;
  }

  @Override
  public void perform(WorkflowChain workflowChain) throws IOException {
    if (filterRequest(request)) {
      // The static flag is read on every request, so a change to it alters the redirect target
      // without rebuilding this workflow.
      if (BaseMaintenanceModePrimeMain.MaintenanceModeFailed) {
        response.sendRedirect("/maintenance-mode-failed");
      } else {
        response.sendRedirect("/maintenance-mode-workflow");
      }
      // Returning without continuing the chain keeps any action from running for an intercepted
      // request.
      return;
    }

    workflowChain.continueWorkflow();
  }

  /**
   * Returns true when the request must be redirected. For example, with an empty context path,
   * "/css/site.css" gives false, and "/admin" gives true while a stage is set.
   */
  private boolean filterRequest(HTTPRequest request) {
    String uri = request.getPath();
    String contextPath = request.getContextPath();
    // Only paths under a prefix's folder pass, so "/cssx" is still redirected.
    if (allowedPrefixes.stream().anyMatch(prefix -> uri.startsWith(contextPath + prefix + "/"))) {
      return false;
    }

    // The maintenance mode pages themselves are never intercepted.
    if (uri.startsWith(contextPath + "/maintenance-mode")) {
      // Both redirect targets start with "/maintenance-mode", so a redirected request is not
      // redirected again in a loop.
      return false;
    }

    String stage = workflow.getCurrentStage();
    // A null stage means no maintenance step is pending, so the request goes through normally.
    return stage != null;
  }
}
