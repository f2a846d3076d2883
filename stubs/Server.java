/*
 * Stand-in for the app's back-end server (omdservices and document-service), for local runs and
 * tests only. JDK only; start it with
 *
 *     java stubs/Server.java <dataDir> <port>
 *
 * The app talks plain HTTP on port 80 when its "host" setting is a bare IPv4 address, so for the
 * app itself use port 80 (as root) and host 127.0.0.1. Port 0 picks a free port; the first line
 * printed is "listening on <port>".
 *
 * It serves only what is in <dataDir> and records what it gets:
 *   MobileData (full and incremental)   MobileData-<user>.xml for the user of the Basic credentials
 *                                       ("<config>.<user>:<password>") if there is one, else
 *                                       MobileData.xml; zipped, read again on every request
 *   Upload                              unzipped into <dataDir>/uploads/<n>/, answered as success
 *   Function/<call>                     function/<call>.xml
 *   order candidates, task plan         candidates.json, plan.xml
 *   askMaterial                         askMaterial.xml
 *   document token                      token.txt
 *   document list / get                 the files under documents/<path>/, served at /documents/...
 *   any other GET (Remote widgets, assets, presigned document URLs)   the file <dataDir>/<path>
 * In text files ${today} becomes today's date (yyyy-MM-dd) and ${now} the current date-time
 * (yyyy-MM-dd HH:mm:ss). Every request is appended to <dataDir>/requests.log. Request-id headers
 * are echoed back.
 * MQTT is not its job: a run publishes MobileDataChanged with mosquitto_pub.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Server {

    static Path data;
    static final AtomicInteger uploads = new AtomicInteger();
    static final Map<String, String> FILES = Map.of(
            "/omdservices/rs/v1/order/candidates", "candidates.json",
            "/omdservices/rest/v1/services/task/plan", "plan.xml",
            "/omdservices/rest/v1/services/data/askMaterial", "askMaterial.xml",
            "/omdservices/rs/v1/tokens/configuration", "token.txt");

    public static void main(String[] args) throws IOException {
        data = Path.of(args[0]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            log(ex, path.contains("/Upload/") ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8));
            ex.getRequestHeaders().forEach((name, values) -> {
                if (name.toLowerCase().contains("request")) ex.getResponseHeaders().put(name, values);
            });
            if (path.matches("/omdservices/Configuration/\\d+/MobileData")) {
                zip(ex, text(mobileData(ex.getRequestHeaders().getFirst("Authorization"))));
            } else if (path.matches("/omdservices/Configuration/\\d+/Upload/.*")) {
                keepUpload(body);
                send(ex, 200, "application/xml", "<?xml version=\"1.0\"?><Result success=\"true\"/>".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/omdservices/Configuration/\\d+/Function/.+")) {
                file(ex, data.resolve("function").resolve(path.replaceFirst(".*/Function/", "") + ".xml"));
            } else if (FILES.containsKey(path)) {
                file(ex, data.resolve(FILES.get(path)));
            } else if (path.equals("/document-service/rs/v1/documents/list")) {
                send(ex, 200, "application/json", documentList(query.get("path")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/document-service/rs/v1/documents/get")) {
                String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/documents/" + query.get("path") + "/" + query.get("name");
                send(ex, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
            } else {
                file(ex, data.resolve(path.substring(1)).normalize());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static synchronized void log(HttpExchange ex, String body) throws IOException {
        String line = LocalDateTime.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (body.isEmpty() ? "" : " " + body) + "\n";
        Files.writeString(data.resolve("requests.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static Path mobileData(String authorization) {
        String user = authorization == null ? "" : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                .replaceFirst("^\\d+\\.", "").replaceFirst(":.*", "");
        Path own = data.resolve("MobileData-" + user + ".xml");
        return Files.isRegularFile(own) ? own : data.resolve("MobileData.xml");
    }

    static void keepUpload(byte[] body) throws IOException {
        Path dir = data.resolve("uploads").resolve(String.format("%04d", uploads.incrementAndGet()));
        Files.createDirectories(dir);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Files.write(dir.resolve(Path.of(entry.getName()).getFileName()), zip.readAllBytes());
            }
        }
    }

    static String documentList(String path) throws IOException {
        Path dir = data.resolve("documents").resolve(path).normalize();
        if (!Files.isDirectory(dir)) return "{\"documents\":[]}";
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        try (Stream<Path> files = Files.list(dir)) {
            List<String> entries = files.filter(Files::isRegularFile).sorted().map(f -> {
                try {
                    LocalDateTime modified = LocalDateTime.ofInstant(Files.getLastModifiedTime(f).toInstant(), java.time.ZoneId.systemDefault());
                    return "{\"name\":\"" + f.getFileName() + "\",\"lastModified\":\"" + format.format(modified) + "\"}";
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());
            return "{\"documents\":[" + String.join(",", entries) + "]}";
        }
    }

    static String text(Path file) throws IOException {
        return Files.readString(file)
                .replace("${today}", LocalDate.now().toString())
                .replace("${now}", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    static void zip(HttpExchange ex, String xml) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody())) {
            zip.putNextEntry(new ZipEntry("MobileData.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void file(HttpExchange ex, Path file) throws IOException {
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not in the data folder".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".xml") ? "application/xml" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".txt") ? "text/plain" : "application/octet-stream";
        byte[] bytes = type.equals("application/octet-stream") ? Files.readAllBytes(file) : text(file).getBytes(StandardCharsets.UTF_8);
        send(ex, 200, type, bytes);
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type.startsWith("application/octet") ? type : type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
