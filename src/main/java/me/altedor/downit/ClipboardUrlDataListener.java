/*
 * Watches clipboard changes and passes the first clip item's text to a consumer, but only when
 * that text parses as a URL.
 */
package me.altedor.downit;

import android.content.ClipData;

import java.net.URL;

public final class ClipboardUrlDataListener implements NotificationService.OnClipboardDataChanged {

  public interface UrlConsumer {
    void accept(String url);
  }

  private UrlConsumer consumer;

  public ClipboardUrlDataListener(UrlConsumer consumer) {
    this.consumer = consumer;
  }

  @Override
  public void onChange(ClipData data) {
    // Any exception is swallowed and nothing reaches the consumer. This includes an empty clip or
    // an item whose getText() is null.
    try {
      ClipData.Item item = data.getItemAt(0);
      if (item == null) {
        consumer.accept(null);
      } else {
        String url = item.getText().toString();
        if (isUrl(url)) {
          consumer.accept(url);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Only checks that java.net.URL accepts the string, which needs a known protocol prefix;
   * "example.com" and null both return false.
   */
  public static boolean isUrl(String val) {
    try {
      new URL(val);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
