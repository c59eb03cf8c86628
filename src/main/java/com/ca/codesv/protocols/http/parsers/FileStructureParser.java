package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.MessageParsingException;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a message from its payload stream and optional metadata property streams.
 */
public interface FileStructureParser<T> {
    T parseMessage(InputStream payloadStream, InputStream metadataStream, InputStream globalMetadataStream) throws MessageParsingException;

    ByteBuffer generateFileData(T message, String charset);
}
