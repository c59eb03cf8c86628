/*
 * Factory for the pieces of the HTTP fluent API. It creates transaction builders keyed by method
 * and URL, default and status-coded responses, and verification builders found either from a
 * transaction reference or from a method and URL. It also supplies the string, payload and count
 * matchers used as criteria and expected counts.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConnection;

import org.hamcrest.Matcher;

/**
 * Entry point of the HTTP fluent API.
 */
public interface ApiWrapper {
    AbstractHttpTransactionBuilder createRequestBuilder(String method, String url);

    AbstractHttpTransactionBuilder createRequestBuilder(String method, String url, HttpConnection.HttpsConfigurationBuilder httpsConfig);

    HttpResponseBuilder createDefaultResponseBuilder(String url);

    HttpResponseMessageBuilder createResponseBuilder(int statusCode);

    /**
     * Verification starts either from the reference that doReturn returned or, in the next
     * overload, from a method and URL alone.
     */
    AbstractHttpRequestVerificationBuilder createVerificationBuilder(HttpTransactionReference transactionReference);

    AbstractHttpRequestVerificationBuilder createVerificationBuilder(String method, String url);

    Matcher<String> isEqualTo(String value);

    Matcher<String> isEqualIgnoringCaseTo(String value);

    Matcher<String> contains(String value);

    Matcher<String> matchesRegex(String regex);

    Matcher<HttpPayload> matchesJsonPath(String path);

    Matcher<HttpPayload> matchesJsonPath(String path, Matcher matcher);

    Matcher<HttpPayload> matchesXPath(String path);

    Matcher<HttpPayload> matchesXPath(String path, Matcher<String> matcher);

    Matcher<HttpPayload> equalsToXML(String expected);

    Matcher<HttpPayload> equalsToJson(String expected);

    /**
     * Count matchers feed AbstractHttpRequestVerificationBuilder.verify; for example, exactly(2)
     * passes only when two received requests match.
     */
    Matcher<Integer> exactly(int count);

    Matcher<Integer> moreThan(int count);

    Matcher<Integer> moreThanOrEqualTo(int count);

    Matcher<Integer> lessThan(int count);

    Matcher<Integer> lessThanOrEqualTo(int count);
}
