/* Stand-in for the media service and the stats service (stubs/), which cannot be had here: one small HTTPS server
 * (JDK com.sun.net.httpserver.HttpsServer) on 127.0.0.1:443. Tests point the host names the code names
 * (dev.mediahost.example, meta.mediahost.example, dev.media-api.example, stats.example) at it with
 * -Djdk.net.hosts.file and trust its keytool-made certificate with -Djavax.net.ssl.trustStore.
 *
 * Media service (any of the media host names):
 *   GET /api/meta/<credential>[/player/<playbackInfo>]  the video's meta JSON (stubs/catalogue/<videoId>/meta.json plus
 *       a "language" object chosen from Accept-Language), after checking the credential and the playbackInfo against
 *       the Catalogue: 400 malformed, 404 unknown video, 403 wrong OTP/token. <credential> is
 *       MediaInfoUtils.buildPlaybackParams' Base64 JSON {"otp"|"jwt": .., "playbackInfo": ..}, Logger.encodeOtp's
 *       {"otp": ..}, Logger.encodeVideoId's {"token": ..}, or a raw OTP/token.
 *   GET|HEAD /media/<videoId>/<file>  the catalogue's playlists, segments, captions and posters.
 * Stats service (stats.example):
 *   PUT  /api/v2/               opens an analytics session (JSON object body), answers {"session": "<new id>"}
 *   POST /api/v2/update/<id>    JSON patch array for a session the server opened (404 for an unknown id)
 *   POST /api/usage/log/        usage counts (JSON object with "fns")
 *   POST /api/crash/log         crash logs (JSON array)
 * Every request is recorded (method, host, path, headers, body, status); a test can make an endpoint answer a given
 * status (or drop the connection, or hang) with answerWith.
 *
 * The server and its records live once per JVM (shared through the platform MBean server in JDK types only), so
 * every Robolectric sandbox of the test JVM sees the same server. System properties: stub.keystore (PKCS12, password
 * "stubpass", alias "stub"), stub.root (the catalogue folder), stub.port (default 443, for manual runs). */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class StubServer {

    /** Endpoint names for answerWith, requests and awaitRequests. */
    public static final String META = "meta";
    public static final String MEDIA = "media";
    public static final String SESSION = "session";
    public static final String SESSION_UPDATE = "session-update";
    public static final String USAGE = "usage";
    public static final String CRASH = "crash";
    public static final String OTHER = "other";

    /** Pass to answerWith to make an endpoint close the connection without answering (a network I/O failure). */
    public static final int DROP = 0;

    /** Pass to answerWith to make an endpoint take a request and never answer it (a server that hangs for a minute). */
    public static final int STALL = 1;

    /** One request as the server received it, and the status it answered with. */
    public static final class Request {
        public final String endpoint;
        public final String method;
        /** Host header without port, e.g. "stats.example". */
        public final String host;
        /** Decoded path, e.g. "/api/v2/update/5f1c...". */
        public final String path;
        /** Raw query or null. */
        public final String query;
        /** Header names in lower case. */
        public final Map<String, List<String>> headers;
        /** Request body as UTF-8 text ("" when none). */
        public final String body;
        /** Status answered (DROP when the connection was dropped). */
        public final int status;
        /** Bytes of the response body sent. */
        public final long responseBytes;
        /** The session id the answer carried (PUT /api/v2/) or the patch URL named (update), else null. */
        public final String sessionId;

        @SuppressWarnings("unchecked")
        Request(Map<String, Object> r) {
            endpoint = (String) r.get("endpoint");
            method = (String) r.get("method");
            host = (String) r.get("host");
            path = (String) r.get("path");
            query = (String) r.get("query");
            headers = (Map<String, List<String>>) r.get("headers");
            body = (String) r.get("body");
            status = (Integer) r.get("status");
            responseBytes = (Long) r.get("responseBytes");
            sessionId = (String) r.get("sessionId");
        }

        /** First value of a header (any case), or null. */
        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The body parsed as JSON: a JSONObject or a JSONArray. */
        public Object json() throws JSONException {
            return new JSONTokener(body).nextValue();
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + " -> " + status + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final String MBEAN = "stubserver:type=StubServer";
    private static final String KEY_SERVER = "server";
    private static final String KEY_EXECUTOR = "executor";
    private static final String KEY_RECORDS = "records";
    private static final String KEY_OVERRIDES = "overrides";
    private static final String KEY_SESSIONS = "sessions";

    private static final String[][] LANGUAGES = {
            // language, id, name, direction
            {"en", "lang-en", "English", "ltr"},
            {"fr", "lang-fr", "Francais", "ltr"},
            {"hi", "lang-hi", "Hindi", "ltr"},
            {"ar", "lang-ar", "Arabic", "rtl"},
    };

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls (from any sandbox) do nothing. */
    public static synchronized void start() {
        Map<String, Object> shared = shared(true);
        synchronized (shared) {
            if (shared.get(KEY_SERVER) != null) {
                return;
            }
            try {
                int port = Integer.parseInt(System.getProperty("stub.port", "443"));
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                ExecutorService executor = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                });
                server.setExecutor(executor);
                Handler handler = new Handler(shared, catalogueRoot());
                server.createContext("/", handler::handle);
                startDaemon(server);
                shared.put(KEY_EXECUTOR, executor);
                shared.put(KEY_SERVER, server);
            } catch (Exception e) {
                throw new IllegalStateException("stub server could not start: " + e, e);
            }
        }
    }

    /** Starts the server's dispatcher from a daemon thread, so that it is a daemon too and never holds the JVM. */
    private static void startDaemon(HttpServer server) throws InterruptedException {
        Thread starter = new Thread(server::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Stops the server (records are kept until reset). */
    public static synchronized void stop() {
        Map<String, Object> shared = shared(false);
        if (shared == null) {
            return;
        }
        synchronized (shared) {
            HttpServer server = (HttpServer) shared.remove(KEY_SERVER);
            if (server != null) {
                server.stop(0);
            }
            ExecutorService executor = (ExecutorService) shared.remove(KEY_EXECUTOR);
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    public static boolean isRunning() {
        Map<String, Object> shared = shared(false);
        return shared != null && shared.get(KEY_SERVER) != null;
    }

    /** Makes an endpoint answer every following request with this status (DROP: close without answering). */
    public static void answerWith(String endpoint, int status) {
        overrides().put(endpoint, status);
    }

    /** Makes an endpoint answer normally again. */
    public static void answerNormally(String endpoint) {
        overrides().remove(endpoint);
    }

    /** Forgets the records and the answerWith settings (sessions already opened stay known). */
    public static void reset() {
        overrides().clear();
        records().clear();
    }

    /** Every request received, oldest first. */
    public static List<Request> requests() {
        return select(null);
    }

    /** The requests received by one endpoint, oldest first. */
    public static List<Request> requests(String endpoint) {
        return select(endpoint);
    }

    /**
     * Waits until the endpoint has received at least {@code count} requests or the time is over; returns the
     * requests it has then. Real time (the server and the SDK's senders run on their own threads).
     */
    public static List<Request> awaitRequests(String endpoint, int count, long timeoutMs) {
        List<Map<String, Object>> records = records();
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (records) {
            while (true) {
                List<Request> found = select(endpoint);
                long left = end - System.currentTimeMillis();
                if (found.size() >= count || left <= 0) {
                    return found;
                }
                try {
                    records.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return select(endpoint);
                }
            }
        }
    }

    /** Ids of the analytics sessions the server has opened, oldest first. */
    public static List<String> sessionIds() {
        return new ArrayList<>(sessions().keySet());
    }

    /** The Session-Type header each opened session came with ("playback" when none). */
    public static String sessionType(String sessionId) {
        return sessions().get(sessionId);
    }

    /* --- shared state (JDK types only, found through the platform MBean server) --- */

    private static List<Request> select(String endpoint) {
        List<Request> out = new ArrayList<>();
        for (Map<String, Object> r : records()) {
            if (endpoint == null || endpoint.equals(r.get("endpoint"))) {
                out.add(new Request(r));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> records() {
        return (List<Map<String, Object>>) shared(true).get(KEY_RECORDS);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> overrides() {
        return (Map<String, Integer>) shared(true).get(KEY_OVERRIDES);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> sessions() {
        return (Map<String, String>) shared(true).get(KEY_SESSIONS);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared(boolean create) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(MBEAN);
            synchronized (MBeanServer.class) {
                if (!mbs.isRegistered(name)) {
                    if (!create) {
                        return null;
                    }
                    Map<String, Object> state = new ConcurrentHashMap<>();
                    state.put(KEY_RECORDS, new CopyOnWriteArrayList<Map<String, Object>>());
                    state.put(KEY_OVERRIDES, new ConcurrentHashMap<String, Integer>());
                    state.put(KEY_SESSIONS, Collections.synchronizedMap(new LinkedHashMap<String, String>()));
                    mbs.registerMBean(new Holder(state), name);
                }
                return (Map<String, Object>) mbs.getAttribute(name, "State");
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server state: " + e, e);
        }
    }

    /** Holds the shared state map for the MBean server. */
    private static final class Holder implements DynamicMBean {
        private final Map<String, Object> state;

        Holder(Map<String, Object> state) {
            this.state = state;
        }

        @Override
        public Object getAttribute(String attribute) {
            return state;
        }

        @Override
        public void setAttribute(Attribute attribute) {
        }

        @Override
        public AttributeList getAttributes(String[] attributes) {
            return new AttributeList();
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) {
            return null;
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            return new MBeanInfo(Holder.class.getName(), "stub server state", null, null, null, null);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-server.p12");
        char[] password = "stubpass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        // the first TLS provider: under Robolectric that is Conscrypt (the JDK's own TLS then fails to initialise
        // once Conscrypt answers its EC parameter look-ups)
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static File catalogueRoot() throws IOException {
        return new File(System.getProperty("stub.root", "stubs/catalogue")).getCanonicalFile();
    }

    /* --- request handling --- */

    private static final class Answer {
        int status;
        String contentType = "application/json";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
        String sessionId;

        Answer(int status, String json) {
            this.status = status;
            this.body = json.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static final class Handler {
        private final Map<String, Object> shared;
        private final File root;

        Handler(Map<String, Object> shared, File root) {
            this.shared = shared;
            this.root = root;
        }

        void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                byte[] body = readAll(exchange.getRequestBody());
                String bodyText = new String(body, StandardCharsets.UTF_8);
                String endpoint = endpointOf(method, path);

                @SuppressWarnings("unchecked")
                Integer forced = ((Map<String, Integer>) shared.get(KEY_OVERRIDES)).get(endpoint);
                Answer answer;
                if (forced != null && forced == DROP) {
                    record(exchange, endpoint, bodyText, DROP, 0, null);
                    return; // finally closes the exchange without a response
                } else if (forced != null && forced == STALL) {
                    record(exchange, endpoint, bodyText, STALL, 0, null);
                    try {
                        Thread.sleep(60_000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return; // then closes the exchange without a response
                } else if (forced != null) {
                    answer = error(forced, "forced", "answer set by the test");
                } else {
                    answer = answer(exchange, endpoint, method, path, bodyText);
                }

                Headers out = exchange.getResponseHeaders();
                out.set("Content-Type", answer.contentType);
                for (Map.Entry<String, String> h : answer.headers.entrySet()) {
                    out.set(h.getKey(), h.getValue());
                }
                boolean head = "HEAD".equals(method);
                long length = head ? -1 : (answer.body.length == 0 ? -1 : answer.body.length);
                if (head) {
                    out.set("Content-Length", String.valueOf(answer.body.length));
                }
                // recorded before answering: a client that has its answer finds its request in the record
                record(exchange, endpoint, bodyText, answer.status, head ? 0 : answer.body.length, answer.sessionId);
                exchange.sendResponseHeaders(answer.status, length);
                if (!head && answer.body.length > 0) {
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(answer.body);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            } finally {
                exchange.close();
            }
        }

        private static String endpointOf(String method, String path) {
            if (path.startsWith("/api/meta/")) return META;
            if (path.startsWith("/media/")) return MEDIA;
            if (path.startsWith("/api/v2/update/")) return SESSION_UPDATE;
            if (path.equals("/api/v2/") || path.equals("/api/v2")) return SESSION;
            if (path.startsWith("/api/usage/log")) return USAGE;
            if (path.startsWith("/api/crash/log")) return CRASH;
            return OTHER;
        }

        private Answer answer(HttpExchange exchange, String endpoint, String method, String path, String body) {
            switch (endpoint) {
                case META:
                    return "GET".equals(method) ? meta(exchange, path) : notAllowed("GET");
                case MEDIA:
                    return "GET".equals(method) || "HEAD".equals(method) ? media(path) : notAllowed("GET, HEAD");
                case SESSION:
                    return "PUT".equals(method) ? openSession(exchange, body) : notAllowed("PUT");
                case SESSION_UPDATE:
                    return "POST".equals(method) ? updateSession(path, body) : notAllowed("POST");
                case USAGE:
                    return "POST".equals(method) ? usage(body) : notAllowed("POST");
                case CRASH:
                    return "POST".equals(method) ? crash(body) : notAllowed("POST");
                default:
                    return error(404, "not_found", "no such endpoint: " + path);
            }
        }

        /* media service: meta */

        private Answer meta(HttpExchange exchange, String path) {
            String rest = path.substring("/api/meta/".length());
            String credentialPart = rest;
            String playbackInfo = null;
            int player = rest.indexOf("/player/");
            if (player >= 0) {
                credentialPart = rest.substring(0, player);
                playbackInfo = rest.substring(player + "/player/".length());
            }
            credentialPart = trimSlashes(credentialPart);
            if (credentialPart.isEmpty()) {
                return error(400, "malformed", "no OTP or token");
            }

            // the credential: Base64 JSON {"otp"|"jwt"|"token": .., "playbackInfo"?: ..} or a raw OTP/token
            String otp = null;
            String token = null;
            String raw = null;
            JSONObject params = decodeJsonObject(credentialPart);
            if (params != null && (params.has("otp") || params.has("jwt") || params.has("token"))) {
                otp = params.optString("otp", null);
                token = params.has("jwt") ? params.optString("jwt", null) : params.optString("token", null);
                if (playbackInfo == null || playbackInfo.isEmpty()) {
                    playbackInfo = params.optString("playbackInfo", null);
                }
            } else if (params != null) {
                return error(400, "malformed", "encoded params carry neither otp, jwt nor token");
            } else {
                raw = credentialPart;
            }

            // the video
            Catalogue.Video video;
            if (playbackInfo != null && !trimSlashes(playbackInfo).isEmpty()) {
                JSONObject info = decodeJsonObject(trimSlashes(playbackInfo));
                if (info == null || info.optString("videoId", "").isEmpty()) {
                    return error(400, "malformed", "playbackInfo is not Base64 JSON with a videoId");
                }
                String videoId = info.optString("videoId");
                video = Catalogue.byId(videoId);
                if (video == null) {
                    return error(404, "unknown_video", "no video " + videoId);
                }
            } else {
                String credential = otp != null ? otp : token != null ? token : raw;
                video = Catalogue.byOtp(credential);
                if (video == null) {
                    video = Catalogue.verifyToken(credential);
                }
                if (video == null) {
                    return error(403, "forbidden", "the OTP or token names no video");
                }
            }

            // the credential must grant that video
            boolean granted;
            if (otp != null) {
                granted = otp.equals(video.otp);
            } else if (token != null) {
                granted = video == Catalogue.verifyToken(token);
            } else {
                granted = raw.equals(video.otp) || video == Catalogue.verifyToken(raw);
            }
            if (!granted) {
                return error(403, "forbidden", "the OTP or token is not valid for this video");
            }

            File metaFile = new File(new File(root, video.videoId), "meta.json");
            try {
                JSONObject meta = new JSONObject(new String(Files.readAllBytes(metaFile.toPath()), StandardCharsets.UTF_8));
                meta.put("language", language(exchange.getRequestHeaders().getFirst("Accept-Language")));
                return new Answer(200, meta.toString());
            } catch (IOException | JSONException e) {
                return error(500, "server_error", "meta of " + video.videoId + " unreadable: " + e);
            }
        }

        private static JSONObject language(String acceptLanguage) throws JSONException {
            String[] chosen = LANGUAGES[0];
            if (acceptLanguage != null) {
                outer:
                for (String range : acceptLanguage.split(",")) {
                    // Quality values are dropped here: the first range with a known primary tag
                    // wins, even one marked q=0. HTTP instead ranks ranges by q, and q=0 means not
                    // acceptable.
                    String tag = range.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    String primary = tag.split("[-_]")[0];
                    for (String[] l : LANGUAGES) {
                        if (l[0].equals(primary)) {
                            chosen = l;
                            break outer;
                        }
                    }
                }
            }
            return new JSONObject()
                    .put("id", chosen[1])
                    .put("name", chosen[2])
                    .put("language", chosen[0])
                    .put("direction", chosen[3])
                    .put("hash", sha1Hex(chosen[1] + ":" + chosen[0]));
        }

        /* media service: files */

        private Answer media(String path) {
            String relative = path.substring("/media/".length());
            File file;
            try {
                file = new File(root, relative).getCanonicalFile();
            } catch (IOException e) {
                return error(400, "malformed", "bad path");
            }
            // only files inside a video folder; meta is answered by the meta endpoint alone
            File parent = file.getParentFile();
            if (parent == null || !root.equals(parent.getParentFile()) || !file.isFile()
                    || file.getName().equals("meta.json")) {
                return error(404, "not_found", "no file " + relative);
            }
            byte[] data;
            try {
                data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return error(500, "server_error", "cannot read " + relative);
            }
            Answer answer = new Answer(200, "");
            answer.contentType = contentType(file.getName());
            answer.body = data;
            return answer;
        }

        private static String contentType(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            if (n.endsWith(".m3u8")) return "application/x-mpegURL";
            if (n.endsWith(".ts")) return "video/mp2t";
            if (n.endsWith(".aac")) return "audio/aac";
            if (n.endsWith(".vtt")) return "text/vtt";
            if (n.endsWith(".png")) return "image/png";
            if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
            if (n.endsWith(".mpd")) return "application/dash+xml";
            if (n.endsWith(".json")) return "application/json";
            return "application/octet-stream";
        }

        /* stats service */

        @SuppressWarnings("unchecked")
        private Answer openSession(HttpExchange exchange, String body) {
            if (!(parseJson(body) instanceof JSONObject)) {
                return error(400, "malformed", "session payload must be a JSON object");
            }
            String type = exchange.getRequestHeaders().getFirst("Session-Type");
            String id = UUID.randomUUID().toString().replace("-", "");
            ((Map<String, String>) shared.get(KEY_SESSIONS)).put(id, type == null ? "playback" : type);
            Answer answer;
            try {
                answer = new Answer(200, new JSONObject().put("session", id).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer.sessionId = id;
            return answer;
        }

        @SuppressWarnings("unchecked")
        private Answer updateSession(String path, String body) {
            String id = trimSlashes(path.substring("/api/v2/update/".length()));
            Answer answer;
            if (!((Map<String, String>) shared.get(KEY_SESSIONS)).containsKey(id)) {
                answer = error(404, "unknown_session", "no session " + id);
            } else {
                Object patches = parseJson(body);
                if (!(patches instanceof JSONArray) || !arePatches((JSONArray) patches)) {
                    answer = error(400, "malformed", "body must be a JSON array of {op, path} patches");
                } else {
                    answer = ok();
                }
            }
            answer.sessionId = id;
            return answer;
        }

        private static boolean arePatches(JSONArray patches) {
            for (int i = 0; i < patches.length(); i++) {
                JSONObject p = patches.optJSONObject(i);
                if (p == null || !p.has("op") || !p.has("path")) {
                    return false;
                }
            }
            return true;
        }

        private Answer usage(String body) {
            Object usage = parseJson(body);
            if (!(usage instanceof JSONObject) || ((JSONObject) usage).optJSONObject("fns") == null) {
                return error(400, "malformed", "usage log must be a JSON object with fns");
            }
            return ok();
        }

        private Answer crash(String body) {
            if (!(parseJson(body) instanceof JSONArray)) {
                return error(400, "malformed", "crash logs must be a JSON array");
            }
            return ok();
        }

        /* helpers */

        private static Answer ok() {
            return new Answer(200, "{\"status\":\"ok\"}");
        }

        private static Answer notAllowed(String allowed) {
            Answer answer = error(405, "method_not_allowed", "use " + allowed);
            answer.headers.put("Allow", allowed);
            return answer;
        }

        private static Answer error(int status, String code, String message) {
            try {
                return new Answer(status, new JSONObject().put("code", code).put("message", message).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @SuppressWarnings("unchecked")
        private void record(HttpExchange exchange, String endpoint, String body, int status, long bytes, String sessionId) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("endpoint", endpoint);
            r.put("method", exchange.getRequestMethod());
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']')) {
                host = host.substring(0, host.lastIndexOf(':'));
            }
            r.put("host", host == null ? "" : host);
            r.put("path", exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getRawQuery() != null) {
                r.put("query", exchange.getRequestURI().getRawQuery());
            }
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), Collections.unmodifiableList(new ArrayList<>(h.getValue())));
            }
            r.put("headers", Collections.unmodifiableMap(headers));
            r.put("body", body);
            r.put("status", status);
            r.put("responseBytes", bytes);
            if (sessionId != null) {
                r.put("sessionId", sessionId);
            }
            List<Map<String, Object>> records = (List<Map<String, Object>>) shared.get(KEY_RECORDS);
            synchronized (records) {
                records.add(Collections.unmodifiableMap(r));
                records.notifyAll();
            }
        }

        private static Object parseJson(String text) {
            try {
                Object value = new JSONTokener(text).nextValue();
                return value instanceof JSONObject || value instanceof JSONArray ? value : null;
            } catch (JSONException e) {
                return null;
            }
        }

        /** Base64 (URL-safe or standard, padded or not) of a JSON object, else null. */
        private static JSONObject decodeJsonObject(String text) {
            String b64 = text.trim().replace('-', '+').replace('_', '/').replace(' ', '+');
            b64 = b64.replace("%3D", "=").replace("%3d", "=").replace("%2B", "+").replace("%2b", "+")
                    .replace("%2F", "/").replace("%2f", "/");
            while (b64.endsWith("=")) {
                b64 = b64.substring(0, b64.length() - 1);
            }
            if (b64.length() % 4 == 1) {
                return null;
            }
            try {
                String json = new String(Base64.getDecoder().decode(b64 + "==".substring(0, (4 - b64.length() % 4) % 4)),
                        StandardCharsets.UTF_8).trim();
                if (!json.startsWith("{")) {
                    return null;
                }
                return new JSONObject(json);
            } catch (IllegalArgumentException | JSONException e) {
                return null;
            }
        }

        private static String trimSlashes(String s) {
            int a = 0;
            int b = s.length();
            while (a < b && s.charAt(a) == '/') a++;
            while (b > a && s.charAt(b - 1) == '/') b--;
            return s.substring(a, b);
        }

        private static String sha1Hex(String s) {
            try {
                StringBuilder out = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                    out.append(String.format("%02x", b));
                }
                return out.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
