/*
 * Checks the scheme prefix, decodes the rest from Base64 as UTF-8 and splits it at the first colon
 * into user and password. It then applies both matchers. Every failure is reported through the
 * mismatch description rather than thrown.
 */
package com.ca.codesv.protocols.http.matchers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Matches an Authorization header value of the Basic scheme by its user name and password.
 */
public class BasicAuthMatcher extends TypeSafeDiagnosingMatcher<String> {
    private final Matcher<String> usernameMatcher;
    private final Matcher<String> passwordMatcher;

    public BasicAuthMatcher(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher) {
        this.usernameMatcher = usernameMatcher;
        this.passwordMatcher = passwordMatcher;
    }

    @Override
    protected boolean matchesSafely(String header, Description mismatchDescription) {
        // The prefix check ignores case, so "basic " also passes, but the trailing space is
        // required.
        if (!header.regionMatches(true, 0, "Basic ", 0, 6)) {
            mismatchDescription.appendText("authorization was not Basic: ").appendValue(header);
            return false;
        }
        String[] credentials;
        try {
            // Split limit 2 keeps colons inside the password: decoded "a:b:c" gives user "a" and
            // password "b:c".
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            mismatchDescription.appendText("credentials were not Base64: ").appendValue(header);
            return false;
        }
        // Decoded text without a colon gets an empty password instead of failing.
        String password = credentials.length > 1 ? credentials[1] : "";
        if (usernameMatcher.matches(credentials[0]) && passwordMatcher.matches(password)) {
            return true;
        }
        // Only the user name goes into the mismatch text, never the password.
        mismatchDescription.appendText("user was ").appendValue(credentials[0]);
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("basic authorization with user ").appendDescriptionOf(usernameMatcher)
                .appendText(" and password ").appendDescriptionOf(passwordMatcher);
    }
}
