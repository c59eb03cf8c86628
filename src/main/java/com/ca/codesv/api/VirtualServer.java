package com.ca.codesv.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Start of the library: hand it to ApiWrapperImpl; stop() ends the virtualization.
 */
public class VirtualServer implements VirtualServiceBuilder {
    private final List<ProtocolServer<?, ?>> protocols = new ArrayList<>();

    @Override
    public synchronized <P extends ProtocolServer<?, ?>> P forProtocol(P protocol) {
        protocol.start();
        protocols.add(protocol);
        return protocol;
    }

    public synchronized void stop() {
        protocols.forEach(ProtocolServer::stop);
        protocols.clear();
    }
}
