package com.ca.codesv.protocols.http.parsers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads the header lines of a raw HTTP message, then the rest as its content.
 */
public class HttpRawMessageWrapper {
    public static final Charset HEADER_CHARSET = StandardCharsets.ISO_8859_1;

    private final BufferedInputStream stream;

    public HttpRawMessageWrapper(BufferedInputStream stream) {
        this.stream = stream;
    }

    /**
     * @return the next line without its CR LF or LF, or null at the end of the stream
     */
    public String nextHeaderLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = stream.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(HEADER_CHARSET);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public byte[] readContent() throws IOException {
        return IOUtils.toByteArray(stream);
    }
}
