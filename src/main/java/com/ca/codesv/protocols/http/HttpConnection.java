/*
 * Describes one virtualized host and port, built fluently. to() fixes the host, and port() and
 * useHttps() mutate the same instance and return it. HTTPS settings are collected by
 * HttpsConfigurationBuilder into an HttpsConfiguration, which the HTTP agent reads to run TLS for
 * that host. A connection without useHttps keeps a null configuration.
 */
package com.ca.codesv.protocols.http;

/**
 * Host and port that are virtualized, optionally over HTTPS.
 */
public class HttpConnection {
    private final String host;
    /**
     * Stays 0 until port() is called; HttpAgentProtocol keys the host by this port, so it must
     * equal the port the client's URI resolves to (80 or 443 when the URI names none).
     */
    private int port;
    /**
     * Null means no HTTPS; a CONNECT to this host and port is then refused by HttpAgentProtocol.
     */
    private HttpsConfiguration httpsConfiguration;

    private HttpConnection(String host) {
        this.host = host;
    }

    public static HttpConnection to(String host) {
        return new HttpConnection(host);
    }

    public HttpConnection port(int port) {
        this.port = port;
        return this;
    }

    public HttpConnection useHttps(HttpsConfigurationBuilder builder) {
        // build() returns the builder's own configuration object, so later calls on the same
        // builder still change what this connection holds.
        this.httpsConfiguration = builder.build();
        return this;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public HttpsConfiguration getHttpsConfiguration() {
        return httpsConfiguration;
    }

    /**
     * Keystore (JKS) of the virtual server; the key password defaults to the keystore password and
     * the protocol to TLS.
     */
    public static class HttpsConfigurationBuilder {
        /**
         * One instance per builder; every build() call hands out this same object.
         */
        private final HttpsConfiguration configuration = new HttpsConfiguration();

        public HttpsConfigurationBuilder keystorePath(String keystorePath) {
            configuration.keystorePath = keystorePath;
            return this;
        }

        public HttpsConfigurationBuilder keystorePassword(String keystorePassword) {
            configuration.keystorePassword = keystorePassword;
            return this;
        }

        public HttpsConfigurationBuilder keyPassword(String keyPassword) {
            configuration.keyPassword = keyPassword;
            return this;
        }

        public HttpsConfigurationBuilder protocol(String protocol) {
            configuration.secureProtocol = protocol;
            return this;
        }

        public HttpsConfiguration build() {
            return configuration;
        }
    }

    public static class HttpsConfiguration {
        private String keystorePath;
        private String keystorePassword;
        private String keyPassword;
        /**
         * Used unless protocol() sets another name.
         */
        private String secureProtocol = "TLS";

        public String getSecureProtocol() {
            return secureProtocol;
        }

        public String getKeystorePath() {
            return keystorePath;
        }

        public String getKeystorePassword() {
            return keystorePassword;
        }

        public String getKeyPassword() {
            // When no key password was set, the keystore password is used; for example,
            // keystorePassword("a") alone makes this return "a".
            return keyPassword != null ? keyPassword : keystorePassword;
        }
    }
}
