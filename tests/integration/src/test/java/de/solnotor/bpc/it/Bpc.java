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

    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .connectTimeout(Duration.ofSeconds(10)).build();
    private String csrfToken;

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

    static String json(Object body) throws IOException { return body instanceof String s ? s : JSON.writeValueAsString(body); }

    public Answer send(String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : BASE + path))
                .timeout(Duration.ofSeconds(90))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) request.header("Content-Type", contentType);
        if (csrfToken != null) request.header("X-Csrf-Token", csrfToken);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body(), response);
    }

    /** Runs a Karaf shell command and returns what it printed. */
    public static String shell(String command) throws Exception {
        Process process = new ProcessBuilder(new File(ROOT, "scripts/karaf.sh").getPath(), "shell", command)
                .redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    /** Installs and starts the test-only licence bundle (tests/license-bundle), once. */
    public static void installTestLicence() throws Exception {
        if (shell("bundle:list -s").contains("de.solnotor.bpc.test.license")) return;
        Path jar = Files.list(new File(ROOT, "tests/license-bundle/target").toPath())
                .filter(p -> p.toString().endsWith(".jar")).findFirst().orElseThrow();
        shell("bundle:install -s file:" + jar.toAbsolutePath());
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
