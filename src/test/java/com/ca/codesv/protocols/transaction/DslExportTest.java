/*
 * Checks that registering HTTP transactions through the api builders writes one DSL file per
 * distinct transaction into a temporary folder while TxnRepoStore names the running test class. It
 * also checks that running those files back through InvokerFactory rebuilds transactions that
 * match and refuse the same requests as the ones first registered. exportTo prepares the shared
 * singleton store for each scenario and clearStore resets it afterwards, so settings do not leak
 * between tests. Requests are kept as string arrays built by request and replayed by call.
 */
package com.ca.codesv.protocols.transaction;

import static com.ca.codesv.Http.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.VirtualServerTest;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * api and restart() are not declared here, so they come from VirtualServerTest.
 */
class DslExportTest extends VirtualServerTest {
    /**
     * Every transaction and request uses this host, and call adds it in front of each request
     * path, so Criterion paths hold only the path and any query.
     */
    private static final String URL = "http://dsl.example.com";

    /**
     * JUnit gives each test a new empty directory, so exported() counts only the files that test
     * wrote.
     */
    @TempDir
    Path exportDir;

    @AfterEach
    void clearStore() {
        // The store is a singleton, so without this the enabled flag, class name and directory
        // would carry into the next test.
        TxnRepoStore.getInstance().clear();
    }

    /**
     * Clears the store before applying the new settings, so files counted afterwards come only
     * from registrations made after this call; the first test shows that nothing is exported when
     * the name is not the running test class.
     */
    private TxnRepoStore exportTo(String testClassName) {
        TxnRepoStore store = TxnRepoStore.getInstance();
        store.clear();
        store.setTestClassName(testClassName);
        store.setExportDir(exportDir.toString());
        store.setEnableExportToFile(true);
        return store;
    }

    private String[] exported() {
        // TempDir creates the directory, so list() does not return null here and its length is the
        // number of exported files.
        return exportDir.toFile().list();
    }

    /**
     * A criterion, a request that it matches and one that it refuses (method, path, body, headers).
     */
    private record Criterion(String path, Function<AbstractHttpTransactionBuilder, AbstractHttpTransactionBuilder> criterion,
                             String[] matching, String[] refused) {
    }

    /**
     * Layout used by Criterion: index 0 method, 1 path with query, 2 body or null, then header
     * names and values in turn; request("GET", "/h", null, "X-Key", "K") gives {GET, /h, null,
     * X-Key, K}.
     */
    private static String[] request(String method, String path, String body, String... headers) {
        String[] request = new String[3 + headers.length];
        request[0] = method;
        request[1] = path;
        request[2] = body;
        System.arraycopy(headers, 0, request, 3, headers.length);
        return request;
    }

    private static String call(String[] request) throws IOException {
        // copyOfRange from index 3 gives an empty header array when none were passed; the result
        // is compared with "202 " plus the path, so it is read as status followed by body.
        return send(request[0], URL + request[1], request[2], java.util.Arrays.copyOfRange(request, 3, request.length));
    }

    @Test
    void exportsEachTransactionOnceAndSwitchesOffOutsideTheTestClass() throws IOException {
        // The second /a registration is identical to the first, so three registrations must give
        // two files.
        exportTo(getClass().getSimpleName());
        api.createRequestBuilder("GET", URL + "/a").doReturn(api.createResponseBuilder(200).withBody("a"));
        api.createRequestBuilder("GET", URL + "/a").doReturn(api.createResponseBuilder(200).withBody("a"));
        api.createRequestBuilder("GET", URL + "/b").doReturn(api.createResponseBuilder(200).withBody("b"));
        assertEquals(2, exported().length);

        // With a class name other than this test's, registering /c must add no file and the count
        // stays at 2.
        exportTo("SomeOtherTest");
        api.createRequestBuilder("GET", URL + "/c").doReturn(api.createResponseBuilder(200).withBody("c"));
        assertEquals(2, exported().length);
    }

