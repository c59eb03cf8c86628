package com.ca.codesv.protocols.http.agent;

import java.nio.ByteBuffer;

/**
 * Receives what is written to a ConsumableOutputStream.
 */
public interface OutputStreamConsumer {
    void addInput(ByteBuffer data);

    void addInputEof();
}
