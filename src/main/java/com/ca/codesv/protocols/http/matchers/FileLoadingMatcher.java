/*
 * On every match the file is parsed again with HttpRequestParser, and the same extraction is
 * applied to both the expected and the received request. Without a header name it takes the
 * trimmed UTF-8 body; with one it takes the list of that header's values. The two results are
 * compared with equals, and read or parse failures become a mismatch, not an exception.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.exception.MessageParsingException;
import com.ca.codesv.protocols.http.parsers.HttpRequestParser;
import com.ca.codesv.sdk.Request;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Reads a file holding an HTTP request (request line, headers, blank line, body) and matches the
 * request's header of the given name against the file's, or with no name, its body (surrounding
 * white space ignored).
 */
public class FileLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {
    private final String file;
    private final String headerName;

    public FileLoadingMatcher(String file, String headerName) {
        this.file = file;
        this.headerName = headerName;
    }

    @Override
    protected boolean matchesSafely(Request request, Description mismatchDescription) {
        Request expected;
        try {
            // Parsed on each call, so edits to the file take effect on the next match; null is
            // passed for both extra parser arguments.
            expected = new HttpRequestParser().parseMessage(new FileInputStream(file), null, null);
        } catch (IOException | MessageParsingException e) {
            mismatchDescription.appendText("file " + file + " could not be read: " + e);
            return false;
        }
        // Both sides use the same extraction, so a String is compared with a String and a List
        // with a List.
        Object wanted = headerName == null ? body(expected) : header(expected);
        Object actual = headerName == null ? body(request) : header(request);
        if (wanted.equals(actual)) {
            return true;
        }
        mismatchDescription.appendText("was ").appendValue(actual);
        return false;
    }

    private static String body(Request request) {
        // A null body counts as empty, so a request with no body matches a file whose body is
        // blank.
        return request.getBody() == null ? "" : new String(request.getBody(), StandardCharsets.UTF_8).trim();
    }

    private List<String> header(Request request) {
        // Keys are trimmed and compared ignoring case, and values keep their order. The same
        // values in another order, or a header present on one side only, do not match. A header
        // missing from both sides gives two empty lists, which match.
        return request.getMeta().entries().stream().filter(e -> e.getKey().trim().equalsIgnoreCase(headerName))
                .map(e -> e.getValue()).collect(Collectors.toList());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText((headerName == null ? "body" : "header " + headerName) + " as in file ").appendValue(file);
    }
}
