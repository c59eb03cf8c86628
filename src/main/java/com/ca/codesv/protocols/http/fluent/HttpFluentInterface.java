/*
 * Static regex string matcher that needs no ApiWrapper; it delegates to
 * GenericMatchers.matchesPattern.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.api.matchers.GenericMatchers;

import org.hamcrest.Matcher;

public interface HttpFluentInterface {
    static Matcher<String> matchesRegex(String regex) {
        return GenericMatchers.matchesPattern(regex);
    }
}
