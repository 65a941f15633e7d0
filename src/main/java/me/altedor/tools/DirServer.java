/*
 * Serves responses over HTTP. The constructor binds a free port and reports it through onInit.
 * loop then accepts connections, serving each on its own daemon thread, where the builder turns
 * the request path into headers and a body stream. loop blocks, so it needs its own thread, and
 * shutdown called from another thread ends it.
 */
package me.altedor.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP/1.1 server on a free port of all interfaces: each request's path goes to the builder,
 * whose response is streamed back, one request per connection.
 */
public class DirServer {

    /**
     * Called from the constructor once the socket is bound, so getPort already answers inside
     * onInit.
     */
    public interface DirServerStateListener {
        void onInit(DirServer server);
    }

    /**
     * Called on each connection's thread, so calls may overlap.
     */
    public interface ResponseDataBuilder {
        ResponseData buildResponse(RequestData requestData);
    }

    public static class RequestData {
        /**
         * The raw request target, taken as the second token of the request line and not decoded.
         */
        public final String path;

        RequestData(String path) {
            this.path = path;
        }
    }

    public static class ResponseData {
        private final Map<String, String> headers;
        private final InputStream body;
        /**
         * -1 when unknown. In that case no content-length is added and the client reads the body
         * until the connection closes.
         */
        private final long length;

        /**
         * The length counts UTF-8 bytes, not characters: "é" has length 2.
         */
        public ResponseData(Map<String, String> headers, String body) {
            this(headers, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                    body.getBytes(StandardCharsets.UTF_8).length);
        }

        public ResponseData(Map<String, String> headers, File body) {
            // The file opens at once. A missing file throws IllegalStateException out of the
            // builder, and serve then closes the connection without a response.
            this(headers, openFile(body), body.length());
        }

        public ResponseData(Map<String, String> headers, InputStream body) {
            this(headers, body, -1);
        }

        private ResponseData(Map<String, String> headers, InputStream body, long length) {
            this.headers = headers;
            this.body = body;
            this.length = length;
        }

        private static InputStream openFile(File file) {
            try {
                return new FileInputStream(file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final ServerSocket serverSocket;
    private final ResponseDataBuilder builder;
    /**
     * volatile so that loop, running on another thread, sees shutdown's write.
     */
    private volatile boolean shutdown = false;

    public DirServer(DirServerStateListener stateListener, ResponseDataBuilder builder) {
        this.builder = builder;
        try {
            // Port 0 lets the system pick a free port; a bind failure is rethrown unchecked.
            serverSocket = new ServerSocket(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        stateListener.onInit(this);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Serves until shutdown(), each connection on its own thread.
     */
    public void loop() {
        // After shutdown closes the socket, accept throws, the catch swallows it and the loop test
        // then sees the flag.
        while (!shutdown) {
            try {
                Socket socket = serverSocket.accept();
                // an accept still blocked while shutdown() closes the socket may take one more connection
                if (shutdown) socket.close();
                else Async.run(() -> serve(socket));
            } catch (Exception ignored) {
            }
        }
    }

    public void shutdown() {
        shutdown = true;
        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            // A request line with fewer than two space-separated tokens throws at index 1, and the
            // connection closes unanswered.
            String[] requestLine = readLine(in).split(" ");
            // Request headers are read and discarded up to the blank line.
            while (!readLine(in).isEmpty()) { }
            OutputStream out = s.getOutputStream();
            ResponseData response = builder.buildResponse(new RequestData(requestLine[1]));
            // The status is always 200, whatever the builder returns.
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, String> h : response.headers.entrySet())
                headers.put(h.getKey().toLowerCase(), h.getValue());
            if (!headers.containsKey("content-length") && response.length >= 0)
                headers.put("content-length", String.valueOf(response.length));
            // Forced, since each connection serves one request.
            headers.put("connection", "close");
            for (Map.Entry<String, String> h : headers.entrySet())
                if (h.getValue() != null) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream body = response.body) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = body.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops '\r' and ends at '\n'. End of stream with nothing read throws, so a connection closed
     * before a full request gets no response.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
        if (c == -1 && line.size() == 0) throw new IllegalStateException();
        // ISO-8859-1 maps each byte to one char, so decoding never fails.
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
