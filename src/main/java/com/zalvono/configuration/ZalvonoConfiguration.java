package com.zalvono.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's settings, read from a properties file. A file that does not exist yet reads as empty
 * and is written by the first update.
 */
public class ZalvonoConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(ZalvonoConfiguration.class);

  /**
   * Filled once when the class loads and shared by every instance. Entries keep the order of the
   * JSON file, and each value is that field's JSON text.
   */
  private static final Map<String, String> SearchIndexConfiguration = new LinkedHashMap<>();

  static {
    // A failure to read the resource fails the loading of the class, so no configuration can be
    // built without it.
    try (InputStream is = ZalvonoConfiguration.class.getResourceAsStream("/search/indexes.json")) {
      new ObjectMapper().readTree(is).fields().forEachRemaining(field -> SearchIndexConfiguration.put(field.getKey(), field.getValue().toString()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private final Path configurationFile;

  private final Properties properties = new Properties();

  public ZalvonoConfiguration(Path configurationFile) {
    this.configurationFile = configurationFile;
    // Anything but a regular file leaves the properties empty. The file is created by the first
    // successful store().
    if (Files.isRegularFile(configurationFile)) {
      try (Reader reader = Files.newBufferedReader(configurationFile)) {
        properties.load(reader);
      } catch (IOException e) {
        throw new UncheckedIOException("Unable to read the configuration file [" + configurationFile + "]", e);
      }
    }
  }

  public Path configurationFile() {
    return configurationFile;
  }

  public String databasePassword() {
    return properties.getProperty("database.password");
  }

  public String databaseRootPassword() {
    return properties.getProperty("database.root.password");
  }

  /**
   * @return the database superuser that silent setup uses, or null when none is configured.
   */
  public String databaseRootUsername() {
    return properties.getProperty("database.root.username");
  }

  public String databaseURL() {
    return properties.getProperty("database.url");
  }

  public String databaseUsername() {
    return properties.getProperty("database.username");
  }

  /**
   * The key leaves memory even when the file can't be rewritten and false is returned.
   */
  public boolean delete(String key) {
    properties.remove(key);
    return store();
  }

  /**
   * Defaults to 9050. A value that isn't a whole number throws NumberFormatException on every
   * call.
   */
  public int httpPort() {
    return Integer.parseInt(properties.getProperty("http.port", "9050"));
  }

  /**
   * @return the time, in milliseconds, that the server waits for a request.
   */
  public long httpReadTimeout() {
    return Long.parseLong(properties.getProperty("http.read-timeout", "2000"));
  }

  /**
   * The live Properties. Changes made through it reach the file only with the next update or
   * delete.
   */
  public Properties properties() {
    return properties;
  }

  /**
   * @return each search index name with the JSON settings to create it with.
   */
  public Map<String, String> searchIndexConfiguration() {
    return SearchIndexConfiguration;
  }

  public URI[] searchServers() {
    return Arrays.stream(properties.getProperty("search.servers", "").split(","))
                 .map(String::trim)
                 .filter(server -> !server.isEmpty())
                 .map(URI::create)
                 .toArray(URI[]::new);
  }

  public boolean searchSniffer() {
    return Boolean.parseBoolean(properties.getProperty("search.sniffer", "false"));
  }

  /**
   * Writes the values to the configuration file and to memory.
   *
   * @return false when the file can't be written.
   */
  public boolean update(Map<String, Object> values) {
    // Each value is stored as String.valueOf(value), so a null value becomes the text "null".
    // Memory changes even when the write then fails.
    values.forEach((key, value) -> properties.setProperty(key, String.valueOf(value)));
    return store();
  }

  private boolean store() {
    // Rewrites the whole file from memory, so comments the file had are lost.
    try (Writer writer = Files.newBufferedWriter(configurationFile)) {
      properties.store(writer, null);
      return true;
    } catch (IOException e) {
      logger.error("Unable to write the configuration file [" + configurationFile + "]", e);
      return false;
    }
  }
}
