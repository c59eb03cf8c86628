/*
 * Runtime-retained annotation for other annotation types, stating which kind of transaction
 * repository they describe; REMOTE is the only kind defined.
 */
package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation that describes a transaction repository.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
@Documented
public @interface TransactionRepository {
    RepositoryType repositoryType();

    enum RepositoryType {
        REMOTE
    }
}
