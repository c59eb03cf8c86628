/*
 * Client of the cloud transaction repository over HttpURLConnection. Each public method builds a
 * path and an optional body and goes through call. call adds Basic credentials, writes the body as
 * JSON with Jackson, retries connection failures up to the count set in TxnRepoStore, and maps the
 * JSON answer to the requested type. Workspaces come from the user answer, transactions from a
 * search request, and an upload posts one transaction.
 */
package com.ca.codesv.protocols.util;

import com.ca.codesv.protocols.transaction.CloudTransaction;
import com.ca.codesv.protocols.transaction.CloudTransactionWrapper;
import com.ca.codesv.protocols.transaction.CloudUserWrapper;
import com.ca.codesv.protocols.transaction.CloudWorkspace;
import com.ca.codesv.protocols.transaction.RuleRequest;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the cloud transaction repository: JSON over HTTP with Basic authorization by API key
 * and secret.
 */
public final class CloudHttpUtils {
    private static final Logger logger = LoggerFactory.getLogger(CloudHttpUtils.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    private CloudHttpUtils() {
    }

    public static List<CloudWorkspace> getCloudWorkspacesInformation(CloudRepositoryConfig config) {
        CloudUserWrapper wrapper = call(config, "GET", "/user", null, CloudUserWrapper.class);
        // An answer without a user gives an empty list instead of null.
        return wrapper.getUser() == null ? Collections.emptyList() : wrapper.getUser().getCloudWorkspaces();
    }

    /**
     * @return the DSLs of the matching transactions joined by commas, without brackets
     */
    public static String getTransactionsFromSingleRepoAndService(CloudRepositoryConfig config, TransactionRule rule,
                                                                 String workspaceId, String serviceId, String dslType) {
        // The search covers one workspace, and a null service id sends an empty service set.
        RuleRequest request = new RuleRequest(rule.getTxnName(), Collections.singleton(workspaceId), rule.getTags(),
                serviceId == null ? Collections.emptySet() : Collections.singleton(serviceId), dslType);
        CloudTransactionWrapper wrapper = call(config, "POST", "/transactions/search", request, CloudTransactionWrapper.class);
        // Wrapping the joined DSLs in brackets gives a JSON array: two transactions {a} and {b}
        // give {a},{b}. An answer without a transaction list gives an empty string.
        return wrapper.getTransactions() == null ? "" : wrapper.getTransactions().stream()
                .map(CloudTransaction::getDsl).collect(Collectors.joining(","));
    }

    public static void uploadTransaction(CloudRepositoryConfig config, String workspaceId, String serviceId, CloudTransaction transaction) {
        // No answer type is given, so the answer is not parsed and null is returned.
        call(config, "POST", "/workspaces/" + workspaceId + "/services/" + serviceId + "/transactions", transaction, null);
    }

    /**
     * Sends the body as JSON and reads the answer as the given type; a failed connection is tried
     * again as often as the store says.
     */
    private static <T> T call(CloudRepositoryConfig config, String method, String path, Object body, Class<T> answerType) {
        // The credentials are the Base64 of key:secret in UTF-8, so key k with secret s becomes
        // azpz.
        String credentials = Base64.getEncoder().encodeToString((config.getApiKey() + ":" + config.getApiSecret()).getBytes(StandardCharsets.UTF_8));
        // attempt counts failed connections, and the loop ends only by returning or throwing.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) new URL(config.getUri() + path).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Authorization", "Basic " + credentials);
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        mapper.writeValue(out, body);
                    }
                }
                // Reading the status sends the request and waits for the answer, so connection
                // failures surface inside this retry block.
                connection.getResponseCode();
            } catch (IOException e) {
                // With a repeat count of 2, attempts 0 and 1 retry and attempt 2 throws, which
                // gives three tries; a count of 0 gives one try. The count is read from the store
                // at each failure.
                if (attempt < TxnRepoStore.getInstance().getRepeatOnConnectionFailCount()) {
                    logger.warn("Connection to the transaction repository failed, trying again: {}", e.toString());
                    continue;
                }
                throw new TransactionException("Connection to the transaction repository " + config.getUri() + " failed", e);
            }
            try {
                // This second read returns the status already fetched. Any status of 300 or more
                // fails without a retry, and the message carries the error body when the server
                // sent one.
                int status = connection.getResponseCode();
                if (status >= 300) {
                    InputStream error = connection.getErrorStream();
                    throw new TransactionException("Transaction repository answered " + method + " " + path + " with HTTP " + status + ": "
                            + (error == null ? "" : IOUtils.toString(error, StandardCharsets.UTF_8)), null);
                }
                try (InputStream in = connection.getInputStream()) {
                    return answerType == null ? null : mapper.readValue(in, answerType);
                }
            } catch (IOException e) {
                // The TransactionException thrown above is unchecked, so this catch handles only
                // failures to read the answer.
                throw new TransactionException("Transaction repository answer to " + method + " " + path + " could not be read", e);
            }
        }
    }
}
