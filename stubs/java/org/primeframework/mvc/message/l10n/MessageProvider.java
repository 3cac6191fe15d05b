/*
 * Stand-in for the maker's web framework, which is not fetched: the text of a message key, from the
 * "messages" resource bundle that ships with the main code.
 */
package org.primeframework.mvc.message.l10n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageProvider {
  /**
   * A missing key gives back the key itself here, whereas Prime MVC throws a
   * MissingMessageException.
   */
  public String getMessage(String key, Object... values) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), values);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
