/*
 * Search states; ACTIVE is ready, and MISSING_INDEX triggers index creation.
 */
package com.zalvono.maintenance.search;

public enum SearchStatus {
  ACTIVE,
  INDEX_CREATE_FAILED,
  MISSING_INDEX,
  NOT_CONFIGURED,
  SERVER_DOWN,
  SERVER_NOT_RUNNING,
  SERVER_RUNNING,
  UNKNOWN
}
