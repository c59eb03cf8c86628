package com.ca.codesv;

import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;

import org.junit.jupiter.api.AfterEach;

/**
 * A test with a virtual server of its own, stopped after each test.
 */
public abstract class VirtualServerTest {
    protected VirtualServer server = new VirtualServer();
    protected ApiWrapper api = new ApiWrapperImpl(server);

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Stops the virtual server and starts a new one: what was defined before is gone.
     */
    protected void restart() {
        server.stop();
        server = new VirtualServer();
        api = new ApiWrapperImpl(server);
    }
}
