package com.zalvono;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.BaseMaintenanceModePrimeMain;
import com.zalvono.maintenance.ExecutorServiceDelegate;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.TestDatabase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import standin.SearchEngineServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server as a person uses it, on port 9059, with the search engine stand-in on port 9259.
 */
class ZalvonoMainTest {
  private final HttpClient client = HttpClient.newHttpClient();

  /**
   * Each test gets its own directory for the configuration file.
   */
  @TempDir
  Path directory;

  private SearchEngineServer search;

  @AfterEach
  void stop() {
    BaseMaintenanceModePrimeMain.getInstance().shutdown();
    // The flag is static, so a failed-setup test would otherwise carry over into later tests.
    BaseMaintenanceModePrimeMain.MaintenanceModeFailed = false;
    search.stop();
  }

  @BeforeEach
  void startSearch() throws Exception {
    search = new SearchEngineServer(9259);
    search.start();
  }

  @ParameterizedTest
  @EnumSource(TestDatabase.class)
  void theConfigurationPageSetsUpTheDatabase(TestDatabase db) throws Exception {
    // Dropping the database first makes the page start from an empty server.
    db.drop("zalvono_page");
    start(db, "zalvono_page", false);
    assertRedirect("/", "/maintenance-mode-workflow");
    // /css/ paths are not redirected (here 404), while /cssx, which only shares the prefix, is
    // redirected.
    assertEquals(404, get("/css/site.css").statusCode());
    assertRedirect("/cssx", "/maintenance-mode-workflow");
    assertRedirect("/maintenance-mode-workflow", "/maintenance-mode-database-configuration");

    String form = "database.dbType=" + (db == TestDatabase.POSTGRESQL ? "postgresql&database.port=5432" : "mysql&database.port=3306")
        + "&database.host=localhost&database.database=zalvono_page&database.username=zalvono_page&database.password=Secret1";
    // A blank host must fail validation with the host message.
    assertTrue(post("/maintenance-mode-database-configuration", form.replace("host=localhost", "host=")).contains("Enter the database host."));
    // The success page refreshes to the workflow, which is detected by its url= attribute.
    assertTrue(post("/maintenance-mode-database-configuration", form + "&rootUsername=" + db.rootUsername + "&rootPassword=" + db.rootPassword)
        .contains("url=/maintenance-mode-workflow"));
    assertRedirect("/maintenance-mode-workflow", "/maintenance-mode-done");
    awaitMainModule();
  }

  @ParameterizedTest
  @EnumSource(TestDatabase.class)
  void silentSetupThenTheUpgradePage(TestDatabase db) throws Exception {
    db.drop("zalvono_silent");
    start(db, "zalvono_silent", true);
    // With root credentials configured, silent setup completes everything, so the first start
    // already runs the main module.
    assertEquals(404, get("/").statusCode());

    BaseMaintenanceModePrimeMain.getInstance().shutdown();
    // Rolling the stored version back makes the next start see OLD_VERSION.
    db.setVersion("zalvono_silent", "1.0.0");
    start(db, "zalvono_silent", false);
    assertRedirect("/maintenance-mode-workflow", "/maintenance-mode-upgrade");
    assertTrue(get("/maintenance-mode-upgrade").body().contains(">Upgrade</button>"));
    assertTrue(post("/maintenance-mode-upgrade", "").contains("The database is being upgraded."));
    // The upgrade runs in the background, so the page is polled up to 50 times, 200 ms apart
    // (about 10 seconds), until it refreshes to the workflow.
    for (int i = 0; i < 50 && !get("/maintenance-mode-upgrade").body().contains("url=/maintenance-mode-workflow"); i++) {
      Thread.sleep(200);
    }

    assertRedirect("/maintenance-mode-workflow", "/maintenance-mode-done");
    awaitMainModule();
  }

  @Test
  void aFailedSilentSetupSendsEveryRequestToTheFailedPage() throws Exception {
    ZalvonoConfiguration configuration = TestDatabase.POSTGRESQL.configuration(directory, "zalvono_failed", true);
    // A wrong superuser password makes silent setup fail.
    configuration.update(Map.of("database.root.password", "wrong"));
    ZalvonoMain.main(new String[]{configuration.configurationFile().toString()});
    assertRedirect("/", "/maintenance-mode-failed");
    assertTrue(get("/maintenance-mode-failed").body().contains("Setup failed"));
  }

  @Test
  void aStatusCheckThatThrowsLeavesThePollerPolling() throws Exception {
    ZalvonoConfiguration configuration = TestDatabase.POSTGRESQL.configuration(directory, "zalvono_poll", false);
    configuration.update(Map.of("search.servers", "http://[typo"));
    ZalvonoMain.main(new String[]{configuration.configurationFile().toString()});
    assertFalse(MaintenanceModeThreadSafeHelper.areWeDoneYet(new ExecutorServiceDelegate<>(Executors::newSingleThreadScheduledExecutor)));
  }

  private void assertRedirect(String path, String location) throws Exception {
    HttpResponse<String> response = get(path);
    assertEquals(302, response.statusCode());
    assertEquals(location, response.headers().firstValue("Location").orElse(null));
  }

  /**
   * The poller reloads the server into its main module, where nothing is redirected.
   */
  private void awaitMainModule() throws Exception {
    // Up to 40 checks, 500 ms apart, give the poller about 20 seconds to reload.
    for (int i = 0; i < 40 && get("/").statusCode() == 302; i++) {
      Thread.sleep(500);
    }

    assertEquals(404, get("/").statusCode());
  }

  private HttpResponse<String> get(String path) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create("http://localhost:9059" + path)).build(), BodyHandlers.ofString());
  }

  private String post(String path, String form) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create("http://localhost:9059" + path))
                                  .header("Content-Type", "application/x-www-form-urlencoded")
                                  .POST(BodyPublishers.ofString(form))
                                  .build(), BodyHandlers.ofString()).body();
  }

  /**
   * withRoot decides whether superuser credentials go into the configuration, which turns on
   * silent setup.
   */
  private void start(TestDatabase db, String name, boolean withRoot) throws Exception {
    ZalvonoMain.main(new String[]{db.configuration(directory, name, withRoot).configurationFile().toString()});
  }
}
