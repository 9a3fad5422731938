// Stand-in for the object storage behind presigned URLs: an HTTP server on 127.0.0.1 that keeps
// each PUT body under its path, answers with an ETag (the MD5 of the body, in quotes) and a
// request-id header, and serves stored objects back on GET. Start: java ObjectStore.java PORT
package objectstore;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStore {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("object store on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> objects = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int status = 404;
            try {
                if ("PUT".equals(exchange.getRequestMethod())) {
                    byte[] stored = exchange.getRequestBody().readAllBytes();
                    objects.put(path, stored);
                    byte[] md5 = MessageDigest.getInstance("MD5").digest(stored);
                    exchange.getResponseHeaders().set("ETag", String.format("\"%032x\"", new BigInteger(1, md5)));
                    exchange.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
                    status = 200;
                } else if ("GET".equals(exchange.getRequestMethod()) && objects.containsKey(path)) {
                    body = objects.get(path);
                    status = 200;
                }
            } catch (Exception e) {
                status = 500;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }
}
