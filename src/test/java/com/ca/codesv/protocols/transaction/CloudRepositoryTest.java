/*
 * Tests cloud repositories against a local CloudRepositoryStub. The stub is started on port 0,
 * read back through getPort, and set up with an API key, a secret and two workspaces with their
 * services. A TxnRepoStore with upload enabled sends the transactions defined after it to the
 * chosen workspace, service and tags. restart() then clears the server, and the transactions are
 * loaded back by name, service and tags through useTransaction, getTransactions and
 * useTransactions. It also covers refused credentials and repositories, and the checks on rules
 * and service names.
 */
package com.ca.codesv.protocols.transaction;

import static com.ca.codesv.Http.get;
import static com.ca.codesv.Http.sendHttps;
import static com.ca.codesv.Http.keystore;
import static com.ca.codesv.Http.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.VirtualServerTest;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.sdk.transaction.Transaction;

import cloud.CloudRepositoryStub;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudRepositoryTest extends VirtualServerTest {
    private CloudRepositoryStub stub;

    @BeforeEach
    void startStub() throws IOException {
        // Started before and stopped after each test, so no uploaded data outlives a test.
        stub = new CloudRepositoryStub(0, "key", "secret", "Team=Orders,Users", "Other=Billing");
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    /**
     * Lists "team" in lower case and "Missing", which the stub does not have; the tests still
     * succeed with this list.
     */
    private CloudRepositoryConfig.ConfigBuilder config(String secret) {
        return new CloudRepositoryConfig.ConfigBuilder().withUri("http://127.0.0.1:" + stub.getPort())
                .withApiKey("key").withApiSecret(secret).withWorkspaces("team", "Other", "Missing");
    }

    private CloudRepositoryConfig uploadTo(String workspace, String service, String... tags) {
        return config("secret").withDslUploadToTransactionRepository(true).withUploadTarget(workspace, service, tags).build();
    }

    private List<Transaction> find(UseTransactionRule.RuleBuilder rule) {
        return TxnRepoStore.getTransactions(config("secret").build(), rule.build());
    }

    @Test
    void uploadsAndExportsTransactionsThenLoadsThemByName(@TempDir Path exportDir) throws IOException {
        // The export directory is set as a system property before the store is built and cleared
        // after the two definitions; exactly one file is expected for each definition.
        System.setProperty("file.dsl.export", exportDir.toString());
        new TxnRepoStore(config("secret").withDslExportAsFile(true).withDslUploadToTransactionRepository(true)
                .withUploadTarget("Team", "Orders", "smoke").build(), this);
        api.createRequestBuilder("GET", "http://orders.example.com/orders/1").doReturn(api.createResponseBuilder(200).withBody("order 1"));
        api.createRequestBuilder("POST", "http://orders.example.com/orders").matchesBody(api.contains("pen"))
                .doReturn(api.createResponseBuilder(201).withBody("created"));
        System.clearProperty("file.dsl.export");
        assertEquals(2, exportDir.toFile().list().length);
        // Clears the server, so the next requests can only succeed through transactions loaded
        // back from the stub.
        restart();

        TxnRepoStore store = new TxnRepoStore(uploadTo("Team", "Orders", "smoke"), this);
        // A transaction name is method, path and status; a lower-case "get" still finds it. The
        // second call limits the search to service Orders.
        store.useTransaction("get /orders/1 200");
        store.useTransaction("POST /orders 201", "Orders");

        assertEquals("200 order 1", get("http://orders.example.com/orders/1"));
        assertEquals("201 created", send("POST", "http://orders.example.com/orders", "a pen"));
        // "a cup" lacks "pen", so the body criterion came back with the loaded transaction.
        assertTrue(send("POST", "http://orders.example.com/orders", "a cup").startsWith("404"));
        // Both uploads carry the tag "smoke".
        assertEquals(2, find(new UseTransactionRule.RuleBuilder("Orders").withTag("smoke")).size());
    }

    @Test
    void rulesPickTransactionsByNameServiceAndTags() throws Exception {
        // Uploads go first to Team/Orders with tags a and b. The setters below move later uploads:
        // /users to Users with tag a, and the HTTPS bills transaction to Other/Billing.
        TxnRepoStore store = new TxnRepoStore(uploadTo("Team", "Orders", "a", "b"), this);
        api.createRequestBuilder("GET", "http://shop.example.com/orders").doReturn(api.createResponseBuilder(200).withBody("orders"));
        store.setServiceForUpload("Users");
        store.setTagsForUpload("a");
        api.createRequestBuilder("GET", "http://shop.example.com/users").doReturn(api.createResponseBuilder(200).withBody("users"));
        store.setWorkspaceForUpload("Other");
        store.setServiceForUpload("Billing");
        api.createRequestBuilder("GET", "https://secure.example.com/bills", keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("bills of this month"));
        restart();

        // Orders holds 1 transaction. Tag a across Orders and Users gives 2, while tags a and b
        // give only the orders one.
        assertEquals(1, find(new UseTransactionRule.RuleBuilder("Orders")).size());
        assertEquals(2, find(new UseTransactionRule.RuleBuilder("Orders", "Users").withTag("a")).size());
        assertEquals(1, find(new UseTransactionRule.RuleBuilder("Orders", "Users").withTag("a", "b")).size());
        assertEquals(0, find(UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction("GET /nothing 200")).size());
        List<Transaction> users = find(UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction("GET /users 200"));
        // toString shows the method, host, status and the start of the body.
        assertEquals("CloudRepoTransaction{GET http://shop.example.com Response: 200 users...}", users.get(0).toString());

        TxnRepoStore.useTransactions(users);
        // Built without upload settings, this store only loads; its workspace list includes Other,
        // so the bills transaction is found.
        TxnRepoStore store2 = new TxnRepoStore(config("secret").build(), this);
        store2.useTransaction("GET /bills 200", keystore("changeit"));
        // "GET /orders 200" is looked for only in service Users, where it does not exist; the test
        // expects no exception and /orders stays at 404.
        store2.useTransaction("GET /orders 200", "Users");

        assertEquals("200 users", get("http://shop.example.com/users"));
        assertEquals("200 bills of this month", sendHttps("GET", "https://secure.example.com/bills", null));
        assertTrue(get("http://shop.example.com/orders").startsWith("404"));
    }

    /**
     * Points at port 1, where the test expects the connection to fail.
     */
    @TransactionCloudRepository(uri = "http://127.0.0.1:1", apiKey = "key", apiSecret = "secret", workspaces = "Team")
    private static class Annotated {
    }

    @Test
    void wrongSecretOrRepositoryIsRefused() {
        // A wrong secret is refused while the store is built, with HTTP 401 in the message.
        TransactionException error = assertThrows(TransactionException.class, () -> new TxnRepoStore(config("wrong").build(), this));
        assertTrue(error.getMessage().contains("HTTP 401"), error.getMessage());
        error = assertThrows(TransactionException.class, () -> new TxnRepoStore(new Annotated()));
        assertTrue(error.getMessage().contains("http://127.0.0.1:1 failed"), error.getMessage());
        // This test class has no repository annotation, so building a store from it throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new TxnRepoStore(this));
    }

    @Test
    void ruleBuilderAndServiceNameChecks() {
        // A cross-service rule must name a transaction, and a service-specific rule needs at least
        // one service.
        assertThrows(IllegalArgumentException.class, () -> UseTransactionRule.RuleBuilder.crossServiceBuilder().build());
        assertThrows(IllegalArgumentException.class, () -> new UseTransactionRule.RuleBuilder(new String[0]));
        UseTransactionRule crossService = UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction("t").build();
        assertFalse(crossService.hasServices());
        // A cross-service rule has no services and reports one empty service name.
        assertEquals(List.of(""), List.copyOf(crossService.getServiceNames()));
        assertTrue(new UseTransactionRule.RuleBuilder("svc").build().hasServices());

        ClassTxnRepository repository = new ClassTxnRepository("x", "Orders");
        // The class repository compares service names ignoring case and accepts the empty name;
        // the cloud repository accepts "Users" though it was built for "Orders".
        assertTrue(repository.checkVirtualServiceName("orders"));
        assertTrue(repository.checkVirtualServiceName(""));
        assertFalse(repository.checkVirtualServiceName("Users"));
        assertTrue(new CloudTxnRepository("Orders").checkVirtualServiceName("Users"));
    }
}
