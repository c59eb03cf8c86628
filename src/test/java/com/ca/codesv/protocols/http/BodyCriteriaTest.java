/*
 * Tests body-based matching on a virtual server: plain-text contains, JSON path and JSON equality,
 * XPath and XML equality, absent body, and criteria read from a request file. It also calls the
 * parser layer directly, checking which payload type ParserFactory picks, the charset taken from
 * Content-Type, and how HttpRequestParser splits a raw HTTP message. Each server test defines
 * transactions through the inherited api, posts with Http.send and compares the "status body"
 * string.
 */
package com.ca.codesv.protocols.http;

import static com.ca.codesv.Http.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.VirtualServerTest;
import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.XmlHttpPayload;
import com.ca.codesv.protocols.http.parsers.HttpRequestParser;
import com.ca.codesv.protocols.http.parsers.ParserFactory;
import com.ca.codesv.protocols.http.parsers.PlainTextParser;
import com.ca.codesv.sdk.Request;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;

class BodyCriteriaTest extends VirtualServerTest {
    private static final String URL = "http://api.example.com/orders";
    private static final String JSON = "application/json";

    /**
     * Sets only Content-Type, which decides how the posted body is parsed.
     */
    private String post(String body, String contentType) throws IOException {
        return send("POST", URL, body, "Content-Type", contentType);
    }

    /**
     * Turns a test resource into a filesystem path for the FromFile criteria.
     */
    private String file(String name) {
        return getClass().getResource("/" + name).getPath();
    }

    @Test
    void bodyCriteriaChooseTheTransaction() throws IOException {
        // Transactions are tried in the order defined, and each request below is built to match
        // exactly one of them.
        api.createRequestBuilder("POST", URL).matchesBody(api.contains("plain"))
                .doReturn(api.createResponseBuilder(200).withBody("text"));
        api.createRequestBuilder("POST", URL).matchesBodyPayload(api.matchesJsonPath("$.id", Matchers.equalTo(7)))
                .doReturn(api.createResponseBuilder(200).withBody("json path value"));
        // matchesJsonPath without a matcher only needs the path to exist: {"id":8,"flag":true}
        // fails $.id == 7 but has $.flag.
        api.createRequestBuilder("POST", URL).matchesBodyPayload(api.matchesJsonPath("$.flag"))
                .doReturn(api.createResponseBuilder(200).withBody("json path"));
        api.createRequestBuilder("POST", URL).matchesBodyPayload(api.equalsToJson("{\"a\":[1,2],\"b\":\"x\"}"))
                .doReturn(api.createResponseBuilder(200).withBody("json equal"));
        api.createRequestBuilder("POST", URL).matchesBodyPayload(api.matchesXPath("/order/item", api.isEqualTo("pen")))
                .doReturn(api.createResponseBuilder(200).withBody("xpath value"));
        api.createRequestBuilder("POST", URL).matchesBodyPayload(api.matchesXPath("/order/rush"))
                .doReturn(api.createResponseBuilder(200).withBody("xpath"));
        api.createRequestBuilder("POST", URL).matchesBodyPayload(api.equalsToXML("<order><id>3</id></order>"))
                .doReturn(api.createResponseBuilder(200).withBody("xml equal"));
        api.createRequestBuilder("POST", URL).absentBodyPayload()
                .doReturn(api.createResponseBuilder(200).withBody("no body"));

        assertEquals("200 text", post("some plain words", "text/plain"));
        // The number 7 is compared with equalTo(7), so the JSON value must parse to the same
        // numeric type.
        assertEquals("200 json path value", post("{\"id\":7}", JSON));
        assertEquals("200 json path", post("{\"id\":8,\"flag\":true}", JSON));
        // Key order and spacing differ from the definition, yet equalsToJson is expected to match,
        // so JSON is compared by structure.
        assertEquals("200 json equal", post("{ \"b\": \"x\", \"a\": [1, 2] }", JSON));
        assertEquals("200 xpath value", post("<order><item>pen</item></order>", "text/xml"));
        assertEquals("200 xpath", post("<order><rush/></order>", "text/xml"));
        // Whitespace between elements does not stop the XML equality match.
        assertEquals("200 xml equal", post("<order>\n  <id>3</id>\n</order>", "text/xml"));
        // No Content-Type and an empty body satisfy absentBodyPayload.
        assertEquals("200 no body", send("POST", URL, ""));
        // {"id":9} fails every criterion, and the 404 text names the failed one, here the JSON
        // equality description.
        String reply = post("{\"id\":9}", JSON);
        assertTrue(reply.startsWith("404") && reply.contains("JSON body equal to"), reply);
    }

