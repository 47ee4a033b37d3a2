// Stand-in for the user's own sync/team server (not part of the app): HTTPS on 127.0.0.1 with a self-signed certificate, /v1/state, the /v1/team routes and the files of a folder, JDK only.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start: {@code java -cp target/classes standin.server.StandInServer [--port 8443]
 * [--dir target/stand-in] [--files FOLDER]}. The folder given by --dir keeps the key store
 * (server.p12, made with the JDK's keytool on first start), the sync token (token.txt) and a trust
 * store holding the certificate (trust.p12, password "stand-in") for JVMs whose code trusts the
 * platform's certificate store; {@code --prepare} only writes the key and trust stores and exits.
 * Sync and team state live in memory. On start it prints the pairing code (server, token and the
 * certificate's SHA-256 pin).
 */
public final class StandInServer {
    static final String PASSWORD = "stand-in";
    private static final int MAX_BODY = 8 * 1024 * 1024 + 64 * 1024;

    private final String token;
    private final String pin;
    private final int port;
    private final Path files;
    private final HttpsServer server;
    private final TeamRoutes teams;
    private long revision;
    private Object state = emptyState();

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path dir = Paths.get("target", "stand-in");
        Path files = null;
        boolean prepare = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--dir": dir = Paths.get(args[++i]); break;
                case "--files": files = Paths.get(args[++i]); break;
                case "--prepare": prepare = true; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (prepare) {
            // Lets a build write the trust store before the JVM that names it starts.
            prepare(dir);
            return;
        }
        StandInServer server = start(dir, files, port);
        System.out.println("Stand-in server on https://localhost:" + server.port() + " (127.0.0.1 only)");
        System.out.println("Trust store: " + dir.resolve("trust.p12").toAbsolutePath() + " (password " + PASSWORD + ")");
        if (files != null) System.out.println("Serving files of " + files.toAbsolutePath());
        System.out.println("Pairing code:");
        System.out.println(server.pairingCode());
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port); files may be null. */
    public static StandInServer start(Path dir, Path files, int port) throws IOException, GeneralSecurityException {
        return new StandInServer(dir, files, port);
    }

    private StandInServer(Path dir, Path files, int port) throws IOException, GeneralSecurityException {
        KeyStore store = prepare(dir);
        pin = hex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate("server").getEncoded()));
        token = readToken(dir.resolve("token.txt"));
        teams = new TeamRoutes(token);
        this.files = files;

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, new SecureRandom());
        server = HttpsServer.create(new InetSocketAddress(
                InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1}), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Makes the key store on first use, writes the trust store beside it and returns the key store. */
    private static KeyStore prepare(Path dir) throws IOException, GeneralSecurityException {
        Files.createDirectories(dir);
        Path keys = dir.resolve("server.p12");
        if (!Files.isRegularFile(keys)) generateKeys(keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keys)) { store.load(input, PASSWORD.toCharArray()); }
        writeTrustStore(dir.resolve("trust.p12"), (X509Certificate) store.getCertificate("server"));
        return store;
    }

    public int port() { return port; }

    /** The code SyncTransport.Credentials.parse accepts: prefix plus URL-safe Base64 JSON. */
    public String pairingCode() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("server", "https://localhost" + (port == 443 ? "" : ":" + port));
        value.put("token", token);
        value.put("pin", pin);
        return "praisevoice-sync-v1:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (!path.startsWith("/v1/")) {
                serveFile(exchange, method, path);
                return;
            }
            byte[] raw = readBody(exchange.getRequestBody());
            if (raw == null) {
                send(exchange, 413, error("Body too large"));
                return;
            }
            Map<String, Object> body = null;
            if (raw.length > 0) {
                try {
                    body = Json.object(Json.parse(StandardCharsets.UTF_8.newDecoder()
                            .decode(java.nio.ByteBuffer.wrap(raw)).toString()));
                } catch (IllegalArgumentException | java.nio.charset.CharacterCodingException malformed) {
                    send(exchange, 400, error("Malformed JSON"));
                    return;
                }
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7) : "";
            Long ifMatch = ifMatch(exchange.getRequestHeaders().getFirst("If-Match"));
            TeamRoutes.Result result;
            synchronized (this) {
                result = path.equals("/v1/state") ? sync(method, bearer, ifMatch, body)
                        : teams.handle(method, path, bearer, ifMatch, body);
            }
            send(exchange, result.status, result.value);
        } catch (RuntimeException unexpected) {
            unexpected.printStackTrace();
            send(exchange, 500, error("Internal error"));
        } finally {
            exchange.close();
        }
    }

    /** GET returns {revision, state}; PUT stores body.state when If-Match names the current revision. */
    private TeamRoutes.Result sync(String method, String bearer, Long ifMatch, Map<String, Object> body) {
        if (!TeamRoutes.same(token, bearer)) return new TeamRoutes.Result(401, error("Unauthorized"));
        if (method.equals("PUT")) {
            Object next = body == null ? null : body.get("state");
            if (!(next instanceof Map) || !(Json.object(next).get("records") instanceof Map)
                    || !BigDecimal.ONE.equals(Json.object(next).get("schema"))) {
                return new TeamRoutes.Result(400, error("State must be {schema:1, records:{}}"));
            }
            if (ifMatch == null) return new TeamRoutes.Result(428, error("If-Match required"));
            if (ifMatch != revision) return new TeamRoutes.Result(409, envelope());
            state = next;
            revision++;
        } else if (!method.equals("GET")) {
            return new TeamRoutes.Result(405, error("Method not allowed"));
        }
        return new TeamRoutes.Result(200, envelope());
    }

    private Map<String, Object> envelope() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("revision", revision);
        value.put("state", state);
        return value;
    }

    /** Paths map onto the folder whatever the host name, so https://w247.net/files/a.mp3 reads FOLDER/files/a.mp3. */
    private void serveFile(HttpExchange exchange, String method, String rawPath) throws IOException {
        String path = java.net.URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        Path file = files == null ? null : files.resolve(path.substring(1)).normalize();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(exchange, 405, error("Method not allowed"));
        } else if (file == null || !file.startsWith(files.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, error("Not found"));
        } else {
            String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                    : name.endsWith(".pdf") ? "application/pdf"
                    : name.endsWith(".json") ? "application/json; charset=utf-8"
                    : "application/octet-stream");
            long size = Files.size(file);
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, size);
            try (OutputStream output = exchange.getResponseBody()) { Files.copy(file, output); }
        }
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> value) throws IOException {
        byte[] bytes = Json.write(value).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("error", message);
        return value;
    }

    private static Map<String, Object> emptyState() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("schema", BigDecimal.ONE);
        value.put("records", new LinkedHashMap<String, Object>());
        return value;
    }

    /** "7" (quoted, as the app sends it) or 7 gives 7; anything else null. */
    private static Long ifMatch(String header) {
        if (header == null) return null;
        String value = header.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        return value.matches("[0-9]{1,16}") ? Long.parseLong(value) : null;
    }

    private static byte[] readBody(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > MAX_BODY) return null;
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /** Runs the JDK's keytool for an EC key and a ten-year self-signed certificate naming localhost and w247.net. */
    private static void generateKeys(Path keys) throws IOException {
        Path staged = keys.resolveSibling("server.p12.part");
        Files.deleteIfExists(staged);
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,dns:w247.net,ip:127.0.0.1",
                "-keystore", staged.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", interrupted);
        }
        Files.move(staged, keys, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void writeTrustStore(Path target, X509Certificate certificate) throws IOException, GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", certificate);
        Path staged = target.resolveSibling(target.getFileName() + ".part");
        try (OutputStream output = Files.newOutputStream(staged)) { trust.store(output, PASSWORD.toCharArray()); }
        Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String readToken(Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            String saved = Files.readString(file).trim();
            if (saved.matches("[A-Za-z0-9_-]{43}")) return saved;
        }
        String created = TeamRoutes.newToken();
        Files.writeString(file, created + "\n");
        return created;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
