package com.zalvono.search;

import com.zalvono.search.client.CloseableTuple;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.sniff.Sniffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticRestClientHelper {
  private static final Logger logger = LoggerFactory.getLogger(ElasticRestClientHelper.class);

  /**
   * Builds a client for the servers; with the sniffer on, the client also learns the other nodes of
   * their cluster.
   */
  public static CloseableTuple buildClient(List<URI> servers, boolean logInfoMessages, boolean sniffer) {
    // Only host, port and scheme are kept, so any path in a URI is dropped.
    HttpHost[] hosts = servers.stream().map(uri -> new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme())).toArray(HttpHost[]::new);
    if (logInfoMessages) {
      logger.info("Connecting to the search engine at {}", servers);
    }

    RestClient client = RestClient.builder(hosts).build();
    // The sniffer works through the client, and CloseableTuple closes it before the client.
    return new CloseableTuple(client, sniffer ? Sniffer.builder(client).build() : null);
  }
}
