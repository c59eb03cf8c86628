package com.ca.codesv.protocols.ssl;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of buffers written by either side. Status records only the side of the most recent write,
 * not the side of each queued buffer.
 */
public class DataChannel {
    private static final Logger logger = LoggerFactory.getLogger(DataChannel.class);
    private final LinkedBlockingQueue<ByteBuffer> data = new LinkedBlockingQueue<>();
    private DataChannel.Status status = DataChannel.Status.NOT_YET;

    public DataChannel() {
    }

    public ByteBuffer poll() {
        return this.data.poll();
    }

    public DataChannel.Status getStatus() {
        return this.status;
    }

    public void writeFromClient(ByteBuffer input) {
        this.write(input, DataChannel.Status.FROM_CLIENT);
    }

    public void writeFromServer(ByteBuffer input) {
        this.write(input, DataChannel.Status.FROM_SERVER);
    }

    private void write(ByteBuffer input, DataChannel.Status status) {
        logger.debug("Adding input {}", status);
        this.data.add(input);
        // Set after the add, so a reader polling an older buffer sees the side of the latest
        // writer.
        this.status = status;
    }

    public static enum Status {
        FROM_CLIENT,
        FROM_SERVER,
        NOT_YET;

        private Status() {
        }
    }
}
