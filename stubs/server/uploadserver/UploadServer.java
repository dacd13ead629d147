/*
 * Stand-in for the game's upload server (vod.upload.example and vod.test.upload.example), which
 * can't be had here. It listens for HTTPS on 127.0.0.1 port 443 (stubs/hosts points both names
 * there) with the self-signed certificate in stubs/server/upload-server.p12, which the tests trust
 * (pom.xml), keeps the chunks that it is sent, joins them into a file in its folder and remembers
 * each finished upload's md5 and URL.
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer {
    private final File dir;
    private final Map<String, String> urls = new HashMap<>(); // md5 -> video_url
    private final Map<String, Map<Integer, byte[]>> uploads = new HashMap<>(); // guid -> chunks
    private static final char[] PASSWORD = "upload-server".toCharArray();
    private HttpsServer server;

    public UploadServer(File dir) {
        this.dir = dir;
    }

    public void start() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/upload-server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/service/upload/determine_video_exist", this::determine);
        server.createContext("/service/upload/sdk_upload_file", this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // A form: tag_id, file_name, token, uploader_gname, uploader_gid, uploader_qq, md5, from.
    private void determine(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String url = urls.get(form.get("md5"));
        reply(exchange, url == null ? "{\"code\":1,\"msg\":\"可以上传\"}"
                : "{\"code\":2,\"msg\":\"视频已存在\",\"data\":{\"video_url\":\"" + url + "\"}}");
    }

    // Multipart: the fields URL-encoded, the part "file" holding chunk number `chunk` of `chunks`.
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.replaceFirst(".*boundary=([^;]+).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        for (int at = indexOf(body, boundary, 0), next; at >= 0; at = next) {
            int start = at + boundary.length + 2;
            next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (name.equals("file")) {
                file = content;
            } else {
                fields.put(name, URLDecoder.decode(new String(content, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            }
        }
        String guid = fields.get("guid");
        int chunk = Integer.parseInt(fields.get("chunk"));
        int chunks = Integer.parseInt(fields.get("chunks"));
        Map<Integer, byte[]> parts = uploads.computeIfAbsent(guid, key -> new HashMap<>());
        parts.put(chunk, file);
        if (parts.size() == chunks) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (int i = 0; i < chunks; i++) {
                joined.write(parts.get(i));
            }
            Files.write(new File(dir, guid + ".mp4").toPath(), joined.toByteArray());
            String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/videos/" + guid + ".mp4";
            urls.put(fields.get("md5"), url);
            uploads.remove(guid);
            reply(exchange, "{\"code\":1,\"msg\":\"上传成功\",\"data\":{\"video_url\":\"" + url + "\"}}");
        } else if (chunk == chunks - 1) {
            reply(exchange, "{\"code\":0,\"msg\":\"分片不全\"}");
        } else {
            reply(exchange, "{\"code\":1,\"msg\":\"分片已收到\"}");
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
