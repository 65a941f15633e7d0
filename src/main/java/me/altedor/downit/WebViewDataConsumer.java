/*
 * Abstract callback that receives a URL together with a data string.
 */
package me.altedor.downit;

abstract class WebViewDataConsumer {

    abstract void consume(String url, String data);
}
