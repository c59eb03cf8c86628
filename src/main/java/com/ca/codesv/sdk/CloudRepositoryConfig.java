/*
 * Settings object filled only through its nested ConfigBuilder, because the constructor is
 * private. The builder writes the fields of one instance, and build hands out that same instance.
 * Getters return the stored values as they are, including the tags array itself.
 */
package com.ca.codesv.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Connection to the cloud transaction repository, its workspaces, and the DSL export and upload
 * settings. Built with ConfigBuilder.
 */
public class CloudRepositoryConfig implements RepositoryConfig {
    private String uri;
    private String apiKey;
    private String apiSecret;
    /**
     * An empty fixed-size list when withWorkspaces is never called.
     */
    private List<String> workspaces = Arrays.asList();
    /**
     * Export and upload both stay off unless the builder enables them.
     */
    private boolean enableDslExportAsFile;
    private boolean enableDslUploadToTransactionRepository;
    private String workspaceForUpload;
    private String serviceForUpload;
    /**
     * Null until withUploadTarget is called; calling it with no tags stores an empty array.
     */
    private String[] tagsForUpload;

    private CloudRepositoryConfig() {
    }

    @Override
    public String getType() {
        return "CLOUD";
    }

    public String getUri() {
        return uri;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public List<String> getWorkspaces() {
        return workspaces;
    }

    public boolean isEnableDslExportAsFile() {
        return enableDslExportAsFile;
    }

    public boolean isEnableDslUploadToTransactionRepository() {
        return enableDslUploadToTransactionRepository;
    }

    public String getWorkspaceForUpload() {
        return workspaceForUpload;
    }

    public String getServiceForUpload() {
        return serviceForUpload;
    }

    public String[] getTagsForUpload() {
        return tagsForUpload;
    }

    public static class ConfigBuilder {
        /**
         * build returns this same object, so builder calls made after build still change the built
         * config, and one builder never produces two configs.
         */
        private final CloudRepositoryConfig config = new CloudRepositoryConfig();

        public ConfigBuilder withUri(String uri) {
            config.uri = uri;
            return this;
        }

        public ConfigBuilder withApiKey(String apiKey) {
            config.apiKey = apiKey;
            return this;
        }

        public ConfigBuilder withApiSecret(String apiSecret) {
            config.apiSecret = apiSecret;
            return this;
        }

        public ConfigBuilder withWorkspaces(String... workspaces) {
            // Replaces the whole list with a fixed-size view of the given array.
            config.workspaces = Arrays.asList(workspaces);
            return this;
        }

        public ConfigBuilder withDslExportAsFile(boolean enable) {
            config.enableDslExportAsFile = enable;
            return this;
        }

        public ConfigBuilder withDslUploadToTransactionRepository(boolean enable) {
            config.enableDslUploadToTransactionRepository = enable;
            return this;
        }

        /**
         * Workspace, service and tags that uploaded transactions are stored under.
         */
        public ConfigBuilder withUploadTarget(String workspace, String service, String... tags) {
            // The three upload targets are set together, so a later call replaces all of them.
            config.workspaceForUpload = workspace;
            config.serviceForUpload = service;
            config.tagsForUpload = tags;
            return this;
        }

        public CloudRepositoryConfig build() {
            return config;
        }
    }
}
