/*
 * Tests class repositories. Methods annotated with @TransactionDefinition on Repository are found
 * through ClassRepositoryConfig and picked by a UseTransactionRule by name, ignoring case, and by
 * tags. TxnRepoStore.getTransactions lists the picked definitions, and
 * TxnRepoStore.useTransactions or ClassTxnRepository.invokeTransactions runs them so each one
 * defines its transaction on the virtual server. A class that cannot be loaded is expected to be
 * refused when transactions are invoked.
 */
package com.ca.codesv.protocols.transaction;

import static com.ca.codesv.Http.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.VirtualServerTest;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.transaction.Transaction;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClassRepositoryTest extends VirtualServerTest {
    private static final String HOST = "http://repo.example.com";

    /**
     * A class repository: each definition virtualizes one path.
     */
    public static class Repository {
        /**
         * Each definition answers GET of its path with the path as the body, so a reply shows
         * which definition ran.
         */
        private static void define(ApiWrapper api, String path) {
            api.createRequestBuilder("GET", HOST + path).doReturn(api.createResponseBuilder(200).withBody(path));
        }

        @TransactionDefinition(name = "Orders", tags = {"shop", "fast"})
        public void orders(ApiWrapper api) {
            define(api, "/orders");
        }

        @TransactionDefinition(name = "Users", tags = {"shop"})
        public void users(ApiWrapper api) {
            define(api, "/users");
        }

        @TransactionDefinition(name = "Health", tags = {"fast"})
        public void health(ApiWrapper api) {
            define(api, "/health");
        }
    }

    private List<Transaction> find(UseTransactionRule.RuleBuilder rule) {
        return TxnRepoStore.getTransactions(new ClassRepositoryConfig(Repository.class), rule.build());
    }

    @Test
    void virtualizesDefinitionsPickedByRule() throws IOException {
        // The rule names "orders" in lower case and picks the definition named Orders; /users was
        // never defined, so it gets a 404.
        TxnRepoStore.useTransactions(find(UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction("orders")));

        assertEquals("200 /orders", get(HOST + "/orders"));
        assertTrue(get(HOST + "/users").startsWith("404"));
    }

    @Test
    void rulesPickByNameAndTags() throws IOException {
        // Tag "shop" picks Orders and Users (2). Tags "shop" and "fast" together leave only
        // Orders, so every tag must be present. Name "health" with tag "shop" gives 0, so name and
        // tags must both hold. A rule with no filter picks all 3.
        assertEquals(2, find(new UseTransactionRule.RuleBuilder("svc").withTag("shop")).size());
        assertEquals(1, find(new UseTransactionRule.RuleBuilder("svc").withTag("shop", "fast")).size());
        assertEquals(0, find(new UseTransactionRule.RuleBuilder("svc").forTransaction("health").withTag("shop")).size());
        assertEquals(3, find(new UseTransactionRule.RuleBuilder("svc")).size());
        Transaction health = find(new UseTransactionRule.RuleBuilder("svc").forTransaction("HEALTH")).get(0);
        // toString names the method and the repository class.
        assertEquals("ClassRepoTransaction{ from method: health, class: '" + Repository.class.getName() + "'}", health.toString());

        // Tag "fast" picks Health and Orders, so only Users stays at 404.
        new ClassTxnRepository(Repository.class.getName(), "svc")
                .invokeTransactions(new UseTransactionRule.RuleBuilder("svc").withTag("fast").build());
        assertEquals("200 /health", get(HOST + "/health"));
        assertEquals("200 /orders", get(HOST + "/orders"));
        assertTrue(get(HOST + "/users").startsWith("404"));
    }

    @Test
    void classThatCannotBeLoadedIsRefused() {
        // Constructing with a class name that does not exist succeeds; the TransactionException
        // comes only when transactions are invoked.
        ClassTxnRepository missing = new ClassTxnRepository("com.example.Missing", "svc");
        assertThrows(TransactionException.class, () -> missing.invokeTransactions(new UseTransactionRule.RuleBuilder("svc").build()));
    }
}
