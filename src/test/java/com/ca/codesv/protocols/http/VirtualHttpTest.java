package com.ca.codesv.protocols.http;

import static com.ca.codesv.Http.get;
import static com.ca.codesv.Http.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.VirtualServerTest;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;

import java.io.IOException;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class VirtualHttpTest extends VirtualServerTest {
    private static final String HOST = "http://www.example.com";
    /**
     * Read at class initialization, before any server of this class is created, so it is the
     * selector in place before virtualization.
     */
    private static final ProxySelector ORIGINAL = ProxySelector.getDefault();

    private AbstractHttpTransactionBuilder request(String method, String path) {
        return api.createRequestBuilder(method, HOST + path);
    }

    /**
     * Every transaction built with this helper answers 200 with the given body, so a reply names
     * the transaction that matched.
     */
    private void answer(AbstractHttpTransactionBuilder transaction, String body) {
        transaction.doReturn(api.createResponseBuilder(200).withBody(body));
    }

    @Test
    void virtualizesRequestFromHttpUrlConnection() throws IOException {
        // Checks that the defined status and body are returned unchanged; the X-Virtual header is
        // not checked here.
        api.createRequestBuilder("GET", "http://www.example.com/users")
                .doReturn(api.createResponseBuilder(201).withHeader("X-Virtual", "yes").withBody("alice"));

        assertEquals("201 alice", get(HOST + "/users"));
    }

    @Test
    void firstTransactionWinsAndStopRestoresSelector() throws IOException {
        // Two transactions match the same request, and the earlier one answers.
        answer(request("GET", "/a"), "first");
        answer(request("GET", "/a"), "second");
        // The method is part of the match, so the POST gets its own transaction.
        answer(request("POST", "/a"), "post");

        assertEquals("200 first", get(HOST + "/a"));
        assertEquals("200 post", send("POST", HOST + "/a", "x"));
        // The test expects stopping the server to restore the original selector.
        server.stop();
        assertSame(ORIGINAL, ProxySelector.getDefault());
    }

    @Test
    void pathIsExactWildcardOrTemplate() throws IOException {
        answer(request("GET", "/exact"), "exact");
        answer(request("GET", "/files/*/meta"), "wildcard");
        answer(request("GET", "/users/{id}/orders"), "template");

        assertEquals("200 exact", get(HOST + "/exact"));
        // An exact path does not match a longer one.
        assertTrue(get(HOST + "/exact/more").startsWith("404"));
        // "*" stands for one path segment: /files/a1/meta matches, /files/a/b/meta does not.
        assertEquals("200 wildcard", get(HOST + "/files/a1/meta"));
        assertTrue(get(HOST + "/files/a/b/meta").startsWith("404"));
        // A {id} template also covers one segment, and the query string is ignored when matching
        // the path.
        assertEquals("200 template", get(HOST + "/users/7/orders?x=1"));
        assertTrue(get(HOST + "/users/7/8/orders").startsWith("404"));
    }

    @Test
    void headerQueryCookieAndBasicAuth() throws IOException {
        answer(request("GET", "/header").matchesHeader("X-Key", api.isEqualTo("k1")), "header");
        answer(request("GET", "/field").matchesHeaderField(api.isEqualIgnoringCaseTo("x-trace")), "field");
        answer(request("GET", "/query").matchesQuery("q", api.matchesRegex("a+b")), "query");
        answer(request("GET", "/cookie").matchesCookie("session", api.isEqualTo("s1")), "cookie");
        answer(request("GET", "/auth").matchesBasicAuthorization(api.isEqualTo("bob"), api.isEqualTo("pw")), "auth");
        String basic = "Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes(StandardCharsets.UTF_8));

        // The header name is matched regardless of case ("x-key" against X-Key); the value is not,
        // so "k2" fails.
        assertEquals("200 header", get(HOST + "/header", "x-key", "k1"));
        assertTrue(get(HOST + "/header", "X-Key", "k2").startsWith("404"));
        // matchesHeaderField tests header names, here ignoring case: X-Trace matches, X-Other does
        // not.
        assertEquals("200 field", get(HOST + "/field", "X-Trace", "1"));
        assertTrue(get(HOST + "/field", "X-Other", "1").startsWith("404"));
        assertEquals("200 query", get(HOST + "/query?q=aab"));
        // The regex must match the whole value: "aab" fits a+b, but "abc" fails even though it
        // starts with "ab".
        assertTrue(get(HOST + "/query?q=abc").startsWith("404"));
        // The cookie is found among several in one Cookie header.
        assertEquals("200 cookie", get(HOST + "/cookie", "Cookie", "a=1; session=s1"));
        assertTrue(get(HOST + "/cookie", "Cookie", "session=s2").startsWith("404"));
        // The Basic credentials are decoded and split into user "bob" and password "pw"; a wrong
        // password or a Bearer scheme gives 404.
        assertEquals("200 auth", get(HOST + "/auth", "Authorization", basic));
        assertTrue(get(HOST + "/auth", "Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:no".getBytes())).startsWith("404"));
        assertTrue(get(HOST + "/auth", "Authorization", "Bearer x").startsWith("404"));
    }

    @Test
    void absentHeaderQueryAndCookie() throws IOException {
        answer(request("GET", "/h").absentHeader("X-Debug"), "no header");
        answer(request("GET", "/q").absentQuery("debug"), "no query");
        answer(request("GET", "/c").absentCookie("debug"), "no cookie");

        assertEquals("200 no header", get(HOST + "/h"));
        // An absent criterion fails as soon as the named header, query or cookie is present, even
        // beside others.
        assertTrue(get(HOST + "/h", "X-Debug", "1").startsWith("404"));
        assertEquals("200 no query", get(HOST + "/q?other=1"));
        assertTrue(get(HOST + "/q?debug=1").startsWith("404"));
        assertEquals("200 no cookie", get(HOST + "/c", "Cookie", "other=1"));
        assertTrue(get(HOST + "/c", "Cookie", "other=1; debug=1").startsWith("404"));
    }

    @Test
    void requestParserPreparesACopyBeforeMatching() throws IOException {
        // The parser lowercases the path before this transaction's criteria are checked.
        answer(request("GET", "/users").matchesQuery("x", api.isEqualTo("1")).usingRequestParser(
                r -> r.getAttributes().replaceValues("path", List.of(r.getAttributes().get("path").get(0).toLowerCase()))), "parsed");
        answer(request("GET", "/USERS"), "original");

        // /USERS?x=1 becomes /users on the copy, so the first transaction matches. /USERS without
        // x fails its query, and the second transaction still sees the original /USERS, so the
        // parser changes only this transaction's copy.
        assertEquals("200 parsed", get(HOST + "/USERS?x=1"));
        assertEquals("200 original", get(HOST + "/USERS"));
    }

    @Test
    void noMatchAnswers404WithMismatch() throws IOException {
        answer(request("GET", "/items").matchesQuery("id", api.isEqualTo("1")), "item");

        String reply = get(HOST + "/items?id=2");

        assertTrue(reply.startsWith("404 No virtual transaction matched"), reply);
        // The 404 text quotes the failing argument as it was received: id was ["2"].
        assertTrue(reply.contains("arguments id was [\"2\"]"), reply);
    }
}
