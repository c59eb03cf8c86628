/*
 * Finds methods annotated with TransactionDefinition in named classes and keeps those matching a
 * TransactionRule by name and tags. The static getRepositoryTransactions wraps each match from the
 * config's classes as a ClassRepoTransaction for later use. invokeTransactions instead invokes
 * each match from the stored class at once through InvokerFactory. Both paths load the class by
 * name in findTransactionsByRule, and a missing class becomes a TransactionException.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassTxnRepository extends TxnRepository {

    private static final Logger logger = LoggerFactory.getLogger(ClassTxnRepository.class);
    /**
     * class name used to extract transactions from it.
     */
    private String className;

    /**
     * @param name             class name used to extract transactions
     * @param virtualServiceName virtual service name
     */
    public ClassTxnRepository(String name, String virtualServiceName) {
        super(virtualServiceName);
        this.className = name;
    }

    public static List<Transaction> getRepositoryTransactions(ClassRepositoryConfig config, TransactionRule rule) {
        List<Transaction> transactions = new ArrayList<>();
        try {
            // Each class is reduced to its name and loaded again with Class.forName inside
            // findTransactionsByRule.
            for (Class clazz : config.getClasses()) {
                List<TxnDefinition> txnDefinitions = findTransactionsByRule(rule, clazz.getName());
                for (TxnDefinition txnDefinition : txnDefinitions) {
                    // The cast holds because findTransactionsByRule creates only
                    // ClassTxnDefinition objects.
                    transactions.add(new ClassRepoTransaction((ClassTxnDefinition) txnDefinition, clazz.getName()));
                }
            }
            return transactions;
        } catch (JSONException e) {
            logger.error("Problem with parsing transactions from the class repository {}", e);
            throw new TransactionException("Problem with parsing transactions from the class repository", e);
        }
    }

    private static List<TxnDefinition> findTransactionsByRule(TransactionRule rule, String className) {
        List<TxnDefinition> foundTransactions = new ArrayList<>();
        try {
            Class clazz = Class.forName(className);
            // getDeclaredMethods covers the class's own methods of any visibility, not inherited
            // ones, in no fixed order.
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(TransactionDefinition.class)) {
                    TransactionDefinition transactionDefinition = method.getAnnotation(TransactionDefinition.class);
                    // A null rule name matches any transaction name, and other names are compared
                    // ignoring case. A rule with null tags matches no method, while an empty tag
                    // list passes every method. For example, rule tags [a] match method tags [a,
                    // b] but not [b].
                    List<String> tags = Arrays.asList(transactionDefinition.tags());
                    /** If rule does not contain given transaction name skip it */
                    if ((rule.getTxnName() == null || transactionDefinition.name().equalsIgnoreCase(rule.getTxnName()))
                            /** If method doesn't contain all tags from rule skip it*/
                            && (tags != null && rule.getTags() != null
                            && tags.containsAll(rule.getTags()))
                    )
                    {
                        logger.debug("Registering transaction {} from class {} and method {}", rule.getTxnName(), className, method.getName());
                        foundTransactions.add(new ClassTxnDefinition(transactionDefinition.name(), tags, method));
                    }
                }
            }
            return foundTransactions;
        } catch ( ClassNotFoundException e) {
            // TransactionException needs no throws clause here, so callers get an unchecked
            // exception naming the rule's transaction.
            throw new TransactionException("Unable to register transaction " + rule.getTxnName() + " from class", e);
        }
    }

    @Override
    public void invokeTransactions(TransactionRule rule) {
        // Each match is invoked immediately, in the order getDeclaredMethods returned it.
        for (TxnDefinition definition : findTransactionsByRule(rule, className)) {
            InvokerFactory.getInstance().invoke((ClassTxnDefinition) definition, className);
        }
    }

    @Override
    public void invokeDefaultInitTransaction(String className, String method, String url) {
        // Always throws, because this repository has no default init transaction.
        throw new UnsupportedOperationException();
    }

}
