// Stand-in for the blob storage that uploads go to (it can't be had here): a small HTTPS server on
// 127.0.0.1 at a free port. A Put Block request (PUT ...?...&comp=block&blockid=ID) stores its body
// under its block id and answers 201; any other request answers 400. Its key comes from the JVM's
// javax.net.ssl.keyStore setting.
package blobstorage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class BlobStorageServer implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();

    public BlobStorageServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The URL of a blob on this server, without its query.
     */
    public String blobUrl(String blobName) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + blobName;
    }

    /**
     * The body of the block stored under this id, or null.
     */
    public byte[] block(String blockId) {
        return blocks.get(blockId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        String blockId = query.get("blockid");
        int status = 400;
        if ("PUT".equals(exchange.getRequestMethod()) && "block".equals(query.get("comp")) && blockId != null) {
            blocks.put(blockId, body);
            status = 201;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
