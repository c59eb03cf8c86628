/*
 * Runs transaction code against one shared ApiWrapper. Repository and default methods are found by
 * reflection and run on a new instance of their class. DSL transactions are parsed from JSON and
 * handed to a request builder of the wrapper. setApiWrapper must be called before any invoke,
 * because every path uses the wrapper set last.
 */
package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.transaction.ClassTxnDefinition;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Virtualizes repository transactions through the ApiWrapper created last.
 */
public final class InvokerFactory {
    private static final InvokerFactory INSTANCE = new InvokerFactory();
    /**
     * Gson with the CodeSv type adapters, shared by all DSL parsing.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();

    /**
     * Volatile, so a wrapper set on one thread is seen by invokes on another.
     */
    private volatile ApiWrapper apiWrapper;

    private InvokerFactory() {
    }

    public static InvokerFactory getInstance() {
        return INSTANCE;
    }

    public void setApiWrapper(ApiWrapper apiWrapper) {
        this.apiWrapper = apiWrapper;
    }

    /**
     * Calls the definition's method on a new instance of the class with the ApiWrapper.
     */
    public void invoke(ClassTxnDefinition definition, String className) {
        // The wrapper is the only argument passed, so the definition's method must take exactly
        // one parameter that accepts an ApiWrapper.
        call(className, definition.getMethod().getName(), definition.getMethod().getParameterTypes(), apiWrapper);
    }

    /**
     * Calls the named method of a new instance of the class with the ApiWrapper and the url.
     */
    public void invokeDefault(String className, String method, String url) {
        call(className, method, new Class<?>[]{ApiWrapper.class, String.class}, apiWrapper, url);
    }

    private void call(String className, String method, Class<?>[] parameterTypes, Object... arguments) {
        try {
            // Each call loads the class by name and makes a new instance through its no-argument
            // constructor. getDeclaredMethod finds only methods declared in that class itself, and
            // setAccessible lets private ones run.
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.getDeclaredConstructor().newInstance();
            Method target = clazz.getDeclaredMethod(method, parameterTypes);
            target.setAccessible(true);
            target.invoke(instance, arguments);
        } catch (InvocationTargetException e) {
            // The exception the transaction method threw becomes the cause, instead of its
            // reflective wrapper.
            throw new TransactionException("Transaction method " + method + " of " + className + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new TransactionException("Transaction method " + method + " of " + className + " could not be called", e);
        }
    }

    /**
     * Virtualizes a DSL transaction, over HTTPS when a configuration is given.
     */
    public void invokeWithHttps(String dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        CodeSvDsl codeSvDsl = gson.fromJson(dsl, CodeSvDsl.class);
        // A null HTTPS configuration builds a plain request for the DSL's method and URL.
        AbstractHttpTransactionBuilder builder = httpsConfig == null
                ? apiWrapper.createRequestBuilder(codeSvDsl.getMethod(), codeSvDsl.getUrl())
                : apiWrapper.createRequestBuilder(codeSvDsl.getMethod(), codeSvDsl.getUrl(), httpsConfig);
        builder.doReturnFromRepository(codeSvDsl.getRequestMatcher(), codeSvDsl.getResponse());
    }
}
