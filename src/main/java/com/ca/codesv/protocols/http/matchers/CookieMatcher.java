/*
 * Scans the pairs in order and stops at the first whose name and value both fit.
 */
package com.ca.codesv.protocols.http.matchers;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Matches a Cookie header value (name=value pairs separated by ";") that has the named cookie with a
 * matching value.
 */
public class CookieMatcher extends TypeSafeDiagnosingMatcher<String> {
    private final String name;
    private final Matcher<? super String> valueMatcher;

    public CookieMatcher(String name, Matcher<? super String> valueMatcher) {
        this.name = name;
        this.valueMatcher = valueMatcher;
    }

    @Override
    protected boolean matchesSafely(String header, Description mismatchDescription) {
        // "a=1; b=2" splits into "a=1" and " b=2"; the trim below removes the leading space.
        for (String cookie : header.split(";")) {
            // Limit 2 keeps "=" inside values: "t=x=y" gives name "t" and value "x=y", and a pair
            // without "=" gets the value "".
            String[] nameValue = cookie.trim().split("=", 2);
            // Names compare exactly and case-sensitively. If a name fits but its value does not,
            // the scan goes on, so a later duplicate can still match.
            if (nameValue[0].equals(name) && valueMatcher.matches(nameValue.length > 1 ? nameValue[1] : "")) {
                return true;
            }
        }
        mismatchDescription.appendText("cookies were ").appendValue(header);
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("cookie " + name + " ").appendDescriptionOf(valueMatcher);
    }
}
