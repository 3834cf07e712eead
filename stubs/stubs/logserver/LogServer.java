/*
 * Replaces the log server on this machine (not part of the SDK): a small HTTP server on 127.0.0.1
 * that hands out queued log task ids and stores the log files the SDK uploads.
 *
 * GET  /logdv/client/log/task   answers {"code":0,"message":"success","result":{"taskId":N}}, N being
 *                               the next queued id (each is handed out once, in order), 0 when none.
 * POST /logdv/client/log/upload takes multipart/form-data; every part with a file name is stored as
 *                               storeDir/<task id>/<file name>, the task id coming from the
 *                               jmlogdv-task-id header. Answers {"code":0,...,"result":{"files":N}}.
 *
 * Run: java stubs.logserver.LogServer [port, default 18090] [store folder, default a new temp
 * folder] [task id to queue]...
 */
package stubs.logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public final class LogServer {

    public static final String TASK_PATH = "/logdv/client/log/task";
    public static final String UPLOAD_PATH = "/logdv/client/log/upload";
    public static final String TASK_ID_HEADER = "jmlogdv-task-id";

    private final HttpServer server;
    private final Path storeDir;
    private final Deque<Long> queuedTaskIds = new ArrayDeque<>();
    private final List<Path> uploads = new ArrayList<>();

    private LogServer(HttpServer server, Path storeDir, long[] taskIds) {
        this.server = server;
        this.storeDir = storeDir;
        for (long taskId : taskIds) queuedTaskIds.add(taskId);
    }

    /** Starts serving on 127.0.0.1:port; the given task ids are handed out in order. */
    public static LogServer start(int port, Path storeDir, long... queuedTaskIds) throws IOException {
        Files.createDirectories(storeDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LogServer logServer = new LogServer(server, storeDir, queuedTaskIds);
        server.createContext(TASK_PATH, logServer::task);
        server.createContext(UPLOAD_PATH, logServer::upload);
        server.start();
        return logServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored files, in the order they were stored. */
    public synchronized List<Path> uploads() {
        return new ArrayList<>(uploads);
    }

    private void task(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"code\":405,\"message\":\"GET only\"}");
                return;
            }
            long taskId;
            synchronized (this) {
                Long next = queuedTaskIds.poll();
                taskId = next == null ? 0L : next;
            }
            System.out.println("log server: GET " + TASK_PATH + " -> taskId " + taskId);
            answer(exchange, 200, "{\"code\":0,\"message\":\"success\",\"result\":{\"taskId\":" + taskId + "}}");
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"code\":405,\"message\":\"POST only\"}");
                return;
            }
            String taskHeader = exchange.getRequestHeaders().getFirst(TASK_ID_HEADER);
            long taskId;
            try {
                taskId = Long.parseLong(taskHeader == null ? "" : taskHeader.trim());
            } catch (NumberFormatException e) {
                System.out.println("log server: POST " + UPLOAD_PATH + " without a task id -> 400");
                answer(exchange, 400, "{\"code\":400,\"message\":\"missing task id header\"}");
                return;
            }
            String boundary = boundaryOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (boundary == null) {
                System.out.println("log server: POST " + UPLOAD_PATH + " not multipart -> 400");
                answer(exchange, 400, "{\"code\":400,\"message\":\"multipart/form-data expected\"}");
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Path taskDir = storeDir.resolve(Long.toString(taskId));
            List<Path> stored = new ArrayList<>();
            try {
                for (Part part : parseMultipart(body, boundary)) {
                    if (part.fileName == null) continue;
                    Path target = taskDir.resolve(part.fileName);
                    Files.createDirectories(taskDir);
                    Files.write(target, Arrays.copyOfRange(body, part.start, part.end));
                    stored.add(target);
                }
            } catch (IllegalArgumentException e) {
                System.out.println("log server: POST " + UPLOAD_PATH + " bad multipart body (" + e.getMessage() + ") -> 400");
                answer(exchange, 400, "{\"code\":400,\"message\":\"bad multipart body\"}");
                return;
            }
            synchronized (this) {
                for (Path path : stored) {
                    if (!uploads.contains(path)) uploads.add(path);
                }
            }
            System.out.println("log server: POST " + UPLOAD_PATH + " task " + taskId + " -> stored " + stored);
            if (stored.isEmpty()) {
                answer(exchange, 400, "{\"code\":400,\"message\":\"no file in the request\"}");
            } else {
                answer(exchange, 200, "{\"code\":0,\"message\":\"success\",\"result\":{\"files\":" + stored.size() + "}}");
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The boundary parameter of a multipart/form-data content type, or null. */
    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return null;
        for (String parameter : contentType.split(";")) {
            String[] pair = parameter.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("boundary")) {
                String value = pair[1].trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /** One body part: its file name (null for a plain field) and where its content lies in the body. */
    private static final class Part {
        final String fileName;
        final int start;
        final int end;

        Part(String fileName, int start, int end) {
            this.fileName = fileName;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Splits a multipart body (RFC 7578) on its boundary without decoding the content, so binary
     * files come through unchanged.
     */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int position = indexOf(body, delimiter, 0);
        if (position < 0) throw new IllegalArgumentException("no boundary");
        position += delimiter.length;
        while (true) {
            if (startsWith(body, position, "--")) return parts; // closing delimiter
            // The rest of the delimiter line (optional whitespace) ends with CRLF.
            int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), position);
            if (lineEnd < 0) throw new IllegalArgumentException("unterminated delimiter line");
            int headersStart = lineEnd + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart - 2);
            if (headersEnd < 0) throw new IllegalArgumentException("unterminated part headers");
            String headers = headersEnd < headersStart
                    ? ""
                    : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) throw new IllegalArgumentException("part without a closing boundary");
            parts.add(new Part(fileNameOf(headers), contentStart, contentEnd));
            position = contentEnd + nextDelimiter.length;
        }
    }

    /**
     * The file name of a part's Content-Disposition header, reduced to its last path segment, or
     * null when the part carries no file.
     */
    private static String fileNameOf(String headers) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0 || !line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) continue;
            String value = line.substring(colon + 1);
            int at = value.toLowerCase(Locale.ROOT).indexOf("filename=");
            if (at < 0) return null;
            String name = value.substring(at + "filename=".length()).trim();
            if (name.startsWith("\"")) {
                int close = name.indexOf('"', 1);
                name = close < 0 ? name.substring(1) : name.substring(1, close);
            } else {
                int semicolon = name.indexOf(';');
                if (semicolon >= 0) name = name.substring(0, semicolon).trim();
            }
            name = name.replace('\\', '/');
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                throw new IllegalArgumentException("unusable file name");
            }
            return name;
        }
        return null;
    }

    private static boolean startsWith(byte[] body, int from, String prefix) {
        byte[] bytes = prefix.getBytes(StandardCharsets.ISO_8859_1);
        return from >= 0 && from + bytes.length <= body.length
                && Arrays.equals(body, from, from + bytes.length, bytes, 0, bytes.length);
    }

    private static int indexOf(byte[] body, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= body.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (body[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        Path storeDir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("logserver");
        long[] taskIds = new long[Math.max(args.length - 2, 0)];
        for (int i = 0; i < taskIds.length; i++) taskIds[i] = Long.parseLong(args[i + 2]);
        start(port, storeDir, taskIds);
        System.out.println("log server at http://127.0.0.1:" + port + "/ storing uploads in "
                + storeDir.toAbsolutePath() + ", queued task ids " + Arrays.toString(taskIds));
    }
}
