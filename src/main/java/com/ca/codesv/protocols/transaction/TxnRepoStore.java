/*
 * Keeps the repositories a test reads transactions from, together with the settings for exporting
 * and uploading generated DSL. A CLOUD configuration passed to a public constructor fetches the
 * cloud workspace list, keeps one CloudTxnRepository per configured workspace name found there,
 * and makes the new store the static instance that getInstance returns. The useTransaction
 * overloads build a UseTransactionRule, and applyUseTransactionRule sends it to every repository
 * whose virtual service name matches one of the rule's names. exportDsl writes DSL files under a
 * resolved directory. The flag getters first check the call stack so that export and upload stop
 * once calls no longer come from the configured test class.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.RepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.RepositoryStore;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the repositories (workspaces) a test draws transactions from, plus the DSL export and
 * upload settings. A store made by a public constructor becomes the one getInstance returns.
 */
public class TxnRepoStore implements RepositoryStore {

    private static Logger logger = LoggerFactory.getLogger(TxnRepoStore.class);

    /**
     * Last store made by a public constructor, or an empty one created lazily by getInstance; each
     * new construction replaces it.
     */
    private static TxnRepoStore instance;

    /**
     * Repositories filled by the CLOUD constructor in the order the configured workspace names are
     * listed.
     */
    private List<Repository> workspaces = new ArrayList<>();

    private boolean enableExportToFile = false;
    private boolean enableUploadToBlazeSv = false;
    private String exportDir;
    private String workspaceForUpload;
    private String testClassName;
    private String serviceForUpload;
    private String[] tagsForUpload;
    /**
     * Retry count kept only for callers through its getter and setter; it defaults to 0 and is not
     * reset by clear.
     */
    private int repeatOnConnectionFail;


    /**
     *
     * Singleton private constructor
     */
    private TxnRepoStore() {
    }

    public TxnRepoStore(CloudRepositoryConfig config, Object testInstance) {
        // This runs before the type checks, so a construction that throws still leaves this
        // half-built store as the instance.
        instance = this;
        if (config.getType() == null) {
            throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
        }
        // Any other non-null type adds no workspaces, but the store still becomes the instance
        // with default settings.
        if (config.getType().equals("CLOUD")) {
            // Wipes settings that may remain on this object before the config values are copied
            // in.
            clear();
            if (testInstance != null) {
                setTestClassName(testInstance.getClass().getSimpleName());
            }
            setEnableExportToFile(config.isEnableDslExportAsFile());
            setEnableUploadToTransactionRepository(config.isEnableDslUploadToTransactionRepository());
            setServiceForUpload(config.getServiceForUpload());
            setWorkspaceForUpload(config.getWorkspaceForUpload());
            setTagsForUpload(config.getTagsForUpload());
            // Retrieve workspaces
            List<CloudWorkspace> workspaceInformation = CloudHttpUtils.getCloudWorkspacesInformation(config);
            for (String workspaceName : config.getWorkspaces()) {
                // Matching ignores case and takes the first match, so for names "Orders" and
                // "orders" both resolve to the same workspace; a name with no match is skipped
                // without error.
                Optional<CloudWorkspace> workspaceToUse = workspaceInformation.stream().filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst();
                if (workspaceToUse.isPresent()) {
                    workspaces.add(new CloudTxnRepository(workspaceToUse.get(), config));
                }
            }
        }
    }

    /**
     * Store configured by the @TransactionCloudRepository annotation of the test instance's class.
     */
    public TxnRepoStore(Object testInstance) {
        // Throws IllegalArgumentException through configOf when the test class has no
        // @TransactionCloudRepository annotation.
        this(configOf(testInstance.getClass().getAnnotation(TransactionCloudRepository.class)), testInstance);
    }

    /**
     * Copies only the annotation's uri, API key, secret and workspaces into the builder, so the
     * export and upload settings come from the builder's own defaults.
     */
    private static CloudRepositoryConfig configOf(TransactionCloudRepository repository) {
        if (repository == null) {
            throw new IllegalArgumentException("Test class is not annotated with @TransactionCloudRepository.");
        }
        return new CloudRepositoryConfig.ConfigBuilder().withUri(repository.uri()).withApiKey(repository.apiKey())
                .withApiSecret(repository.apiSecret()).withWorkspaces(repository.workspaces()).build();
    }

