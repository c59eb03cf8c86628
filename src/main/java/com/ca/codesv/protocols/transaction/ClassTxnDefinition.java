package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A @TransactionDefinition method of a class repository.
 */
public class ClassTxnDefinition implements TxnDefinition {
    private final String name;
    private final List<String> tags;
    private final Method method;

    public ClassTxnDefinition(String name, List<String> tags, Method method) {
        this.name = name;
        this.tags = tags;
        this.method = method;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    public Method getMethod() {
        return method;
    }
}
