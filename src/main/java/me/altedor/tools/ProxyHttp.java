/*
 * Gathers proxies from a public free-proxy listing and opens URL connections through the first one
 * that connects. The constructor reads listing pages at growing offsets and parses each with
 * getProxies into ProxyInfo entries. It stops once enough entries marked Russian or United have
 * been counted. openOnProxy tries this instance's proxies and then those of the last instance that
 * connected, kept in a static field so working proxies carry over to later instances.
 */
package me.altedor.tools;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import me.altedor.tools.net.Http;
import me.altedor.tools.net.Request;
import me.altedor.tools.net.TextResponse;

public final class ProxyHttp {
    private List<ProxyInfo> proxies;
    private List<ProxyInfo> allProxies = new ArrayList<>();

    private static ProxyHttp lastProxy;

    private static int getPingTimeOf(String text) {
        text = text.replace("ms", "").trim();
        int result;
        try {
            result = Integer.valueOf(text);
        } catch (Exception ignored) {
            result = Integer.MAX_VALUE;
        }
        return result;
    }

    private static String readProxyPage(int preferredPageLength) {
        // The page offset goes in the src parameter. A failed response throws, which the
        // constructor catches to skip that page.
        TextResponse response = Http.get(new Request("https://freevpn4you.net/free-proxy.php?src=" + preferredPageLength, 0, null));
        if (response.isFailed()) throw new RuntimeException();
        return response.raw();
    }

    /**
     * Splits the page at each class="lst" marker and takes the text between the first '>' and the
     * first '<' of each piece, after removing strong tags, so ">8080</td>" yields "8080".
     */
    private static ProxiesList getProxies(String htmlPage, boolean isLastPage) {
        List<ProxyInfo> proxyInfos = new ArrayList<>();
        int russianProxies = 0;
        boolean hasNewRussianProxy = false;
        // Table cells come in the order ip, port, type; the next cell completes the entry
        String ip = null, port = null, type = null;
        for (String string : htmlPage.split("class=\"lst\"")) {

            string = string.replace("<strong>", "").replace("</strong>", "");
            int valueStart = string.indexOf(">");
            int valueEnd = string.indexOf("<");
            // The pre-increment steps past '>' and demands at least one character of text.
            if (valueStart < valueEnd && valueStart > -1 && ++valueStart < valueEnd) {
                String value = null;
                try {
                    value = string.substring(valueStart, valueEnd);
                    String lowered = value.toLowerCase().trim();
                    // Counts every cell starting with either word and marks that a match was seen
                    // since the last stored entry.
                    if (lowered.startsWith("russian") || lowered.startsWith("united")) {
                        ++russianProxies;
                        hasNewRussianProxy = true;
                    }
                } catch (Exception ignored) {}

                if (value != null){
                    // A cell that fails its check leaves the slot empty, so the next cell is tried
                    // for the same slot.
                    if (ip == null) {
                        try {
                            if (ProxyInfo.isIpOrPort(value)) ip = value;
                            else ip = null;
                        } catch (Exception ignored) {
                            ip = null;
                        }
                    } else if (port == null) {
                        try {
                            if (ProxyInfo.isIpOrPort(value)) port = value;
                            else port = null;
                        } catch (Exception ignored) {
                            port = null;
                        }
                    } else if (type == null) {
                        try {
                            if (ProxyInfo.isProxyType(value)) type = value;
                            else type = null;
                        } catch (Exception ignored) {
                            type = null;
                        }
                    } else {
                        // With ip, port and type set, the next cell closes the entry. The entry is
                        // stored only if a match was seen, possibly in this very cell, or on the
                        // last page, and the slots reset either way. A type that inspectType
                        // rejects is dropped by the catch.
                        if (hasNewRussianProxy || isLastPage) {try {
                            proxyInfos.add(new ProxyInfo(ip, port, type));
                        } catch (Exception ignored) {}
                        hasNewRussianProxy = false;}
                        ip = port = type = null;
                    }
                }
            }
        }

        // A non-last page with no match throws, so the constructor discards its entries as well.
        if (russianProxies == 0 && !isLastPage) throw new IllegalStateException();

        return new ProxiesList(proxyInfos, russianProxies);
    }

