/*
 * Fetches DSL transactions from a cloud repository through CloudHttpUtils.
 * getTransactionsFromRepos joins the per-service responses of one workspace into a single JSON
 * array string. The static getRepositoryTransactions does this for each configured workspace name
 * and wraps every array element as a CloudRepoTransaction. invokeTransactions does it for the
 * stored config and workspace and invokes each element at once. Both paths cast the rule to
 * UseTransactionRule to get its HTTPS settings.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudTxnRepository extends TxnRepository {

    private static final Logger logger = LoggerFactory.getLogger(CloudTxnRepository.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    private CloudRepositoryConfig config;
    private CloudWorkspace workspace;

    /**
     * Leaves config and workspace null, so getTransactionsFromRepos returns "[]" and
     * invokeTransactions invokes nothing.
     */
    public CloudTxnRepository(String virtualServiceName) {
        super(virtualServiceName);
    }

    public CloudTxnRepository(CloudWorkspace workspace, String uri, String apiKey, String secretKey) {
        super("");
        this.config = new CloudRepositoryConfig.ConfigBuilder().withUri(uri).withApiKey(apiKey).withApiSecret(secretKey).build();
        this.workspace = workspace;
    }

    public CloudTxnRepository(CloudWorkspace workspace, CloudRepositoryConfig config) {
        super("");
        this.config = config;
        this.workspace = workspace;
    }

    public static List<Transaction> getRepositoryTransactions(CloudRepositoryConfig config, TransactionRule rule) {
        List<Transaction> transactions = new ArrayList<>();
        try {
            // Workspace details are fetched once and reused for every configured name.
            List<CloudWorkspace> workspaceInformation = CloudHttpUtils.getCloudWorkspacesInformation(config);

            for (String workspaceName : config.getWorkspaces()) {
                // Names are matched ignoring case and the first match wins. Null entries are
                // skipped, and a name with no match is passed over without a log.
                Optional<CloudWorkspace> workspaceToUse = workspaceInformation.stream().filter(w -> {
                    return w != null && w.getName().equalsIgnoreCase(workspaceName);
                }).findFirst();

                if (workspaceToUse.isPresent()) {
                    String unescaped = getTransactionsFromRepos(config, workspaceToUse.get(), rule);
                    JSONArray array = new JSONArray(unescaped);

                    for (int i = 0; i < array.length(); i++) {
                        String transaction = array.getJSONObject(i).toString();
                        // The rule must be a UseTransactionRule; any other kind fails this cast.
                        transactions.add(new CloudRepoTransaction(transaction, ((UseTransactionRule) rule).getHttpsConfig()));
                    }
                }
            }

            return transactions;
        } catch (JSONException e) {
            logger.error("Problem with parsing transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with parsing transactions from the cloud repository, check your cloud repository connection configuration " +
                    "and ensure that there are transaction in cloud repository that match your rule.", e);
        }

    }

    private static String getTransactionsFromRepos(CloudRepositoryConfig config, CloudWorkspace workspace, TransactionRule rule) {
        if (config != null && workspace != null && rule != null) {
            // Only warns: a rule service missing from the workspace is dropped from the filter
            // below and does not stop the fetch.
            for (String serviceName : rule.getServiceNames()) {
                if (workspace.getCloudServices().stream().noneMatch(s -> s.getName().equals(serviceName))) {
                    logger.warn(String.format("Service %s not found", serviceName));
                }
            }

            List<CloudService> ruleServices = null;
            // Without rule services, one fetch with a null service id is made for the whole
            // workspace.
            if (rule.hasServices()) {
                ruleServices = workspace.getCloudServices().stream().filter(s -> rule.getServiceNames().contains(s.getName())).collect(Collectors.toList());
            }

            // For example, services A and B returning a and b give "[a,b,", the trailing comma is
            // cut, and "]" is appended to give "[a,b]".
            StringBuilder transactions = new StringBuilder("[");
            String txnJson;

            if (ruleServices == null) {
                txnJson = CloudHttpUtils.getTransactionsFromSingleRepoAndService(config, rule, workspace.getId(), null, "CODESV_DSL");
                // The single-fetch branch appends no comma, so nothing needs trimming there.
                if (!Strings.isNullOrEmpty(txnJson)) {
                    transactions.append(txnJson);
                }
            } else {
                for (CloudService service : ruleServices) {
                    txnJson = CloudHttpUtils.getTransactionsFromSingleRepoAndService(config, rule, workspace.getId(), service.getId(), "CODESV_DSL");
                    if (!Strings.isNullOrEmpty(txnJson)) {
                        transactions.append(txnJson);
                        transactions.append(",");
                    }
                }

                //to remove last comma
                if (transactions.length() >= 2) {
                    transactions.setLength(transactions.length() - 1);
                }
            }

            // Length one means no service returned text, and the result becomes "[]".
            if (transactions.length() == 1) {
                logger.warn("No transactions found for rule: " + rule);
            }

            transactions.append("]");

            return transactions.toString();
        } else {
            return "[]";
        }
    }

    private String getTransactionsFromRepos(TransactionRule rule) {
        return getTransactionsFromRepos(config, workspace, rule);
    }

    @Override
    public boolean checkVirtualServiceName(String virtualServiceName) {
        return true;
    }

    @Override
    public void invokeTransactions(TransactionRule rule) {
        String unescaped = "";
        try {
            unescaped = getTransactionsFromRepos(rule);
            // A root that is not an array invokes nothing. Jackson's parse errors are IOExceptions
            // and are rethrown with the received text.
            JsonNode array = mapper.readTree(unescaped);
            if (array.isArray()) {
                for (JsonNode objNode : array) {
                    // Each element is written back to JSON text and invoked at once with the
                    // rule's HTTPS settings.
                    InvokerFactory.getInstance().invokeWithHttps(objNode.toString(), ((UseTransactionRule) rule).getHttpsConfig());
                }
            }
        } catch (IOException e) {
            logger.error("Problem with parsing transactions from the cloud repository: not a valid JSON "+ unescaped, e);
            throw new TransactionException("Problem with parsing transactions from the cloud repository: not a valid JSON " + unescaped, e);
        }
    }

    @Override
    public void invokeDefaultInitTransaction(String className, String method, String url) {
        InvokerFactory.getInstance().invokeDefault(className, method, url);
    }

    public CloudRepositoryConfig getConfig() {
        return config;
    }

    public CloudWorkspace getWorkspace() {
        return workspace;
    }
}
