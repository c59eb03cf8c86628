package com.ca.codesv.api;

/**
 * Server of one protocol; C identifies a connection (host and port), R is the response type.
 */
public interface ProtocolServer<C, R> {
    ConnectedServer<R> withConnection(C connection);

    void start();

    void stop();
}