    public ProxyHttp() {
        int russianProxies = 0;
        // Offsets 1, 31, ..., 631 allow at most 22 requests; only offset 631 counts as the last
        // page, which keeps entries regardless of country.
        for (int preferredPageLength = 1; preferredPageLength <= 631; preferredPageLength += 30) {
            try {
                ProxiesList proxiesList = getProxies(readProxyPage(preferredPageLength), preferredPageLength == 631);
                if (proxies == null) proxies = new ArrayList<>();
                proxies.addAll(proxiesList.proxies);
                russianProxies += proxiesList.russianProxiesCount;
                // The count adds up across pages, so three matches spread over several pages end
                // the loop.
                if (russianProxies >= 3) break;
            } catch (Exception ignored) {}
        }

        // Construction fails only when no page parsed and no earlier instance connected.
        if (proxies == null && lastProxy == null) throw new IllegalStateException();

        if (proxies != null) allProxies.addAll(proxies);
        // Entries from the previous working instance come after this one's, so fresh ones are
        // tried first.
        if (lastProxy != null) allProxies.addAll(lastProxy.proxies);
    }

    private final static class ProxiesList {
        public List<ProxyInfo> proxies;
        public int russianProxiesCount = 0;

        ProxiesList(List<ProxyInfo> proxies, int russianProxiesCount) {
            this.proxies = proxies;
            this.russianProxiesCount = russianProxiesCount;
        }
    }

    /**
     * Builds a fresh URL for each proxy in order and returns the first connection whose connect()
     * succeeds. Any exception, including an unparsable port, moves on to the next proxy.
     */
    public URLConnection openOnProxy(String address) {
        int proxyPlace = 0;
        for (ProxyInfo pi : allProxies) {
            try {
                URL url = new URL(address);
                Proxy proxy = new Proxy(pi.type, pi.buildSocketAddress());
                URLConnection urlConnection = url.openConnection(proxy);
                urlConnection.connect();

                // proxyPlace counts earlier failures, so it indexes the winner; only a winner from
                // this instance's own list makes it the shared last instance.
                if (proxies != null && proxies.size() > proxyPlace) lastProxy = this;

                return urlConnection;
            } catch (Exception ignored) {
                ++proxyPlace;
            }
        }
        // When every proxy fails, the shared instance is cleared, so the next constructor has to
        // find proxies on its own.
        lastProxy = null;
        throw new IllegalStateException();
    }

    public int availableProxies() {
        return proxies == null ? 0 : proxies.size();
    }

    private final static class ProxyInfo {
        ProxyInfo(String ip, String port, String type) {
            this.port = port;
            this.ip = ip;
            this.type = inspectType(type);
        }

        /**
         * HTTP and HTTPS both map to an HTTP proxy, SOCKS4 and SOCKS5 to a SOCKS proxy; any other
         * first word throws.
         */
        private Proxy.Type inspectType(String type) {
            String[] parts = type.trim().split(" ");

            switch (parts[0].trim()) {
                case "HTTP": return Proxy.Type.HTTP;
                case "HTTPS": return Proxy.Type.HTTP;
                case "SOCKS5": return Proxy.Type.SOCKS;
                case "SOCKS4": return Proxy.Type.SOCKS;
                default: throw new IllegalStateException();
            }
        }

        String port;
        String ip;
        Proxy.Type type;

        public SocketAddress buildSocketAddress() {
            return new InetSocketAddress(ip, Integer.valueOf(port));
        }

        /**
         * Passes when the text before the first dot parses as a non-negative integer, so a port
         * like "8080" and a dotted IP pass alike.
         */
        static boolean isIpOrPort(String string) {
            boolean result = false;
            try {
                result = Integer.valueOf(string.trim().split("\\.")[0]) > -1;
            } catch (Exception ignored) {}
            return result;
        }

        /**
         * Only a prefix test: plain "SOCKS" passes here but is later rejected by inspectType.
         */
        static boolean isProxyType(String string) {
            boolean result = false;
            try {
                string = string.trim();
                String[] offer = {"HTTP", "HTTPS", "SOCKS"};
                for (String str : offer) {
                    if (string.startsWith(str)) return (result = true);
                }
            } catch (Exception ignored) {}
            return result;
        }

        @Override
        public String toString() {
            return ip + ":" + port + ", " + type.toString();
        }
    }
}
