package com.ca.codesv.protocols.http.agent;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Hands each write to the consumer as one buffer of its own; close is the end of input.
 */
public class ConsumableOutputStream extends OutputStream {
    private final OutputStreamConsumer consumer;

    public ConsumableOutputStream(OutputStreamConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        consumer.addInput(ByteBuffer.wrap(Arrays.copyOfRange(b, off, off + len)));
    }

    @Override
    public void close() {
        consumer.addInputEof();
    }
}
