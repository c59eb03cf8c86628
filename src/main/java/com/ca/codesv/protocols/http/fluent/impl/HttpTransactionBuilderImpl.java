/*
 * Builds one virtualized HTTP transaction from a method and a URL. The URL is split into its
 * scheme, host and port part and its path; the path seeds the request message builder.
 * buildTransaction registers the finished request matcher and response on a connection derived
 * from the stored URL, using HTTPS if it was configured. Unless the transaction came from the
 * cloud, it is serialized to the CodeSV DSL with Gson and, according to TxnRepoStore flags,
 * written to a file and/or sent through the bundler. The returned verification builder carries the
 * server, method, path and matcher.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.protocols.http.fluent.HttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.bundler.BlazeSvBundler;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTransactionBuilderImpl extends AbstractHttpTransactionBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HttpTransactionBuilderImpl.class);

    private static final String PROTOCOL_NAME = "HTTP";

    private String method;
    /**
     * Path part of the URL, "/" when the URL has none; it is used in the verification builder and
     * in the upload name.
     */
    private String path;
    private HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder;
    private ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer;
    /**
     * Holds scheme, host and explicit port only, without the path.
     */
    private String url;
    /**
     * Configured with CodeSvTypeFactory and used by both exports, so the file export and the
     * upload serialize a transaction the same way.
     */
    private Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();
    private BlazeSvBundler bundler = new BlazeSvBundler();

    public HttpTransactionBuilderImpl(ApiWrapperImpl apiWrapper, ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer, String method, String url) {
        // The path is computed inline because the superclass constructor call must come first; the
        // same value is stored in path below.
        super(apiWrapper, new HttpRequestMessageBuilderImpl(apiWrapper, method, HttpFluentUtils.createPath(url)));
        this.method = method;
        this.path = HttpFluentUtils.createPath(url);
        this.protocolServer = protocolServer;
        // buildTransaction re-parses this value with createConnection, which fills in the default
        // port again when none was given.
        this.url = HttpFluentUtils.removePath(url);
    }

    public HttpTransactionBuilderImpl(ApiWrapperImpl apiWrapper, ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer,
                                      String method, String url, HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder ) {
        super(apiWrapper, new HttpRequestMessageBuilderImpl(apiWrapper, method, HttpFluentUtils.createPath(url)));
        this.method = method;
        this.path = HttpFluentUtils.createPath(url);
        this.protocolServer = protocolServer;
        this.url = HttpFluentUtils.removePath(url);
        // A null configuration leaves the field unset, so the connection stays plain HTTP unless
        // usingHttps is called later.
        if (httpsConfigurationBuilder != null) {
            this.httpsConfigurationBuilder = httpsConfigurationBuilder;
        }
    }


    @Override
    protected HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage) {
        // Transactions built through this overload count as local, so they are subject to export.
        return buildTransaction(requestMatcher, responseMessage, false);
    }

    @Override
    protected HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage, boolean fromCloud) {
        // The response must be an HttpResponseMessageImpl; any other implementation fails this
        // cast with ClassCastException.
        HttpResponseMessageImpl response = (HttpResponseMessageImpl) responseMessage;
        HttpConnection connection = HttpFluentUtils.createConnection(this.url);
        // The HTTPS configuration is read only now, so a usingHttps call made at any point before
        // building still applies.
        if (this.httpsConfigurationBuilder != null) {
            connection = connection.useHttps(this.httpsConfigurationBuilder);
        }
        ConnectedServer<GenericResponseBuilder> server = this.protocolServer.withConnection(connection);
        VirtualTransactionBuilder<GenericResponseBuilder> builder = server.virtualizeRequestsMatching(requestMatcher);
        // The parser is installed only when one was set on the request builder.
        if (requestMatcher.getRequestParser() != null) {
            builder = builder.usingRequestParser(requestMatcher.getRequestParser());
        }
        builder.withResponse(response);

        // Transactions received from the cloud are never exported; if either export flag is on, a
        // warning logs that the export was skipped.
        if (!fromCloud) {
            exportDslIfNeeded(requestMatcher, responseMessage);
            exportToBlazeSvIfNeeded(requestMatcher, responseMessage);
        } else {
            if (TxnRepoStore.getInstance().isEnableUploadToBlazeSv()) logger.warn("Upload of transaction received from cloud was prevented.");
            if (TxnRepoStore.getInstance().isEnableExportToFile()) logger.warn("Export of transaction received from cloud was prevented. Use API call for this.");
        }

        return new HttpTransactionVerificationBuilderImpl( server, this.method, this.path, requestMatcher, builder);
    }

    @Override
    public HttpTransactionBuilder usingHttps(HttpConnection.HttpsConfigurationBuilder configurationBuilder) {
        // Replaces any configuration given to the constructor; passing null means later builds use
        // plain HTTP.
        this.httpsConfigurationBuilder = configurationBuilder;
        return this;
    }

    private void exportDslIfNeeded(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage) {
        TxnRepoStore txnRepoStore = TxnRepoStore.getInstance();
        // Does nothing unless file export is enabled in the shared TxnRepoStore.
        if (!txnRepoStore.isEnableExportToFile()) return;

        CodeSvDsl codeSvDsl = new CodeSvDsl((HttpRequestMessageMatcher) requestMatcher, (HttpResponseMessageImpl) responseMessage, PROTOCOL_NAME, method, url);
        String dsl = gson.toJson(codeSvDsl, CodeSvDsl.class);
        // The file name is derived from the DSL text itself through ExportUtils.
        txnRepoStore.exportDsl(ExportUtils.createDslFileName(dsl), dsl);
    }

    private void exportToBlazeSvIfNeeded(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage) {
        TxnRepoStore txnRepoStore = TxnRepoStore.getInstance();
        if (!txnRepoStore.isEnableUploadToBlazeSv()) return;

        CodeSvDsl codeSvDsl = new CodeSvDsl((HttpRequestMessageMatcher) requestMatcher, (HttpResponseMessageImpl) responseMessage, PROTOCOL_NAME, method, url);
        // The upload name is built from the method, the path and the response status code.
        bundler.sendDsl(gson.toJson(codeSvDsl, CodeSvDsl.class),
                ExportUtils.getNameForUpload(method, path, ((HttpResponseMessageImpl) responseMessage).getStatus()));
    }
}
