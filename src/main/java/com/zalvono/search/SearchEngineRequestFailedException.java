package com.zalvono.search;

import org.elasticsearch.client.Response;

/**
 * The search engine answered a request with an error status.
 */
public class SearchEngineRequestFailedException extends SearchEngineException {
  public final Response response;

  public final int statusCode;

  public SearchEngineRequestFailedException(String message, Response response, Throwable cause) {
    super(message, cause);
    this.response = response;
    // Read when the exception is built, so a null response throws NullPointerException here.
    this.statusCode = response.getStatusLine().getStatusCode();
  }
}
