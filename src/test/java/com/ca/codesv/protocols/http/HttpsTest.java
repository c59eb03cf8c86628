package com.ca.codesv.protocols.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpsTest {
    private static final String KEYSTORE = HttpsTest.class.getResource("/virtual.jks").getPath();

    private final VirtualServer server = new VirtualServer();
    private final ApiWrapper api = new ApiWrapperImpl(server);

    @AfterEach
    void stop() {
        server.stop();
    }

    private static SSLSocketFactory trusting;

    /**
     * GET over a connection that trusts the test keystore, answered as "status body"; connections
     * are kept alive and reused.
     */
    private static String get(String url) throws Exception {
        if (trusting == null) {
            trusting = trustKeystore().getSocketFactory();
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(trusting);
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static SSLContext trustKeystore() throws Exception {
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    private static HttpConnection.HttpsConfigurationBuilder keystore(String password) {
        return new HttpConnection.HttpsConfigurationBuilder().keystorePath(KEYSTORE).keystorePassword(password);
    }

    @Test
    void virtualizesHttpsWithKeystore() {
        api.createRequestBuilder("GET", "https://secure.example.com/accounts", keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("secret"));
        api.createRequestBuilder("GET", "https://secure.example.com/plain").usingHttps(keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("also secret"));

        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertEquals("200 secret", get("https://secure.example.com/accounts"));
            assertEquals("200 also secret", get("https://secure.example.com/plain"));
            assertTrue(get("https://secure.example.com/none").startsWith("404 No virtual transaction"));
        });
    }

    @Test
    void wrongKeystorePasswordFailsClearly() {
        api.createRequestBuilder("GET", "https://wrong.example.com/x", keystore("wrong"))
                .doReturn(api.createResponseBuilder(200).withBody("never"));

        IOException error = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(IOException.class, () -> get("https://wrong.example.com/x")));
        assertTrue(error.getMessage().contains("password was incorrect"), error.getMessage());
    }
}
