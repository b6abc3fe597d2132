/*
 * Stand-in for the app's backend server (not part of this project and not to be had): a small
 * HTTPS + HTTP server on this machine, built on the JDK's HttpServer. It keeps its state in memory
 * and answers each endpoint that a job calls from what was sent. Started by the tests and by the
 * start command (LaunchApp); it points the app at itself through the WorkEngine stand-in's settings
 * (system properties workengine.host / workengine.backupHost).
 *
 * Envelope: {"code":200,"msg":"","sysAt":<seconds>,"result":{...}}; lists in result.list +
 * result.reckon; an expired session is HTTP status 888.
 * Endpoints live in one module class per part of the app (see MODULES).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** An endpoint: returns the "result" object (a JSONObject, JSONArray or null), or throws Fail. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** One part of the app's endpoints and the state behind them. */
    public interface Module {
        void register(Backend backend);

        default void reset() {
        }
    }

    /** An answer other than success: a JSON code and message, or a bare HTTP status (888). */
    public static class Fail extends Exception {
        public final int code;
        public final int httpStatus;

        public Fail(int code, String msg) {
            this(code, msg, 200);
        }

        public Fail(int code, String msg, int httpStatus) {
            super(msg);
            this.code = code;
            this.httpStatus = httpStatus;
        }
    }

    private static final Module[] MODULES = {
            new ConfigEndpoints(),
            new AccountEndpoints(),
            new ProfileEndpoints(),
            new SocialEndpoints(),
            new CommunityEndpoints(),
            new ChatEndpoints(),
            new CallEndpoints(),
            new PayEndpoints(),
            new SystemEndpoints(),
            new WebEndpoints(),
    };

    private static Backend instance;
    /** Ports kept across stop() and get(), so the app's stored host stays valid. */
    private static int httpsPort, httpPort;

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private HttpsServer https;
    private HttpServer http;

    /** What the server saw, newest last: "METHOD /path?query" lines (walk or stream it under synchronized (requests)). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The parameters of the last request to each path (form, multipart or query). */
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();

    /* ---- shared state: users and sessions ---- */
    public final Map<Long, JSONObject> users = new ConcurrentHashMap<>();
    public final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Ids are never handed out twice, also not by a stand-in started again after stop(). */
    private static final AtomicLong issued = new AtomicLong(10000);
    public final AtomicLong ids = issued;

    /** Starts the server once per JVM and points the app's host settings at it. */
    public static synchronized Backend get() {
        if (instance == null) {
            try {
                instance = new Backend();
                instance.start();
            } catch (Exception e) {
                instance = null;
                throw new IllegalStateException("backend stand-in can't start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        Backend b = get();
        System.out.println("backend stand-in: https://" + b.host() + "  backup http://" + b.backupHost());
        Thread.currentThread().join();
    }

    private void start() throws Exception {
        for (Module m : MODULES) {
            m.register(this);
        }
        https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::serve);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(2));
        http.start();
        httpsPort = https.getAddress().getPort();
        httpPort = http.getAddress().getPort();
        System.setProperty("workengine.host", host());
        System.setProperty("workengine.backupHost", backupHost());
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("backend.keystore", "target/backend.p12");
        char[] pass = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** host:port of the API (https). */
    public String host() {
        return "localhost:" + https.getAddress().getPort();
    }

    /** host:port of the backup host (plain http: log upload, feedback). */
    public String backupHost() {
        return "localhost:" + http.getAddress().getPort();
    }

    /** Stops answering (the "backend down" case); get() starts again on the same ports, with empty state. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.https.stop(0);
            instance.http.stop(0);
            instance = null;
        }
    }

    /** Clears all state kept by the modules and the user store. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        synchronized (requests) {
            requests.clear();
        }
        for (Module m : MODULES) {
            m.reset();
        }
    }

    public void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The handler an earlier module registered for the path (so a later one can hand requests on to it), or null. */
    public Handler route(String path) {
        return routes.get(path);
    }

    /* ---- users and sessions, shared by the modules ---- */

    /** The user of the request's UID/TOKEN headers, or HTTP 888 (session expired). */
    public JSONObject requireUser(Req req) throws Fail {
        Long uid = tokens.get(req.header("TOKEN"));
        if (uid == null || !String.valueOf(uid).equals(req.header("UID"))) {
            throw new Fail(888, "session expired", 888);
        }
        return users.get(uid);
    }

    /** A new session token for the user. */
    public String newSession(long uid) {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + uid;
        tokens.put(token, uid);
        return token;
    }

    public JSONObject userByField(String field, String value) {
        for (JSONObject u : users.values()) {
            if (value != null && value.equals(u.getString(field))) {
                return u;
            }
        }
        return null;
    }

    /* ---- envelope ---- */

    public static JSONObject list(List<?> items, int page, int size) {
        JSONObject result = new JSONObject();
        int from = Math.max(0, (page - 1) * size);
        JSONArray arr = new JSONArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            arr.add(items.get(i));
        }
        result.put("list", arr);
        JSONObject reckon = new JSONObject();
        reckon.put("size", size);
        reckon.put("count", items.size());
        reckon.put("pull", from + size < items.size());
        result.put("reckon", reckon);
        return result;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        }
        int status = 200;
        JSONObject body = new JSONObject();
        byte[] raw = null;
        Handler h = routes.get(path);
        try {
            if (h == null) {
                throw new Fail(404, "no such endpoint: " + path, 404);
            }
            Req req = new Req(ex);
            lastParams.put(path, req.params);
            Object result = h.handle(req);
            if (result instanceof byte[]) {
                raw = (byte[]) result;
            } else {
                body.put("code", 200);
                body.put("msg", "");
                body.put("result", result == null ? new JSONObject() : result);
                if (req.rootExtras != null) {
                    body.putAll(req.rootExtras);
                }
            }
        } catch (Fail f) {
            status = f.httpStatus;
            body.put("code", f.code);
            body.put("msg", f.getMessage());
        } catch (Exception e) {
            status = 500;
            body.put("code", 500);
            body.put("msg", String.valueOf(e));
        }
        body.put("sysAt", System.currentTimeMillis() / 1000);
        byte[] out = raw != null ? raw : JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        boolean png = raw != null && raw.length > 4 && raw[1] == 'P' && raw[2] == 'N' && raw[3] == 'G';
        ex.getResponseHeaders().set("Content-Type", raw == null ? "application/json; charset=utf-8" : png ? "image/png" : "application/octet-stream");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
