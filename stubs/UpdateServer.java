// Stand-in for the update server, which these machines can't reach; JDK only, on 127.0.0.1.
// Serves DIR/<appId>/<versionCode>/<apkName>: GET /?appid=ID answers the latest version of ID as JSON,
// and GET /<appId>/<versionCode>/<apkName> answers that file.
// Run: java stubs/UpdateServer.java DIR PORT, then start the app with -Dupdater.url=http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("appid=")) {
                latestVersion(exchange, dir, query.substring("appid=".length()));
            } else {
                File file = new File(dir, exchange.getRequestURI().getPath()).getCanonicalFile();
                if (file.isFile() && file.getPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
        return server;
    }

    private static void latestVersion(HttpExchange exchange, File dir, String appId) throws IOException {
        File[] versions = new File(dir, appId).listFiles(File::isDirectory);
        File latest = versions == null ? null : Arrays.stream(versions)
                .filter(v -> v.getName().matches("\\d+"))
                .max(Comparator.comparingInt(v -> Integer.parseInt(v.getName())))
                .orElse(null);
        String[] apks = latest == null ? null : latest.list();
        if (apks == null || apks.length == 0) {
            String error = "{\"errorMessage\":\"No version of " + appId + "\",\"errorCode\":\"404\"}";
            send(exchange, 404, error.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String version = latest.getName();
        String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + appId + "/" + version + "/" + apks[0];
        String answer = "{\"apkName\":\"" + apks[0] + "\",\"apkURL\":\"" + apkUrl
                + "\",\"latestVersion\":" + version + ",\"success\":true}";
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
