/*
 * Turns a request into a Request object. parseFirstLine fills the method, the raw path and the
 * decoded query arguments. assembleMessage then copies these, with the inherited metadata and body
 * buffer, into a new Request. generateFirstLine writes a request line back out.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.sdk.Request;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Parses an HTTP request: the method, the path and query of its target (origin or absolute form),
 * its headers and body. One instance parses one message.
 */
public class HttpRequestParser extends AbstractLineHandlingParser<Request> {
    private String method;
    private String path;
    private final ListMultimap<String, String> arguments = ArrayListMultimap.create();

    @Override
    protected void parseFirstLine(String firstLine) {
        // The line is split on single spaces, so parts[1] is the target. URI.create throws
        // IllegalArgumentException when the target is not a valid URI.
        String[] parts = firstLine.split(" ");
        method = parts[0];
        URI target = URI.create(parts[1]);
        path = target.getRawPath() == null || target.getRawPath().isEmpty() ? "/" : target.getRawPath();
        if (target.getRawQuery() != null) {
            for (String pair : target.getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                // Names and values are URL-decoded as UTF-8, so + becomes a space. For example,
                // a=1&b&a=x%20y maps a to 1 and to x y, in that order, and maps b to an empty
                // value.
                arguments.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    @Override
    protected String generateFirstLine(Request message) {
        // Only the stored path is written, without any query, and the version is always HTTP/1.1.
        return message.getOperation() + " " + message.getAttributes().get("path").get(0) + " HTTP/1.1";
    }

    @Override
    protected Request assembleMessage() {
        Request request = new Request();
        request.setOperation(method);
        request.getAttributes().put("path", path);
        request.setArguments(arguments);
        request.setMeta(metadata);
        request.setBody(bodyBuffer.toByteArray());
        return request;
    }

    @Override
    public String getGlobalMetadataFileName() {
        return null;
    }
}
