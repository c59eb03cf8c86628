/*
 * Uploads one DSL transaction to the cloud repository. It finds the store's workspace named for
 * upload, picks that workspace's service named for upload, and posts the DSL there with the upload
 * tags.
 */
package com.ca.codesv.protocols.transaction.bundler;

import com.ca.codesv.protocols.transaction.CloudService;
import com.ca.codesv.protocols.transaction.CloudTransaction;
import com.ca.codesv.protocols.transaction.CloudTxnRepository;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.transaction.Repository;

import java.util.Arrays;
import java.util.Collections;

/**
 * Uploads DSL transactions to the workspace and service named for upload in the store.
 */
public class BlazeSvBundler {

    /**
     * Every repository in the store is cast to a cloud repository. The first workspace whose name
     * equals the upload workspace, ignoring case, receives the upload, and the method then
     * returns.
     */
    public void sendDsl(String dsl, String name) {
        TxnRepoStore store = TxnRepoStore.getInstance();
        for (Repository repository : store.getWorkspaces()) {
            CloudTxnRepository cloud = (CloudTxnRepository) repository;
            if (cloud.getWorkspace().getName().equalsIgnoreCase(store.getWorkspaceForUpload())) {
                CloudService service = cloud.getWorkspace().getCloudServices().stream()
                        .filter(s -> s.getName().equalsIgnoreCase(store.getServiceForUpload())).findFirst()
                        .orElseThrow(() -> new TransactionException("Service for upload " + store.getServiceForUpload() + " not found", null));
                // Null tags are sent as an empty list.
                String[] tags = store.getTagsForUpload();
                CloudHttpUtils.uploadTransaction(cloud.getConfig(), cloud.getWorkspace().getId(), service.getId(),
                        new CloudTransaction(name, tags == null ? Collections.emptyList() : Arrays.asList(tags), dsl));
                return;
            }
        }
        // Reached when no workspace name matches. This includes the case where no upload workspace
        // is set, because equalsIgnoreCase(null) is false.
        throw new TransactionException("Workspace for upload " + store.getWorkspaceForUpload() + " not found", null);
    }
}
