/*
 * Stand-in for the maker's web framework, which is not fetched: hands a request on to the next step.
 */
package org.primeframework.mvc.workflow;

import java.io.IOException;

public interface WorkflowChain {
  void continueWorkflow() throws IOException;
}
