/*
 * Virtualized services are registered per lower-cased "host:port" key, through withConnection, as
 * VirtualHost objects. start() opens a loopback server socket, installs this object as the default
 * ProxySelector, and runs an accept loop that gives each client socket its own daemon thread.
 * Every request read from a socket is parsed by transform and answered by answer(). For a plain
 * request, the host comes from the absolute URI in the request line. For CONNECT, the request goes
 * through tunnel(), where SslServer decrypts requests and encrypts responses over piped streams.
 * answer() records the request, tries that host's transactions in order, and falls back to the
 * default response or a generated 404. stop() restores the earlier selector and closes the socket,
 * which ends the accept loop.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.exception.MessageParsingException;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.parsers.HttpRequestParser;
import com.ca.codesv.protocols.ssl.SslServer;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.RequestTransformer;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.function.Consumer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP protocol server. It listens on one loopback port and becomes the JVM's ProxySelector, so
 * that requests for a virtualized host and port reach it; every other URI goes to the selector it
 * replaced. Plain HTTP requests arrive with their absolute URI, HTTPS ones through CONNECT and
 * SslServer.
 */
public class HttpAgentProtocol extends ProxySelector implements ProtocolServer<HttpConnection, GenericResponseBuilder>, RequestTransformer {
    private static final Logger logger = LoggerFactory.getLogger(HttpAgentProtocol.class);

    /**
     * Written by the thread that registers services and read by every connection thread, hence a
     * concurrent map.
     */
    private final Map<String, VirtualHost> hosts = new ConcurrentHashMap<>();
    /**
     * Set by start(); its local address is the proxy address that select() hands out.
     */
    private ServerSocket serverSocket;
    /**
     * The selector that was the default when start() ran; stop() puts it back, and select() uses
     * it for every URI that is not virtualized. It may be null.
     */
    private ProxySelector replaced;

    @Override
    public ConnectedServer<GenericResponseBuilder> withConnection(HttpConnection connection) {
        // computeIfAbsent makes repeated calls for one host and port return the same VirtualHost,
        // so their transactions accumulate.
        VirtualHost host = hosts.computeIfAbsent(key(connection.getHost(), connection.getPort()), k -> new VirtualHost());
        // Only a configuration that is present overwrites, so a later plain-HTTP withConnection
        // keeps an earlier HTTPS setup.
        if (connection.getHttpsConfiguration() != null) {
            host.https = connection.getHttpsConfiguration();
        }
        return host;
    }

    private static String key(String host, int port) {
        return host.toLowerCase(Locale.ROOT) + ":" + port;
    }

