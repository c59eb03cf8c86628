package com.ca.codesv.api;

/**
 * Starts protocol servers for a virtual service.
 */
public interface VirtualServiceBuilder {
    /**
     * Starts the given protocol server and returns it.
     */
    <P extends ProtocolServer<?, ?>> P forProtocol(P protocol);
}
