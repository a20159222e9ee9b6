// Stand-in for the customer-service HTTP API (https://cs-*.game-cs.example/ and
// http://cs-*.game-cs.example:1323/): auth, client/settings, offmsgnum, upload (files served back),
// chat/history (from the messages the agent saw), uplog, chat/rating. Other parts add their
// endpoints with route(path, handler); a path ending in "/*" matches everything below it.
package standin.cs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpApi {
    public interface Handler {
        String handle(Request request) throws Exception;
    }

    /** One request: method, path (without the leading "/"), query and form fields, body, uploaded parts. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();

        public String param(String name) {
            return params.get(name);
        }

        public JSONObject json() throws Exception {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    public final File uploadDir;
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    public final List<JSONObject> uplogs = new CopyOnWriteArrayList<>();
    public volatile JSONObject modules = new JSONObject("{\"advise\":1,\"appeal\":1,\"report\":1,\"chat\":1,\"bot\":0}");

    public HttpApi(final Agent agent) throws Exception {
        uploadDir = Files.createTempDirectory("cs-standin-files").toFile();
        BufferedImage avatar = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                avatar.setRGB(x, y, 0x1565C0);
            }
        }
        ImageIO.write(avatar, "png", new File(uploadDir, "agent.png"));
        route("auth", r -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return ok().put("token", token).toString();
        });
        route("client/settings", r -> ok().put("data", new JSONObject().put("modules", modules)).toString());
        route("offmsgnum", r -> ok().put("num", agent.offline(r.param("fid")).size()).toString());
        route("upload", r -> {
            byte[] data = r.files.get("file");
            if (data == null) {
                return new JSONObject().put("code", 1).put("desc", "no file").toString();
            }
            String name = UUID.randomUUID() + "-" + r.fileNames.get("file");
            Files.write(new File(uploadDir, name).toPath(), data);
            return ok().put("file", "files/" + name).toString();
        });
        route("chat/history", r -> {
            String fid = r.param("gid") + "/" + r.param("site_id") + "/" + r.param("client_id");
            String cursor = r.param("seq_id");
            long before = cursor == null || cursor.isEmpty() ? Long.MAX_VALUE : Long.parseLong(cursor);
            int limit = Integer.parseInt(r.param("limit"));
            JSONArray data = new JSONArray();
            List<JSONObject> seen = agent.history(fid);
            for (int i = seen.size() - 1; i >= 0 && data.length() < limit; i--) {
                if (seen.get(i).getLong("seq_id") < before) {
                    data.put(seen.get(i));
                }
            }
            return ok().put("data", data).toString();
        });
        route("uplog", r -> {
            uplogs.add(r.json());
            return ok().toString();
        });
        route("chat/rating", r -> ok().toString());
    }

    public static JSONObject ok() throws Exception {
        return new JSONObject().put("code", 0).put("desc", "ok");
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Plain HTTP on port 1323 and HTTPS on 443 (certificate from the given PKCS12 file). */
    public void start(InetAddress address, File keyStore, char[] password) throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress(address, 1323), 16);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(address, 443), 16);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{plain, tls}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cs-standin-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private void serve(HttpExchange exchange) {
        try {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath().substring(1);
            parseForm(exchange.getRequestURI().getRawQuery(), r.params);
            r.body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(r, type.substring(type.indexOf("boundary=") + 9));
            }
            requests.add(r);
            if (r.path.startsWith("files/")) {
                File file = new File(uploadDir, r.path.substring(6));
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            Handler handler = routes.get(r.path);
            for (Map.Entry<String, Handler> e : routes.entrySet()) {
                String key = e.getKey();
                if (handler == null && key.endsWith("/*") && r.path.startsWith(key.substring(0, key.length() - 1))) {
                    handler = e.getValue();
                }
            }
            if (handler == null) {
                send(exchange, 404, "{\"code\":404,\"desc\":\"no such endpoint\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, handler.handle(r).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, ("{\"code\":500,\"desc\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws Exception {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body into its fields and files. */
    private static void parseMultipart(Request r, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;
            int next = indexOf(r.body, sep, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(r.body, headerEnd + 4, next - 2 - (headerEnd + 4));
            String name = between(headers, "name=\"", "\"");
            String fileName = between(headers, "filename=\"", "\"");
            if (fileName != null) {
                r.files.put(name, content.toByteArray());
                r.fileNames.put(name, fileName);
            } else {
                r.params.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String between(String s, String open, String close) {
        int i = s.indexOf(open);
        return i < 0 ? null : s.substring(i + open.length(), s.indexOf(close, i + open.length()));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
