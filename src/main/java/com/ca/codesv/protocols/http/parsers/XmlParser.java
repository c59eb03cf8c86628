/*
 * Accepts bodies whose data type contains xml, decodes them as text in their charset and builds a
 * DOM document from that text. The payload keeps the bytes, the text and the document.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.XmlHttpPayload;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser implements PayloadParser {

    @Override
    public boolean canHandleData(String dataType) {
        return dataType != null && dataType.contains("xml");
    }

    @Override
    public HttpPayload getPayload(byte[] data, String charset) throws PayloadParsingException {
        String text = PlainTextParser.decode(data, charset);
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Reports errors by throwing only, without printing them.
            builder.setErrorHandler(new DefaultHandler());
            // Parsing reads the already decoded text through a StringReader, so an encoding named
            // in the XML declaration does not change how the bytes are read.
            return new XmlHttpPayload(data, text, builder.parse(new InputSource(new StringReader(text))));
        } catch (Exception e) {
            throw new PayloadParsingException("Body is not XML: " + e.getMessage());
        }
    }
}