    /**
     * Returns the store from the most recent public construction; if none exists yet, it creates
     * an empty store with no workspaces and export and upload turned off.
     */
    public static TxnRepoStore getInstance() {
        if (instance == null) {
            instance = new TxnRepoStore();
        }
        return instance;
    }

    /**
     * A null list does nothing, and each transaction is virtualized in list order.
     */
    public static void useTransactions(List<Transaction> transactions) {
        if (transactions != null) {
            transactions.forEach(TxnRepoStore::useTransaction);
        }
    }

    public static void useTransaction(Transaction transaction) {
        transaction.virtualize();
    }

    /**
     * With no service names, build puts a single "" into the rule, and checkVirtualServiceName
     * treats "" as matching every repository, so the named transaction is tried in all workspaces.
     */
    public void useTransaction(String transactionName) {
        UseTransactionRule rule = UseTransactionRule.RuleBuilder.crossServiceBuilder()
                .forTransaction(transactionName)
                .build();
        useTransactionWithRule(rule);
    }

    /**
     * Limits the lookup to repositories whose virtual service name equals serviceName, ignoring
     * case.
     */
    public void useTransaction(String transactionName, String serviceName) {
        UseTransactionRule rule = new UseTransactionRule.RuleBuilder(serviceName)
                .forTransaction(transactionName)
                .build();
        useTransactionWithRule(rule);
    }

    public void useTransaction(String transactionName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        UseTransactionRule rule = UseTransactionRule.RuleBuilder.crossServiceBuilder()
                .forTransaction(transactionName)
                .withHttps(httpsConfig)
                .build();
        useTransactionWithRule(rule);
    }

    public void useTransaction(String transactionName, String serviceName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        UseTransactionRule rule = new UseTransactionRule.RuleBuilder(serviceName)
                .forTransaction(transactionName)
                .withHttps(httpsConfig)
                .build();
        useTransactionWithRule(rule);
    }

    /**
     * Chooses the repository kind from the config type string and casts the config to match; a
     * CLOUD type on a config that is not a CloudRepositoryConfig fails with ClassCastException.
     */
    public static List<Transaction> getTransactions(RepositoryConfig config, TransactionRule rule) {
        if (config.getType() == null) {
            throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
        }
        if (config.getType().equals("CLOUD")) {
            return CloudTxnRepository.getRepositoryTransactions((CloudRepositoryConfig) config, rule);
        } else if (config.getType().equals("CLASS")) {
            return ClassTxnRepository.getRepositoryTransactions((ClassRepositoryConfig) config, rule);
        } else {
            throw new IllegalArgumentException("Provided configuration not supported.");
        }
    }

    public List<Repository> getWorkspaces() {
        return workspaces;
    }

    /**
     * Checks each repository against each rule service name, so a repository is invoked once per
     * name it matches; for names {"", "orders"} the "orders" repository is invoked twice.
     */
    @Override
    public void applyUseTransactionRule(TransactionRule rule) {
        for (Repository workspace : workspaces) {
            for (String vsName : rule.getServiceNames()) {
                if (workspace.checkVirtualServiceName(vsName)) {
                    workspace.invokeTransactions(rule);
                }
            }
        }
    }

    /**
     * tagsForUpload and the retry count are left unchanged by this reset.
     */
    public void clear() {
        workspaces.clear();
        exportDir = null;
        enableExportToFile = false;
        enableUploadToBlazeSv = false;
        workspaceForUpload = null;
        serviceForUpload = null;
        testClassName = null;
    }

    public void useTransactionWithRule(UseTransactionRule rule) {
        logger.info("Invoking transactions from workspaces");
        applyUseTransactionRule(rule);
    }

