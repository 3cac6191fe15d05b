/*
 * Declares the contract for checking search readiness and creating indexes, each call reporting a
 * message plus a status.
 */
package com.zalvono.maintenance.search;

/**
 * Determine the status of the search index.
 *
 */
public interface MaintenanceModeSearchService {

  SearchStatusResult determineSearchStatus(boolean logInfoMessages);

  SearchStatusResult initializeIndex();

  boolean isEnabled();

  /**
   * By default the configured key is also the physical index name, so no alias step runs.
   */
  default String resolveIndexName(String indexName) {
    return indexName;
  }

  class SearchStatusResult {

    public String errorMessage;

    public SearchStatus status;

    public SearchStatusResult(String errorMessage, SearchStatus status) {
      this.errorMessage = errorMessage;
      this.status = status;
    }
  }
}
