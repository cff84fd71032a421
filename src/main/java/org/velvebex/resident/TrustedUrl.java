/*
 * Checks URLs against one HTTPS origin and rebuilds page URLs for it. sameOrigin checks scheme,
 * host, user info and port; document and download each call it first and then check the raw path.
 * residentIntent accepts only URLs that pass document, and returns HOME for any other URL.
 */
package org.velvebex.resident;

import java.net.URI;
import java.net.URISyntaxException;

final class TrustedUrl {
    static final String HOME = "https://resident-portal.example/resident?app=android";

    static boolean sameOrigin(String url) {
        try {
            URI uri = new URI(url);
            // A port of -1 means the URL gave no explicit port; 443 is the HTTPS default, so both
            // count as the same origin.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "resident-portal.example".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException | NullPointerException malformed) {
            return false;
        }
    }

    static boolean document(String url) {
        if (!sameOrigin(url)) return false;
        try {
            String path = new URI(url).getRawPath();
            return "/resident".equals(path) || "/resident/".equals(path)
                    || "/management".equals(path) || "/management/".equals(path);
        } catch (URISyntaxException impossible) {
            return false;
        }
    }

    static boolean download(String url) {
        if (!sameOrigin(url)) return false;
        try {
            String path = new URI(url).getRawPath();
            return path != null
                    && path.startsWith("/api/local/")
                    && !path.contains("%")
                    && !path.contains("..")
                    && !path.contains("\\");
        } catch (URISyntaxException impossible) {
            return false;
        }
    }

    /** Rebuilds the document URL so that app=android is its only app parameter. */
    static String residentIntent(String currentUrl) {
        if (!document(currentUrl)) return HOME;
        try {
            URI uri = new URI(currentUrl);
            String query = uri.getRawQuery();
            StringBuilder rebuilt = new StringBuilder();
            if (query != null && !query.isEmpty()) {
                // A limit of -1 keeps empty trailing parameters, so "a=1&" yields an empty last
                // entry.
                for (String parameter : query.split("&", -1)) {
                    // Example: query "app=ios&x=1" rebuilds as "x=1&app=android".
                    if (parameter.equals("app") || parameter.startsWith("app=")) continue;
                    if (rebuilt.length() > 0) rebuilt.append('&');
                    rebuilt.append(parameter);
                }
            }
            if (rebuilt.length() > 0) rebuilt.append('&');
            rebuilt.append("app=android");
            // The port is not copied into the rebuilt URL; only 443 or no port passed sameOrigin.
            return "https://resident-portal.example" + uri.getRawPath()
                    + "?" + rebuilt
                    + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
        } catch (URISyntaxException impossible) {
            return HOME;
        }
    }
}
