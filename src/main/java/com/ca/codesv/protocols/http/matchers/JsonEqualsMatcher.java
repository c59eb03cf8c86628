/*
 * Parses both texts on each match and compares the resulting trees; only JsonHttpPayload bodies
 * are considered.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Compares a JSON body with the expected JSON as trees: formatting and member order do not count.
 */
public class JsonEqualsMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    /**
     * Shared by all instances and used only for reading trees.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String expected;

    public JsonEqualsMatcher(String expected) {
        this.expected = expected;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        // Other payload types, such as XML or plain text, mismatch without any parsing.
        if (!(item instanceof JsonHttpPayload)) {
            mismatchDescription.appendText("body was not JSON");
            return false;
        }
        String actual = ((JsonHttpPayload) item).getText();
        try {
            // The expected text is parsed first, so an invalid expected value throws
            // UncheckedIOException on the first match attempt rather than at construction.
            if (mapper.readTree(expected).equals(mapper.readTree(actual))) {
                return true;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Expected JSON is not valid", e);
        }
        mismatchDescription.appendText("body was ").appendValue(actual);
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("JSON body equal to ").appendValue(expected);
    }
}
