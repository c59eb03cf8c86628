/*
 * Builds Hamcrest matchers over a Request; most of them are EntryMatcher instances, which pick one
 * part of the request and the candidate strings in it. With a name, the candidates are that
 * entry's values. Without one, they are the part's entry names, and for the operation there is a
 * single value. A candidate list matches when any single string satisfies the inner matcher, so an
 * empty list never matches. The absent* methods negate such a matcher with an anything() inner
 * matcher, which makes them true exactly when no candidate exists.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.protocols.http.matchers.CookieMatcher;
import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matchers of the parts of a Request: headers (meta), query (arguments) and attributes.
 */
public final class GenericMatchers {

    private GenericMatchers() {
    }

    /**
     * Pattern.matches needs the whole string to match, so "a.c" matches "abc" but not "xabc".
     */
    public static Matcher<String> matchesPattern(String regex) {
        return new PatternMatcher(regex);
    }

    /**
     * Header names are compared ignoring case, so absentHeader("x-client") is false when an
     * X-Client header is present.
     */
    public static Matcher<Request> absentHeader(String name) {
        return Matchers.not(hasMetaEntry(name, Matchers.anything()));
    }

    /**
     * Argument names are compared exactly, unlike header names.
     */
    public static Matcher<Request> absentArgumentEntry(String name) {
        return Matchers.not(hasArgumentEntry(name, Matchers.anything()));
    }

    /**
     * True when no Cookie header value satisfies CookieMatcher for this name, including when the
     * request has no Cookie header at all.
     */
    public static Matcher<Request> absentCookie(String name) {
        return Matchers.not(hasMetaEntry("Cookie", new CookieMatcher(name, Matchers.anything())));
    }

    /**
     * A header of this name (ignoring case) with a value that matches.
     */
    public static Matcher<Request> hasMetaEntry(String name, Matcher<? super String> valueMatcher) {
        return new EntryMatcher("meta", name, valueMatcher);
    }

    /**
     * A header whose name matches.
     */
    public static Matcher<Request> hasMeta(Matcher<? super String> nameMatcher) {
        // With a null name, the candidates are the header names as stored, so nameMatcher sees
        // names rather than values.
        return new EntryMatcher("meta", null, nameMatcher);
    }

    public static Matcher<Request> hasArgumentEntry(String name, Matcher<? super String> valueMatcher) {
        return new EntryMatcher("arguments", name, valueMatcher);
    }

    public static Matcher<Request> hasAttributeEntry(String name, Matcher<? super String> valueMatcher) {
        return new EntryMatcher("attributes", name, valueMatcher);
    }

    public static Matcher<Request> hasOperation(Matcher<? super String> matcher) {
        // The name is null here, but candidates() returns the operation before the name is ever
        // read.
        return new EntryMatcher("operation", null, matcher);
    }

    /**
     * Whole-string regular expression; the expression is kept as text.
     */
    public static class PatternMatcher extends TypeSafeMatcher<String> {
        /**
         * Kept as text, so Pattern.matches compiles the expression again on every match.
         */
        private final String regex;

        public PatternMatcher(String regex) {
            this.regex = regex;
        }

        @Override
        protected boolean matchesSafely(String item) {
            return Pattern.matches(regex, item);
        }

        @Override
        public void describeTo(Description description) {
            description.appendText("a string matching the pattern ").appendValue(regex);
        }
    }

    /**
     * Matches a value of the named entry of one part of the request, or with no name, a name of
     * that part; the operation is a part with one value.
     */
    public static class EntryMatcher extends TypeSafeDiagnosingMatcher<Request> {
        /**
         * Expected to be "operation", "meta" or "arguments"; any other string reads the attributes
         * map.
         */
        private final String part;
        /**
         * Null means match the part's entry names instead of the values under one name.
         */
        private final String name;
        private final Matcher<? super String> matcher;

        public EntryMatcher(String part, String name, Matcher<? super String> matcher) {
            this.part = part;
            this.name = name;
            this.matcher = matcher;
        }

        @Override
        protected boolean matchesSafely(Request request, Description mismatchDescription) {
            // Returns on the first candidate that matches; the mismatch text is only built when
            // none does.
            Collection<String> values = candidates(request);
            for (String value : values) {
                if (matcher.matches(value)) {
                    return true;
                }
            }
            // For example, part "meta" with name "X-Client" and one value "app" gives the mismatch
            // text: meta X-Client was ["app"].
            mismatchDescription.appendText(describePart() + " was ").appendValueList("[", ", ", "]", values);
            return false;
        }

        private Collection<String> candidates(Request request) {
            if (part.equals("operation")) {
                return Collections.singletonList(request.getOperation());
            }
            ListMultimap<String, String> map = part.equals("meta") ? request.getMeta()
                    : part.equals("arguments") ? request.getArguments() : request.getAttributes();
            // The key set holds each name once, however many values that name has.
            if (name == null) {
                return map.keySet();
            }
            // Only headers compare names ignoring case; for example, name "x-client" finds the
            // values stored under "X-Client".
            return map.entries().stream()
                    .filter(e -> part.equals("meta") ? name.equalsIgnoreCase(e.getKey()) : name.equals(e.getKey()))
                    .map(Map.Entry::getValue).collect(Collectors.toList());
        }

        private String describePart() {
            // Gives "method" for the operation, "meta names" for a name match, and "arguments
            // name" for a named argument entry.
            return part.equals("operation") ? "method" : name == null ? part + " names" : part + " " + name;
        }

        @Override
        public void describeTo(Description description) {
            description.appendText(describePart() + " ").appendDescriptionOf(matcher);
        }
    }
}
