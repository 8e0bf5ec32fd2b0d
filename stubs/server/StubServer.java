// Stand-in server for the outside services the app talks to and that cannot be reached here: the
// app's mail server, Dropbox, Google Drive, the licence server and the app's backend. One HTTP
// server on loopback, pointed at by the app's string resource server_url (pref "server_url"):
//
//   java stubs/server/StubServer.java <port> <storeDir> [email:password ...]
//
// Port 0 takes a free port; the first line printed is the port. Every file received is kept in
// <storeDir>/<service>/<name>, so a run can check its bytes.
//   POST /mail?to=&file=               mail server: keeps the file as the mail it would send (mail/)
//   POST /2/files/upload               Dropbox API v2 upload, path in header Dropbox-API-Arg (dropbox/)
//   POST, PUT /upload/drive/v3/files   Google Drive v3 resumable upload (drive/)
//   POST /license/search, /license/insert   licence server: always not found / not saved
//   POST /api_2.0/request.php          backend: json_login checks e-mail and password against the users
//                                      given; json_import keeps the tables received (import/<fk_subscription>.json)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class StubServer {
    private static Path store;

    public static void main(String[] args) throws IOException {
        store = Paths.get(args[1]);
        List<String> users = Arrays.asList(args).subList(2, args.length);
        Map<String, String> uploads = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/mail", ex -> {
            save("mail", param(ex, "file"), in(ex));
            System.out.println("mail to " + param(ex, "to") + ": " + param(ex, "file"));
            reply(ex, "{\"status\":1}");
        });
        server.createContext("/2/files/upload", ex -> {
            String path = field(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"), "path");
            long size = save("dropbox", path, in(ex));
            String name = quote(Paths.get(path).getFileName().toString());
            reply(ex, "{\"name\":" + name + ",\"id\":\"id:1\",\"client_modified\":\"2024-01-01T00:00:00Z\","
                    + "\"server_modified\":\"2024-01-01T00:00:00Z\",\"rev\":\"0123456789abcdef\",\"size\":" + size
                    + ",\"path_display\":" + quote(path) + "}");
        });
        server.createContext("/upload/drive/v3/files", ex -> {
            String id = param(ex, "upload_id");
            if (id == null) {
                // Start of a resumable upload: the metadata names the file, the bytes follow at Location.
                id = String.valueOf(uploads.size() + 1);
                uploads.put(id, field(body(ex), "name"));
                ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                        + ex.getRequestURI() + "&upload_id=" + id);
                reply(ex, "");
            } else {
                save("drive", uploads.get(id), in(ex));
                reply(ex, "{\"kind\":\"drive#file\",\"id\":" + quote(id) + ",\"name\":" + quote(uploads.get(id)) + "}");
            }
        });
        server.createContext("/license/", ex -> {
            body(ex);
            reply(ex, ex.getRequestURI().getPath().endsWith("/insert") ? "{\"status\":0,\"saved\":0}" : "{\"status\":1,\"found\":0}");
        });
        server.createContext("/api_2.0/request.php", ex -> {
            String json = body(ex);
            String type = field(json, "type_request");
            if ("json_login".equals(type)) {
                reply(ex, login(users, field(json, "email"), field(json, "password"), "1".equals(field(json, "service"))));
            } else if ("json_import".equals(type)) {
                Files.createDirectories(store.resolve("import"));
                Files.writeString(store.resolve("import").resolve(field(json, "fk_subscription") + ".json"), json);
                reply(ex, "{\"status\":1}");
            } else {
                reply(ex, "{\"status\":0,\"message\":\"unknown request\"}");
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    // A Google login (service 1) is found by e-mail alone; an e-mail login needs the password too.
    private static String login(List<String> users, String email, String password, boolean google) {
        for (int i = 0; i < users.size(); i++) {
            String[] user = users.get(i).split(":", 2);
            if (user[0].equalsIgnoreCase(email) && (google || user[1].equals(password)))
                return "{\"status\":1,\"found\":1,\"token\":\"token-" + (i + 1) + "\",\"data\":{\"subscription\":[{\"pk_subscription\":\""
                        + (i + 1) + "\"}]}}";
        }
        return "{\"status\":1,\"found\":0,\"message\":\"user not found\"}";
    }

    private static long save(String service, String name, InputStream in) throws IOException {
        Path folder = Files.createDirectories(store.resolve(service));
        return Files.copy(in, folder.resolve(Paths.get(name).getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    // The Drive client sends gzip-encoded bodies.
    private static InputStream in(HttpExchange ex) throws IOException {
        boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
        return gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(in(ex).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String param(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    // Value of the first "key" in a JSON text, string or number; enough for the requests served here.
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-0-9.]+))").matcher(json);
        if (!m.find()) return null;
        if (m.group(1) == null) return m.group(2);
        Matcher e = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder sb = new StringBuilder();
        while (e.find()) {
            String c = e.group(1);
            e.appendReplacement(sb, Matcher.quoteReplacement(c.length() == 5 ? String.valueOf((char) Integer.parseInt(c.substring(1), 16)) : c));
        }
        return e.appendTail(sb).toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
