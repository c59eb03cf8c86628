/*
 * Test helper that sends one request through HttpURLConnection and returns the status code and
 * body joined as "status body". Headers are given as name/value pairs, and a null body means no
 * request body is written. HTTPS calls use a socket factory built once from the test keystore and
 * cached in a static field, so every later HTTPS connection shares that trust setup. keystore()
 * gives the server side a builder aimed at the same file.
 */
package com.ca.codesv;

import com.ca.codesv.protocols.http.HttpConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test client: one request through HttpURLConnection, answered as "status body".
 */
public final class Http {
    /**
     * Resolved at class load; if /virtual.jks is not on the test classpath, getResource returns
     * null and class initialization fails. FileInputStream later opens this path, so the resource
     * must be a plain file.
     */
    private static final String KEYSTORE = Http.class.getResource("/virtual.jks").getPath();

    private Http() {
    }

    public static String send(String method, String url, String body, String... headers) throws IOException {
        return answer((HttpURLConnection) new URL(url).openConnection(), method, body, headers);
    }

    /**
     * GET and HTTPS calls also end here, so every reply has the same "status body" form.
     */
    private static String answer(HttpURLConnection connection, String method, String body, String... headers) throws IOException {
        connection.setRequestMethod(method);
        // Headers are read as consecutive name, value pairs, so the count must be even: ("X-Key",
        // "k1") sets one header.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Only null skips the output stream; an empty string still opens it and sends zero bytes,
        // which BodyCriteriaTest uses to post an empty body.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Sends the request and reads the status. For 400 and above, getInputStream would throw,
        // so the error stream is read instead. It can be null, which gives a reply such as "404 "
        // with empty text.
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static String get(String url, String... headers) throws IOException {
        return send("GET", url, null, headers);
    }

    /**
     * Built on the first openHttps call and then reused by every HTTPS connection in the test run.
     */
    private static SSLSocketFactory trusting;

    /**
     * HTTPS configuration of the test keystore, with this password.
     */
    public static HttpConnection.HttpsConfigurationBuilder keystore(String password) {
        // Points the server-side configuration at the same keystore file the client trusts, so the
        // TLS handshake can succeed when the password is right.
        return new HttpConnection.HttpsConfigurationBuilder().keystorePath(KEYSTORE).keystorePassword(password);
    }

    /**
     * A request over a connection that trusts the test keystore, answered as "status body";
     * connections are kept alive and reused.
     */
    public static String sendHttps(String method, String url, String body) throws Exception {
        // No headers are passed, so answer receives an empty varargs array.
        return answer(openHttps(url), method, body);
    }

    /**
     * A connection that trusts the test keystore.
     */
    public static HttpsURLConnection openHttps(String url) throws Exception {
        // Lazy creation avoids loading the keystore in tests that never use HTTPS.
        if (trusting == null) {
            trusting = trustKeystore().getSocketFactory();
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(trusting);
        return connection;
    }

    /**
     * The keystore is always opened with the fixed password "changeit", whatever password was
     * given to keystore(). A wrong password there therefore only affects the server side.
     */
    private static SSLContext trustKeystore() throws Exception {
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            trusted.load(in, "changeit".toCharArray());
        }
        // The default trust algorithm trusts the certificates held in the loaded keystore.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; null randomness selects the
        // default source.
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }
}
