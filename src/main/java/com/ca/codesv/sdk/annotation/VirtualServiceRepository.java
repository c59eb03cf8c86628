package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that names the virtual service it provides dsls for.
 *
 * @see TransactionCloudRepository
 * @see TransactionRepository
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface VirtualServiceRepository {
    String DEFAULT_VS_NAME = "";

    /**
     * Has no default, so every use of the annotation must give a service name.
     */
    String serviceName();

}
