package com.zalvono.search.client;

import java.io.Closeable;
import java.io.IOException;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.sniff.Sniffer;

/**
 * A search client with its sniffer, when sniffing is on; closing it closes both.
 */
public class CloseableTuple implements Closeable {
  public final RestClient client;

  public final Sniffer sniffer;

  public CloseableTuple(RestClient client, Sniffer sniffer) {
    this.client = client;
    this.sniffer = sniffer;
  }

  @Override
  public void close() throws IOException {
    // Closed first because it works through the client. It is null when sniffing is off.
    if (sniffer != null) {
      sniffer.close();
    }

    client.close();
  }
}
