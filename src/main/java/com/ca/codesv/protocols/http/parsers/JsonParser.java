/*
 * Accepts a body as JSON when its data type contains json. The body is first decoded as text in
 * its charset and then parsed only to check that it is JSON. The payload keeps both the bytes and
 * the text.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonParser implements PayloadParser {
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean canHandleData(String dataType) {
        return dataType != null && dataType.contains("json");
    }

    @Override
    public HttpPayload getPayload(byte[] data, String charset) throws PayloadParsingException {
        String text = PlainTextParser.decode(data, charset);
        try {
            JsonNode node = mapper.readTree(text);
            // Empty or blank text gives no node instead of an error, either null or a missing node
            // depending on the Jackson version, so both cases are rejected here.
            if (node == null || node.isMissingNode()) {
                throw new PayloadParsingException("Body is not JSON: it is empty");
            }
            return new JsonHttpPayload(data, text);
        } catch (IOException e) {
            throw new PayloadParsingException("Body is not JSON: " + e.getMessage());
        }
    }
}
