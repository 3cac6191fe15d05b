package com.zalvono.search;

/**
 * A search engine request that could not be made or answered.
 */
public class SearchEngineException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare it; the cause keeps the underlying error.
   */
  public SearchEngineException(String message, Throwable cause) {
    super(message, cause);
  }
}
