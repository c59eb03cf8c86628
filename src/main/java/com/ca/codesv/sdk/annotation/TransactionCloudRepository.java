package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that holds the location of transaction dsls stored remotely on CA DevTest Cloud
 * for the given workspaces.
 *
 * @see TransactionRepository
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@TransactionRepository(repositoryType = TransactionRepository.RepositoryType.REMOTE)
public @interface TransactionCloudRepository {
    /**
     * Workspaces in which to look for transaction dsls.
     */
    String[] workspaces();

    /**
     * Uri to CA DevTest Cloud workspace.
     */
    String uri();

    /**
     * API Key to CA DevTest Cloud workspace.
     */
    String apiKey();

    /**
     * API Secret to CA DevTest Cloud workspace.
     */
    String apiSecret();

}
