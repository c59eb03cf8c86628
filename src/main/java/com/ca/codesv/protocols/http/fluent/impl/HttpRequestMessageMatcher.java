/*
 * Hamcrest matcher for an HTTP request. It first runs every request-level matcher; only when all
 * of them pass does it parse the body with ParserFactory, using the charset taken from the request
 * meta, and run the payload matchers. On failure it writes each failing matcher's description and
 * mismatch into the supplied Description. The carried request parser is not used here; it is only
 * exposed so the transaction builder can install it.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.http.parsers.ParserFactory;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestMessageMatcher extends TypeSafeDiagnosingMatcher<Request> implements RequestMessageMatcher {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequestMessageMatcher.class);
    private final Consumer<Request> parser;
    /**
     * Request-level matchers, all evaluated on every call, against the Request itself.
     */
    private List<Matcher> matchers = new ArrayList<>();
    private List<Matcher<HttpPayload>> payloadMatchers = new ArrayList<>();
    /**
     * Filled during one matchesSafely call, which starts by clearing it: a payload matcher that
     * throws leaves it unfinished.
     */
    private List<Matcher> mismatches = new ArrayList<>();

    /**
     * Both lists are copied, so later changes to the caller's lists are not seen by this matcher.
     */
    public HttpRequestMessageMatcher(List<Matcher> matchers, List<Matcher<HttpPayload>> payloadMatchers, Consumer<Request> parser) {
        this.parser = parser;
        this.matchers.addAll(matchers);
        this.payloadMatchers.addAll(payloadMatchers);
    }

    /**
     * There are no request-level conditions, so any request whose body parses and satisfies this
     * one payload matcher matches.
     */
    public HttpRequestMessageMatcher(Matcher<HttpPayload> payloadMatcher) {
        this.parser = null;
        this.payloadMatchers.add(payloadMatcher);
    }

    @Override
    public Consumer<Request> getRequestParser() {
        return parser;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        mismatches.clear();
        // Every matcher runs even after a failure, so all failing conditions are reported
        // together.
        for (Matcher matcher : matchers) {
            if (!matcher.matches(item)) {
                mismatches.add(matcher);
            }
        }
        HttpPayload payload = null;
        try {
            // Parsing is skipped when a request-level matcher failed, so payload stays null only
            // in cases where no payload matcher was evaluated.
            if (!payloadMatchers.isEmpty() && mismatches.isEmpty()) {
                String charset = ParserFactory.getCharset(item.getMeta());
                payload = ParserFactory.getInstance().parse(item.getBody(), charset);
                for (Matcher<HttpPayload> matcher : payloadMatchers) {
                    if (!matcher.matches(payload)) {
                        mismatches.add(matcher);
                    }
                }
            }
        } catch (PayloadParsingException e) {
            logger.error(e.toString());
            // A body that cannot be parsed is logged and counts as a non-match, with nothing added
            // to the mismatch description.
            mismatches.clear();
            return false;
        }

        if (mismatches.isEmpty()) {
            return true;
        } else {
            for (Matcher mismatch : mismatches) {
                mismatchDescription
                        .appendText("\n")
                        .appendDescriptionOf(mismatch)
                        .appendText(" BUT ");
                // Each failing matcher is described against what it was tested on: the parsed
                // payload for payload matchers and the Request for all others.
                mismatch.describeMismatch(payloadMatchers.contains(mismatch) ? payload : item, mismatchDescription);
            }
            mismatches.clear();
            return false;
        }
    }

    @Override
    public void describeTo(Description description) {
        // Only the request-level matchers are described, one per line joined by "AND"; payload
        // matchers are not listed.
        description.appendList("\n", "\nAND ", "", matchers);
    }

    @Override
    public boolean equals(Object o){
        if(o == this){
            return true;
        }
        else if(o == null || this.getClass() != o.getClass()) {
            return false;
        }
        HttpRequestMessageMatcher that = (HttpRequestMessageMatcher) o;
        // Two matchers are equal when the parser and all three lists are equal. Every normal
        // return of matchesSafely leaves mismatches empty.
        return Objects.equals(parser, that.parser)
                && Objects.equals(matchers, that.matchers)
                && Objects.equals(payloadMatchers, that.payloadMatchers)
                && Objects.equals(mismatches, that.mismatches);
    }


    @Override
    public int hashCode() {
        return  Objects.hash(parser, matchers, payloadMatchers, mismatches);
    }


}
