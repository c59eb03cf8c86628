/*
 * Adapts a DOM node matcher to HTTP payloads: the payload's parsed Document is handed to the
 * wrapped matcher, which supplies both the match result and all descriptive text.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.XmlHttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Wrapper class for matchers working on DOM nodes. 
 * The DOM document of an XML payload is passed to the given matcher.
 *
 */
public class XmlLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {

	private static final Logger logger = LoggerFactory.getLogger(XmlLoadingMatcher.class);
	
	private Matcher<Node> chainedMatcher;
	private String matcherName;


	public XmlLoadingMatcher(Matcher<Node> chainedMatcher) {
		this.chainedMatcher = chainedMatcher;
		// Class.toString yields text such as "class " followed by the wrapped matcher's fully
		// qualified class name.
		this.matcherName = chainedMatcher.getClass().toString();
	}


	public String getMatcherName() {
		return this.matcherName;
	}

	public Matcher<Node> getChainedMatcher() {
		return chainedMatcher;
	}

	@Override
	protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
		if (item instanceof XmlHttpPayload) {
			Document document = ((XmlHttpPayload) item).getDocument();
			// The wrapped matcher's mismatch text is written before matching, so it is added even
			// when the document does match.
			chainedMatcher.describeMismatch(document, mismatchDescription);
			return chainedMatcher.matches(document);
		} else {
			// Non-XML payloads end matching with an exception rather than a false result.
			throw new IllegalArgumentException("Object for matching of XPath wasn't object of class XmlHttpPayload. It was: " + item.getClass());
		}
	}

	@Override
	public void describeTo(Description description) {		
		chainedMatcher.describeTo(description);
	}

}
