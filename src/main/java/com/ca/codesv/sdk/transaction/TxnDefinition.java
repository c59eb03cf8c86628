package com.ca.codesv.sdk.transaction;

import java.util.List;

/**
 * A transaction definition found in a repository.
 */
public interface TxnDefinition {
    String getName();

    List<String> getTags();
}
