package com.ca.codesv.protocols.http;

import static com.ca.codesv.Http.sendHttps;
import static com.ca.codesv.Http.keystore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.VirtualServerTest;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class HttpsTest extends VirtualServerTest {
    @Test
    void virtualizesHttpsWithKeystore() {
        api.createRequestBuilder("GET", "https://secure.example.com/accounts", keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("secret"));
        api.createRequestBuilder("GET", "https://secure.example.com/plain").usingHttps(keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("also secret"));
        api.createRequestBuilder("POST", "https://secure.example.com/upload", keystore("changeit")).matchesBody(api.contains("END"))
                .doReturn(api.createResponseBuilder(200).withBody("r".repeat(100_000)));

        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertEquals("200 secret", sendHttps("GET", "https://secure.example.com/accounts", null));
            assertEquals("200 also secret", sendHttps("GET", "https://secure.example.com/plain", null));
            assertTrue(sendHttps("GET", "https://secure.example.com/none", null).startsWith("404 No virtual transaction"));
            assertEquals("200 " + "r".repeat(100_000), sendHttps("POST", "https://secure.example.com/upload", "a".repeat(300_000) + "END"));
        });
    }

    @Test
    void wrongKeystorePasswordFailsClearly() {
        api.createRequestBuilder("GET", "https://wrong.example.com/x", keystore("wrong"))
                .doReturn(api.createResponseBuilder(200).withBody("never"));

        IOException error = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(IOException.class, () -> sendHttps("GET", "https://wrong.example.com/x", null)));
        assertTrue(error.getMessage().contains("password was incorrect"), error.getMessage());
    }
}
