package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

/**
 * One transaction being defined; withResponse registers it.
 */
public interface VirtualTransactionBuilder<R> {
    VirtualTransactionBuilder<R> usingRequestParser(Consumer<Request> parser);

    void withResponse(R response);
}
