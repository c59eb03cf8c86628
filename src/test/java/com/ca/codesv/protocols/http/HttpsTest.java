/*
 * Tests HTTPS virtualization. Transactions given a keystore configuration, either as a third
 * argument or through usingHttps, answer requests over TLS. A wrong keystore password reaches the
 * client as an IOException, each TLS connection runs on one server thread that ends when the
 * client disconnects, and DataChannel tags every buffer with its side. Each TLS exchange is
 * bounded by assertTimeoutPreemptively, so a stalled handshake fails the test instead of hanging
 * it.
 */
package com.ca.codesv.protocols.http;

import static com.ca.codesv.Http.keystore;
import static com.ca.codesv.Http.openHttps;
import static com.ca.codesv.Http.sendHttps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.VirtualServerTest;
import com.ca.codesv.protocols.ssl.DataChannel;
import com.ca.codesv.protocols.ssl.SslServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;

class HttpsTest extends VirtualServerTest {
    @Test
    void virtualizesHttpsWithKeystore() {
        // "changeit" is the password Http.trustKeystore uses on the client side, so both sides
        // read the same keystore.
        api.createRequestBuilder("GET", "https://secure.example.com/accounts", keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("secret"));
        api.createRequestBuilder("GET", "https://secure.example.com/plain").usingHttps(keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("also secret"));
        // The criterion looks for "END", which sits at the very end of a 300,003-byte body, so the
        // whole body must arrive across many TLS records before matching.
        api.createRequestBuilder("POST", "https://secure.example.com/upload", keystore("changeit")).matchesBody(api.contains("END"))
                .doReturn(api.createResponseBuilder(200).withBody("r".repeat(100_000)));
        // The protocol is cleared on this configuration; the test expects the default protocol
        // still to serve port 8443.
        api.createRequestBuilder("GET", "https://secure.example.com:8443/any", keystore("changeit").protocol(null))
                .doReturn(api.createResponseBuilder(200).withBody("default protocol"));

        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertEquals("200 secret", sendHttps("GET", "https://secure.example.com/accounts", null));
            assertEquals("200 also secret", sendHttps("GET", "https://secure.example.com/plain", null));
            // An unmatched path over TLS still gets the plain 404 text.
            assertTrue(sendHttps("GET", "https://secure.example.com/none", null).startsWith("404 No virtual transaction"));
            // The 100,000-character reply checks that large responses come back intact over TLS.
            assertEquals("200 " + "r".repeat(100_000), sendHttps("POST", "https://secure.example.com/upload", "a".repeat(300_000) + "END"));
            assertEquals("200 default protocol", sendHttps("GET", "https://secure.example.com:8443/any", null));
        });
    }

    @Test
    void wrongKeystorePasswordFailsClearly() {
        // The server side gets the wrong password, while the client still trusts the keystore
        // through "changeit".
        api.createRequestBuilder("GET", "https://wrong.example.com/x", keystore("wrong"))
                .doReturn(api.createResponseBuilder(200).withBody("never"));

        IOException error = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(IOException.class, () -> sendHttps("GET", "https://wrong.example.com/x", null)));
        // The keystore error text is expected to reach the client in the IOException message.
        assertTrue(error.getMessage().contains("password was incorrect"), error.getMessage());
    }

    @Test
    void tlsThreadEndsWithItsConnection() throws Exception {
        api.createRequestBuilder("GET", "https://secure.example.com/accounts", keystore("changeit"))
                .doReturn(api.createResponseBuilder(200).withBody("secret"));
        // A snapshot taken first, so only threads started by this connection are counted.
        Set<Thread> before = tlsThreads();
        HttpsURLConnection connection = openHttps("https://secure.example.com/accounts");
        assertEquals(200, connection.getResponseCode());
        Set<Thread> started = tlsThreads();
        started.removeAll(before);
        // Exactly one TLS thread is expected per connection.
        assertEquals(1, started.size());

        // Disconnecting closes the kept-alive connection; the thread is given up to 10 seconds to
        // finish.
        connection.disconnect();
        Thread tls = started.iterator().next();
        tls.join(10_000);
        assertFalse(tls.isAlive());
    }

    /**
     * A TLS thread is any live thread whose current stack has a frame in SslServer.runSsl.
     */
    private static Set<Thread> tlsThreads() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(SslServer.class.getName()) && f.getMethodName().equals("runSsl")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * poll returns buffers in write order, and getStatus reports the side of the buffer polled
     * last; capacities 1 and 2 tell the buffers apart.
     */
    @Test
    void channelTellsTheSideOfEachBuffer() {
        DataChannel channel = new DataChannel();
        channel.writeFromServer(ByteBuffer.allocate(1));
        channel.writeFromClient(ByteBuffer.allocate(2));

        assertEquals(1, channel.poll().capacity());
        assertEquals(DataChannel.Status.FROM_SERVER, channel.getStatus());
        assertEquals(2, channel.poll().capacity());
        assertEquals(DataChannel.Status.FROM_CLIENT, channel.getStatus());
    }
}
