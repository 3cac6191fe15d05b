/*
 * Checks whether Elasticsearch is usable for maintenance mode, and creates any missing indexes.
 * determineSearchStatus checks in stages: servers are configured, each server accepts a TCP
 * socket, GET / returns 200, and each configured index answers its HEAD probe with something other
 * than 404. The first stage that fails decides the result; otherwise the result is ACTIVE.
 * initializeIndex creates each missing index from its configured body. When resolveIndexName gives
 * a different name, it also points an alias named after the configuration key at the new index.
 * Each call builds its own client, which try-with-resources closes, and the only shared state is
 * the configuration.
 */
package com.zalvono.maintenance.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.search.ElasticRestClientHelper;
import com.zalvono.search.ElasticSearchClient;
import com.zalvono.search.SearchEngineException;
import com.zalvono.search.SearchEngineRequestFailedException;
import com.zalvono.search.client.CloseableTuple;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.ProtocolException;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check to see if the search engine is ready to be used.
 *
 */
public class ElasticsearchMaintenanceModeSearchService implements MaintenanceModeSearchService {
  private static final Logger logger = LoggerFactory.getLogger(ElasticsearchMaintenanceModeSearchService.class);

  private final ZalvonoConfiguration configuration;

  @Inject
  public ElasticsearchMaintenanceModeSearchService(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * logInfoMessages only controls info logging of missing indexes, and it is passed on to the
   * client builder.
   */
  @Override
  public SearchStatusResult determineSearchStatus(boolean logInfoMessages) {

    URI[] servers = configuration.searchServers();
    // A null list and an empty list both give NOT_CONFIGURED before any network work.
    if (servers == null || servers.length == 0) {
      logger.error("You are missing the search server configuration.");
      return new SearchStatusResult("Specify at least one URL to connect to Elasticsearch", SearchStatus.NOT_CONFIGURED);
    }

    for (URI uri : servers) {
      int port = uri.getPort();
      if (port == -1) {
        port = uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
      }

      // The first server that refuses a socket stops the loop with SERVER_DOWN and its URI, so
      // later servers go unchecked.
      if (!canConnectViaSocket(uri.getHost(), port)) {
        return new SearchStatusResult(uri.toString(), SearchStatus.SERVER_DOWN);
      }
    }

    // The client is closed when the block ends, including on each early return inside it.
    try (CloseableTuple tuple = ElasticRestClientHelper.buildClient(Arrays.asList(servers), logInfoMessages, configuration.searchSniffer())) {
      SearchStatusResult connectionResult = testConnection(tuple.client);
      // A SERVER_NOT_RUNNING or UNKNOWN result from testConnection is returned unchanged, and no
      // indexes are probed.
      if (connectionResult.status != SearchStatus.SERVER_RUNNING) {
        return connectionResult;
      }

      // Check indexes
      List<String> missingIndexes = new ArrayList<>();
      // The configuration keys are probed as they are, not through resolveIndexName, so an aliased
      // setup is checked by its alias name.
      for (String indexName : configuration.searchIndexConfiguration().keySet()) {
        if (indexMissing(tuple.client, indexName)) {
          if (logInfoMessages) {
            logger.info("Missing search index [{}]", indexName);
          }
          missingIndexes.add(indexName);
        }
      }

      // All missing names are collected before returning, so keys "a" and "b" give the message "a,
      // b".
      if (missingIndexes.size() > 0) {
        return new SearchStatusResult(String.join(", ", missingIndexes), SearchStatus.MISSING_INDEX);
      }
    } catch (IOException e) {
      logger.error("Failed to build a search client. ", e);
      // An IOException from building or closing the client gives UNKNOWN with the exception's
      // message.
      return new SearchStatusResult(e.getMessage(), SearchStatus.UNKNOWN);
    }

    return new SearchStatusResult(null, SearchStatus.ACTIVE);
  }

  /**
   * Stops at the first failure with INDEX_CREATE_FAILED, and indexes created before that failure
   * remain. Indexes that already exist are skipped, so a repeated call only creates what is still
   * missing.
   */
  @Override
  public SearchStatusResult initializeIndex() {
    URI[] servers = configuration.searchServers();
    try (CloseableTuple tuple = ElasticRestClientHelper.buildClient(Arrays.asList(servers), true, configuration.searchSniffer())) {
      for (Map.Entry<String, String> indexConfig : configuration.searchIndexConfiguration().entrySet()) {
        if (indexMissing(tuple.client, indexConfig.getKey())) {
          // The probe above uses the key, but creation uses the resolved name. The two differ only
          // when resolveIndexName is overridden.
          String indexName = resolveIndexName(indexConfig.getKey());
          try {
            // Create index
            Response response = new ElasticSearchClient().withRestClient(tuple.client)
                                                         .withIndexName(indexName)
                                                         .initializeIndex(indexConfig.getValue());
            // Any status other than 200 counts as a failure, including other 2xx codes.
            if (response.getStatusLine().getStatusCode() != 200) {
              String message = "Failed to create index [" + indexName + "]. Status code [" + response.getStatusLine().getStatusCode() + "]. Reason [" + response.getStatusLine().getReasonPhrase() + "]";
              logger.error(message);
              return new SearchStatusResult(message, SearchStatus.INDEX_CREATE_FAILED);
            }

            // Create index alias to new index
            if (!indexName.equals(indexConfig.getKey())) {
              // Delete any existing index that carries the alias name
              new ElasticSearchClient().withRestClient(tuple.client)
                                       .withIndexName(indexConfig.getKey())
                                       .withMethod("DELETE")
                                       .withEndpoint("/%s")
                                       .debug("Delete index requested for index [%s]")
                                       .requestIgnoreCodes(new int[]{404});

              // Alias
              response = new ElasticSearchClient().withRestClient(tuple.client)
                                                  .withMethod("PUT")
                                                  .withEndpoint("/" + indexName + "/_alias/" + indexConfig.getKey())
                                                  .request();
              // The alias is only attempted after the index with the resolved name has been
              // created.
              if (response.getStatusLine().getStatusCode() != 200) {
                String message = "Failed to create an alias [" + indexConfig.getKey() + "] to index [" + indexName + "]. Status code [" + response.getStatusLine().getStatusCode() + "]. Reason [" + response.getStatusLine().getReasonPhrase() + "]";
                logger.error(message);
                return new SearchStatusResult(message, SearchStatus.INDEX_CREATE_FAILED);
              }
            }
          } catch (SearchEngineRequestFailedException e) {
            // Check if this is an already exists exception. If it is, we need to handle the race condition any client has when creating the index. We aren't using locks or transactions to solve this.
            if (e.statusCode == 400) {
              // A 400 body is read to tell a concurrent creation apart from a real error. An
              // IOException thrown while reading it goes to the outer catch and gives UNKNOWN.
              JsonNode response = ElasticSearchClient.objectMapper.readTree(e.response.getEntity().getContent());
              JsonNode type = response.at("/error/type");
              // at() returns a missing node rather than null when the path is absent, so bodies
              // without error.type fall through to the failure below. On a match, the method
              // returns ACTIVE at once, and the remaining configured indexes are not visited in
              // this call.
              if (type != null && !type.isMissingNode() && type.asText().equals("resource_already_exists_exception")) {
                return new SearchStatusResult(null, SearchStatus.ACTIVE);
              }
            }
            // This covers non-400 request failures and 400s whose error type is something else.
            String message = "Failed to create index [" + indexName + "]. Reason + [" + e.getMessage() + "]";
            logger.error(message, e);
            return new SearchStatusResult(message, SearchStatus.INDEX_CREATE_FAILED);
          } catch (SearchEngineException e) {
            String message = "Failed to create index [" + indexName + "].";
            logger.error(message, e);
            return new SearchStatusResult(message + " Reason + [" + e.getMessage() + "]", SearchStatus.INDEX_CREATE_FAILED);
          }
        }
      }
    } catch (IOException e) {
      logger.error("Failed to build search client.", e);
      return new SearchStatusResult(e.getMessage(), SearchStatus.UNKNOWN);
    }

    return new SearchStatusResult(null, SearchStatus.ACTIVE);
  }

  @Override
  public boolean isEnabled() {
    // This implementation always reports itself enabled.
    return true;
  }

  /**
   * Any exception, such as an unknown host or a refused connection, counts as unreachable. The
   * socket is closed at once, since it only proves that something listens on the port.
   */
  private boolean canConnectViaSocket(String host, int port) {
    try (Socket ignored = new Socket(host, port)) {
      logger.debug("Connection established to [{}]", host + ":" + port);
      return true;
    } catch (Exception e) {
      logger.debug("Cannot connect to search engine via URL [" + host + ":" + port + "]", e);
      return false;
    }
  }

  /**
   * Only a 404 counts as missing. An IOException is also reported as missing, so the status check
   * returns MISSING_INDEX and initializeIndex tries to create the index.
   */
  private boolean indexMissing(RestClient client, String indexName) {
    try {
      Response response = client.performRequest(new Request("HEAD", "/" + indexName));
      return response.getStatusLine().getStatusCode() == 404;
    } catch (IOException e) {
      logger.error("Failed to connect to elastic to identify if index [" + indexName + "] exists.", e);
      return true;
    }
  }

  /**
   * A 200 gives SERVER_RUNNING, and any other status or an IOException gives SERVER_NOT_RUNNING.
   * Other exceptions give SERVER_NOT_RUNNING when their direct cause is a ProtocolException,
   * meaning the port does not speak HTTP, and UNKNOWN otherwise.
   */
  private SearchStatusResult testConnection(RestClient client) {
    try {
      Response response = client.performRequest(new Request("GET", "/"));
      if (response.getStatusLine().getStatusCode() == 200) {
        return new SearchStatusResult(null, SearchStatus.SERVER_RUNNING);
      }

      String message = String.format("Failed to connect to Elasticsearch. HTTP Status code [%s], Reason [%s]", response.getStatusLine().getStatusCode(),
          response.getStatusLine().getReasonPhrase() == null ? "No reason provided" : response.getStatusLine().getReasonPhrase());
      logger.error(message);
      return new SearchStatusResult(message, SearchStatus.SERVER_NOT_RUNNING);
    } catch (IOException e) {
      logger.error("Failed to connect to Elasticsearch.", e);
      return new SearchStatusResult("An IOException occurred while trying to test the connection to Elasticsearch. Exception message [" + e.getMessage() + "]", SearchStatus.SERVER_NOT_RUNNING);
    } catch (Exception e) {
      Throwable cause = e.getCause();
      // Only the immediate cause is inspected; a ProtocolException nested deeper gives UNKNOWN.
      if (cause instanceof ProtocolException) {
        String message = "A connection was made to the specified host and port but it is not accepting HTTP connections. Exception message [" + cause.getMessage() + "]";
        logger.error(message);
        return new SearchStatusResult(message, SearchStatus.SERVER_NOT_RUNNING);
      }

      logger.error("Failed to connect to Elasticsearch.", e);
      return new SearchStatusResult("An exception occurred while trying to test the connection to Elasticsearch", SearchStatus.UNKNOWN);
    }
  }

  static class SearchServersResult {
    public List<URI> uris = new ArrayList<>();

    StringBuilder errors = new StringBuilder();
  }
}
