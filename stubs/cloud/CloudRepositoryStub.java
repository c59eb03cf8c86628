/*
 * Serves on loopback with one handler that first compares the Authorization header with a Basic
 * value built from key and secret, then routes by path and answers every call with JSON. Workspace
 * and service ids are numbered from the specs, for example w1, w1s1, w1s2, then w2. search
 * compares workspaceNames and serviceNames against these stored ids, not against names.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud transaction repository, a server this machine cannot have. It serves on
 * loopback the calls the library makes: GET /user (the workspaces and their services), POST
 * /transactions/search (stored transactions filtered by workspace, service, name ignoring case,
 * tags and DSL type) and POST /workspaces/{id}/services/{id}/transactions (an upload, kept in
 * memory). Requests without the API key and secret as Basic authorization get 401.
 *
 * <p>Start: {@code CloudRepositoryStub PORT API_KEY API_SECRET WORKSPACE=SERVICE,SERVICE ...}
 */
public class CloudRepositoryStub {
    private final HttpServer server;
    private final String authorization;
    private final JSONArray workspaces = new JSONArray();
    private final List<JSONObject> transactions = new CopyOnWriteArrayList<>();

    public CloudRepositoryStub(int port, String apiKey, String apiSecret, String... workspaceServices) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
        for (String spec : workspaceServices) {
            String[] nameServices = spec.split("=", 2);
            String id = "w" + (workspaces.length() + 1);
            JSONArray services = new JSONArray();
            for (String service : nameServices.length > 1 ? nameServices[1].split(",") : new String[0]) {
                services.put(new JSONObject().put("id", id + "s" + (services.length() + 1)).put("name", service));
            }
            workspaces.put(new JSONObject().put("id", id).put("name", nameServices[0]).put("services", services));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, new JSONObject().put("error", "wrong API key or secret"));
        } else if (exchange.getRequestURI().getPath().equals("/user")) {
            reply(exchange, 200, new JSONObject().put("user", new JSONObject().put("workspaces", workspaces)));
        } else if (exchange.getRequestURI().getPath().equals("/transactions/search")) {
            reply(exchange, 200, new JSONObject().put("transactions", search(new JSONObject(body))));
        } else if (path.length == 6 && path[1].equals("workspaces") && path[3].equals("services") && path[5].equals("transactions")) {
            JSONObject upload = new JSONObject(body);
            transactions.add(upload.put("workspaceId", path[2]).put("serviceId", path[4]).put("dslType", "CODESV_DSL"));
            reply(exchange, 201, new JSONObject());
        } else {
            reply(exchange, 404, new JSONObject().put("error", "unknown call"));
        }
    }

    private JSONArray search(JSONObject rule) {
        JSONArray found = new JSONArray();
        for (JSONObject transaction : transactions) {
            if (contains(rule.optJSONArray("workspaceNames"), transaction.getString("workspaceId"))
                    && (isEmpty(rule.optJSONArray("serviceNames")) || contains(rule.optJSONArray("serviceNames"), transaction.getString("serviceId")))
                    && (rule.isNull("transactionName") || rule.getString("transactionName").equalsIgnoreCase(transaction.getString("name")))
                    && (isEmpty(rule.optJSONArray("tags")) || transaction.getJSONArray("tags").toList().containsAll(rule.getJSONArray("tags").toList()))
                    && (rule.isNull("dslType") || rule.getString("dslType").equals(transaction.getString("dslType")))) {
                found.put(new JSONObject().put("name", transaction.getString("name"))
                        .put("tags", transaction.getJSONArray("tags")).put("dsl", transaction.getString("dsl")));
            }
        }
        return found;
    }

    private static boolean isEmpty(JSONArray values) {
        return values == null || values.isEmpty();
    }

    private static boolean contains(JSONArray values, String value) {
        return values != null && values.toList().contains(value);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] workspaceServices = java.util.Arrays.copyOfRange(args, 3, args.length);
        CloudRepositoryStub stub = new CloudRepositoryStub(Integer.parseInt(args[0]), args[1], args[2], workspaceServices);
        System.out.println("Cloud transaction repository stand-in on http://127.0.0.1:" + stub.getPort());
    }
}
