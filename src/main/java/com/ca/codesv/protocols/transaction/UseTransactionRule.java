/*
 * Immutable-once-built criteria for choosing transactions: a transaction name, tags, service names
 * and optional HTTPS settings, created only through RuleBuilder. A service-specific builder needs
 * at least one service name. The cross-service builder leaves the set empty, and build then
 * inserts "" as a wildcard, so that rule must carry a transaction name.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Rule used to locate correct transaction to use
 * Correct way to build rule is to use RuleBuilder inner-class
 */
public class UseTransactionRule implements TransactionRule {

    private String transactionName;
    private Set<String> tags;
    private Set<String> serviceNames;
    private HttpConnection.HttpsConfigurationBuilder httpsConfig;

    private UseTransactionRule() {
    }

    @Override
    public Set<String> getServiceNames() {
        return serviceNames;
    }

    @Override
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public String getTxnName() {
        return transactionName;
    }

    @Override
    public String getDslType() {
        // The DSL type is fixed for every rule and cannot be set through the builder.
        return "CODESV_DSL";
    }

    /**
     * True only when at least one name is non-null and non-empty; the cross-service set {""} gives
     * false.
     */
    @Override
    public boolean hasServices() {
        if (serviceNames != null && !serviceNames.isEmpty()) {
            for (String serviceName : serviceNames) {
                if (!Strings.isNullOrEmpty(serviceName)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public HttpConnection.HttpsConfigurationBuilder getHttpsConfig() {
        return httpsConfig;
    }

    public static class RuleBuilder {
        private Set<String> serviceNames = new HashSet<>();
        private String transactionName;
        private Set<String> tags = new HashSet<>();
        private HttpConnection.HttpsConfigurationBuilder httpsConfig;

        /**
         * Passing no arguments throws, but null or empty elements are accepted and kept, so new
         * RuleBuilder("") behaves like a cross-service builder.
         */
        public RuleBuilder(String... serviceNames) {
            if (serviceNames == null || serviceNames.length == 0) {
                throw new IllegalArgumentException("Service name cannot be empty.");
            }
            this.serviceNames = new HashSet<>(Arrays.asList(serviceNames));
        }

        /**
         * The no-name path behind crossServiceBuilder; it keeps the empty initial set, which build
         * fills with "".
         */
        protected RuleBuilder() {
        }

        public static RuleBuilder crossServiceBuilder() {
            return new RuleBuilder();
        }

        public RuleBuilder forTransaction(String transactionName) {
            this.transactionName = transactionName;
            return this;
        }

        /**
         * Tags accumulate across calls and duplicates collapse in the set.
         */
        public RuleBuilder withTag(String... tagName) {
            tags.addAll(Arrays.asList(tagName));
            return this;
        }

        public RuleBuilder withHttps(HttpConnection.HttpsConfigurationBuilder httpsConfig) {
            this.httpsConfig = httpsConfig;
            return this;
        }

        /**
         * The built rule holds this builder's own set objects, so calling withTag on the same
         * builder afterwards also changes rules already built.
         */
        public UseTransactionRule build() {
            UseTransactionRule rule = new UseTransactionRule();
            if (serviceNames == null || serviceNames.isEmpty()) {
                serviceNames.add("");
            }
            rule.serviceNames = serviceNames;
            rule.transactionName = transactionName;
            rule.tags = tags;
            rule.httpsConfig = httpsConfig;
            // A rule whose only service name is the "" wildcard must name a transaction; for
            // example, crossServiceBuilder().build() throws.
            if (serviceNames == null || serviceNames.isEmpty() ||
                    (serviceNames.size() == 1 && serviceNames.contains(""))
            ) {
                if (Strings.isNullOrEmpty(transactionName)) {
                    throw new IllegalArgumentException("Rule is empty, Service or Transaction name should be specified.");
                }
            }
            return rule;
        }

    }

    /**
     * httpsConfig is left out of this text.
     */
    @Override
    public String toString() {
        return "Rule {" +
                "transaction name: " + transactionName +
                ", tags: " + tags +
                ", service names: " + serviceNames +
                '}';
    }
}
