/*
 * Hands the decoded text, not the bytes, to the chained matcher and reuses that matcher's
 * descriptions, so failures read in its own words.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Passes the text of a JSON body to the given matcher; any other body does not match.
 */
public class JsonLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    /**
     * Accepts any Object, since it only ever receives the JSON text as a String.
     */
    private final Matcher<? super Object> chainedMatcher;

    public JsonLoadingMatcher(Matcher<? super Object> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        if (!(item instanceof JsonHttpPayload)) {
            mismatchDescription.appendText("body was not JSON");
            return false;
        }
        String json = ((JsonHttpPayload) item).getText();
        if (chainedMatcher.matches(json)) {
            return true;
        }
        chainedMatcher.describeMismatch(json, mismatchDescription);
        return false;
    }

    @Override
    public void describeTo(Description description) {
        // Describes itself only through the chained matcher; the check for a JSON body does not
        // appear in the description.
        description.appendDescriptionOf(chainedMatcher);
    }
}
