/*
 * Walks the Elasticsearch maintenance-mode search service through the statuses it reports,
 * changing search.servers between checks. The servers are none configured, a port with nothing
 * listening, a port that answers with bytes that are not HTTP, and the in-memory
 * SearchEngineServer before and after the index is created. The test relies on the service picking
 * up each configuration.update on its next status check.
 */
package com.zalvono.maintenance.search;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.search.MaintenanceModeSearchService.SearchStatusResult;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SearchEngineServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ElasticsearchMaintenanceModeSearchServiceTest {
  @TempDir
  Path directory;

  @Test
  void statusAndIndexCreation() throws Exception {
    // The file is never written before this point in the fresh temporary directory, so no search
    // servers are configured and the status must be NOT_CONFIGURED.
    ZalvonoConfiguration configuration = new ZalvonoConfiguration(directory.resolve("zalvono.properties"));
    ElasticsearchMaintenanceModeSearchService service = new ElasticsearchMaintenanceModeSearchService(configuration);
    assertEquals(SearchStatus.NOT_CONFIGURED, service.determineSearchStatus(false).status);

    configuration.update(Map.of("search.servers", "http://localhost:9258"));
    // Nothing listens on 9258 yet, so the status is SERVER_DOWN.
    assertEquals(SearchStatus.SERVER_DOWN, service.determineSearchStatus(false).status);

    // A port that answers, but not with HTTP.
    configuration.update(Map.of("search.servers", "http://localhost:9257"));
    try (ServerSocket notHTTP = new ServerSocket(9257)) {
      // Accepts each connection, writes an SSH-style banner and closes it; when the try block
      // closes the server socket, accept() throws and the thread returns.
      Thread answer = new Thread(() -> {
        while (true) {
          try (Socket socket = notHTTP.accept()) {
            socket.getOutputStream().write("SSH-2.0-OpenSSH\r\n\r\n".getBytes(StandardCharsets.UTF_8));
          } catch (IOException e) {
            return;
          }
        }
      });
      answer.start();
      // A port that accepts connections but does not speak HTTP must give SERVER_NOT_RUNNING, not
      // SERVER_DOWN.
      assertEquals(SearchStatus.SERVER_NOT_RUNNING, service.determineSearchStatus(false).status);
    }

    configuration.update(Map.of("search.servers", "http://localhost:9258"));
    SearchEngineServer server = new SearchEngineServer(9258);
    server.start();
    try {
      SearchStatusResult result = service.determineSearchStatus(true);
      assertEquals(SearchStatus.MISSING_INDEX, result.status);
      // Before any index exists, the error message names the missing index, zalvono_user.
      assertEquals("zalvono_user", result.errorMessage);

      assertEquals(SearchStatus.ACTIVE, service.initializeIndex().status);
      assertEquals(SearchStatus.ACTIVE, service.determineSearchStatus(false).status);
      assertEquals(SearchStatus.ACTIVE, service.initializeIndex().status);
    } finally {
      // Stopping in finally frees port 9258 even when an assertion fails.
      server.stop();
    }
  }
}
