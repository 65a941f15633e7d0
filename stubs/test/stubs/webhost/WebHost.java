// Stand-in for the web sites and servers the app talks to (YouTube, Facebook, Instagram pages and media, the
// update-info and feedback addresses, the proxy-list page): serves <root>/<host>/<path> on 127.0.0.1, directly
// or as an HTTP proxy (absolute-URI requests, and CONNECT with TLS from a certificate made for the host).
package stubs.webhost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class WebHost {
    public static final char[] PASSWORD = "changeit".toCharArray();
    private static final String CA_NAME = "CN=Local Web Host CA";

    /** One request as it reached the host: host without port, raw path, query (or null), POST body. */
    public static class Request {
        public final String method, host, path, query, body;

        Request(String method, String host, String path, String query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final File root;
    private final int wantedPort;
    private final Map<String, SSLContext> contexts = new HashMap<>();
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private ServerSocket server;
    private ExecutorService pool;
    private KeyPair caKeys, hostKeys;
    private X509Certificate caCert;
    private File trustStore;

    public WebHost(File root, int port) {
        this.root = root;
        this.wantedPort = port;
    }

    /** Makes the CA and the trust store holding it, then listens on 127.0.0.1 (port 0: any free port). */
    public void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        hostKeys = generator.generateKeyPair();
        caCert = certificate(CA_NAME, caKeys, null);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("webhost-ca", caCert);
        trustStore = File.createTempFile("webhost-trust", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, PASSWORD);
        }
        server = new ServerSocket(wantedPort, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webhost");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> serve(socket));
                } catch (IOException e) {
                }
            }
        });
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        pool.shutdownNow();
        trustStore.delete();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public File getTrustStore() {
        return trustStore;
    }

    /**
     * Points this JVM's HTTP and HTTPS traffic at the host. Call before any HTTPS use: the JVM's default
     * SSLContext reads the trust store once. http.nonProxyHosts is cleared to its default
     * (localhost|127.*|[::1]), so servers on loopback (the app's Wi-Fi share) are reached directly.
     */
    public void useAsProxy() {
        String port = String.valueOf(getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.clearProperty("http.nonProxyHosts");
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private X509Certificate certificate(String subject, KeyPair keys, String host) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name(CA_NAME),
                BigInteger.valueOf(serial.incrementAndGet()), new Date(now - 86400000L),
                new Date(now + 3650L * 86400000L), new X500Name(subject), keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(host == null));
        if (host != null) {
            int type = host.matches("[\\d.]+") ? GeneralName.iPAddress : GeneralName.dNSName;
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(type, host)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private synchronized SSLContext contextFor(String host) throws Exception {
        SSLContext context = contexts.get(host);
        if (context == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry(host, hostKeys.getPrivate(), PASSWORD,
                    new X509Certificate[]{certificate("CN=" + host, hostKeys, host), caCert});
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, PASSWORD);
            context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            contexts.put(host, context);
        }
        return context;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (line[0].equals("CONNECT")) {
                String host = line[1].substring(0, line[1].lastIndexOf(':'));
                s.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                // The certificate is made on the fly for the requested host and signed by the
                // local CA, so clients accept it only through the trust store that useAsProxy
                // installs, not through the public CAs that real sites use.
                try (SSLSocket tls = (SSLSocket) contextFor(host).getSocketFactory().createSocket(s, host, s.getPort(), true)) {
                    tls.setUseClientMode(false);
                    InputStream tin = tls.getInputStream();
                    String[] inner = readLine(tin).split(" ");
                    // Only one request is read per tunnel or connection, and every response says
                    // Connection: close, so unlike real HTTP/1.1 servers no connection stays open
                    // for later requests.
                    respond(inner, readHeaders(tin), tin, tls.getOutputStream(), host);
                }
            } else {
                respond(line, headers, in, s.getOutputStream(), null);
            }
        } catch (Exception e) {
        }
    }

    private void respond(String[] line, Map<String, String> headers, InputStream in, OutputStream out, String tunnelHost)
            throws IOException {
        String method = line[0], target = line[1], host = tunnelHost;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int start = target.indexOf("//") + 2, slash = target.indexOf('/', start);
            host = target.substring(start, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        } else if (host == null) {
            host = headers.getOrDefault("host", "");
        }
        // The port is dropped, so one folder <root>/<host> answers for every port of that host.
        host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? null : target.substring(q + 1);
        String length = headers.get("content-length");
        // A body is read only by Content-Length; chunked request bodies, which HTTP/1.1 servers
        // must accept, are left unread.
        byte[] body = length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
        requests.add(new Request(method, host, path, query, method.equals("POST") ? new String(body, StandardCharsets.UTF_8) : null));

        File file = new File(new File(root, host), path.endsWith("/") ? path + "index.html" : path);
        // A query picks content only when a file named "<path>?<query>" exists; otherwise it is
        // ignored and the bare path is served, where a real site would answer according to its
        // parameters.
        if (query != null && new File(file.getPath() + "?" + query).isFile()) file = new File(file.getPath() + "?" + query);
        String head;
        // Range headers are ignored, so the whole file always comes back as 200 and never as 206
        // Partial Content, as real media servers give for ranged requests.
        if (file.isFile()) {
            head = "HTTP/1.1 200 OK\r\nContent-Type: " + typeOf(file.getName()) + "\r\nContent-Length: " + file.length();
        } else {
            file = null;
            // Anything missing yields this plain 404; there are no redirects, cookies or other
            // status codes.
            head = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 9";
        }
        out.write((head + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD")) {
            if (file != null) Files.copy(file.toPath(), out);
            else out.write("not found".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
    }

    private static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return "text/html; charset=utf-8";
        switch (name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "json": return "application/json";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "mp4": case "m4v": return "video/mp4";
            case "webm": return "video/webm";
            case "3gp": return "video/3gpp";
            case "m4a": return "audio/mp4";
            case "mp3": return "audio/mpeg";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "otf": return "font/otf";
            default: return "application/octet-stream";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("closed");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        return headers;
    }
}
