/*
 * Wraps one annotated method definition and its class name as a Transaction; virtualize hands both
 * to the shared InvokerFactory instance. toString shows the method name, and shows an empty name
 * when the definition or its method is null.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;

public class ClassRepoTransaction implements Transaction {

    private ClassTxnDefinition definition;
    private String className;

    public ClassRepoTransaction(ClassTxnDefinition definition, String className) {
        this.definition = definition;
        this.className = className;
    }

    @Override
    public void virtualize() {
        InvokerFactory.getInstance().invoke(definition, className);
    }

    @Override
    public String toString() {
        String methodName = "";
        if (definition != null && definition.getMethod() != null) {
            methodName = definition.getMethod().getName();
        }
        return "ClassRepoTransaction{" +
                " from method: " + methodName +
                ", class: '" + className + '\'' +
                '}';
    }
}
