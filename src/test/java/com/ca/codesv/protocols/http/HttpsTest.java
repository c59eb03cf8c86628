package com.ca.codesv.protocols.http;

import static com.ca.codesv.Http.getHttps;
import static com.ca.codesv.Http.keystore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpsTest {
    private final VirtualServer server = new VirtualServer();
    private final ApiWrapper api = new ApiWrapperImpl(server);

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void virtualizesHttpsWithKeystore() {
        api.createRequestBuilder("GET", "https://secure.example.com/accounts", keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("secret"));
        api.createRequestBuilder("GET", "https://secure.example.com/plain").usingHttps(keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("also secret"));

        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertEquals("200 secret", getHttps("https://secure.example.com/accounts"));
            assertEquals("200 also secret", getHttps("https://secure.example.com/plain"));
            assertTrue(getHttps("https://secure.example.com/none").startsWith("404 No virtual transaction"));
        });
    }

    @Test
    void wrongKeystorePasswordFailsClearly() {
        api.createRequestBuilder("GET", "https://wrong.example.com/x", keystore("wrong"))
                .doReturn(api.createResponseBuilder(200).withBody("never"));

        IOException error = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(IOException.class, () -> getHttps("https://wrong.example.com/x")));
        assertTrue(error.getMessage().contains("password was incorrect"), error.getMessage());
    }
}
