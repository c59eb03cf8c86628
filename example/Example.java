import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Virtualizes http://www.example.com in this JVM and calls it with HttpURLConnection.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        VirtualServer server = new VirtualServer();
        ApiWrapper api = new ApiWrapperImpl(server);

        api.createRequestBuilder("GET", "http://www.example.com/users")
                .matchesQuery("name", api.isEqualTo("alice"))
                .doReturn(api.createResponseBuilder(200).withHeader("Content-Type", "application/json").withBody("{\"id\":1,\"name\":\"alice\"}"));
        api.createRequestBuilder("GET", "http://www.example.com/status")
                .matchesHeader("X-Client", api.contains("example"))
                .doReturn(api.createResponseBuilder(200).withBody("up"));

        // Its query name=alice satisfies the isEqualTo("alice") criterion of the /users
        // transaction.
        call("http://www.example.com/users?name=alice", null);
        // "example-app" contains "example", so this request meets the /status transaction's header
        // criterion.
        call("http://www.example.com/status", "example-app");
        call("http://www.example.com/orders", null);
        server.stop();
    }

    private static void call(String url, String client) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The header is sent only when a client name is given, so the /users and /orders calls go
        // out without X-Client.
        if (client != null) {
            connection.setRequestProperty("X-Client", client);
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws on getInputStream for a status of 400 or more, so those bodies
        // are read from the error stream instead.
        try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            System.out.println("GET " + url + " -> " + status + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
