// Stand-in for the plain HTTP servers the Lua bridge's network jobs reach by the URLs Lua passes in
// Dict: the download and image file server (GET with Content-Length and HTTP Range), the server of
// gzip'd XML tables, Alipay's user-tag service (its XML answer) and the dump / feedback-picture
// upload endpoint (multipart/form-data, answered with JSON carrying "flag").
package standin.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * GET /files/NAME: the file NAME of the root folder (200 with Content-Length, or 206 with
 * Content-Range for "Range: bytes=N-" / "bytes=N-M"; 416 past the end; 404 when absent).
 * GET /gz/NAME: the file NAME gzip'd as the raw body. GET /alipay/usertag?user_id=ID: the
 * user's tags as &lt;alipay&gt;&lt;response&gt;&lt;databizcore&gt;, or is_success F for an unknown
 * user. POST /upload: multipart/form-data; file parts are stored under ROOT/uploads (and served
 * back under /files/uploads/), answered {"flag":1,"fields":{...},"files":{part:{name,size,url}}},
 * or {"flag":0,"error":...} without a file part.
 */
public class HttpStandin
{
    /** An upload as the stand-in received it. */
    public static class Upload
    {
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public final Map<String, File> files = new LinkedHashMap<String, File>();
    }

    private final HttpServer server;
    private final File root;
    private final Map<String, Map<String, String>> userTags = new ConcurrentHashMap<String, Map<String, String>>();
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    private static final int CHUNK = 8192;
    private volatile int rate = 0;
    private volatile boolean rangesHonoured = true;

    private HttpStandin(File root, int port) throws IOException
    {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::file);
        server.createContext("/gz/", this::gz);
        server.createContext("/alipay/usertag", this::userTag);
        server.createContext("/upload", this::upload);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves ROOT on 127.0.0.1, on the given port (0: any free one). */
    public static HttpStandin start(File root, int port) throws IOException
    {
        return new HttpStandin(root, port);
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop()
    {
        server.stop(0);
    }

    public void setUserTags(String userId, Map<String, String> tags)
    {
        userTags.put(userId, tags);
    }

    /** The Range headers of the file requests, in order ("" for none). */
    public List<String> ranges()
    {
        return new ArrayList<String>(ranges);
    }

    public List<Upload> uploads()
    {
        return new ArrayList<Upload>(uploads);
    }

    /** Serves file bodies at that many bytes a second (a slow link); 0: at full speed. */
    public void setRate(int bytesPerSecond)
    {
        rate = bytesPerSecond;
    }

    /** false: answers every file request with the whole file (200), as servers without Range support do. */
    public void setRangesHonoured(boolean honoured)
    {
        rangesHonoured = honoured;
    }

    private void file(HttpExchange ex) throws IOException
    {
        String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
        File f = new File(root, name);
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        if (!f.isFile() || name.contains(".."))
        {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        if (rangesHonoured && range != null && range.startsWith("bytes="))
        {
            String[] fromTo = range.substring(6).split("-", -1);
            from = Integer.parseInt(fromTo[0]);
            if (!fromTo[1].isEmpty())
            {
                to = Math.min(to, Integer.parseInt(fromTo[1]));
            }
            if (from >= data.length)
            {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        int length = to - from + 1;
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody())
        {
            for (int at = from; at < from + length; at += CHUNK)
            {
                out.write(data, at, Math.min(CHUNK, from + length - at));
                if (rate > 0)
                {
                    out.flush();
                    Thread.sleep(1000L * CHUNK / rate);
                }
            }
        } catch (IOException | InterruptedException e)
        {
            // the client went away (a paused download)
        }
    }

    private void gz(HttpExchange ex) throws IOException
    {
        File f = new File(root, ex.getRequestURI().getPath().substring("/gz/".length()));
        if (!f.isFile())
        {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(body))
        {
            gzip.write(Files.readAllBytes(f.toPath()));
        }
        send(ex, 200, "application/octet-stream", body.toByteArray());
    }

    private void userTag(HttpExchange ex) throws IOException
    {
        Map<String, String> query = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Map<String, String> tags = userTags.get(String.valueOf(query.get("user_id")));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<alipay>");
        if (tags == null)
        {
            xml.append("<is_success>F</is_success><error>USER_NOT_EXIST</error>");
        } else
        {
            xml.append("<is_success>T</is_success><response><databizcore>");
            for (Map.Entry<String, String> tag : tags.entrySet())
            {
                xml.append('<').append(tag.getKey()).append('>').append(escape(tag.getValue()))
                        .append("</").append(tag.getKey()).append('>');
            }
            xml.append("</databizcore></response>");
        }
        xml.append("</alipay>");
        send(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void upload(HttpExchange ex) throws IOException
    {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = readAll(ex.getRequestBody());
        if (!"POST".equals(ex.getRequestMethod()) || b < 0)
        {
            send(ex, 400, "application/json", "{\"flag\":0,\"error\":\"multipart POST expected\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] delimiter = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Upload upload = new Upload();
        org.json.JSONObject fields = new org.json.JSONObject();
        org.json.JSONObject files = new org.json.JSONObject();
        File dir = new File(root, "uploads");
        dir.mkdirs();
        try
        {
            int at = indexOf(body, delimiter, 0);
            while (at >= 0)
            {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, headEnd);
                if (headEnd < 0 || next < 0)
                {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (filename == null)
                {
                    upload.fields.put(name, new String(content, StandardCharsets.UTF_8));
                    fields.put(name, upload.fields.get(name));
                } else
                {
                    File saved = new File(dir, System.nanoTime() + "_" + new File(filename).getName());
                    Files.write(saved.toPath(), content);
                    upload.files.put(name, saved);
                    files.put(name, new org.json.JSONObject().put("name", filename).put("size", content.length)
                            .put("url", url("/files/uploads/" + saved.getName())));
                }
                at = next;
            }
            uploads.add(upload);
            String answer = upload.files.isEmpty()
                    ? new org.json.JSONObject().put("flag", 0).put("error", "no file").toString()
                    : new org.json.JSONObject().put("flag", 1).put("fields", fields).put("files", files).toString();
            send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e)
        {
            throw new IOException(e);
        }
    }

    private static String attribute(String head, String key)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from)
    {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++)
        {
            int k = 0;
            while (k < part.length && data[i + k] == part[k])
            {
                k++;
            }
            if (k == part.length)
            {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    /** java standin.http.HttpStandin ROOT [PORT]: serves ROOT until stopped. */
    public static void main(String[] args) throws Exception
    {
        HttpStandin standin = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("serving " + args[0] + " at " + standin.url("/"));
    }
}
