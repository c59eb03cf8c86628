/*
 * Matches a request whose body has no bytes.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class BodyAbsenceMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        // Null and zero-length payloads both count as absent; a null HttpPayload never reaches
        // here, because a TypeSafe matcher rejects null first.
        if (item.getPayload() == null || item.getPayload().length == 0) {
            return true;
        }
        // Reports only the byte count, not the content.
        mismatchDescription.appendText("body had " + item.getPayload().length + " bytes");
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("no body");
    }
}
