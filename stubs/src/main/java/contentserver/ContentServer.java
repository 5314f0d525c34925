// Stand-in for the app's experience backend: a small HTTP server on the loopback interface that
// answers the paths of the app's Retrofit Api from a catalog folder (experiences/*.json, one
// experience per file) and serves the files of its resources/ folder under /files/resources/.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers GET experiences/{environment}[?offset=n] (every experience of the catalog, from the
 * n-th on), experiences/{environment}/site/{site}[?offset=n] (those whose siteId is the site),
 * experiences/{environment}/id/{id} (one by its _id) and files/resources/{file}. The catalog
 * holds the releases of one environment, served under any environment name.
 */
public class ContentServer {

    private final File mExperiencesDir;
    private final File mResourcesDir;
    private final HttpServer mServer;

    private ContentServer(File catalogDir, int port) throws IOException {
        mExperiencesDir = new File(catalogDir, "experiences");
        mResourcesDir = new File(catalogDir, "resources");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Port 0 takes a free port.
     */
    public static ContentServer start(File catalogDir, int port) throws IOException {
        return new ContentServer(catalogDir, port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], "UTF-8");
            int offset = offset(exchange.getRequestURI().getRawQuery());

            if (path.length == 3 && path[0].equals("files") && path[1].equals("resources")) {
                sendFile(exchange, new File(mResourcesDir, path[2]));
            } else if (path.length == 2 && path[0].equals("experiences")) {
                sendList(exchange, readExperiences(null, null), offset);
            } else if (path.length == 4 && path[0].equals("experiences") && path[2].equals("site")) {
                sendList(exchange, readExperiences("siteId", path[3]), offset);
            } else if (path.length == 4 && path[0].equals("experiences") && path[2].equals("id")) {
                List<String> found = readExperiences("_id", path[3]);
                if (found.isEmpty()) sendNotFound(exchange);
                else send(exchange, 200, "application/json; charset=utf-8", found.get(0).getBytes(StandardCharsets.UTF_8));
            } else {
                sendNotFound(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The catalog's experiences in file name order; with a field, only those whose top-level
     * string field has the value.
     */
    private List<String> readExperiences(String field, String value) throws IOException {
        List<String> experiences = new ArrayList<>();
        File[] files = mExperiencesDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return experiences;
        Arrays.sort(files);
        for (File file : files) {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            if (field == null || value.equals(topLevelStrings(json).get(field))) experiences.add(json);
        }
        return experiences;
    }

    private static int offset(String query) {
        if (query == null) return 0;
        for (String parameter : query.split("&")) {
            if (parameter.startsWith("offset=")) {
                try {
                    return Math.max(0, Integer.parseInt(parameter.substring(7)));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private void sendList(HttpExchange exchange, List<String> experiences, int offset) throws IOException {
        List<String> page = experiences.subList(Math.min(offset, experiences.size()), experiences.size());
        String body = "[" + String.join(",", page) + "]";
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        // Only plain files right under resources/ are served.
        if (!file.isFile() || !file.getParentFile().equals(mResourcesDir)) {
            sendNotFound(exchange);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The top-level string members of a JSON object; nested objects and arrays are skipped.
     */
    static Map<String, String> topLevelStrings(String json) {
        Map<String, String> fields = new HashMap<>();
        int depth = 0;
        boolean key = true;
        String name = null;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; json.charAt(i) != '"'; i++) {
                    char d = json.charAt(i);
                    if (d == '\\') {
                        char e = json.charAt(++i);
                        if (e == 'u') {
                            text.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                            i += 4;
                        } else {
                            text.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                        }
                    } else {
                        text.append(d);
                    }
                }
                if (depth == 1 && key) name = text.toString();
                else if (depth == 1) fields.put(name, text.toString());
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (depth == 1 && c == ':') {
                key = false;
            } else if (depth == 1 && c == ',') {
                key = true;
            }
        }
        return fields;
    }

    /**
     * Arguments: the catalog folder (default stubs/catalog) and the port (default 8080, 0 for a
     * free one). Runs until the process ends.
     */
    public static void main(String[] args) throws IOException {
        File catalog = new File(args.length > 0 ? args[0] : "stubs/catalog");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ContentServer server = start(catalog, port);
        System.out.println("Content server for " + catalog.getPath() + " on http://localhost:" + server.getPort() + "/");
    }
}
