/*
 * Decides whether an HTTP payload's XML equals a fixed XML string. XMLUnit diffs the expected text
 * against the payload bytes with whitespace ignored. Only XmlHttpPayload items are accepted; any
 * other payload type raises an exception instead of counting as a mismatch.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.XmlHttpPayload;

import java.nio.charset.StandardCharsets;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.xmlunit.builder.DiffBuilder;

public class XmlEqualsMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {

	private String expected;	
	private String matcherName = "XmlEqualsMatcher";
	
	
	public XmlEqualsMatcher(String expected) {
		this.expected = expected;
	}

	@Override
	protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
		if (item instanceof XmlHttpPayload) {
			// The raw bytes are always decoded as UTF-8, whatever charset the message declares.
			String test = new String(item.getPayload(), StandardCharsets.UTF_8);
			return !DiffBuilder.compare(expected)
					.withTest(test)
					.ignoreWhitespace()
					.build()
					.hasDifferences();		
		} else {
			throw new IllegalArgumentException("Object for matching of XPath wasn't object of class XmlHttpPayload. It was: " + item.getClass());
		}
	}

	@Override
	public void describeTo(Description description) {
		description.appendText("Actual request xml body is not equal to provided xml document");	
	}

}
