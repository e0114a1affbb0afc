package stubserver;

/*
 * Stub of the dating site's API for the app (not part of the app). How to add to it:
 *
 * Route      Each area class has `static void register(StubServer s)`, called at start and again
 *            on every reset(): create the area's state there (static fields are set anew).
 *            s.route("users/view", r -> ...) answers POST (and GET) to <api_url>users/view and
 *            users/view/<a>/<b> (longest registered prefix wins; r.path = [a, b], r.seg(0),
 *            r.segInt(0, def)). Routes need a known token (an unknown one gets 401, which makes
 *            the app fetch a new token); s.open(...) routes need none. Registering a prefix again
 *            replaces its handler (tests may do so to force a reply; reset() restores it).
 * Reply      Return any object: Gson writes it as JSON, status 200. Shapes: Reply.data(x) is
 *            {"data": x}; Reply.errors("text") is {"errors": ["text"]}, the error list the
 *            clients read; Reply.messages("text"); Reply.map("k", v, ...) builds a map.
 *            Reply.status(403, body) for another status (401 new token, 403 login screen,
 *            404 ErrorActivity, 503 ConnectActivity in ApiClient); Reply.bytes(type, bytes).
 * Fields     r.str("email"), r.str("x", def), r.integer("id", 0), r.number(..), r.bool(..),
 *            r.strings("ids") (x[]=, x[0]= or repeated x=), r.map("data[user]"), r.get(..) raw;
 *            nested names as sent: r.str("data[user][method]"). Multipart files:
 *            r.file("photo") -> .filename .contentType .bytes; r.files by field name.
 * User       r.user is the token's Store.User, null for a guest (r.isGuest()); r.token;
 *            r.session (userId, langId); r.store() is the shared Store.
 * Store      user(id), userByEmail(e), users(), addUser(u), removeUser(id), newToken(u or null),
 *            userForToken(t), userData(u) (own, as mobile/init sends it), publicData(u) (for
 *            others: lists, profiles), location(u), country/region/city lookups, languages(),
 *            pages(code), properties(), modules(), addImage(bytes, type) -> image name for
 *            User.logo, thumbs(image), imageUrl(image, size). Area data per member: User.extra.
 * Indicator  s.store().indicator("new_messages", userId -> count) in register(); the polled
 *            start/backend "indicators" request answers newMessages etc. from it (or, when no
 *            area supplies one, from store.setCount(name, userId, n)).
 * Backend    s.backend("friend_requests", (r, params) -> answer): a named request batched in
 *            start/backend's `data`; the answer goes back under the same name.
 * Seed       resources/stubserver/seed-core.json (languages, pages "l", properties, modules,
 *            countries, images, users). An area's own data: seed-<area>.json, read with
 *            Store.seed("<area>") (a Gson JsonObject, empty when the file is missing); its "l"
 *            ({"en": {key: text}}) is merged into the pages mobile/init sends.
 * Run        mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer [-Dexec.args=PORT]
 *            Tests: StubServer.start(8765) (once per JVM), StubServer.reset() between tests,
 *            StubServer.get().store().
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A small working replacement for the dating site's API: an HTTP server on 127.0.0.1 that routes
 * each endpoint to the handler an area registered, with the state in {@link Store}.
 */
public class StubServer {

    /** A request batched in start/backend's data, answered under its name. */
    public interface Backend {
        Object handle(Request r, Map<String, Object> params) throws Exception;
    }

    public static final int DEFAULT_PORT = 8765;

    private static StubServer instance;
    /** Print one line per request (the main method turns it on). */
    public static volatile boolean verbose = false;

    private final HttpServer http;
    private final int port;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> needsToken = new HashMap<>();
    private final Map<String, Backend> backends = new LinkedHashMap<>();
    private Store store;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        this.port = http.getAddress().getPort();
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        }));
        load();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        verbose = true;
        StubServer s = start(port);
        System.out.println("Stub server on " + s.baseUrl() + " (Ctrl-C stops it)");
    }

    /** Starts the server once per JVM (later calls return the running one). */
    public static synchronized StubServer start(int port) {
        if (instance == null) {
            try {
                instance = new StubServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("stub server: cannot listen on 127.0.0.1:" + port, e);
            }
            instance.http.start();
        }
        return instance;
    }

    /** The running server, or null before start. */
    public static synchronized StubServer get() {
        return instance;
    }

    /** Back to the seeded state: a new Store, tokens dropped, every area registered again. */
    public static void reset() {
        StubServer s = get();
        if (s != null) {
            s.load();
        }
    }

    private synchronized void load() {
        routes.clear();
        needsToken.clear();
        backends.clear();
        store = new Store(baseUrl());
        CoreApi.register(this);
        AccountsApi.register(this);
        ProfilesApi.register(this);
        FindingApi.register(this);
        ContactApi.register(this);
        PaymentsApi.register(this);
        SettingsApi.register(this);
    }

    public synchronized Store store() {
        return store;
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Routes an endpoint prefix (token needed, a guest's will do) to a handler. */
    public synchronized void route(String prefix, Handler handler) {
        String p = trim(prefix);
        routes.put(p, handler);
        needsToken.put(p, true);
    }

    /** Routes an endpoint prefix that needs no token (get_token, photos). */
    public synchronized void open(String prefix, Handler handler) {
        String p = trim(prefix);
        routes.put(p, handler);
        needsToken.put(p, false);
    }

    /** Answers a named request of start/backend. */
    public synchronized void backend(String name, Backend handler) {
        backends.put(name, handler);
    }

    synchronized Backend backendFor(String name) {
        return backends.get(name);
    }

    private static String trim(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String endpoint = trim(ex.getRequestURI().getPath());
            Request r = new Request(ex.getRequestMethod(), endpoint);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                r.parseUrlEncoded(query);
            }
            byte[] body = Request.readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            if (type.toLowerCase().startsWith("multipart/form-data")) {
                r.parseMultipart(body, type);
            } else if (type.toLowerCase().startsWith("application/json")) {
                r.parseJsonBody(new String(body, StandardCharsets.UTF_8));
            } else {
                r.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
            r.finishFields();
            Object result = dispatch(r);
            Reply reply = result instanceof Reply ? (Reply) result : Reply.status(200, result);
            byte[] out = reply.bytes != null ? reply.bytes
                    : gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " /" + endpoint + " " + r.describe() + " -> " + reply.status
                        + (reply.bytes != null ? " (" + out.length + " bytes)" : " " + abbreviate(new String(out, StandardCharsets.UTF_8))));
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] out = gson.toJson(Reply.errors("Server error: " + e)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } finally {
            ex.close();
        }
    }

    private static String abbreviate(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    private synchronized Object dispatch(Request r) throws Exception {
        r.store = store;
        List<String> segs = r.endpoint.isEmpty() ? new ArrayList<String>() : Arrays.asList(r.endpoint.split("/"));
        for (int n = segs.size(); n > 0; n--) {
            String prefix = String.join("/", segs.subList(0, n));
            Handler h = routes.get(prefix);
            if (h == null) {
                continue;
            }
            r.prefix = prefix;
            r.path = new ArrayList<>(segs.subList(n, segs.size()));
            r.token = r.str("token", "");
            r.session = store.session(r.token);
            r.user = store.userForToken(r.token);
            if (needsToken.get(prefix) && r.session == null) {
                return Reply.status(401, Reply.errors("Invalid or missing token"));
            }
            return h.handle(r);
        }
        return Reply.status(404, Reply.errors("Unknown endpoint: " + r.endpoint));
    }
}
