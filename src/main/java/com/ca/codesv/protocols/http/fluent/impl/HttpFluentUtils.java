/*
 * Static helpers that parse a URL string with java.net.URL and return one piece of it: a
 * host-and-port HttpConnection, the path (defaulting to "/"), or the URL with its path removed.
 * Each helper logs a MalformedURLException and rethrows it as IllegalArgumentException.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.HttpConnection;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpFluentUtils {
    private static final Logger logger = LoggerFactory.getLogger(HttpFluentUtils.class);

    /**
     * Hidden constructor.
     */
    private HttpFluentUtils() {
    }

    public static HttpConnection createConnection(String url) {
        try {
            URL u = new URL(url);
            String host = u.getHost();
            // getPort returns -1 when the URL names no port, so the scheme's default port is used
            // instead, for example 80 for http and 443 for https.
            int port = (u.getPort() <= 0) ? u.getDefaultPort() : u.getPort();

            return HttpConnection.to(host).port(port);
        } catch (MalformedURLException e) {
            logger.error("Failed to parse URL", e);
            throw new IllegalArgumentException("Invalid URL", e);
        }
    }

    public static String createPath(String url) {
        try {
            URL u = new URL(url);
            return parsePath(u);
        } catch (MalformedURLException e) {
            logger.error("Failed to parse URL", e);
            throw new IllegalArgumentException("Invalid URL", e);
        }
    }

    public static String removePath(String url) {
        try {
            URL u = new URL(url);
           // The port is appended only when the URL states one explicitly, and path, query and
           // fragment are dropped. For example, scheme http, host svc, port 8080 and path /a give
           // "http", "://", "svc" and ":8080" joined together.
           return u.getProtocol() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
        } catch (MalformedURLException e) {
            logger.error("Failed to parse URL", e);
            throw new IllegalArgumentException("Invalid URL", e);
        }
    }

    private static String parsePath(URL u) {
        // getPath returns "" for a URL that has only a host, and this is mapped to "/" so that
        // path matching compares against the root.
        if ("".equals(u.getPath())) {
            return "/";
        }

        return u.getPath();
    }
}
