package com.zalvono.maintenance.action;

import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeService;
import com.zalvono.maintenance.MaintenanceModeSingleton;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * What the maintenance pages share: messages, and a background task kept across requests.
 */
public abstract class BaseMaintenanceModeAction {
  protected final ZalvonoConfiguration configuration;

  protected final Injector injector;

  protected final MessageProvider messageProvider;

  protected final MessageStore messageStore;

  protected final MaintenanceModeSingleton singleton;

  public boolean failure;

  protected BaseMaintenanceModeAction(ZalvonoConfiguration configuration, Injector injector, MessageProvider messageProvider,
                                      MessageStore messageStore, MaintenanceModeSingleton singleton) {
    this.configuration = configuration;
    this.injector = injector;
    this.messageProvider = messageProvider;
    this.messageStore = messageStore;
    this.singleton = singleton;
  }

  protected void addFieldError(String field, String key) {
    messageStore.addFieldError(field, messageProvider.getMessage(key));
  }

  /**
   * The values fill the placeholders of the message found by key.
   */
  protected void addGeneralError(String key, Object... values) {
    messageStore.addGeneralError(messageProvider.getMessage(key, values));
  }

  /**
   * Runs the task in the background; its future is kept until maintenance mode is done.
   */
  protected void execute(Callable<String> task) {
    // Keyed by the concrete page class, so each page keeps one future. Starting another replaces
    // the stored future without cancelling the task before it.
    singleton.getMaintenanceModeFutures().put(getClass().getName(), MaintenanceModeService.EXECUTOR_SERVICE.get().submit(task));
  }

  /**
   * @return the future of this page's background task, or null when none was started.
   */
  @SuppressWarnings("unchecked")
  protected Future<String> getFuture() {
    // Uses the same key as execute, so every request to the same page finds the same future.
    return (Future<String>) singleton.getMaintenanceModeFutures().get(getClass().getName());
  }
}
