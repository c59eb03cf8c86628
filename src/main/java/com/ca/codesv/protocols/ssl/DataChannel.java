/*
 * Pairs each queued byte buffer with the side that wrote it, using two queues that write fills
 * together, so the nth buffer and the nth side always belong together. Poll takes one of each and
 * keeps that side for getStatus. SslServer feeds the channel from its client and server writers
 * and drains it from its engine loop, and it holds the channel's monitor around each of those
 * calls.
 */
package com.ca.codesv.protocols.ssl;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of buffers written by either side. Status is the side that wrote the buffer polled last.
 */
public class DataChannel {
    private static final Logger logger = LoggerFactory.getLogger(DataChannel.class);
    private final LinkedBlockingQueue<ByteBuffer> data = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Status> sides = new LinkedBlockingQueue<>();
    /**
     * Starts as NOT_YET, and keeps the last polled side when a poll finds nothing queued.
     */
    private Status status = Status.NOT_YET;

    public ByteBuffer poll() {
        ByteBuffer input = this.data.poll();
        if (input != null) {
            // A side is taken only when a buffer was taken, which keeps the two queues the same
            // length.
            this.status = this.sides.poll();
        }
        return input;
    }

    public Status getStatus() {
        return this.status;
    }

    public void writeFromClient(ByteBuffer input) {
        this.write(input, Status.FROM_CLIENT);
    }

    public void writeFromServer(ByteBuffer input) {
        this.write(input, Status.FROM_SERVER);
    }

    private void write(ByteBuffer input, Status status) {
        logger.debug("Adding input {}", status);
        this.data.add(input);
        this.sides.add(status);
    }

    public enum Status {
        FROM_CLIENT,
        FROM_SERVER,
        NOT_YET
    }
}
