/*
 * Stand-in for the app's API server, which can't be had here. It answers the four requests that
 * NorbevanAccessor sends, on the JDK's own HTTP server, and keeps what it receives under a folder:
 *   POST /submissions                  a submission, kept as submissions/<n>.json
 *   POST /uploads?fileName=&length=... opens an upload, answers {"uploadId": ...}
 *   POST /uploads/<id>/parts/<n>       a Base64 chunk, kept as uploads/<id>/<n>; once the declared
 *                                      length has arrived the decoded file is written to files/
 *   POST /tracking                     a tracking batch, kept as a line of tracking.jsonl
 * A request without a bearer token, and a chunk for an unknown upload id, are refused.
 * Start: java stubs/ApiServer.java <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

public class ApiServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("API stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one), keeping what it receives in folder. */
    public static HttpServer start(int port, Path folder) throws IOException {
        Map<String, String[]> uploads = new HashMap<>(); // upload id -> file name, declared length
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, uploads);
            } catch (RuntimeException e) {
                answer(exchange, 400, e.toString());
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder, Map<String, String[]> uploads) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println("API stand-in: " + exchange.getRequestMethod() + " " + path + " " + body.length() + " characters");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            answer(exchange, 401, "no bearer token");
        } else if (path.equals("/submissions")) {
            Path dir = Files.createDirectories(folder.resolve("submissions"));
            try (Stream<Path> kept = Files.list(dir)) {
                long number = kept.count() + 1;
                Files.writeString(dir.resolve(number + ".json"), body);
                System.out.println("API stand-in: submission " + number + " kept: " + body);
                answer(exchange, 201, "{\"id\":" + number + "}");
            }
        } else if (path.equals("/uploads")) {
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new String[]{query.get("fileName"), query.get("length")});
            System.out.println("API stand-in: upload " + uploadId + " opened for " + query.get("fileName") + ", " + query.get("length") + " characters");
            answer(exchange, 201, "{\"uploadId\":\"" + uploadId + "\"}");
        } else if (path.matches("/uploads/[^/]+/parts/\\d+")) {
            String[] parts = path.split("/");
            String[] upload = uploads.get(parts[2]);
            if (upload == null) {
                answer(exchange, 404, "unknown upload id " + parts[2]);
                return;
            }
            Path dir = Files.createDirectories(folder.resolve("uploads").resolve(parts[2]));
            Files.writeString(dir.resolve(parts[4]), body);
            String received = receivedChunks(dir);
            if (received.length() >= Integer.parseInt(upload[1])) {
                Path file = Files.createDirectories(folder.resolve("files")).resolve(upload[0]);
                Files.write(file, Base64.getMimeDecoder().decode(received));
                System.out.println("API stand-in: file " + upload[0] + " complete, " + Files.size(file) + " bytes");
            }
            answer(exchange, 200, "{\"partNumber\":" + parts[4] + "}");
        } else if (path.equals("/tracking")) {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("tracking.jsonl"), body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println("API stand-in: tracking batch kept: " + body);
            answer(exchange, 200, "{}");
        } else {
            answer(exchange, 404, "no such request");
        }
    }

    /** The chunks kept so far, joined in the order of their part numbers. */
    private static String receivedChunks(Path dir) throws IOException {
        StringBuilder joined = new StringBuilder();
        try (Stream<Path> chunks = Files.list(dir)) {
            for (Path chunk : chunks.sorted((a, b) -> Integer.compare(partNumber(a), partNumber(b))).toArray(Path[]::new)) {
                joined.append(Files.readString(chunk));
            }
        }
        return joined.toString();
    }

    private static int partNumber(Path chunk) {
        return Integer.parseInt(chunk.getFileName().toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
