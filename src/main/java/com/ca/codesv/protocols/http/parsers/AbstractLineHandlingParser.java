/*
 * Turns a raw HTTP-style message stream into a message of type T. The first line goes to the
 * subclass, later lines become header metadata or body, and the remaining stream bytes are
 * appended to the body. Up to two properties streams then add to the same metadata, and
 * assembleMessage builds the result from bodyBuffer and metadata. The flag and previous-line
 * fields carry state between handleLine calls, so lines must arrive in stream order.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.MessageParsingException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract parser of messages based on checking each message line for HTTP header properties. After the first empty line or body line is found, rest of the message is written into
 * body output stream. Abstract method parseFirstLine is called for the first message line.
 *
 */
public abstract class AbstractLineHandlingParser<T> implements FileStructureParser<T> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractLineHandlingParser.class);

	/**
	 * Filled during parseMessage and read by subclasses in assembleMessage; nothing in this class
	 * clears either field.
	 */
	protected ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
	protected ListMultimap<String, String> metadata = ArrayListMultimap.create();

	private boolean headerAlreadyParsed = false;
	private boolean bodyBeingParsed = false;
	private String previousLine = null;
	private String lastAddedMetadata = null;

	protected abstract void parseFirstLine(String firstLine);
	protected abstract String generateFirstLine(T message);
	protected abstract T assembleMessage();
	public abstract String getGlobalMetadataFileName();

	/**
	 * Process of parsing via streams
	 */
	@Override
	public T parseMessage(InputStream payloadStream, InputStream metadataStream, InputStream globalMetadataStream) throws MessageParsingException {

		BufferedInputStream bufferedStream = null;

		try {

			bufferedStream = new BufferedInputStream(payloadStream);
			HttpRawMessageWrapper messageWrapper = new HttpRawMessageWrapper(bufferedStream);
			String lineContent;
			for(int i=0; !headerAlreadyParsed && (lineContent = messageWrapper.nextHeaderLine())!=null; i++) {
				if(i == 0)
					parseFirstLine(lineContent);
				else
					handleLine(lineContent);
			}
			// Any body line already found by handleLine is in bodyBuffer, so the remaining content
			// lands after it.
			bodyBuffer.write(messageWrapper.readContent());
			// Message properties are loaded before global ones; as the multimap appends, a key
			// present in both lists the message value first.
			loadProperties(metadataStream);
			loadProperties(globalMetadataStream);

			return assembleMessage();

		} catch (IOException e) {
			throw new MessageParsingException("Attempted to parse Request / Response stream, but there was an error reading it.", e);
		} catch (NullPointerException e) {
			throw new MessageParsingException("Attempted to parse Request / Response stream, but there was an error reading it.", e);
		} finally {
			// Closing the buffered stream also closes payloadStream.
			IOUtils.closeQuietly(bufferedStream);
		}

	}

	/**
	 * Header lines are not generated; always returns null.
	 */
	@Override
	public ByteBuffer generateFileData(T responseInfo, String charset) {
		generateFirstLine(responseInfo);
		return null;

	}

	private void loadProperties(InputStream metadataStream) throws IOException {
		if (metadataStream != null) {
			propertiesToMeta(metadataStream);
			logger.info("Metadata loaded and parsed from properties.");
		}
	}

	private void propertiesToMeta(InputStream metadataStream) throws IOException {
		Properties properties = new Properties();
		try {
			properties.load(metadataStream);
			for (String property : properties.stringPropertyNames()) {
				metadata.put(property, properties.getProperty(property));
			}
		} finally {
			// The properties stream is closed here even if loading fails, so callers must not
			// reuse it.
			IOUtils.closeQuietly(metadataStream);
		}
	}



	private void handleLine(String lineContent) throws IOException {

		if (!headerAlreadyParsed) {
			if (isNotEmpty(lineContent)) {
				// A line with a colon is a header unless it starts with "<" or "{", which marks a
				// body line such as XML or JSON.
				if (isNewEntryLine(lineContent) && !isBodyLine(lineContent)) {
					parseHeaderEntry(lineContent);
				} else if (isContinuationOfEntry(lineContent)) {
					addToLastHeader(lineContent);
				} else if (isBodyLine(lineContent)) {
					bodyBuffer.write((lineContent + System.getProperty("line.separator")).getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
					headerAlreadyParsed = true;
				} else {
					logger.warn("Processed line was not evaluated as new header, continuation line nor body line - " + lineContent);
				}
			} else {
				headerAlreadyParsed = true;
			}
		} else {
			// Once the header is done, empty lines are dropped until the first non-empty one;
			// after that every line, empty or not, goes to the body.
			if (!isNotEmpty(lineContent) && !bodyBeingParsed) {
				return;
			}
			bodyBeingParsed = true;
			bodyBuffer.write((lineContent + System.getProperty("line.separator")).getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
		}

		previousLine = lineContent;
	}

	private void addToLastHeader(String lineContent) {
		String[] split = lineContent.split(",");
		for (String each : split) {
			// metadata.get returns a live list view, so adding to it stores the value; split drops
			// trailing empties, so "a," adds only "a".
			metadata.get(lastAddedMetadata).add(each.trim());
		}
	}

	private boolean isContinuationOfEntry(String lineContent) {
		return !lineContent.contains(":") && previousLine != null && previousLine.endsWith(",") && (lineContent.contains("/") || lineContent.contains(";") || lineContent.contains("="));
	}

	private void parseHeaderEntry(String lineContent) {
		int keyEndIndex = lineContent.indexOf(":");
		if (keyEndIndex != -1) {
			String metaName = lineContent.substring(0, keyEndIndex);
			String valueString = lineContent.substring(keyEndIndex + 1, lineContent.length());
			// indexOf equals lastIndexOf when the line has zero or one comma: "Accept: a, b" is
			// stored as the single value "a, b", while "Accept: a, b, c" or "Accept: a," is split
			// into trimmed parts.
			if (!lineContent.endsWith(",") && lineContent.indexOf(",") == lineContent.lastIndexOf(",")) {
				metadata.put(metaName, valueString.trim());
			} else {
				// multiple values for one header line (separated by comma)
				String[] values = valueString.split(",");
				for (String value : values) {
					metadata.put(metaName, value.trim());
				}
			}
			// Remembered so a following continuation line can be appended to this header.
			lastAddedMetadata = lineContent.substring(0, keyEndIndex).trim();
		} else {
			// header property without value
			metadata.put(lineContent, null);
			if (logger.isDebugEnabled()) {
				logger.debug("Response file contains header property without value : " + lineContent);
			}
			lastAddedMetadata = lineContent;
		}

	}

	private boolean isNewEntryLine(String lineContent) {
		return lineContent.contains(":");
	}

	private boolean isNotEmpty(String lineContent) {
		return lineContent != null && lineContent.length() > 0;
	}

	private boolean isBodyLine(String line) {
		return line.startsWith("<") || line.startsWith("{") || !line.contains(":");
	}

}
