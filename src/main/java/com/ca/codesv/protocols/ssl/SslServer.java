/*
 * Runs a server-mode SSLEngine on its own thread between two pairs of byte streams. Encrypted
 * client bytes arrive through addClientInput, and their decrypted form goes to
 * serverInputConsumer. Plain bytes written to getOutputStream arrive through addServerOutput, and
 * the wrapped records are written to serverToClientStream. Both feeds land in one DataChannel,
 * whose monitor also guards the two end flags and wakes the loop. The constructor loads the
 * keystore and builds the SSLContext. start then launches runSsl, which creates the engine and
 * buffers and alternates one wrap and at most one unwrap per pass.
 */
package com.ca.codesv.protocols.ssl;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.ConsumableOutputStream;
import com.ca.codesv.protocols.http.agent.OutputStreamConsumer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslServer {
    static final Logger logger = LoggerFactory.getLogger(SslServer.class);
    /**
     * Milliseconds that processDataChannel waits on the channel's monitor before returning with
     * nothing new.
     */
    private static long waitForInputTimeout = 5000L;
    private final DataChannel dataChannels = new DataChannel();
    /**
     * Receives plain bytes unwrapped from the client. They are copied out and the buffer is
     * cleared after each unwrap.
     */
    private ByteBuffer serverIn;
    /**
     * Plain server bytes waiting to be wrapped, kept in read mode. Each server buffer taken from
     * the channel replaces it.
     */
    private ByteBuffer serverOut;
    /**
     * Encrypted client bytes not yet unwrapped, kept in read mode. This includes a partial record
     * left after an underflow.
     */
    private ByteBuffer clientToServer;
    /**
     * Direct buffer that wrap writes records into. It is flipped, copied out and cleared on every
     * pass.
     */
    private ByteBuffer serverToClient;
    private PipedOutputStream serverToClientStream;
    private OutputStreamConsumer serverInputConsumer;
    private SSLContext sslContext;
    private SSLEngine sslEngine;
    /**
     * The two end flags are set under the channel's monitor. inputEnded becomes true once both are
     * set and the queue is empty.
     */
    private boolean clientInputEof;
    private boolean serverOutputEof;
    private boolean inputEnded;

    public SslServer(final HttpConnection.HttpsConfiguration httpsConfiguration, PipedOutputStream serverToClientStream, OutputStreamConsumer serverInputConsumer) throws Exception {
        this.serverToClientStream = serverToClientStream;
        this.serverInputConsumer = serverInputConsumer;
        // Key managers come from the keystore before the context exists, because init needs them.
        final KeyManager[] keyManagers = this.createKeyManagers(httpsConfiguration);
        // A null or empty protocol falls back to TLS.
        if (httpsConfiguration.getSecureProtocol() != null && !httpsConfiguration.getSecureProtocol().isEmpty()) {
            this.sslContext = SSLContext.getInstance(httpsConfiguration.getSecureProtocol());
        } else {
            this.sslContext = SSLContext.getInstance("TLS");
        }

        // A null TrustManager array makes JSSE use its default trust managers.
        this.sslContext.init(keyManagers, null, new SecureRandom());
    }

    private static void log(String text, SSLEngineResult result) {
        logger.info("{} : SSLEngine result: {}, Handshake status: {}. Bytes consumed/bytes produced: {}/{}", text, result.getStatus(), result.getHandshakeStatus(), result.bytesConsumed(), result.bytesProduced());
    }

    /**
     * Each call returns a new stream whose consumer forwards every buffer to addServerOutput and
     * the end signal to addServerOutputEof, so the loop wraps what is written to it.
     */
    public OutputStream getOutputStream() {
        return new ConsumableOutputStream(new OutputStreamConsumer() {
            @Override
            public void addInput(ByteBuffer data) {
                SslServer.this.addServerOutput(data);
            }

            @Override
            public void addInputEof() {
                SslServer.this.addServerOutputEof();
            }
        });
    }

    /**
     * Returns at once. Any exception from runSsl is logged on the new thread and never reaches the
     * caller.
     */
    public void start() throws Exception {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SslServer.this.runSsl();
                } catch (Exception e) {
                    SslServer.logger.error("Error during running ssl.", e);
                }

            }
        })).start();
    }

    /**
     * notifyAll wakes processDataChannel if it is waiting for data.
     */
    public void addClientInput(ByteBuffer input) {
        synchronized(this.dataChannels) {
            this.dataChannels.writeFromClient(input);
            this.dataChannels.notifyAll();
        }
    }

    /**
     * Client end alone does not stop the loop; processDataChannel needs both end flags and an
     * empty queue.
     */
    public void addClientInputEof() {
        synchronized(this.dataChannels) {
            this.clientInputEof = true;
            this.dataChannels.notifyAll();
        }
    }

    /**
     * Queued as FROM_SERVER, so processDataChannel puts this buffer into serverOut for the next
     * wrap.
     */
    public void addServerOutput(ByteBuffer input) {
        synchronized(this.dataChannels) {
            this.dataChannels.writeFromServer(input);
            this.dataChannels.notifyAll();
        }
    }

    public void addServerOutputEof() {
        synchronized(this.dataChannels) {
            this.serverOutputEof = true;
            this.dataChannels.notifyAll();
        }
    }

    /**
     * The loop ends when both the last wrap and the last unwrap are no longer handshaking, moved no
     * bytes and wait for no rest of a record, or when both sides have ended, every buffer they wrote
     * is taken and a pass moved no bytes. Unwrap runs only while clientToServer has bytes, so
     * otherwise isUnwrapResultValid keeps its previous value.
     */
    private void runSsl() throws Exception {
        SSLEngineResult serverResult = null;
        // Both start true so the first pass always runs.
        boolean isWrapResultValid = true;
        boolean isUnwrapResultValid = true;
        boolean waitForInput = false;
        this.setUpEngine();
        this.createBuffers();

        while((isWrapResultValid || isUnwrapResultValid) && !(this.inputEnded && waitForInput)) {
            if (serverResult != null && serverResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {

                this.resizeBufferUnderflow(this.serverToClient);
            }

            // Blocks for new data only when the previous pass moved no bytes. The first pass never
            // waits.
            this.processDataChannel(waitForInput);
            // Assume idle until the wrap or unwrap below moves a byte.
            waitForInput = true;
            // Wraps whatever serverOut holds. While handshaking, the engine also produces
            // handshake records when serverOut is empty.
            serverResult = this.sslEngine.wrap(this.serverOut, this.serverToClient);
            log("Wrap ", serverResult);
            isWrapResultValid = this.checkServerResult(serverResult);
            // Tasks are run right after each engine call, because the next wrap or unwrap cannot
            // advance the handshake while NEED_TASK is pending.
            this.handleTasks();
            if (serverResult.bytesProduced() > 0 || serverResult.bytesConsumed() > 0) {
                waitForInput = false;
            }

            this.serverToClient.flip();
            if (serverResult.bytesProduced() > 0 && this.serverToClient.remaining() > 0) {

                // serverToClient is direct and has no accessible array, so the produced bytes are
                // copied into a heap buffer of exactly that size; array() then holds only those
                // bytes.
                ByteBuffer bb = ByteBuffer.allocate(this.serverToClient.remaining());
                bb.put(this.serverToClient);
                this.serverToClientStream.write(bb.array());
                this.serverToClientStream.flush();
                logger.debug("Waiting for serverToClient write...");
            }

            this.serverToClient.clear();
            // Unwrap is tried only when encrypted client bytes are waiting. A record left partial
            // by an underflow stays here until more client bytes are appended to it.
            if (this.clientToServer.hasRemaining()) {
                serverResult = this.sslEngine.unwrap(this.clientToServer, this.serverIn);
                if (serverResult.bytesProduced() > 0 || serverResult.bytesConsumed() > 0) {
                    waitForInput = false;
                }

                this.serverIn.flip();
                if (serverResult.bytesProduced() > 0 && this.serverIn.remaining() > 0) {

                    // The copy is flipped so the consumer reads it from the start, which lets
                    // serverIn be cleared and reused.
                    ByteBuffer byteBufferHolder = ByteBuffer.allocate(this.serverIn.remaining());
                    byteBufferHolder.put(this.serverIn);
                    byteBufferHolder.flip();
                    this.serverInputConsumer.addInput(byteBufferHolder);
                    logger.debug("Waiting for serverInput addInput...");
                }

                this.serverIn.clear();
                log("Unwrap", serverResult);
                isUnwrapResultValid = this.checkServerResult(serverResult);
                this.handleTasks();
            }
        }

    }

    private KeyManager[] createKeyManagers(HttpConnection.HttpsConfiguration httpsConfiguration) throws GeneralSecurityException, IOException {
        // The keystore is read as JKS from the configured path with the store password. The key
        // password unlocks the keys for the default key manager algorithm.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream keyStoreFile = new FileInputStream(httpsConfiguration.getKeystorePath());

        // The finally block closes the file even when load throws, for example on a wrong
        // password.
        try {
            keyStore.load(keyStoreFile, httpsConfiguration.getKeystorePassword().toCharArray());
        } finally {
            if (keyStoreFile != null) {
                keyStoreFile.close();
            }

        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, httpsConfiguration.getKeyPassword().toCharArray());
        return kmf.getKeyManagers();
    }

    /**
     * Takes at most one queued buffer per call: it replaces serverOut, or is appended to the bytes
     * left in clientToServer. The side is taken from getStatus(), the side of the buffer polled.
     */
    private void processDataChannel(boolean waitForInput) throws InterruptedException {
        // Every branch leaves waitForInput false, so the body runs once per call and waits at most
        // one timeout. A wake-up or timeout returns even when nothing is queued.
        do {
            synchronized(this.dataChannels) {
                ByteBuffer input = this.dataChannels.poll();
                if (input != null) {
                    if (this.dataChannels.getStatus() == DataChannel.Status.FROM_SERVER) {
                        // Sized by capacity, which is at least the bytes put copies. The flip
                        // leaves exactly those bytes readable for wrap.
                        this.serverOut = ByteBuffer.allocate(input.capacity());
                        this.serverOut.put(input);
                        this.serverOut.flip();
                    } else if (this.dataChannels.getStatus() == DataChannel.Status.FROM_CLIENT) {
                        // Unread bytes are kept ahead of the new ones. For example, with 10 bytes
                        // left over and a fresh 100-byte buffer, the new buffer holds 110 bytes
                        // and is flipped so unwrap reads all 110 in arrival order.
                        this.clientToServer = ByteBuffer.allocate(this.clientToServer.remaining() + input.capacity()).put(this.clientToServer);
                        this.clientToServer.put(input);
                        this.clientToServer.flip();
                    }

                    waitForInput = false;
                } else if (this.clientInputEof && this.serverOutputEof) {
                    this.inputEnded = true;
                    waitForInput = false;
                } else if (waitForInput) {
                    logger.debug("Waiting for data.");
                    // wait releases the monitor so the add methods can queue data, and their
                    // notifyAll or the timeout ends the wait.
                    this.dataChannels.wait(waitForInputTimeout);
                    waitForInput = false;
                }
            }
        } while(waitForInput);

    }

    private void setUpEngine() throws SSLException {
        // Server mode with no client certificate requested. beginHandshake makes the first wrap
        // and unwrap drive the handshake.
        this.sslEngine = this.sslContext.createSSLEngine();
        this.sslEngine.setUseClientMode(false);
        this.sslEngine.setNeedClientAuth(false);
        this.sslEngine.beginHandshake();
    }

    private void createBuffers() {
        SSLSession session = this.sslEngine.getSession();
        this.serverIn = ByteBuffer.allocate(session.getApplicationBufferSize() * 1024);
        // serverOut and clientToServer start empty, so the first wrap carries only handshake data
        // and unwrap is skipped until client bytes arrive.
        this.serverOut = ByteBuffer.allocate(0);
        this.clientToServer = ByteBuffer.allocateDirect(0);
        this.serverToClient = ByteBuffer.allocateDirect(session.getPacketBufferSize() * 1024);
    }

    private ByteBuffer resizeNetworkBuffer(ByteBuffer buffer) {
        return this.resizeBuffer(buffer, this.sslEngine.getSession().getPacketBufferSize());
    }

    /**
     * Returns a new empty buffer and copies nothing. For example, capacity 1000 with a session
     * size of 18000 gives 18000, while capacity 20000 with the same session size gives 40000.
     */
    private ByteBuffer resizeBuffer(ByteBuffer buffer, int sessionSize) {
        if (sessionSize > buffer.capacity()) {

            buffer = ByteBuffer.allocate(sessionSize);
        } else {
            buffer = ByteBuffer.allocate(buffer.capacity() * 2);

        }

        return buffer;
    }

    /**
     * Grows the buffer only when the packet size is at least its limit. It then flips the buffer
     * to read what was written and copies that into the larger one; otherwise the same buffer
     * comes back.
     */
    private ByteBuffer resizeBufferUnderflow(ByteBuffer buffer) {
        if (this.sslEngine.getSession().getPacketBufferSize() >= buffer.limit()) {
            ByteBuffer replaceBuffer = this.resizeNetworkBuffer(buffer);
            buffer.flip();
            replaceBuffer.put(buffer);
            return replaceBuffer;
        } else {

            return buffer;
        }
    }

    /**
     * True while a handshake is in progress, any byte was consumed or produced, or only part of a
     * record has arrived.
     */
    private boolean checkServerResult(SSLEngineResult serverResult) {
        // The same test judges both wrap and unwrap, and runSsl keeps looping while either one is
        // true.
        return serverResult.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING || serverResult.bytesProduced() != 0 || serverResult.bytesConsumed() != 0
                || serverResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW;
    }

    /**
     * Runs every delegated task on the loop thread until the engine has none left. A NEED_TASK
     * status still present after that is raised as an exception, which ends runSsl.
     */
    private void handleTasks() throws Exception {
        if (this.sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {


            Runnable runnable;
            while((runnable = this.sslEngine.getDelegatedTask()) != null) {
                runnable.run();
            }

            SSLEngineResult.HandshakeStatus hsStatus = this.sslEngine.getHandshakeStatus();
            if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                throw new Exception("Handshake shouldn't need additional tasks");
            }
        }

    }
}
