package me.altedor.tools;

import java.util.regex.Pattern;

/**
 * A url belongs to a pattern when its host, or a subdomain's host, starts with it:
 * "facebook.com" takes https://m.facebook.com/..., "fb." takes https://fb.watch/...,
 * and "facebook.com/groups" takes www.facebook.com/groups/....
 */
public class UrlHosts {
    private final String[] patterns;

    public UrlHosts(String[] patterns) {
        this.patterns = patterns;
    }

    public boolean isHostUrl(String url) {
        if (url == null) return false;
        for (String pattern : patterns) {
            Pattern hostPattern = Pattern.compile("([a-z][a-z0-9+.-]*://)?([^/?#]*\\.)?" + Pattern.quote(pattern),
                    Pattern.CASE_INSENSITIVE);
            if (hostPattern.matcher(url.trim()).lookingAt()) return true;
        }
        return false;
    }
}