    /**
     * A criterion for XML applied to a JSON body, or the reverse, is expected simply not to match,
     * and the server keeps answering later requests.
     */
    @Test
    void bodyOfAnotherKindDoesNotMatchNorBreakTheServer() throws IOException {
        api.createRequestBuilder("POST", URL).matchesBodyPayload(api.equalsToXML("<a/>"))
                .doReturn(api.createResponseBuilder(200).withBody("xml"));
        api.createRequestBuilder("POST", URL).matchesBodyPayload(api.equalsToJson("{\"a\":1}"))
                .doReturn(api.createResponseBuilder(200).withBody("json"));

        // Both body criteria must hold: the text must contain "c" and the XML must equal <c/>.
        api.createRequestBuilder("POST", URL).matchesBody(api.contains("c")).matchesBodyPayload(api.equalsToXML("<c/>"))
                .doReturn(api.createResponseBuilder(200).withBody("c"));

        // The XML transaction is defined first, so it is checked against this JSON body before the
        // JSON one answers.
        assertEquals("200 json", post("{\"a\":1}", JSON));
        // The 404 here is followed by more successful requests, showing that the mismatch left the
        // server working.
        assertTrue(post("{\"b\":1}", JSON).startsWith("404"));
        assertEquals("200 xml", post("<a/>", "text/xml"));
        // <c/> fails the <a/> equality and the JSON equality, so only the combined transaction
        // matches.
        assertEquals("200 c", post("<c/>", "text/xml"));
    }

    @Test
    void headerAndBodyFromFile() throws IOException {
        // Takes the X-Tenant value from the request file; the test passes only if that value is
        // "acme".
        api.createRequestBuilder("POST", URL).matchesHeaderFromFile(file("request.http"), "X-Tenant")
                .doReturn(api.createResponseBuilder(200).withBody("header from file"));
        api.createRequestBuilder("POST", URL).matchesBodyFromFile(file("request.http"))
                .doReturn(api.createResponseBuilder(200).withBody("body from file"));

        // The body "other" does not matter here: the header transaction is defined first and
        // matches on X-Tenant alone.
        assertEquals("200 header from file", send("POST", URL, "other", "X-Tenant", "acme"));
        // With a tenant of "other", only the body taken from the same file can match; the test
        // expects {"order": 42}, so 43 gets a 404.
        assertEquals("200 body from file", send("POST", URL, "{\"order\": 42}", "X-Tenant", "other"));
        assertTrue(send("POST", URL, "{\"order\": 43}", "X-Tenant", "other").startsWith("404"));
    }

    @Test
    void parsersAreTriedInOrderWithTheCharsetOfContentType() throws PayloadParsingException {
        // Parsers are tried in turn: XML-looking bytes give an XmlHttpPayload, "[1]" gives JSON,
        // and anything else falls back to text.
        ParserFactory parsers = ParserFactory.getInstance();
        assertInstanceOf(XmlHttpPayload.class, parsers.parse("<a>1</a>".getBytes(), "UTF-8"));
        assertInstanceOf(JsonHttpPayload.class, parsers.parse("[1]".getBytes(), "UTF-8"));
        // Text is decoded with the given charset, so UTF-16BE bytes read back as "hi".
        TextHttpPayload wide = parsers.parse("hi".getBytes(StandardCharsets.UTF_16BE), "UTF-16BE");
        assertEquals("hi", wide.getText());
        // The bytes 0xff 0xfe are not valid UTF-8, yet the factory still returns a text payload
        // that keeps both raw bytes, while PlainTextParser used alone throws.
        TextHttpPayload raw = parsers.parse(new byte[]{(byte) 0xff, (byte) 0xfe}, "UTF-8");
        assertEquals(2, raw.getPayload().length);
        // A null body gives a text payload with empty text.
        assertEquals("", ((TextHttpPayload) parsers.parse(null, "UTF-8")).getText());
        assertThrows(PayloadParsingException.class, () -> new PlainTextParser().getPayload(new byte[]{(byte) 0xff}, "UTF-8"));

        ListMultimap<String, String> meta = ArrayListMultimap.create();
        // Without a Content-Type header, the charset defaults to UTF-8.
        assertEquals("UTF-8", ParserFactory.getCharset(meta));
        meta.put("Content-Type", "text/plain; charset=ISO-8859-2");
        // The charset parameter is taken from the Content-Type value.
        assertEquals("ISO-8859-2", ParserFactory.getCharset(meta));
    }

    @Test
    void fileParserReadsHeadersAndBody() throws Exception {
        // A raw message with CRLF line ends: a request line with a percent-encoded query, three
        // headers, a blank line and a two-line body.
        String message = "POST /orders?id=1&tag=a%20b HTTP/1.1\r\nHost: x\r\nAccept: a/b, c/d, e/f\r\nX-One: a, b\r\n\r\nline1\r\nline2";
        Request request = new HttpRequestParser().parseMessage(new ByteArrayInputStream(message.getBytes()), null, null);

        assertEquals("POST", request.getOperation());
        // The path attribute excludes the query; the query argument "a%20b" is decoded to "a b".
        assertEquals("/orders", request.getAttributes().get("path").get(0));
        assertEquals("a b", request.getArguments().get("tag").get(0));
        // Accept is split at commas into three values, while X-One keeps "a, b" as a single value,
        // so splitting depends on the header name.
        assertEquals(3, request.getMeta().get("Accept").size());
        assertEquals("a, b", request.getMeta().get("X-One").get(0));
        // The body is everything after the blank line, keeping its inner CRLF.
        assertEquals("line1\r\nline2", new String(request.getBody()));

        // With no blank line after the request line, the remaining text is still taken as the
        // body; trim allows for a trailing line break.
        Request bare = new HttpRequestParser().parseMessage(new ByteArrayInputStream("POST /notes HTTP/1.1\r\nhello".getBytes()), null, null);
        assertEquals("hello", new String(bare.getBody()).trim());
    }
}
