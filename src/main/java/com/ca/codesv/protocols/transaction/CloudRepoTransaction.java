/*
 * Holds one transaction as a JSON DSL string together with an HTTPS configuration builder.
 * virtualize passes both to InvokerFactory.invokeWithHttps. toString parses the DSL with a shared
 * Gson to print a short summary of method, URL and response.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CloudRepoTransaction implements Transaction {

    private String dsl;

    /**
     * Registers CodeSvTypeFactory so the DSL's own types can be read by toString.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();

    private HttpConnection.HttpsConfigurationBuilder httpsConfig;

    public CloudRepoTransaction(String dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        this.dsl = dsl;
        this.httpsConfig = httpsConfig;
    }

    @Override
    public void virtualize() {
        InvokerFactory.getInstance().invokeWithHttps(dsl, httpsConfig);
    }

    @Override
    public String toString() {
        // Builds a summary of the form "CloudRepoTransaction{GET /x Response: 200 body...}". A
        // body of 25 characters is cut to its first 20, and a body of 5 is kept whole; "..."
        // follows any non-null body either way.
        try {
            CodeSvDsl codeSvDsl = gson.fromJson(dsl, CodeSvDsl.class);

            StringBuilder sb = new StringBuilder("CloudRepoTransaction{");
            sb.append(codeSvDsl.getMethod());
            sb.append(" ");
            sb.append(codeSvDsl.getUrl());
            sb.append(" Response: ");
            if (codeSvDsl.getResponse() != null) {
                sb.append(codeSvDsl.getResponse().getStatus());
                sb.append(" ");
                if (codeSvDsl.getResponse().getBody() != null) {
                    String responseBody = new String(codeSvDsl.getResponse().getBody());
                    if (responseBody.length() > 20) {
                        responseBody = responseBody.substring(0, 20);
                    }
                    sb.append(responseBody);
                    sb.append("...");
                }
            }
            sb.append("}");

            return sb.toString();
        } catch (Exception ex) {
            return dsl;
        }
    }
}
