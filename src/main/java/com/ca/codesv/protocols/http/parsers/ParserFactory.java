/*
 * Holds one shared, ordered list of payload parsers, plus helpers that read charset and media type
 * from a Content-Type header multimap. getParser and parse both walk the list in registration
 * order (XML, JSON, plain text, raw), so earlier parsers win. The static helpers take the last
 * Content-Type value when several are present.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.HttpConstants;
import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserFactory {

	private static final Logger logger = LoggerFactory.getLogger(ParserFactory.class);

	private static final List<String> SUPPORTED_CONTENT_TYPES = Arrays.asList("text/plain", "text/xml", "application/xml", "application/json");

	private static ParserFactory INSTANCE;
	private List<PayloadParser> registeredParsers = new ArrayList<>();

	private ParserFactory() {
		registeredParsers.add(new XmlParser());
		registeredParsers.add(new JsonParser());
		registeredParsers.add(new PlainTextParser());
		registeredParsers.add(new RawParser());
	}

	/**
	 * Created lazily on the first call; every later call returns the same instance.
	 */
	public static ParserFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ParserFactory();
		}
		return INSTANCE;
	}

	private static String parseCharset(ListMultimap<String, String> meta) {
		List<String> values = meta.get("Content-Type");
		if (values == null || values.isEmpty())
			return null;
		else {
			String contentType = (values.size() > 1) ? values.get(values.size() - 1) : values.get(0);
			if (contentType.contains("charset=")) {
				// The value after the last "charset=" up to the next ";" is returned.
				// "text/xml; charset=UTF-8; format=x" gives "UTF-8".
				return contentType.substring(contentType.lastIndexOf("charset=") + "charset=".length()).split(";")[0].trim();
			} else
				return null;
		}
	}

	public static String getCharset(ListMultimap<String, String> map) {
		String charset = parseCharset(map);
		return charset != null ? charset : HttpConstants.DEFAULT_CHARSET;
	}

	public static String getCharset(ListMultimap<String, String> requestMap, ListMultimap<String, String> responseMap) {
		// Response headers take priority; the request charset is used only when the response has
		// none, and the default only when neither has one.
		String charset = parseCharset(responseMap);
		if (charset == null)
			charset = parseCharset(requestMap);
		return charset != null ? charset : HttpConstants.DEFAULT_CHARSET;

	}

	public static String parseContentType(ListMultimap<String, String> map) {
		List<String> values = map.get("Content-Type");
		if (values == null || values.isEmpty())
			return null;
		else {
			String contentType = (values.size() > 1) ? values.get(values.size() - 1) : values.get(0);
			// The value is cut at the first ";" only when "charset" appears: "text/xml;
			// charset=UTF-8" gives "text/xml", but "text/xml; format=x" is returned whole.
			contentType = contentType.contains("charset")
					? contentType.substring(0, contentType.indexOf(";"))
					: contentType;
			return contentType;
		}
	}

	public static boolean isParsableContent(ListMultimap<String, String> map) {
		return isParsableContent(parseContentType(map));
	}

	public static boolean isParsableContent(String contentType) {
		if (contentType == null) {
			return false;
		}

		// The match is exact apart from case, so "TEXT/XML" matches but "application/soap+xml"
		// does not.
		for (String type : SUPPORTED_CONTENT_TYPES)
			if (contentType.equalsIgnoreCase(type))
				return true;

		return false;
	}

	/**
	 * @return the registeredParsers
	 */
	public List<PayloadParser> getParsers() {
		// The internal list itself is returned, so changes made by callers change what getParser
		// and parse try.
		return registeredParsers;
	}

	/**
	 * get most suitable parser implementation for data type, return null if there is not suitable available
	 * 
	 * @param dataType
	 */
	public PayloadParser getParser(String dataType) {
		for (PayloadParser registeredParser : registeredParsers) {
			if (registeredParser.canHandleData(dataType)) {
				return registeredParser;
			}
		}
		return null;
	}


	/**
	 * Find and hire suitable parser and parse given input data 
	 * 
	 * @param input
	 * @param charset
	 * @throws PayloadParsingException
	 */
	@SuppressWarnings("unchecked")
	public <T> T parse(byte[] input, String charset) throws PayloadParsingException {
		StringBuffer sb = new StringBuffer("No suitable parser was found for data. Executed parsers - ");

		for (PayloadParser registeredParser : registeredParsers) {
			try {
				// The first parser whose getPayload does not throw supplies the result; because
				// the cast is unchecked, a wrong T shows up only where the caller uses the value.
				return (T) registeredParser.getPayload(input, charset);
			} catch (PayloadParsingException e) {
				// Failed parser names are collected, so when every parser fails the message lists
				// each simple class name followed by a comma and a space.
				sb.append(registeredParser.getClass().getSimpleName() + ", ");
			}
		}

		throw new PayloadParsingException(sb.toString());
	}

}
