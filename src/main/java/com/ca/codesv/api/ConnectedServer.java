package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;

import java.util.List;

import org.hamcrest.Matcher;

/**
 * The virtualized side of one connection: its transactions, default response and received requests.
 */
public interface ConnectedServer<R> {
    VirtualTransactionBuilder<R> virtualizeRequestsMatching(Matcher<Request> requestMatcher);

    /**
     * Response for every request that no transaction matches.
     */
    void withDefaultResponse(R response);

    List<Request> getReceivedRequests();
}
