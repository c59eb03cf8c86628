package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A @TransactionDefinition method of a class repository, found by its name and tags.
 */
public class ClassTxnDefinition implements TxnDefinition {
    private final Method method;

    public ClassTxnDefinition(String name, List<String> tags, Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }
}
