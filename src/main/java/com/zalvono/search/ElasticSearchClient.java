/*
 * Fluent builder for one search engine request. The with methods and debug set fields; request or
 * requestIgnoreCodes then formats the endpoint with the index name, attaches any JSON body and
 * sends it through the given REST client. An error status becomes
 * SearchEngineRequestFailedException unless it is listed as ignored, and an I/O failure becomes
 * SearchEngineException. Fields persist between calls, so a reused instance keeps its body and
 * debug message.
 */
package com.zalvono.search;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and sends one request to the search engine. The endpoint may hold "%s" for the index name.
 */
public class ElasticSearchClient {
  public static final ObjectMapper objectMapper = new ObjectMapper();

  private static final Logger logger = LoggerFactory.getLogger(ElasticSearchClient.class);

  private String body;

  private String debugMessage;

  private String endpoint;

  private String indexName;

  private String method;

  private RestClient restClient;

  public ElasticSearchClient debug(String message) {
    this.debugMessage = message;
    return this;
  }

  /**
   * Creates the index with the given settings.
   */
  public Response initializeIndex(String settings) {
    // initializeIndex overwrites method, endpoint and body, so the index name and the REST client
    // must already be set.
    this.method = "PUT";
    this.endpoint = "/%s";
    this.body = settings;
    return debug("Create index requested for index [%s]").request();
  }

  public Response request() {
    return requestIgnoreCodes(new int[0]);
  }

  /**
   * @param ignoreCodes the error statuses that are answered as a response rather than thrown.
   */
  public Response requestIgnoreCodes(int[] ignoreCodes) {
    // The endpoint is a format string. For example, "/%s" with index name "users" becomes
    // "/users"; with no index name set, %s becomes "null".
    Request request = new Request(method, String.format(endpoint, indexName));
    if (body != null) {
      request.setEntity(new NStringEntity(body, ContentType.APPLICATION_JSON));
    }

    if (debugMessage != null) {
      logger.debug(String.format(debugMessage, indexName));
    }

    try {
      return restClient.performRequest(request);
    } catch (ResponseException e) {
      int statusCode = e.getResponse().getStatusLine().getStatusCode();
      // For example, with ignoreCodes {404}, a 404 answer is returned as the response, so the
      // caller can read the status instead of catching an exception.
      if (Arrays.stream(ignoreCodes).anyMatch(code -> code == statusCode)) {
        return e.getResponse();
      }

      throw new SearchEngineRequestFailedException("Request [" + method + " " + request.getEndpoint() + "] failed with status [" + statusCode + "]", e.getResponse(), e);
    } catch (IOException e) {
      throw new SearchEngineException("Request [" + method + " " + request.getEndpoint() + "] failed", e);
    }
  }

  public ElasticSearchClient withEndpoint(String endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  public ElasticSearchClient withIndexName(String indexName) {
    this.indexName = indexName;
    return this;
  }

  public ElasticSearchClient withMethod(String method) {
    this.method = method;
    return this;
  }

  public ElasticSearchClient withRestClient(RestClient restClient) {
    this.restClient = restClient;
    return this;
  }
}
