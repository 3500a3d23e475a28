/*
 * Stand-in for the app's backend server, which can't be had (test-side only, not built into the
 * app). Written from the app's calls: every endpoint is told apart by the part of the path from
 * "/app/" on (the app names several hosts), takes form params (query string and
 * application/x-www-form-urlencoded body) or a JSON body (its fields as params), and answers the
 * envelope {"code","msg","data"} with "000000" for success and the codes of utils/ErrorCode
 * otherwise (a page that the app opens in a WebView is answered as the page, see Html).
 * State lives in memory, seeded from stubs/backend/seed.json (see Store). It also serves
 * the pictures that the seed names (/img/<name>.png, a generated solid colour) and the web pages
 * that recommendations link to (/page/<n>), and takes Qiniu's form upload (POST /) of the files
 * that it then serves back at /<key> (see AccountApi). Plain Java (JDK HttpServer) and org.json
 * only.
 */
package com.dralaria.husa.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HusaBackend {

    private static final String LOG = "[husa-backend] ";

    /** One endpoint: gets the request, answers the envelope's data or throws an ApiException. */
    interface Endpoint {
        Object handle(Request req) throws ApiException, JSONException;
    }

    /** An endpoint's answer that is a web page the app opens in a WebView, sent as it is. */
    static final class Html {
        final String page;

        Html(String page) {
            this.page = page;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private Store store;
    private AccountApi account;
    private LifeApi life;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HomeApi home;
    private MemberApi member;

    private HusaBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = Store.loadSeed(url());
        registerEndpoints();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "husa-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    /** Starts a backend on 127.0.0.1; port 0 takes a free port. */
    public static HusaBackend start(int port) {
        try {
            HusaBackend backend = new HusaBackend(port);
            backend.server.start();
            log("listening on " + backend.url());
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", the value for the husa.server system property. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    private final java.util.concurrent.atomic.AtomicInteger inProgress = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long lastAnswered;

    /** Test support: waits (5 s at most) until no request has been in progress for 200 ms. */
    public void awaitQuiet() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end
                && (inProgress.get() > 0 || System.currentTimeMillis() - lastAnswered < 200)) {
            Thread.sleep(20);
        }
    }

    /** Back to the seed: state and endpoints anew, as at the start. */
    public synchronized void reset() {
        try {
            store = Store.loadSeed(url());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        endpoints.clear();
        registerEndpoints();
        log("reset to the seed");
    }

    /** Test support: a newer version whose package is served at its downloadURL. */
    public synchronized void publishVersion(int versionCode, byte[] apk) {
        try {
            home.publishVersion(versionCode, apk);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test support: how many times the published package was downloaded. */
    public int packageDownloads() {
        return home.downloads();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        log("stopped");
    }

    /** Manual run: port from args[0], default 8090. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        final HusaBackend backend = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        new CountDownLatch(1).await();
    }

    // ---- endpoints ----

    /** The start path's endpoints here; each area's own in its class, registered below. */
    private void registerEndpoints() {
        endpoints.put("verison/lastversion", req -> {
            req.note("version " + store.version.opt("versionCode"));
            return store.version;
        });
        endpoints.put("recommend/list", req -> {
            String columnId = req.require("columnId");
            boolean withEntity = "true".equals(req.param("hasEntityInfo"));
            JSONObject data = Paging.page(store.recommendList(columnId, withEntity), req);
            req.note("column " + columnId + (withEntity ? " with" : " without") + " entityInfo: "
                    + data.getJSONArray("list").length() + " of " + data.getInt("totalSize"));
            return data;
        });
        endpoints.put("shangjia/industrylist", req -> {
            JSONObject data = Paging.page(store.industries, req);
            req.note(data.getInt("totalSize") + " industries");
            return data;
        });
        endpoints.put("article/categorylist", req -> {
            JSONObject data = Paging.page(store.articleCategories, req);
            req.note(data.getInt("totalSize") + " article categories");
            return data;
        });
        account = AccountApi.register(store, endpoints);
        home = HomeApi.register(endpoints, store);
        WalletApi.register(store, endpoints);
        try {
            life = LifeApi.register(store, endpoints);
        } catch (JSONException e) {
            throw new IllegalStateException("bad life seed: " + e.getMessage(), e);
        }
        member = MemberApi.register(store, endpoints);
        ForumApi.register(store, endpoints);
        DhApi.register(store, endpoints);
        MessageApi.register(store, endpoints);
    }

    /** The last SMS code that mcode/get sent to the mobile (null when none), as its log shows. */
    public String lastSmsCode(String mobile) {
        synchronized (store) {
            return account.lastSmsCode(mobile);
        }
    }

    /** The feedback kept by feedback/add: {uid, content, createDate}. */
    public JSONArray feedback() {
        synchronized (store) {
            return account.feedback;
        }
    }

    /** The reports kept by report/add: {uid, reportType, errorType, entityId}. */
    public JSONArray reports() {
        synchronized (store) {
            return life.reports;
        }
    }

    /** The bill orders that the pay page opened: {orderId, shopId, uid, status[, amount]}. */
    public JSONArray billOrders() {
        synchronized (store) {
            return new JSONArray(life.orders.values());
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        inProgress.incrementAndGet();
        try {
            String path = ex.getRequestURI().getRawPath();
            int app = path.indexOf("/app/");
            if (app >= 0) {
                serveApi(ex, path, path.substring(app + "/app/".length()));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                String name = path.substring("/img/".length(), path.length() - ".png".length());
                log(ex.getRequestMethod() + " " + path + " -> placeholder picture");
                send(ex, 200, "image/png", PlaceholderPng.solid(name));
            } else if ("/qrcode".equals(path)) {
                send(ex, 200, "image/png", member.qrcode(ex.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/download/")) {
                byte[] apk = home.download(path);
                log(ex.getRequestMethod() + " " + path + (apk == null ? " -> 404" : " -> package of version "
                        + store.version.opt("versionCode")));
                if (apk == null) {
                    sendJson(ex, 404, envelope(ApiException.FAIL, "文件不存在: " + path, null));
                } else {
                    send(ex, 200, "application/vnd.android.package-archive", apk);
                }
            } else if (path.startsWith("/page/")) {
                String n = path.substring("/page/".length());
                log(ex.getRequestMethod() + " " + path + " -> web page " + n);
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>呼撒 " + n
                        + "</title></head><body><h1>呼撒页面 " + n + "</h1><p>这是推荐链接的页面。</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if ("/".equals(path) && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
                serveUpload(ex);
            } else if (account.file(path) != null) {
                log(ex.getRequestMethod() + " " + path + " -> uploaded file");
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, 200, type == null ? "application/octet-stream" : type, account.file(path));
            } else {
                log(ex.getRequestMethod() + " " + path + " -> 404");
                sendJson(ex, 404, envelope(ApiException.FAIL, "接口不存在: " + path, null));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
            lastAnswered = System.currentTimeMillis();
            inProgress.decrementAndGet();
        }
    }

    private void serveApi(HttpExchange ex, String path, String name) throws IOException {
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        Request req = Request.parse(ex.getRequestMethod(), path,
                ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders().getFirst("Content-Type"),
                readAll(ex.getRequestBody()));
        Endpoint endpoint = endpoints.get(name);
        int status;
        String code;
        String body;
        if (endpoint == null) {
            status = 404;
            code = ApiException.FAIL;
            body = envelope(code, "接口不存在: /app/" + name, null);
        } else {
            try {
                Object data;
                synchronized (store) {
                    data = endpoint.handle(req);
                }
                if (data instanceof Html) {
                    log(req.method + " " + path + " " + req.params + " -> 200 web page ("
                            + req.notes + ")");
                    send(ex, 200, "text/html; charset=utf-8",
                            ((Html) data).page.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                status = 200;
                code = "000000";
                body = envelope(code, "成功", data);
            } catch (ApiException e) {
                status = 200;
                code = e.code;
                body = envelope(code, e.getMessage(), null);
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
                status = 500;
                code = ApiException.SYSTEM;
                body = envelope(code, "系统错误", null);
            }
        }
        log(req.method + " " + path + " " + req.params + " -> " + status + " " + code
                + (req.notes.length() > 0 ? " (" + req.notes + ")" : ""));
        sendJson(ex, status, body);
    }

    /** Qiniu's form upload (see AccountApi.upload): 200 {"key":..}, or 401 {"error":..}. */
    private void serveUpload(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            synchronized (store) {
                answer = account.upload(ex.getRequestHeaders().getFirst("Content-Type"),
                        readAll(ex.getRequestBody())).toString();
            }
        } catch (ApiException | JSONException e) {
            status = 401;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        log("POST / (Qiniu form upload) -> " + status + " " + answer);
        sendJson(ex, status, answer);
    }

    static String envelope(String code, String msg, Object data) {
        try {
            JSONObject o = new JSONObject();
            o.put("code", code);
            o.put("msg", msg);
            o.put("data", data == null ? JSONObject.NULL : data);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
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

    static void log(String line) {
        System.out.println(LOG + line);
    }
}
