// Stand-in for the community server (Experience Cloud site and its REST API) that the app talks
// to: pages, frontdoor, auth configuration, OAuth tokens, sObject and notification REST calls,
// record pictures and the App Center log intake, all computed from a small data file
// (community.properties).
// Start: java -cp target/classes [-Dport=8765] communityserver.CommunityServer [data file]
package communityserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class CommunityServer {
    private static final Pattern SOBJECT = Pattern.compile("/services/data/v[\\d.]+/sobjects/(\\w+)/(\\w+)(?:/(\\w+))?");
    private static final Pattern NOTIFICATION = Pattern.compile("/services/data/v[\\d.]+/connect/notifications/(\\w+)");

    private final Properties data;
    /** Records by "type/id" with the type in lower case, fields in file order. */
    private final Map<String, Map<String, String>> records = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final List<String> receivedLogs = new ArrayList<>();
    private final String base;

    CommunityServer(Properties data, int port) {
        this.data = data;
        this.base = "http://localhost:" + port;
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3 && Character.isUpperCase(parts[0].charAt(0))) {
                records.computeIfAbsent(parts[0].toLowerCase() + "/" + parts[1], k -> new LinkedHashMap<>(Map.of("Id", parts[1], "type", parts[0])))
                        .put(parts[2], data.getProperty(key));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("port", 8765), args.length > 0 ? args[0] : "stubs/communityserver/community.properties");
    }

    /** Starts the server on localhost; port 0 takes a free port (see getAddress()). */
    public static HttpServer start(int port, String dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CommunityServer community = new CommunityServer(data, server.getAddress().getPort());
        server.createContext("/", exchange -> {
            try {
                community.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Any path that ends in /logs, under any site or none, is taken as the App Center log
        // intake; unlike App Center, no App-Secret or Install-ID header is checked here, and a GET
        // returns every log posted so far, which App Center's intake does not offer.
        if (path.endsWith("/logs") && method.equals("POST")) {
            synchronized (receivedLogs) {
                receivedLogs.add(body);
            }
            send(exchange, 200, "application/json", json(Map.of("status", "Success")));
            return;
        }
        if (path.endsWith("/logs")) {
            synchronized (receivedLogs) {
                send(exchange, 200, "application/json", "[" + String.join(",", receivedLogs) + "]");
            }
            return;
        }
        int slash = path.indexOf('/', 1);
        String site = path.substring(1, slash < 0 ? path.length() : slash);
        String rest = slash < 0 ? "" : path.substring(slash);
        String siteName = data.getProperty("site." + site + ".name");
        if (siteName == null) {
            send(exchange, 404, "text/plain", "No site " + site);
            return;
        }
        String siteUrl = base + "/" + site;
        if (rest.equals("/s") || rest.startsWith("/s/")) {
            String sid = cookie(exchange, "sid");
            String user = sid == null ? null : accessTokens.get(sid);
            String who = user == null ? "Guest" : record("user", user).get("Username");
            send(exchange, 200, "text/html", "<html><head><title>" + siteName + "</title></head><body><h1>" + siteName
                    + "</h1><p>" + rest + "</p><p>Signed in as " + who + "</p></body></html>");
        } else if (rest.equals("/login")) {
            send(exchange, 200, "text/html", "<html><head><title>Login | " + siteName + "</title></head><body>"
                    + "<form method=\"post\" action=\"" + siteUrl + "/services/oauth2/token\"><input type=\"hidden\" name=\"grant_type\" value=\"password\">"
                    + "<input name=\"username\"><button>Log in</button></form></body></html>");
        } else if (rest.equals("/.well-known/auth-configuration")) {
            String sso = data.getProperty("site." + site + ".ssoUrls", "");
            send(exchange, 200, "application/json", json(Map.of("loginPageUrl", siteUrl + "/login",
                    "ssoUrls", sso.isEmpty() ? List.of() : List.of(sso.split(",")))));
        } else if (rest.equals("/secur/frontdoor.jsp")) {
            String sid = params.get("sid");
            boolean valid = sid != null && accessTokens.containsKey(sid);
            if (valid) exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/" + site);
            exchange.getResponseHeaders().add("Location", valid && params.get("retURL") != null ? params.get("retURL") : siteUrl + "/login");
            send(exchange, 302, "text/plain", "");
        } else if (rest.equals("/services/oauth2/token") && method.equals("POST")) {
            token(exchange, form(body), siteUrl);
        } else if (rest.equals("/services/oauth2/revoke")) {
            String token = params.getOrDefault("token", form(body).getOrDefault("token", ""));
            boolean known = accessTokens.remove(token) != null | refreshTokens.remove(token) != null;
            send(exchange, known ? 200 : 400, "text/plain", "");
        } else if (rest.matches("/images/[0-9a-f]{6}\\.png")) {
            // A record's picture: a plain square of the colour that its name gives.
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(Integer.parseInt(rest.substring(8, 14), 16)));
            graphics.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (rest.startsWith("/services/data/")) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String user = header == null ? null : accessTokens.get(header.replaceFirst("^Bearer ", ""));
            if (user == null) {
                send(exchange, 401, "application/json", json(List.of(Map.of("errorCode", "INVALID_SESSION_ID", "message", "Session expired or invalid"))));
            } else {
                rest(exchange, method, rest, params, body);
            }
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    /** Issues tokens for a user named by the password grant, or a new access token for a refresh token. */
    private void token(HttpExchange exchange, Map<String, String> form, String siteUrl) throws IOException {
        String user = null;
        // The password grant matches the username alone and reads no password, client_id or
        // client_secret, unlike Salesforce's username-password OAuth flow, which requires and
        // checks all of them.
        if ("password".equals(form.get("grant_type"))) {
            for (Map<String, String> record : records.values()) {
                if (record.get("type").equals("User") && String.valueOf(form.get("username")).equals(record.get("Username"))) user = record.get("Id");
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        }
        if (user == null) {
            send(exchange, 400, "application/json", json(Map.of("error", "invalid_grant")));
            return;
        }
        // Unlike Salesforce, whose token response also carries id, issued_at, token_type and
        // signature, this answer holds only the fields put below.
        Map<String, Object> answer = new LinkedHashMap<>();
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, user);
        answer.put("access_token", accessToken);
        if ("password".equals(form.get("grant_type"))) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, user);
            answer.put("refresh_token", refreshToken);
        }
        answer.put("instance_url", siteUrl);
        answer.put("user_id", user);
        answer.put("org_id", data.getProperty("org.id"));
        answer.put("community_id", data.getProperty("community.id"));
        Map<String, String> attributes = new LinkedHashMap<>();
        for (String key : data.stringPropertyNames()) if (key.startsWith("app.")) attributes.put(key.substring(4), data.getProperty(key));
        answer.put("custom_attributes", attributes);
        send(exchange, 200, "application/json", json(answer));
    }

    private void rest(HttpExchange exchange, String method, String path, Map<String, String> params, String body) throws IOException {
        Matcher sobject = SOBJECT.matcher(path);
        Matcher notification = NOTIFICATION.matcher(path);
        if (path.matches("/services/data/v[\\d.]+/sobjects/?")) {
            List<Map<String, Object>> types = new ArrayList<>();
            // Only each type's name is listed, while Salesforce's describe-global answer gives
            // each sObject many more properties, such as its label and urls, and adds encoding and
            // maxBatchSize at the top level.
            for (String type : new TreeSet<>(records.values().stream().map(r -> r.get("type")).toList())) types.add(Map.of("name", type));
            send(exchange, 200, "application/json", json(Map.of("sobjects", types)));
        } else if (sobject.matches() && record(sobject.group(1), sobject.group(2)) != null) {
            Map<String, String> record = record(sobject.group(1), sobject.group(2));
            if (sobject.group(3) != null) {
                String value = record.get(sobject.group(3));
                send(exchange, value == null ? 404 : 200, "application/octet-stream", value == null ? "" : value);
            } else {
                send(exchange, 200, "application/json", json(fields(record, params.get("fields"))));
            }
        } else if (notification.matches() && record("notification", notification.group(1)) != null) {
            Map<String, String> record = record("notification", notification.group(1));
            if (method.equals("PATCH")) {
                Matcher field = Pattern.compile("\"(read|seen)\"\\s*:\\s*(true|false)").matcher(body);
                while (field.find()) record.put(field.group(1), field.group(2));
            }
            send(exchange, 200, "application/json", json(fields(record, null)));
        } else {
            send(exchange, 404, "application/json", json(List.of(Map.of("errorCode", "NOT_FOUND", "message", "The requested resource does not exist"))));
        }
    }

    private Map<String, String> record(String type, String id) {
        // An 18-character id is the 15-character one with a case-safe suffix: both name the record.
        return records.get(type.toLowerCase() + "/" + (id.length() == 18 ? id.substring(0, 15) : id));
    }

    /** The record as sObject JSON: attributes, Id and the asked fields (all when none are asked). */
    private static Map<String, Object> fields(Map<String, String> record, String fieldList) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("attributes", Map.of("type", record.get("type")));
        result.put("Id", record.get("Id"));
        for (Map.Entry<String, String> field : record.entrySet()) {
            boolean asked = fieldList == null ? !field.getKey().equals("type") : List.of(fieldList.split(",")).contains(field.getKey());
            if (asked) result.put(field.getKey(), field.getValue().matches("true|false") ? Boolean.valueOf(field.getValue()) : field.getValue());
        }
        return result;
    }

    private static String cookie(HttpExchange exchange, String name) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = Pattern.compile("(?:^|;\\s*)" + name + "=([^;]*)").matcher(cookies == null ? "" : cookies);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String json(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) return String.valueOf(value);
        if (value instanceof Map<?, ?> map) {
            List<String> entries = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) entries.add(json(e.getKey()) + ":" + json(e.getValue()));
            return "{" + String.join(",", entries) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            for (Object item : list) items.add(json(item));
            return "[" + String.join(",", items) + "]";
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
