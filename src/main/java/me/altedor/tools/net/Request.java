package me.altedor.tools.net;

import java.util.Map;

/**
 * A GET of url; timeout in ms (0 waits without end), headers may be null.
 */
public class Request {
    public final String url;
    public final int timeout;
    public final Map<String, String> headers;

    public Request(String url, int timeout, Map<String, String> headers) {
        this.url = url;
        this.timeout = timeout;
        this.headers = headers;
    }
}
