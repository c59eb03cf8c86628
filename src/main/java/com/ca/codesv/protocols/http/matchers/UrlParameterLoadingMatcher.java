/*
 * Matches a request when its first path value fits a template whose braced names each stand for
 * one non-empty path segment, while the rest of the template must match literally.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Matches the path against a template such as /users/{id}: each {name} stands for one path segment.
 */
public class UrlParameterLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {
    private final String pathTemplate;

    public UrlParameterLoadingMatcher(String pathTemplate) {
        this.pathTemplate = pathTemplate;
    }

    @Override
    protected boolean matchesSafely(Request request, Description mismatchDescription) {
        // Literal pieces are quoted and joined by a one-segment wildcard. /users/{id} splits into
        // "/users/" and "", where -1 keeps the trailing empty piece, so the pattern accepts
        // /users/42 but not /users/ or /users/42/x, because Pattern.matches needs the whole path.
        String regex = Arrays.stream(pathTemplate.split("\\{[a-zA-Z0-9_\\-]*\\}", -1))
                .map(Pattern::quote).collect(Collectors.joining("[^/]+"));
        List<String> paths = request.getAttributes().get("path");
        if (!paths.isEmpty() && Pattern.matches(regex, paths.get(0))) {
            return true;
        }
        mismatchDescription.appendText("path was ").appendValue(paths);
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("path like ").appendValue(pathTemplate);
    }
}
