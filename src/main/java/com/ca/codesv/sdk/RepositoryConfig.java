package com.ca.codesv.sdk;

/**
 * Where transactions are loaded from; the type is "CLOUD" or "CLASS".
 */
public interface RepositoryConfig {
    String getType();
}
