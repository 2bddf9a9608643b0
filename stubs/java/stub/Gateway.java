package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud workflow platform's gateway, which can't be had here. It answers the paths
 * that the library calls from an in-memory store: tokens here, the flow centre in FlowCenterApi,
 * forms in FormApi and file upload in FileApi. Settings come from stubs/gateway.properties.
 */
public class Gateway {
    public static final int BAD_CREDENTIALS = 10001;
    public static final int BAD_TOKEN = 10002;
    public static final int BAD_REQUEST = 10003;
    static final String TEAM = "team";
    static final String FILE_SCOPE = "resGroupSecret";

    /** A request handler: takes the request body and returns the answer's data. */
    interface Route {
        Object handle(byte[] body, String contentType);
    }

    /** A refused request: answered as success false with the code and message. */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Token {
        final String scope;
        final String accessToken;
        final long expiresAt;

        Token(String scope, String accessToken, long expiresAt) {
            this.scope = scope;
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
        }
    }

    final Properties settings;
    /** One line per token call, such as "getAccessToken team" or "refreshToken resGroupSecret". */
    public final List<String> tokenCalls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String> scopes = new HashMap<>();
    private final HttpServer server;

    public Gateway(Properties settings, int port) throws IOException {
        this.settings = settings;
        route("/gateway/oauth2/token/getAccessToken", null, json(this::getAccessToken));
        route("/gateway/oauth2/token/refreshToken", null, json(this::refreshToken));
        new FlowCenterApi(this);
        new FormApi(this);
        new FileApi(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static Properties loadSettings() {
        Properties settings = new Properties();
        try (InputStream in = Gateway.class.getResourceAsStream("/gateway.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = loadSettings();
        Gateway gateway = new Gateway(settings, Integer.parseInt(settings.getProperty("port")));
        System.out.println("stand-in gateway on http://127.0.0.1:" + gateway.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a path; scope names the token it needs, null for none. */
    void route(String path, String scope, Route handler) {
        routes.put(path, handler);
        scopes.put(path, scope);
    }

    interface JsonRoute {
        Object handle(JSONObject body);
    }

    static Route json(JsonRoute handler) {
        return (body, contentType) -> {
            JSONObject parsed = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            return handler.handle(parsed == null ? new JSONObject() : parsed);
        };
    }

    static Refusal refuse(String message) {
        return new Refusal(BAD_REQUEST, message);
    }

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        String path = exchange.getRequestURI().getPath();
        try {
            Route handler = routes.get(path);
            if (handler == null) {
                throw refuse("unknown path: " + path);
            }
            String scope = scopes.get(path);
            if (scope != null) {
                checkToken(queryParameter(exchange, "accessToken"), scope);
            }
            Object data = handler.handle(readAll(exchange.getRequestBody()),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            answer.put("success", true);
            answer.put("data", data);
        } catch (Refusal e) {
            answer.put("success", false);
            answer.put("errorCode", e.code);
            answer.put("error", e.getMessage());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private void checkToken(String accessToken, String scope) {
        Token token = accessToken == null ? null : accessTokens.get(accessToken);
        if (token == null || !token.scope.equals(scope) || System.currentTimeMillis() >= token.expiresAt) {
            throw new Refusal(BAD_TOKEN, "accessToken is not a live " + scope + " token: " + accessToken);
        }
    }

    private Object getAccessToken(JSONObject body) {
        String scope = body.getString("scope");
        tokenCalls.add("getAccessToken " + scope);
        boolean eidMatches = setting("eid").equals(body.getString("eid"));
        boolean granted = TEAM.equals(scope)
                ? eidMatches && setting("cloudflowAppId").equals(body.getString("appId"))
                && setting("cloudflowSecret").equals(body.getString("secret"))
                : FILE_SCOPE.equals(scope) && eidMatches && setting("fileSecret").equals(body.getString("secret"));
        if (!granted) {
            throw new Refusal(BAD_CREDENTIALS, "wrong eid, appId or secret for scope " + scope);
        }
        return issue(scope);
    }

    private Object refreshToken(JSONObject body) {
        String scope = body.getString("scope");
        tokenCalls.add("refreshToken " + scope);
        Token old = refreshTokens.get(String.valueOf(body.getString("refreshToken")));
        if (old == null || !old.scope.equals(scope) || System.currentTimeMillis() >= old.expiresAt
                || !setting("eid").equals(body.getString("eid"))) {
            throw new Refusal(BAD_CREDENTIALS, "refreshToken is not live: " + body.getString("refreshToken"));
        }
        refreshTokens.remove(body.getString("refreshToken"));
        accessTokens.remove(old.accessToken);
        return issue(scope);
    }

    private JSONObject issue(String scope) {
        long lifetime = Long.parseLong(setting("tokenLifetime"));
        long expiresAt = System.currentTimeMillis() + lifetime * 1000;
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(accessToken, new Token(scope, accessToken, expiresAt));
        refreshTokens.put(refreshToken, new Token(scope, accessToken, expiresAt));
        JSONObject data = new JSONObject();
        data.put("accessToken", accessToken);
        data.put("refreshToken", refreshToken);
        data.put("expireIn", lifetime);
        return data;
    }

    String setting(String name) {
        return settings.getProperty(name);
    }
}