    @Test
    void reloadedTransactionsMatchTheSameRequests() throws IOException {
        // Encodes bob:pw, the same credentials the /auth criterion checks with
        // matchesBasicAuthorization.
        String basic = "Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes(StandardCharsets.UTF_8));
        // The /file criterion takes both its X-Tenant header and its body from this resource, and
        // its matching request expects them to be acme and {"order": 42}.
        String requestFile = getClass().getResource("/request.http").getPath();
        // Each refused request differs from the matching one by one detail: an extra segment,
        // another method, a missing or extra header, query or cookie, a different body value, or
        // 14.5 against equalTo(14).
        List<Criterion> criteria = List.of(
                new Criterion("/files/*/meta", b -> b, request("GET", "/files/x/meta", null), request("GET", "/files/x/y/meta", null)),
                new Criterion("/users/{id}", b -> b, request("GET", "/users/1", null), request("POST", "/users/1", "x")),
                new Criterion("/h", b -> b.matchesHeader("X-Key", api.isEqualIgnoringCaseTo("k")), request("GET", "/h", null, "X-Key", "K"), request("GET", "/h", null)),
                new Criterion("/f", b -> b.matchesHeaderField(api.matchesRegex("X-T.*")), request("GET", "/f", null, "X-Trace", "1"), request("GET", "/f", null)),
                new Criterion("/q", b -> b.matchesQuery("q", api.contains("b")).absentQuery("debug"), request("GET", "/q?q=abc", null), request("GET", "/q?q=abc&debug=1", null)),
                new Criterion("/c", b -> b.matchesCookie("s", api.isEqualTo("1")).absentCookie("debug"), request("GET", "/c", null, "Cookie", "s=1"), request("GET", "/c", null, "Cookie", "s=1; debug=1")),
                new Criterion("/auth", b -> b.matchesBasicAuthorization(api.isEqualTo("bob"), api.isEqualTo("pw")).absentHeader("X-Debug"),
                        request("GET", "/auth", null, "Authorization", basic), request("GET", "/auth", null, "Authorization", basic, "X-Debug", "1")),
                new Criterion("/body", b -> b.matchesBody(api.contains("pen")), request("POST", "/body", "a pen"), request("POST", "/body", "a cup")),
                new Criterion("/json", b -> b.matchesBodyPayload(api.equalsToJson("{\"a\":1}")), request("POST", "/json", "{ \"a\": 1 }"), request("POST", "/json", "{\"a\":2}")),
                new Criterion("/path", b -> b.matchesBodyPayload(api.matchesJsonPath("$.flag")).matchesBodyPayload(api.matchesJsonPath("$.name", api.isEqualTo("x"))),
                        request("POST", "/path", "{\"flag\":1,\"name\":\"x\"}"), request("POST", "/path", "{\"name\":\"x\"}")),
                new Criterion("/days", b -> b.matchesBodyPayload(api.matchesJsonPath("$.days", Matchers.equalTo(14))), request("POST", "/days", "{\"days\":14}"), request("POST", "/days", "{\"days\":14.5}")),
                new Criterion("/exactly", b -> b.matchesBodyPayload(api.matchesJsonPath("$.n", api.exactly(3))), request("POST", "/exactly", "{\"n\":3}"), request("POST", "/exactly", "{\"n\":4}")),
                new Criterion("/more", b -> b.matchesBodyPayload(api.matchesJsonPath("$.qty", api.moreThan(2))), request("POST", "/more", "{\"qty\":3}"), request("POST", "/more", "{\"qty\":2}")),
                new Criterion("/moreeq", b -> b.matchesBodyPayload(api.matchesJsonPath("$.qty", api.moreThanOrEqualTo(2))), request("POST", "/moreeq", "{\"qty\":2}"), request("POST", "/moreeq", "{\"qty\":1}")),
                new Criterion("/less", b -> b.matchesBodyPayload(api.matchesJsonPath("$.qty", api.lessThan(2))), request("POST", "/less", "{\"qty\":1}"), request("POST", "/less", "{\"qty\":2}")),
                new Criterion("/lesseq", b -> b.matchesBodyPayload(api.matchesJsonPath("$.qty", api.lessThanOrEqualTo(2))), request("POST", "/lesseq", "{\"qty\":2}"), request("POST", "/lesseq", "{\"qty\":3}")),
                new Criterion("/xpath", b -> b.matchesBodyPayload(api.matchesXPath("/q/@id")), request("POST", "/xpath", "<q id=\"1\"/>"), request("POST", "/xpath", "<q/>")),
                new Criterion("/title", b -> b.matchesBodyPayload(api.matchesXPath("/q/title", api.contains("Sea"))),
                        request("POST", "/title", "<q><title>Sea</title></q>"), request("POST", "/title", "<q><title>Sky</title></q>")),
                new Criterion("/xml", b -> b.matchesBodyPayload(api.equalsToXML("<a>1</a>")), request("POST", "/xml", "<a>1</a>"), request("POST", "/xml", "<a>2</a>")),
                new Criterion("/empty", b -> b.absentBodyPayload(), request("POST", "/empty", ""), request("POST", "/empty", "x")),
                new Criterion("/file", b -> b.matchesHeaderFromFile(requestFile, "X-Tenant").matchesBodyFromFile(requestFile),
                        request("POST", "/file", "{\"order\": 42}", "X-Tenant", "acme"), request("POST", "/file", "{\"order\": 42}", "X-Tenant", "other")));
        // Export is switched on only after the list is built, and the transactions are registered
        // in the loop below.
        exportTo(getClass().getSimpleName());
        for (Criterion c : criteria) {
            // The builder takes its method from the matching request, so /users/{id} refuses POST
            // on method alone; each response body is the path, so the check below can tell which
            // transaction answered.
            c.criterion.apply(api.createRequestBuilder(c.matching[0], URL + c.path))
                    .doReturn(api.createResponseBuilder(202).withHeader("X-From", "dsl").withBody(c.path));
        }
        // No two criteria are identical, so each one must produce its own file.
        assertEquals(criteria.size(), exported().length);

        restart();
        for (File file : exportDir.toFile().listFiles()) {
            // Each exported DSL text is run through invokeWithHttps with a null second argument,
            // and the loop below checks the transactions this rebuilds.
            InvokerFactory.getInstance().invokeWithHttps(Files.readString(file.toPath()), null);
        }
        for (Criterion c : criteria) {
            // The path is passed as the failure message, so a failed assertion names the
            // criterion.
            assertEquals("202 " + c.path, call(c.matching), c.path);
            // For refused requests only the status prefix is checked, because this test does not
            // fix the body of a 404.
            assertTrue(call(c.refused).startsWith("404"), c.path);
        }
    }
}
