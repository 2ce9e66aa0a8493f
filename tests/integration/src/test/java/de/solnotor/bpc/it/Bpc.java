package de.solnotor.bpc.it;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A client of the started program: HTTP with a session cookie and the CSRF token of the login,
 * and the Karaf shell over SSH (scripts/karaf.sh shell).
 */
public class Bpc {

    public static final String BASE = System.getProperty("bpc.url", "http://localhost:8181");
    public static final File ROOT = new File(System.getProperty("bpc.root", "../.."));
    public static final ObjectMapper JSON = new ObjectMapper();
    /** The OpenSearch of the started program (scripts/opensearch.sh reads the same OS_HTTP_PORT). */
    public static final String OPENSEARCH = "http://localhost:" + System.getenv().getOrDefault("OS_HTTP_PORT", "9200");

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager())
            .connectTimeout(Duration.ofSeconds(10)).build();
    private String csrfToken;
    private String apiKey;
    private final String base;

    public Bpc() { this(BASE); }

    /** A client of another BPC server on this machine (e.g. the second server of the deployment tests). */
    public Bpc(String base) { this.base = base; }

    /** Sends the header X-APIKey with every call (an instance of the module apikeys). */
    public Bpc apiKey(String key) { apiKey = key; return this; }

    public record Answer(int status, String body, HttpResponse<String> response) {
        @SuppressWarnings("unchecked")
        public Map<String, Object> map() throws IOException { return JSON.readValue(body, Map.class); }
        public List<Object> list() throws IOException { return JSON.readValue(body, List.class); }
    }

    /** Logs in with the form the authentication endpoint takes and keeps the CSRF token. */
    @SuppressWarnings("unchecked")
    public Answer login(String user, String password) throws Exception {
        Answer answer = send("POST", "/cxf/bpc-core/authentication", "application/x-www-form-urlencoded",
                form(Map.of("username", user, "password", password)));
        if (answer.status() == 200) {
            Map<String, Object> principals = (Map<String, Object>) answer.map().get("principals");
            Object token = principals == null ? null : principals.get("X-Csrf-Token");
            csrfToken = token instanceof List<?> l && !l.isEmpty() ? String.valueOf(l.get(0)) : null;
        }
        return answer;
    }

    public static String form(Map<String, String> values) {
        return values.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
    }

    public Answer get(String path) throws Exception { return send("GET", path, null, null); }
    public Answer delete(String path) throws Exception { return send("DELETE", path, null, null); }
    public Answer postJson(String path, Object body) throws Exception { return send("POST", path, "application/json", json(body)); }
    public Answer putJson(String path, Object body) throws Exception { return send("PUT", path, "application/json", json(body)); }

    /** One setting of a module or instance configuration (POST /cxf/bpc-core/configuration/...). */
    public static Map<String, Object> setting(String name, String type, Object value) {
        return Map.of("name", name, "type", type, "value", value);
    }

    static String json(Object body) throws IOException { return body instanceof String s ? s : JSON.writeValueAsString(body); }

    /** Sends multipart/form-data: the text fields, then (unless fileName is null) the part "file" with the given name and text. */
    public Answer multipart(String method, String path, Map<String, String> fields, String fileName, String content) throws Exception {
        String boundary = "bpc" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        fields.forEach((name, value) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
        if (fileName != null) body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n");
        body.append("--").append(boundary).append("--\r\n");
        return send(method, path, "multipart/form-data; boundary=" + boundary, body.toString());
    }

    public Answer send(String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path))
                .timeout(Duration.ofSeconds(90))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) request.header("Content-Type", contentType);
        if (csrfToken != null) request.header("X-Csrf-Token", csrfToken);
        if (apiKey != null) request.header("X-APIKey", apiKey);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body(), response);
    }

    /** Runs a Karaf shell command and returns what it printed. */
    public static String shell(String command) throws Exception { return shell(Map.of(), command); }

    /** Runs a Karaf shell command in the Karaf that the environment names (KARAF_SSH_PORT, see scripts/karaf.sh). */
    public static String shell(Map<String, String> environment, String command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(ROOT, "scripts/karaf.sh").getPath(), "shell", command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    /** Installs and starts the test-only licence bundle (tests/license-bundle), once. */
    public static void installTestLicence() throws Exception { installTestLicence(Map.of()); }

    public static void installTestLicence(Map<String, String> environment) throws Exception {
        String name = "de.solnotor.bpc.test.license";
        if (!shell(environment, "bundle:list -s").contains(name)) {
            Path jar = Files.list(new File(ROOT, "tests/license-bundle/target").toPath())
                    .filter(p -> p.toString().endsWith(".jar")).findFirst().orElseThrow();
            shell(environment, "bundle:install file:" + jar.toAbsolutePath());
        }
        // A start that finds the framework's resolve lock taken ("Unable to acquire global lock") is tried again.
        await(60, () -> shell(environment, "bundle:start " + name + "; bundle:list -s -t 0 " + name).contains("Active"));
    }

    /** Runs SQL statements in the database bpc of scripts/start-mariadb.sh or start-postgresql.sh ("mariadb" or "postgresql"). */
    public static String sql(String database, String statements) throws Exception {
        ProcessBuilder builder = database.equals("mariadb")
                ? new ProcessBuilder("mariadb", "-h127.0.0.1", "-ubpc", "-pbpc", "-N", "bpc", "-e", statements)
                : new ProcessBuilder("psql", "-h", "localhost", "-U", "bpc", "-qtA", "-v", "ON_ERROR_STOP=1", "-c", statements, "bpc");
        builder.environment().put("PGPASSWORD", "bpc");
        Process process = builder.redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor() != 0) throw new IllegalStateException(out);
        return out;
    }

    /** Waits until the condition holds, up to the given seconds. */
    public static void await(int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (Exception | AssertionError e) {
                if (System.currentTimeMillis() > end) throw e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + seconds + " s");
            Thread.sleep(1000);
        }
    }

    public interface Check { boolean ok() throws Exception; }
}
