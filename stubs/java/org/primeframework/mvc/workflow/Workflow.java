/*
 * Stand-in for the maker's web framework, which is not fetched: one step that a request passes
 * through before its action.
 */
package org.primeframework.mvc.workflow;

import java.io.IOException;

public interface Workflow {
  void perform(WorkflowChain workflowChain) throws IOException;
}
