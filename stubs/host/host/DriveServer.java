/*
 * An in-memory HTTP server on a random local port that answers Drive v3 file calls. handle reads
 * the body and applies any one-shot failure set by failNext. It then checks for a Bearer header
 * and routes the request under the instance lock, so requests are served one at a time, and any
 * Failure is turned into a JSON error body. Nodes live in store by id, uploads holds open
 * resumable sessions by upload id, and tick gives strictly increasing modified times.
 */
package host;

// Stand-in for Google Drive's REST API v3 (www.googleapis.com/drive/v3 and its resumable upload
// endpoint): an in-process HTTP server on 127.0.0.1 holding files and folders in memory and doing
// the calls the Drive client makes: list with a query, create folder, resumable create and update,
// move, media download, delete. Point the project at it with the system property
// feral.drive.rootUrl = rootUrl().

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements AutoCloseable {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Every list page holds at most 100 files and any pageSize parameter is ignored, unlike Drive,
     * which honours pageSize. The next page token here is the plain offset as text.
     */
    static final int PAGE = 100;

    /** One Drive file or folder. */
    public static final class Node {
        public final String id;
        public String name, mimeType;
        public final List<String> parents = new ArrayList<>();
        public final Map<String, String> appProperties = new LinkedHashMap<>();
        public byte[] bytes = new byte[0];
        public long modifiedTime;

        Node(String id) {
            this.id = id;
        }
    }

    /** An upload session opened by a resumable create (target null) or update. */
    static final class Upload {
        Node target;
        JsonObject metadata;
        String addParents;
        long total = -1;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final Map<String, Node> store = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Node root;
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final HttpServer server;
    long clock;
    String failMatch;
    int failStatus;

    public DriveServer() throws IOException {
        root = newNode("My Drive", FOLDER);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The next request whose "METHOD path" contains match is answered with status. */
    public synchronized void failNext(String match, int status) {
        failMatch = match;
        failStatus = status;
    }

    /** The live files and folders named name. */
    public List<Node> find(String name) {
        List<Node> found = new ArrayList<>();
        synchronized (store) {
            for (Node node : store.values()) {
                if (node.name.equals(name)) {
                    found.add(node);
                }
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    Node newNode(String name, String mimeType) {
        Node node = new Node(UUID.randomUUID().toString().replace("-", ""));
        node.name = name;
        node.mimeType = mimeType;
        node.modifiedTime = tick();
        store.put(node.id, node);
        return node;
    }

    synchronized long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    Node node(String id) throws Failure {
        Node node = store.get("root".equals(id) ? root.id : id);
        if (node == null) {
            throw new Failure(404, "File not found: " + id);
        }
        return node;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getRawPath();
            String line = method + " " + path + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
            byte[] body = readBody(exchange);
            synchronized (this) {
                if (failMatch != null && line.contains(failMatch)) {
                    failMatch = null;
                    throw new Failure(failStatus, "Injected failure");
                }
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer token is accepted here, whereas Drive validates the token and
            // answers 401 for an invalid one.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                throw new Failure(401, "Login Required");
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                route(exchange, method, path, query, body);
            }
        } catch (Failure failure) {
            JsonObject error = new JsonObject();
            error.addProperty("code", failure.status);
            error.addProperty("message", failure.getMessage());
            JsonObject reason = new JsonObject();
            reason.addProperty("domain", "global");
            reason.addProperty("reason", failure.status == 404 ? "notFound" : failure.status == 401 ? "authError" : "backendError");
            reason.addProperty("message", failure.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(reason);
            error.add("errors", errors);
            JsonObject wrapper = new JsonObject();
            wrapper.add("error", error);
            send(exchange, failure.status, wrapper);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new JsonObject());
        }
    }

    void route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws IOException, Failure {
        if (path.equals("/upload/drive/v3/files") && query.containsKey("upload_id")) {
            if (!method.equals("PUT")) {
                throw new Failure(400, "Bad upload request");
            }
            receive(exchange, query.get("upload_id"), body);
        } else if (path.startsWith("/upload/drive/v3/files")) {
            // Only uploadType=resumable is served in this stub; Drive also accepts media and
            // multipart uploads, which get 400 here.
            if (!"resumable".equals(query.get("uploadType"))) {
                throw new Failure(400, "Only resumable uploads are served");
            }
            Upload upload = new Upload();
            String id = path.substring("/upload/drive/v3/files".length()).replaceFirst("^/", "");
            if (!id.isEmpty()) {
                if (!method.equals("PATCH")) {
                    throw new Failure(400, "Bad update request");
                }
                upload.target = node(id);
                upload.addParents = query.get("addParents");
            } else if (!method.equals("POST")) {
                throw new Failure(400, "Bad create request");
            }
            upload.metadata = json(body);
            String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
            if (length != null) {
                upload.total = Long.parseLong(length);
            }
            checkParents(upload.metadata);
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if (path.equals("/drive/v3/files")) {
            if (method.equals("GET")) {
                list(exchange, query);
            } else if (method.equals("POST")) {
                JsonObject metadata = json(body);
                checkParents(metadata);
                Node node = newNode(string(metadata, "name", "Untitled"), string(metadata, "mimeType", "application/octet-stream"));
                apply(node, metadata, true);
                send(exchange, 200, describe(node));
            } else {
                throw new Failure(405, "Method not allowed");
            }
        } else if (path.startsWith("/drive/v3/files/")) {
            Node node = node(URLDecoder.decode(path.substring("/drive/v3/files/".length()), "UTF-8"));
            switch (method) {
                case "GET":
                    if (!"media".equals(query.get("alt"))) {
                        send(exchange, 200, describe(node));
                    } else {
                        download(exchange, node);
                    }
                    break;
                case "PATCH":
                    apply(node, json(body), false);
                    if (query.get("addParents") != null) {
                        addParents(node, query.get("addParents"));
                    }
                    if (query.get("removeParents") != null) {
                        for (String parent : query.get("removeParents").split(",")) {
                            node.parents.remove(node(parent).id);
                        }
                    }
                    node.modifiedTime = tick();
                    send(exchange, 200, describe(node));
                    break;
                case "DELETE":
                    delete(node);
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    break;
                default:
                    throw new Failure(405, "Method not allowed");
            }
        } else {
            throw new Failure(404, "No such endpoint " + path);
        }
    }

    void receive(HttpExchange exchange, String uploadId, byte[] body) throws IOException, Failure {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            throw new Failure(404, "No upload session");
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        if (range != null) {
            // "bytes a-b/N", "bytes */N" or "bytes a-b/*"
            String total = range.substring(range.indexOf('/') + 1);
            if (!total.equals("*")) {
                upload.total = Long.parseLong(total);
            }
            if (!range.startsWith("bytes */")) {
                long start = Long.parseLong(range.substring(6, range.indexOf('-')));
                if (start != upload.received.size()) {
                    throw new Failure(400, "Chunk out of order");
                }
            }
        }
        upload.received.write(body);
        if (upload.total >= 0 && upload.received.size() < upload.total) {
            exchange.getResponseHeaders().add("Range", "bytes=0-" + (upload.received.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
            return;
        }
        uploads.remove(uploadId);
        Node node = upload.target;
        if (node == null) {
            node = newNode(string(upload.metadata, "name", "Untitled"), string(upload.metadata, "mimeType", "application/octet-stream"));
            apply(node, upload.metadata, true);
        } else {
            apply(node, upload.metadata, false);
            if (upload.addParents != null) {
                addParents(node, upload.addParents);
            }
        }
        node.bytes = upload.received.toByteArray();
        node.modifiedTime = tick();
        send(exchange, 200, describe(node));
    }

    void download(HttpExchange exchange, Node node) throws IOException {
        byte[] bytes = node.bytes;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0, end = bytes.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", 2);
            start = Integer.parseInt(parts[0]);
            if (parts.length > 1 && !parts[1].isEmpty()) {
                end = (int) Math.min(end, Long.parseLong(parts[1]));
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if (start == 0 && end == bytes.length - 1) {
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        exchange.sendResponseHeaders(206, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, start, end - start + 1);
        }
    }

    void list(HttpExchange exchange, Map<String, String> query) throws IOException, Failure {
        Predicate<Node> filter = new QueryParser(query.getOrDefault("q", "")).parse();
        List<Node> matches = new ArrayList<>();
        for (Node node : new ArrayList<>(store.values())) {
            if (node != root && filter.test(node)) {
                matches.add(node);
            }
        }
        String orderBy = query.get("orderBy");
        // Only modifiedTime ordering is honoured; any other orderBy leaves store order, whereas
        // Drive sorts by the named keys.
        if (orderBy != null && orderBy.startsWith("modifiedTime")) {
            boolean descending = orderBy.endsWith("desc");
            matches.sort((a, b) -> descending ? Long.compare(b.modifiedTime, a.modifiedTime) : Long.compare(a.modifiedTime, b.modifiedTime));
        }
        int offset = query.get("pageToken") != null ? Integer.parseInt(query.get("pageToken")) : 0;
        String fields = query.get("fields");
        List<String> fileFields = null;
        if (fields != null) {
            int open = fields.indexOf("files(");
            if (open >= 0) {
                fileFields = new ArrayList<>();
                for (String field : fields.substring(open + 6, fields.indexOf(')', open)).split(",")) {
                    fileFields.add(field.trim());
                }
            }
        }
        JsonArray files = new JsonArray();
        for (int i = offset; i < Math.min(matches.size(), offset + PAGE); i++) {
            JsonObject full = describe(matches.get(i));
            if (fileFields == null) {
                files.add(full);
            } else {
                JsonObject projected = new JsonObject();
                for (String field : fileFields) {
                    // The projection can only pick fields that describe emits (kind, id, name,
                    // mimeType, appProperties), so requested fields such as parents or
                    // modifiedTime are left out, whereas Drive returns them.
                    if (full.has(field)) {
                        projected.add(field, full.get(field));
                    }
                }
                files.add(projected);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (offset + PAGE < matches.size() && (fields == null || fields.contains("nextPageToken"))) {
            result.addProperty("nextPageToken", Integer.toString(offset + PAGE));
        }
        result.add("files", files);
        send(exchange, 200, result);
    }

    /** Sets name, mimeType (new files), merges appProperties (null removes a key) and parents. */
    void apply(Node node, JsonObject metadata, boolean isNew) throws Failure {
        if (metadata.has("name")) {
            node.name = metadata.get("name").getAsString();
        }
        if (metadata.has("appProperties")) {
            for (Map.Entry<String, JsonElement> entry : metadata.getAsJsonObject("appProperties").entrySet()) {
                if (entry.getValue().isJsonNull()) {
                    node.appProperties.remove(entry.getKey());
                } else {
                    node.appProperties.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        if (isNew) {
            if (metadata.has("parents") && metadata.getAsJsonArray("parents").size() > 0) {
                for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                    node.parents.add(node(parent.getAsString()).id);
                }
            } else {
                node.parents.add(root.id);
            }
        }
    }

    void checkParents(JsonObject metadata) throws Failure {
        if (metadata.has("parents")) {
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                node(parent.getAsString());
            }
        }
    }

    void addParents(Node node, String parents) throws Failure {
        for (String parent : parents.split(",")) {
            String id = node(parent).id;
            if (!node.parents.contains(id)) {
                node.parents.add(id);
            }
        }
    }

    void delete(Node node) {
        store.remove(node.id);
        for (Node child : new ArrayList<>(store.values())) {
            if (child.parents.contains(node.id)) {
                delete(child);
            }
        }
    }

    JsonObject describe(Node node) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", node.id);
        json.addProperty("name", node.name);
        json.addProperty("mimeType", node.mimeType);
        if (!node.appProperties.isEmpty()) {
            JsonObject properties = new JsonObject();
            for (Map.Entry<String, String> entry : node.appProperties.entrySet()) {
                properties.addProperty(entry.getKey(), entry.getValue());
            }
            json.add("appProperties", properties);
        }
        return json;
    }

    static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    static JsonObject json(byte[] body) throws Failure {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400, "Malformed JSON");
        }
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Drive query terms joined by "and", each optionally in parentheses: name = '..',
     * mimeType = / != '..', trashed = false, '<id>' in parents. An unknown parent is a 404.
     */
    final class QueryParser {
        final String text;
        int pos;

        QueryParser(String text) {
            this.text = text;
        }

        Predicate<Node> parse() throws Failure {
            Predicate<Node> result = expression();
            skipSpace();
            if (pos != text.length()) {
                throw new Failure(400, "Invalid query: " + text);
            }
            return result;
        }

        Predicate<Node> expression() throws Failure {
            Predicate<Node> result = term();
            while (true) {
                skipSpace();
                // Only and joins terms in this parser. Drive's query language also has or, not,
                // contains and further fields, which get 400 here.
                if (text.startsWith("and ", pos) || text.startsWith("and(", pos)) {
                    pos += 3;
                    result = result.and(term());
                } else {
                    return result;
                }
            }
        }

        Predicate<Node> term() throws Failure {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                Predicate<Node> inner = expression();
                skipSpace();
                expect(")");
                return inner;
            }
            if (pos < text.length() && text.charAt(pos) == '\'') {
                String literal = literal();
                skipSpace();
                expect("in");
                skipSpace();
                expect("parents");
                String parent = node(literal).id;
                return node -> node.parents.contains(parent);
            }
            String field = word();
            skipSpace();
            boolean negate = text.startsWith("!=", pos);
            expect(negate ? "!=" : "=");
            skipSpace();
            if (field.equals("trashed")) {
                String value = word();
                if (!value.equals("false") && !value.equals("true")) {
                    throw new Failure(400, "Invalid query: " + text);
                }
                // Deleted files leave the store, so no file is trashed.
                return node -> value.equals("false") != negate;
            }
            String value = literal();
            if (field.equals("name")) {
                return node -> node.name.equals(value) != negate;
            }
            if (field.equals("mimeType")) {
                return node -> node.mimeType.equals(value) != negate;
            }
            throw new Failure(400, "Invalid query field: " + field);
        }

        String literal() throws Failure {
            expect("'");
            StringBuilder value = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '\'') {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                }
                value.append(c);
            }
            expect("'");
            return value.toString();
        }

        String word() throws Failure {
            int start = pos;
            while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw new Failure(400, "Invalid query: " + text);
            }
            return text.substring(start, pos);
        }

        void expect(String token) throws Failure {
            if (!text.startsWith(token, pos)) {
                throw new Failure(400, "Invalid query: " + text);
            }
            pos += token.length();
        }

        void skipSpace() {
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
        }
    }
}
