/*
 * Tests the default response a host gives when no transaction matches, and verification builders
 * that count the requests a transaction or a method and URL received. The bounds tested are
 * exactly, moreThan, lessThan and their OrEqual forms. Failures are expected as AssertionError,
 * and references the api did not create are expected to be refused.
 */
package com.ca.codesv.protocols.http;

import static com.ca.codesv.Http.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.VirtualServerTest;
import com.ca.codesv.protocols.http.fluent.HttpTransactionReference;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultAndVerificationTest extends VirtualServerTest {
    private static final String HOST = "http://shop.example.com";

    @Test
    void defaultResponseAnswersWhatNoTransactionMatches() throws IOException {
        api.createRequestBuilder("GET", HOST + "/items").doReturn(api.createResponseBuilder(200).withBody("items"));
        // The default is registered after the /items transaction, yet /items still gets its own
        // answer; only unmatched paths get the 503.
        api.createDefaultResponseBuilder(HOST).doReturn(api.createResponseBuilder(503).withBody("default"));

        assertEquals("503 default", get(HOST + "/anything"));
        assertEquals("200 items", get(HOST + "/items"));
    }

    @Test
    void verificationCountsMatchingRequests() throws IOException {
        // The reference counts only the requests this transaction matched: three with page=1;
        // page=2 is left out.
        HttpTransactionReference reference = api.createRequestBuilder("GET", HOST + "/items")
                .matchesQuery("page", api.isEqualTo("1"))
                .doReturn(api.createResponseBuilder(200).withBody("items"));
        for (int i = 0; i < 3; i++) {
            get(HOST + "/items?page=1");
        }
        get(HOST + "/items?page=2");

        api.createVerificationBuilder(reference).verify(api.exactly(3));
        // The failure message gives the actual count: moreThan(3) with 3 requests reports "but it
        // was 3".
        AssertionError error = assertThrows(AssertionError.class, () -> api.createVerificationBuilder(reference).verify(api.moreThan(3)));
        assertTrue(error.getMessage().contains("but it was 3"), error.getMessage());
        // Counting by method and URL ignores the query, so all four GETs count; no POST was sent,
        // so that count is 0.
        api.createVerificationBuilder("GET", HOST + "/items").verify(api.exactly(4));
        api.createVerificationBuilder("POST", HOST + "/items").verify(api.exactly(0));
    }

    @Test
    void verificationByReferenceCountsWhatTheRequestParserPrepares() throws IOException {
        // The parser lowercases the path on the request copy used for matching, so /V1/PING and
        // /v1/Ping both match.
        HttpTransactionReference reference = api.createRequestBuilder("GET", HOST + "/v1/ping")
                .usingRequestParser(r -> r.getAttributes().replaceValues("path", List.of(r.getAttributes().get("path").get(0).toLowerCase())))
                .doReturn(api.createResponseBuilder(200).withBody("pong"));
        assertEquals("200 pong", get(HOST + "/V1/PING"));
        assertEquals("200 pong", get(HOST + "/v1/Ping"));

        // The reference counts both requests, while the method and URL count sees the original
        // mixed-case paths and finds none at /v1/ping.
        api.createVerificationBuilder(reference).verify(api.exactly(2));
        api.createVerificationBuilder("GET", HOST + "/v1/ping").verify(api.exactly(0));
    }

    @Test
    void countBoundsAndForeignReferences() throws IOException {
        // Created before any request is sent, yet it still sees both, so counts are taken when
        // verify runs.
        var verification = api.createVerificationBuilder("GET", HOST + "/x");
        get(HOST + "/x");
        get(HOST + "/x");

        verification.verify(api.moreThanOrEqualTo(2));
        verification.verify(api.lessThanOrEqualTo(2));
        verification.verify(api.lessThan(3));
        // Bounds are strict: with 2 requests, lessThan(2) and moreThan(2) both fail.
        assertThrows(AssertionError.class, () -> verification.verify(api.lessThan(2)));
        assertThrows(AssertionError.class, () -> verification.verify(api.moreThan(2)));
        // A reference the api did not create, or null, is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> api.createVerificationBuilder(new HttpTransactionReference() { }));
        assertThrows(IllegalArgumentException.class, () -> api.createVerificationBuilder((HttpTransactionReference) null));
    }
}
