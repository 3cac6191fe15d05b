/*
 * Stand-in for the maker's web framework, which is not fetched: the messages of one request.
 */
package org.primeframework.mvc.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageStore {
  public final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

  public final List<String> generalErrors = new ArrayList<>();

  public void addFieldError(String field, String message) {
    fieldErrors.computeIfAbsent(field, key -> new ArrayList<>()).add(message);
  }

  public void addGeneralError(String message) {
    generalErrors.add(message);
  }
}
