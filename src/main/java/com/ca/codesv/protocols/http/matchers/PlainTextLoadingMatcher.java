/*
 * A Hamcrest matcher over HTTP payloads: it takes the decoded text of a body and hands it to a
 * string matcher. The chained matcher decides the match and supplies the description, and a
 * mismatch reports the whole body text.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Passes the text of the body to the given matcher.
 */
public class PlainTextLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    private final Matcher<String> chainedMatcher;

    public PlainTextLoadingMatcher(Matcher<String> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        // The payload must be a TextHttpPayload, since any other HttpPayload type fails this cast
        // with a ClassCastException.
        String text = ((TextHttpPayload) item).getText();
        if (chainedMatcher.matches(text)) {
            return true;
        }
        mismatchDescription.appendText("body was ").appendValue(text);
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("body ").appendDescriptionOf(chainedMatcher);
    }
}
