/*
 * Optional HTTPS setup comes first, then doReturn, which registers the transaction and returns the
 * reference used to verify it.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConnection;

public interface HttpTransactionBuilder {
    HttpTransactionBuilder usingHttps(HttpConnection.HttpsConfigurationBuilder configurationBuilder);

    HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder response);
}