    /**
     * Reads the raw flag instead of isEnableExportToFile, so no stack check happens here; the
     * directory is chosen in this order: the file.dsl.export system property, then exportDir, then
     * user.dir followed by "out".
     */
    public void exportDsl(String filename, String dsl) {
        if (!enableExportToFile) {
            return;
        }
        String exportPath = System.getProperty("file.dsl.export");
        if (exportPath == null) {
            if (exportDir != null) {
                exportPath = exportDir;
            } else {
                exportPath = ExportUtils.combinePaths(System.getProperty("user.dir"), File.separator, "out");
            }
        }
        logger.info("Exporting dsl with name {} to {}", filename, exportPath);
        String stubRootPath = ExportUtils.createStubDirectory(exportPath, false);
        // Duplicate stubs for the same DSL are deleted before the write, so repeated exports do
        // not pile up copies.
        ExportUtils.deleteDuplicateStubs(stubRootPath, dsl);
        // run() is called directly, so the write happens on the calling thread before this method
        // returns.
        new ExportRunnable(ExportUtils.combinePaths(stubRootPath, File.separator, filename), dsl).run();
    }

    public String getServiceForUpload() {
        return serviceForUpload;
    }

    public void setServiceForUpload(String serviceForUpload) {
        this.serviceForUpload = serviceForUpload;
    }

    public String[] getTagsForUpload() {
        return tagsForUpload;
    }

    public void setTagsForUpload(String... tagsForUpload) {
        this.tagsForUpload = tagsForUpload;
    }

    public String getWorkspaceForUpload() {
        return workspaceForUpload;
    }

    public void setWorkspaceForUpload(String workspaceForUpload) {
        this.workspaceForUpload = workspaceForUpload;
    }

    public String getTestClassName() {
        return testClassName;
    }

    public void setTestClassName(String testClassName) {
        this.testClassName = testClassName;
    }

    /**
     * Once the stack check fails, the flag is set to false and stays false until
     * setEnableExportToFile is called again.
     */
    public boolean isEnableExportToFile() {
        if (!checkClassNotChanged()) {
            enableExportToFile = false;
        }
        return enableExportToFile;
    }

    public void setEnableExportToFile(boolean enableExportToFile) {
        this.enableExportToFile = enableExportToFile;
    }

    /**
     * The same one-way switch-off as export, using the same stack check.
     */
    public boolean isEnableUploadToBlazeSv() {
        if (!checkClassNotChanged()) {
            enableUploadToBlazeSv = false;
        }
        return enableUploadToBlazeSv;
    }

    public void setEnableUploadToTransactionRepository(boolean enableUploadToBlazeSv) {
        this.enableUploadToBlazeSv = enableUploadToBlazeSv;
    }

    public void setExportDir(String exportDir) {
        this.exportDir = exportDir;
    }

    public int getRepeatOnConnectionFailCount() {
        return repeatOnConnectionFail;
    }

    public void setRepeatOnConnectionFailCount(int count) {
        repeatOnConnectionFail = count;
    }

    /**
     * Returns true when some frame on the current call stack has a class name containing
     * testClassName, or is the CloudBundler class; for testClassName "OrderTest", a frame from
     * com.x.OrderTests also passes because contains is used.
     */
    private boolean checkClassNotChanged() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Without a test class name, export is turned off and the method returns false whatever
        // the stack holds.
        if (testClassName == null) {
            enableExportToFile = false;
        } else {
            for (StackTraceElement stackTraceElement : stackTrace) {
                if (stackTraceElement != null && stackTraceElement.getClassName().contains(testClassName) || stackTraceElement.getClassName().equals("com.ca.codesv.protocols.transaction.bundler.CloudBundler")) {
                    return true;
                }
            }
        }
        // The log line is written only while the export flag is still set, which in practice means
        // the branch that has a test class name.
        if (enableExportToFile) {
            logger.info("Disabling dsl export, export for test class complete.");
        }
        return false;
    }

    /**
     * Writes one DSL string to one file as UTF-8 and replaces any existing content.
     */
    static class ExportRunnable implements Runnable {

        private String filename;
        private String dsl;

        public ExportRunnable(String filename, String dsl) {
            this.filename = filename;
            this.dsl = dsl;
        }

        @Override
        public void run() {
            try {
                logger.debug("Exporting stub into " + filename);
                File file = new File(filename);
                Files.write(dsl, file, Charset.forName("UTF-8"));
            } catch (Exception e) {
                // Any write error is rethrown as an unchecked exception whose message names the
                // file path.
                throw new RuntimeException("Failed to write stub " + filename);
            }
        }
    }
}
