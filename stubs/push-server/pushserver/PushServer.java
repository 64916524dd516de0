/*
 * Stand-in for the chat's push server, which can't be reached here. It serves /native.php over
 * HTTPS on 127.0.0.1:443, where stubs/hosts points chat.example, with the certificate that the
 * build makes under target/ and the tests trust. It does the one action the app calls, "prepare".
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer {
    private static HttpsServer server;
    private static final Map<String, String> proofs = new HashMap<>();

    /**
     * Starts the server once for the JVM; later calls find it running. Tests call it before each
     * test, not before the class: started outside a Robolectric test, its handshakes fail.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/native.php", PushServer::handle);
        server.start();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = "";
        if (!"action=prepare".equals(exchange.getRequestURI().getQuery())) {
            status = 404;
        } else {
            try {
                JSONObject request = new JSONObject(new String(
                        exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String device = request.optString("device");
                String proof = request.optString("proof");
                String token = request.optString("token");
                if (device.isEmpty() || proof.isEmpty() || token.isEmpty()) {
                    status = 400;
                } else if (!proofs.computeIfAbsent(device, first -> proof).equals(proof)) {
                    status = 403;
                } else {
                    body = new JSONObject().put("ticket", UUID.randomUUID().toString()).toString();
                }
            } catch (JSONException exception) {
                status = 400;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