    @Override
    public synchronized void start() {
        try {
            // Port 0 lets the system pick a free port; binding to loopback keeps the proxy local
            // to this machine.
            serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException("Virtual HTTP server could not listen", e);
        }
        // The current default must be saved before it is replaced, or stop() could not restore it.
        replaced = ProxySelector.getDefault();
        ProxySelector.setDefault(this);
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    // Each socket gets its own thread, so one keep-alive client cannot hold up the
                    // accept loop; daemon threads do not keep the JVM alive.
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                logger.debug("Virtual HTTP server stopped listening: {}", e.toString());
            }
        });
    }

    @Override
    public synchronized void stop() {
        ProxySelector.setDefault(replaced);
        // Closing the socket makes accept() throw, which ends the accept loop.
        IOUtils.closeQuietly(serverSocket);
    }

    @Override
    public List<Proxy> select(URI uri) {
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : https ? 443 : 80;
        if ((https || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && hosts.containsKey(key(uri.getHost(), port))) {
            // With an HTTP proxy, HttpURLConnection sends plain requests with their absolute URI
            // and opens HTTPS through CONNECT, which are the two forms serve() handles.
            return List.of(new Proxy(Proxy.Type.HTTP, serverSocket.getLocalSocketAddress()));
        }
        // With no earlier selector, other URIs connect directly.
        return replaced != null ? replaced.select(uri) : List.of(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
        if (replaced != null) {
            replaced.connectFailed(uri, address, e);
        }
    }

    @Override
    public Request transform(RawRequest rawRequest) {
        try {
            // A parsing failure is rethrown unchecked, so serve() catches it and ends only that
            // connection.
            return new HttpRequestParser().parseMessage(new ByteArrayInputStream(rawRequest.getData()), null, null);
        } catch (MessageParsingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] first = readMessage(in);
            // Null means the client closed the socket before sending a byte.
            if (first == null) {
                return;
            }
            String[] requestLine = firstLine(first).split(" ");
            if (requestLine[0].equals("CONNECT")) {
                tunnel(hosts.get(requestLine[1].toLowerCase(Locale.ROOT)), in, out);
            } else {
                // Reads further requests from the same socket until the stream ends, so keep-alive
                // clients are served on one connection.
                for (byte[] raw = first; raw != null; raw = readMessage(in)) {
                    URI target = URI.create(firstLine(raw).split(" ")[1]);
                    // A relative target has no host; the "" key is never produced by key() for a
                    // real host, so the request gets the 404 response.
                    String host = target.getHost() == null ? "" : target.getHost();
                    answer(hosts.get(key(host, target.getPort() != -1 ? target.getPort() : 80)), raw, out);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure ends only this connection; try-with-resources still closes the socket.
            logger.warn("Virtual HTTP connection ended: {}", e.toString());
        }
    }

    /**
     * Answers CONNECT, then runs TLS over the socket through SslServer and serves the requests that
     * it decrypts. A host without HTTPS, or whose keystore cannot be used, gets an error status.
     */
    private void tunnel(VirtualHost host, InputStream in, OutputStream out) throws IOException {
        // One pipe carries SslServer's encrypted output to the client socket; the other carries
        // decrypted requests to readMessage.
        PipedInputStream encrypted = new PipedInputStream(1 << 16);
        PipedOutputStream toClient = new PipedOutputStream(encrypted);
        PipedInputStream decrypted = new PipedInputStream(1 << 16);
        PipedOutputStream toServer = new PipedOutputStream(decrypted);
        SslServer sslServer;
        try {
            // Thrown inside the try block, so a missing host or missing HTTPS gets the same 502
            // answer as a failed start.
            if (host == null || host.https == null) {
                throw new IllegalStateException("No HTTPS virtual service on this host and port");
            }
            sslServer = new SslServer(host.https, toClient, new OutputStreamConsumer() {
                @Override
                public void addInput(ByteBuffer data) {
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    try {
                        // The flush wakes the reader of the decrypted pipe, so each request is
                        // seen as soon as it is decrypted.
                        toServer.write(bytes);
                        toServer.flush();
                    } catch (IOException e) {
                        logger.warn("Decrypted request was lost: {}", e.toString());
                    }
                }

                @Override
                public void addInputEof() {
                    // Closing the pipe makes readMessage return null, which ends the request loop
                    // below.
                    IOUtils.closeQuietly(toServer);
                }
            });
            sslServer.start();
        } catch (Exception e) {
            logger.error("HTTPS virtual service could not start", e);
            // A null message becomes "null", and CR or LF become spaces so that the reason stays
            // on the status line.
            String reason = String.valueOf(e.getMessage()).replaceAll("[\r\n]", " ");
            out.write(("HTTP/1.1 502 " + reason + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        // Sent only after SslServer has started; the client starts its TLS handshake after reading
        // this line.
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        daemon(() -> {
            try {
                // Copies TLS output from SslServer to the socket until the pipe closes.
                IOUtils.copy(encrypted, out, 16384);
            } catch (IOException e) {
                logger.debug("TLS output ended: {}", e.toString());
            }
        });
        daemon(() -> {
            byte[] buffer = new byte[16384];
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The buffer is reused on each read, so only a copy of its first n bytes is
                    // handed over.
                    sslServer.addClientInput(ByteBuffer.wrap(Arrays.copyOf(buffer, n)));
                }
            } catch (IOException e) {
                logger.debug("TLS input ended: {}", e.toString());
            }
            sslServer.addClientInputEof();
            // Closes the decrypted pipe even if SslServer reports no end of input, so the request
            // loop cannot wait forever.
            IOUtils.closeQuietly(toServer);
        });
        // Responses written here are encrypted by SslServer; the stream is closed once no more
        // requests arrive.
        try (OutputStream response = sslServer.getOutputStream()) {
            for (byte[] raw; (raw = readMessage(decrypted)) != null; ) {
                answer(host, raw, response);
            }
        }
    }

    private void answer(VirtualHost host, byte[] raw, OutputStream out) throws IOException {
        Request request = transform(new RawRequest(raw));
        GenericResponseBuilder response = null;
        // Gets one line per transaction tried, which becomes the body of the 404 answer.
        StringDescription mismatches = new StringDescription();
        if (host != null) {
            // The lock on the host makes recording and matching for that host run one request at a
            // time across connection threads.
            synchronized (host) {
                // Recorded before matching, so getReceivedRequests also lists requests that
                // matched nothing.
                host.received.add(request);
                for (VirtualHost.Transaction transaction : host.transactions) {
                    // Each transaction gets a fresh createCopy result, so its parser works on that
                    // result rather than on the recorded request.
                    Request copy = request.createCopy();
                    try {
                        if (transaction.parser != null) {
                            transaction.parser.accept(copy);
                        }
                        // Transactions are tried in registration order, and the first match wins.
                        if (transaction.matcher.matches(copy)) {
                            response = transaction.response;
                            break;
                        }
                        transaction.matcher.describeMismatch(copy, mismatches.appendText("\n"));
                    } catch (RuntimeException e) {
                        // An exception from a parser or matcher counts as no match; its text is
                        // noted and the next transaction is tried.
                        mismatches.appendText("\n" + e);
                    }
                }
            }
            response = response != null ? response : host.defaultResponse;
        }
        // Reached when the host is unknown, or no transaction matched and no default response is
        // set.
        if (response == null) {
            HttpResponseMessageImpl notFound = new HttpResponseMessageImpl(404);
            notFound.setBody(("No virtual transaction matched the request." + mismatches).getBytes(StandardCharsets.UTF_8));
            response = notFound;
        }
        // Every response must be an HttpResponseMessageImpl, because the status is read through
        // that type; any other builder makes this cast throw and the connection ends.
        write(((HttpResponseMessageImpl) response).getStatus(), response.build(), out);
    }

    /**
     * Writes the whole response in one write: SslServer encrypts each write on its own.
     */
    private static void write(int status, Response response, OutputStream out) throws IOException {
        // A null body is sent as an empty one, with Content-Length: 0.
        byte[] body = response.getBody() == null ? new byte[0] : response.getBody();
        // The reason phrase is left empty, for example "HTTP/1.1 200 \r\n".
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(" \r\n");
        response.getMetaData().entries().forEach(e -> head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n"));
        head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        message.write(body);
        // Head and body go out in one write, so SslServer encrypts them together.
        out.write(message.toByteArray());
        out.flush();
    }

    /**
     * Reads one request: its head up to the blank line, then Content-Length bytes of body.
     *
     * @return null at the end of the stream
     */
    private static byte[] readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Holds the last four bytes read; the head ends when they equal CR LF CR LF.
        int last = 0;
        while (last != 0x0D0A0D0A) {
            int b = in.read();
            if (b == -1) {
                // Null only when the stream ends before the first byte of a request.
                if (message.size() == 0) {
                    return null;
                }
                throw new EOFException("Request ended inside its head");
            }
            message.write(b);
            last = (last << 8) | b;
        }
        for (String line : message.toString(StandardCharsets.ISO_8859_1).split("\r\n")) {
            // Matches the header name ignoring case; 15 is the length of "Content-Length:". A
            // request without that header is taken as having no body.
            if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                message.write(in.readNBytes(Integer.parseInt(line.substring(15).trim())));
            }
        }
        return message.toByteArray();
    }

    private static String firstLine(byte[] raw) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        // The head always ends with CR LF, so indexOf finds a line end.
        return text.substring(0, text.indexOf("\r\n"));
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "virtual-http");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * One virtualized host and port: its transactions in the order registered, its default response
     * and the requests it received.
     */
    private static class VirtualHost implements ConnectedServer<GenericResponseBuilder> {
        /**
         * Copy-on-write lists let the registering thread add entries while connection threads
         * iterate them.
         */
        private final List<Transaction> transactions = new CopyOnWriteArrayList<>();
        /**
         * getReceivedRequests returns this live list itself.
         */
        private final List<Request> received = new CopyOnWriteArrayList<>();
        private volatile GenericResponseBuilder defaultResponse;
        private volatile HttpConnection.HttpsConfiguration https;

        @Override
        public VirtualTransactionBuilder<GenericResponseBuilder> virtualizeRequestsMatching(Matcher<Request> requestMatcher) {
            // The transaction joins the list only when withResponse is called; until then it never
            // matches.
            return new Transaction(requestMatcher);
        }

        @Override
        public void withDefaultResponse(GenericResponseBuilder response) {
            defaultResponse = response;
        }

        @Override
        public List<Request> getReceivedRequests() {
            return received;
        }

        private class Transaction implements VirtualTransactionBuilder<GenericResponseBuilder> {
            private final Matcher<Request> matcher;
            /**
             * Optional; when set, it runs on the request copy before the matcher sees it.
             */
            private Consumer<Request> parser;
            private GenericResponseBuilder response;

            Transaction(Matcher<Request> matcher) {
                this.matcher = matcher;
            }

            @Override
            public VirtualTransactionBuilder<GenericResponseBuilder> usingRequestParser(Consumer<Request> parser) {
                this.parser = parser;
                return this;
            }

            @Override
            public void withResponse(GenericResponseBuilder response) {
                this.response = response;
                // Added at the end, so the order of withResponse calls is the matching order;
                // calling it twice adds the transaction twice.
                transactions.add(this);
            }
        }
    }
}
