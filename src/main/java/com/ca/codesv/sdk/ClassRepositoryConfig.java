/*
 * Repository configuration of type CLASS that holds the given classes.
 */
package com.ca.codesv.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Classes whose @TransactionDefinition methods are the repository.
 */
public class ClassRepositoryConfig implements RepositoryConfig {
    private final List<Class> classes;

    public ClassRepositoryConfig(Class... classes) {
        // Arrays.asList gives a fixed-size view of the varargs array, so the list cannot grow or
        // shrink.
        this.classes = Arrays.asList(classes);
    }

    @Override
    public String getType() {
        return "CLASS";
    }

    public List<Class> getClasses() {
        return classes;
    }
}
