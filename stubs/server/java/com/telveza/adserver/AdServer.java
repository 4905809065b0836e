// Stand-in for the ad network's servers (config, ad, stats, file mirror, backend), serving a data folder on 127.0.0.1.
package com.telveza.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers http on ports 80 and 1628 and https on 443 (at the address the hosts file gives the code's host names) from a data folder, and logs every request it receives.
 * A request for host H, path P and query network=N, request_type=T is answered by the first regular file among
 * P.N.T, P.T, P and P.302, each looked up in dataDir/H/ before dataDir/. An empty file answers 204, P.302 a redirect
 * to the URL it holds, no file 404, except on the stats host, which answers 200 to any path.
 */
public final class AdServer {
    /** The default data folder shipped in stubs/data. */
    public static final Path DEFAULT_DATA = Paths.get(System.getProperty("user.dir"), "stubs", "data");
    /** Password of server.p12, the same one the SDK uses for its BKS trust stores. */
    static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

    /** One received request, as logged. */
    public record Request(String method, String host, int port, String path, String body, int status) {
        /** The decoded value of a query parameter, or null. */
        public String param(String name) {
            int q = path.indexOf('?');
            if (q < 0) return null;
            for (String pair : path.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + (port == 443 ? "https" : "http") + "://" + host + (port == 80 || port == 443 ? "" : ":" + port)
                    + path + " -> " + status + (body.isEmpty() ? "" : " body: " + body);
        }
    }

    private final Path dataDir;
    private final List<Request> requests = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    private AdServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    /** Starts serving dataDir; waits up to 120 s for the ports if another process holds them. */
    public static AdServer start(Path dataDir) throws IOException, InterruptedException {
        AdServer server = new AdServer(dataDir);
        SSLContext ssl = server.sslContext();
        for (int tries = 0; ; tries++) {
            try {
                server.listen(HttpServer.create(address(80), 50), 80);
                server.listen(HttpServer.create(address(1628), 50), 1628);
                HttpsServer https = HttpsServer.create(address(443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.listen(https, 443);
                return server;
            } catch (BindException e) {
                server.stop();
                if (tries >= 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    private static InetSocketAddress address(int port) throws IOException {
        // The address the code's host names resolve to through the hosts file (127.0.0.1 with stubs/hosts).
        return new InetSocketAddress(InetAddress.getByName("ads01.adnetwork.example"), port);
    }

    private void listen(HttpServer server, int port) {
        servers.add(server);
        server.createContext("/", exchange -> handle(exchange, port));
        server.start();
    }

    private SSLContext sslContext() throws IOException {
        Path p12 = dataDir.resolve("server.p12");
        try (InputStream in = Files.newInputStream(Files.isRegularFile(p12) ? p12 : DEFAULT_DATA.resolve("server.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Stops all listeners at once. */
    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    /** The requests received so far, in arrival order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    private void handle(HttpExchange exchange, int port) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), host, port, path + (query == null ? "" : "?" + query), body, 0);
            Path file = find(host, URLDecoder.decode(path, StandardCharsets.UTF_8), request.param("network"), request.param("request_type"));
            boolean redirect = file != null && file.toString().endsWith(".302");
            int status = file == null ? (host.startsWith("stats.") ? 200 : 404) : redirect ? 302 : Files.size(file) == 0 ? 204 : 200;
            request = new Request(request.method(), host, port, request.path(), body, status);
            synchronized (requests) {
                requests.add(request);
            }
            System.out.println("[adserver] " + request);
            byte[] bytes = status == 200 && file != null ? Files.readAllBytes(file) : new byte[0];
            if (redirect) exchange.getResponseHeaders().set("Location", Files.readString(file).trim());
            else if (file != null) exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    private Path find(String host, String path, String network, String requestType) {
        String name = path.replaceFirst("^/+", "");
        List<String> names = new ArrayList<>();
        if (network != null && requestType != null) names.add(name + "." + network + "." + requestType);
        if (requestType != null) names.add(name + "." + requestType);
        names.add(name);
        names.add(name + ".302");
        for (String candidate : names) {
            for (Path dir : new Path[] {dataDir.resolve(host), dataDir}) {
                Path file = dir.resolve(candidate).normalize();
                if (!name.isEmpty() && file.startsWith(dataDir) && Files.isRegularFile(file)) return file;
            }
        }
        return null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.contains(".json")) return "application/json";
        if (name.contains(".jsp")) return name.endsWith(".vast") ? "text/xml" : "text/html";
        if (name.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /** Copies a data folder (e.g. DEFAULT_DATA) into a new temporary folder that a test may change, and returns it. */
    public static Path copyData(Path from) throws IOException {
        Path to = Files.createTempDirectory("adserver");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
        return to;
    }

    /** Serves the folder given (default stubs/data) until killed. */
    public static void main(String[] args) throws Exception {
        AdServer server = start(args.length > 0 ? Paths.get(args[0]) : DEFAULT_DATA);
        System.out.println("[adserver] serving " + server.dataDir + " on " + address(80).getHostString() + ":80, 1628 (http) and 443 (https)");
    }
}
