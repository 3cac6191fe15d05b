/*
 * Stand-in for the maker's web framework, which is not fetched: starts the injector and serves the
 * configured servers with the JDK's com.sun.net.httpserver. A request runs the Workflow set bound
 * in the current injector, then the @Action bound for its path (GET calls get(), POST calls
 * post()), and renders the FreeMarker template templates/<uri>-<result>.ftl or templates/<uri>.ftl.
 */
package org.primeframework.mvc;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import io.fusionauth.http.server.HTTPListenerConfiguration;
import io.fusionauth.http.server.HTTPRequest;
import io.fusionauth.http.server.HTTPResponse;
import io.fusionauth.http.server.HTTPServerConfiguration;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.workflow.Workflow;
import org.primeframework.mvc.workflow.WorkflowChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePrimeMain {
  private static final Logger logger = LoggerFactory.getLogger(BasePrimeMain.class);

  private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);

  private final List<HttpServer> servers = new ArrayList<>();

  private volatile Injector injector;

  protected BasePrimeMain() {
    freemarker.setClassForTemplateLoading(BasePrimeMain.class, "/templates");
    freemarker.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    freemarker.setOutputFormat(HTMLOutputFormat.INSTANCE);
    DefaultObjectWrapperBuilder wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34);
    wrapper.setExposeFields(true);
    freemarker.setObjectWrapper(wrapper.build());
  }

  public abstract HTTPServerConfiguration[] configuration();

  public Injector getInjector() {
    return injector;
  }

  /**
   * Builds a new injector from {@link #modules()} and swaps it in; the servers keep serving.
   */
  public void hup() {
    injector = GuiceBootstrap.initialize(modules());
  }

  /**
   * Stops the servers.
   */
  public void shutdown() {
    servers.forEach(server -> server.stop(0));
    servers.clear();
  }

  public void start() throws IOException {
    Injector injector = GuiceBootstrap.initialize(modules());
    injector.injectMembers(this);
    this.injector = injector;

    for (HTTPServerConfiguration configuration : configuration()) {
      // The JDK server reads its request time limit (in seconds) once, when its first server starts.
      System.setProperty("sun.net.httpserver.maxReqTime", String.valueOf(Math.max(1, configuration.initialReadTimeout.toSeconds())));
      for (HTTPListenerConfiguration listener : configuration.listeners) {
        HttpServer server = HttpServer.create(new InetSocketAddress(listener.port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        logger.info("Listening on port [{}]", listener.port);
      }
    }
  }

  protected abstract Module[] modules();

  private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> parameters = new HashMap<>();
    for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
      if (!pair.isEmpty()) {
        String[] nameValue = pair.split("=", 2);
        parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }

    return parameters;
  }

  private static String uri(Class<?> actionClass) {
    return "/" + actionClass.getSimpleName().replaceAll("Action$", "").replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
  }

  /**
   * Sets the public field that a dotted parameter name leads to; an empty value is null.
   */
  private void bind(Object target, String name, String value) throws IllegalAccessException {
    String[] names = name.split("\\.");
    try {
      for (int i = 0; i < names.length - 1 && target != null; i++) {
        target = target.getClass().getField(names[i]).get(target);
      }

      if (target == null) {
        return;
      }

      Field field = target.getClass().getField(names[names.length - 1]);
      Class<?> type = field.getType();
      if (type == String.class) {
        field.set(target, value.isEmpty() ? null : value);
      } else if (type == Integer.class || type == int.class) {
        if (!value.isEmpty() || type == Integer.class) {
          field.set(target, value.isEmpty() ? null : Integer.valueOf(value));
        }
      } else if (type == boolean.class || type == Boolean.class) {
        field.set(target, value.equals("true") || value.equals("on"));
      }
    } catch (NoSuchFieldException | NumberFormatException e) {
      logger.debug("Parameter [{}] not bound", name);
    }
  }

  private void handle(HttpExchange exchange) {
    Injector injector = this.injector;
    HTTPResponse response = new HTTPResponse(exchange);
    MessageStore messageStore = new MessageStore();
    GuiceBootstrap.CurrentRequest.set(new Object[]{new HTTPRequest(exchange), response, messageStore});
    try {
      Key<Set<Workflow>> key = Key.get(new TypeLiteral<Set<Workflow>>() {});
      Iterator<Workflow> workflows = injector.getExistingBinding(key) != null ? injector.getInstance(key).iterator() : List.<Workflow>of().iterator();
      new WorkflowChain() {
        @Override
        public void continueWorkflow() throws IOException {
          if (workflows.hasNext()) {
            workflows.next().perform(this);
          } else {
            invokeAction(injector, exchange, response, messageStore);
          }
        }
      }.continueWorkflow();
    } catch (Exception e) {
      logger.error("Request for [" + exchange.getRequestURI() + "] failed", e);
      try {
        if (!response.isCommitted()) {
          response.send(500, "text/plain", "Internal server error".getBytes(StandardCharsets.UTF_8));
        }
      } catch (IOException ignore) {
      }
    } finally {
      GuiceBootstrap.CurrentRequest.remove();
      exchange.close();
    }
  }

  private void invokeAction(Injector injector, HttpExchange exchange, HTTPResponse response, MessageStore messageStore)
      throws IOException {
    String path = exchange.getRequestURI().getPath();
    Class<?> actionClass = injector.getBindings().keySet().stream()
                                   .map(key -> key.getTypeLiteral().getRawType())
                                   .filter(type -> type.isAnnotationPresent(Action.class) && uri(type).equals(path))
                                   .findFirst()
                                   .orElse(null);
    Object action = null;
    String result = null;
    if (actionClass != null) {
      try {
        action = injector.getInstance(actionClass);
        for (Map.Entry<String, String> parameter : parameters(exchange).entrySet()) {
          bind(action, parameter.getKey(), parameter.getValue());
        }

        // Any request that is not a POST, such as PUT or DELETE, runs get() in this stub, while
        // Prime MVC calls the method named after each HTTP method.
        result = (String) actionClass.getMethod(exchange.getRequestMethod().equals("POST") ? "post" : "get").invoke(action);
        if (result == null) {
          return;
        }

        for (Method method : actionClass.getMethods()) {
          if (method.isAnnotationPresent(FormPrepareMethod.class)) {
            method.invoke(action);
          }
        }
      } catch (ReflectiveOperationException e) {
        throw new IOException(e instanceof InvocationTargetException ? e.getCause() : e);
      }
    }

    Template template = freemarker.getTemplate(path.substring(1) + "-" + result + ".ftl", null, null, null, true, true);
    if (template == null) {
      template = freemarker.getTemplate(path.substring(1) + ".ftl", null, null, null, true, true);
    }

    if (template == null) {
      response.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }

    Map<String, Object> model = new HashMap<>();
    if (action != null) {
      model.putAll(properties(action));
    }

    model.put("fieldErrors", messageStore.fieldErrors);
    model.put("generalErrors", messageStore.generalErrors);
    StringWriter writer = new StringWriter();
    try {
      template.process(model, writer);
    } catch (Exception e) {
      throw new IOException(e);
    }

    response.send(200, "text/html; charset=UTF-8", writer.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The action's public fields and getters, by name.
   */
  private Map<String, Object> properties(Object action) throws IOException {
    Map<String, Object> properties = new HashMap<>();
    try {
      for (Field field : action.getClass().getFields()) {
        if (!Modifier.isStatic(field.getModifiers())) {
          properties.put(field.getName(), field.get(action));
        }
      }

      for (Method method : action.getClass().getMethods()) {
        String name = method.getName().replaceFirst("^(get|is)(?=[A-Z])", "");
        if (method.getParameterCount() == 0 && !name.equals(method.getName()) && method.getDeclaringClass() != Object.class) {
          properties.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), method.invoke(action));
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }

    return properties;
  }
}
