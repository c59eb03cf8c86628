/*
 * Static request matchers for the HTTP method and path.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Request;

import org.hamcrest.Matcher;

public final class HttpMatchers {

    private HttpMatchers() {
    }

    public static Matcher<Request> method(Matcher<String> matcher) {
        // The method is matched as the request's operation.
        return GenericMatchers.hasOperation(matcher);
    }

    public static Matcher<Request> path(Matcher<String> matcher) {
        // The path is read from the request attribute named "path".
        return GenericMatchers.hasAttributeEntry("path", matcher);
    }
}
