/*
 * Serves over HTTPS the sign-in, survey API, response upload, engine update and asset requests the
 * app makes. It answers from the accounts read at start and writes what the app sends back into
 * the data folder. handle turns what route returns into the response: byte arrays as octet-stream,
 * strings as text, other values as JSON, and a thrown Reply as its own status, with a 302 also
 * setting Location. route holds the instance lock for the whole dispatch, so the twelve pool
 * threads never touch the token maps, counters or loaded accounts at once. Codes and tokens live
 * only in memory, so a restart signs every client out.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the survey platform's servers (sign-in service, data center, engine update and
 * migration feedback hosts), written from the app's calls. One HTTPS server on 127.0.0.1:443
 * answers every host; runs reach it through a hosts file and trust its key store
 * (stubs/platform/hosts, stubs/platform/platform.p12). Sign-in is a plain stand-in: authorize
 * signs in the account named by login_hint (else the first one) with no password.
 *
 * The data folder: accounts.json holds the accounts with their surveys (each with its bundle
 * Result), mailing lists (RC) and directories (XM); assets/ is served under /assets/;
 * engine/PackageOfflineJFE.zip is the engine package offered. What the app sends is written into
 * the folder: responses/<SurveyID>/<ResponseID>.json, files/<FileID>, feedback.log, and survey
 * activation back into accounts.json.
 *
 * Run: java stubs/platform/Platform.java <data folder>
 */
public class Platform {

    private static final int PAGE_SIZE = 2;
    private static final int TOKEN_SECONDS = 3600;
    private static final String STORE_PASSWORD = "changeit";

    private final File data;
    private final Map<String, Object> db;
    private final Map<String, Map<String, Object>> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Map<String, Object>> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int responseCount;
    private int fileCount;

    private static class Token {
        final Map<String, Object> account;
        final long expires;

        Token(Map<String, Object> account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    /** An answer that ends a request early. */
    private static class Reply extends Exception {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    public Platform(File data) throws IOException {
        this.data = data;
        this.db = Json.object(Json.parse(read(new File(data, "accounts.json"))));
    }

    public static void main(String[] args) throws Exception {
        Platform platform = new Platform(new File(args.length > 0 ? args[0] : "stubs/platform/data"));
        platform.start(new File("stubs/platform/platform.p12"));
        System.out.println("Platform stand-in listening on https://127.0.0.1:443 with data in " + platform.data);
    }

    public void start(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE"); // the JDK's own TLS, also where another provider comes first
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(12));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Object answer = route(exchange);
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = "application/octet-stream";
            } else if (answer instanceof String) {
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else {
                body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body.getBytes(StandardCharsets.UTF_8);
            if (status == 302) {
                exchange.getResponseHeaders().set("Location", reply.body);
            }
        } catch (Exception e) {
            status = 500;
            body = Json.write(error("ServerError", e.toString())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String method = exchange.getRequestMethod();
        synchronized (this) {
            if (path.equals("/connect/authorize")) {
                return authorize(query);
            } else if (path.equals("/connect/token")) {
                query.putAll(params(new String(body, StandardCharsets.UTF_8)));
                return token(query);
            } else if (path.startsWith("/API/v3/")) {
                return v3(method, path.substring("/API/v3/".length()).split("/"), query, body, apiAccount(exchange));
            } else if (path.equals("/jfeapi/offlineapi.php")) {
                Map<String, Object> request = Json.object(Json.parse(new String(body, StandardCharsets.UTF_8)));
                Map<String, String> fields = new HashMap<>(query);
                for (Map.Entry<String, Object> field : request.entrySet()) {
                    fields.put(field.getKey(), String.valueOf(field.getValue()));
                }
                return jfeApi(fields, account(fields.get("Authorization")), null);
            } else if (path.equals("/jfeapi/ControlPanel/api.php")) {
                if (contentType.startsWith("application/x-www-form-urlencoded")) {
                    query.putAll(params(new String(body, StandardCharsets.UTF_8)));
                }
                Map<String, Object> account = accountWhere("apiToken", query.get("Token"));
                Map<String, byte[]> parts = contentType.startsWith("multipart/form-data") ? multipart(contentType, body) : null;
                return jfeApi(query, account, parts);
            } else if (path.equals("/monolith-response/response.php")) {
                return postResponse(query.get("SurveyID"), multipart(contentType, body));
            } else if (path.startsWith("/offlinejfe/")) {
                return engine(path.substring("/offlinejfe/".length()));
            } else if (path.equals("/SE")) {
                Files.write(new File(data, "feedback.log").toPath(), (exchange.getRequestURI().getRawQuery() + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return "";
            } else if (path.startsWith("/assets/")) {
                File file = new File(new File(data, "assets"), path.substring("/assets/".length()));
                if (!file.getCanonicalPath().startsWith(new File(data, "assets").getCanonicalPath()) || !file.isFile()) {
                    throw new Reply(404, "");
                }
                return Files.readAllBytes(file.toPath());
            }
            throw new Reply(404, Json.write(error("NotFound", path)));
        }
    }

    // ---- sign-in -------------------------------------------------------------------------

    private Object authorize(Map<String, String> query) throws Reply {
        // Ignores client_id, response_type and scope and asks for no credentials, where OAuth 2.0
        // requires client_id and response_type on this request.
        Map<String, Object> account = query.containsKey("login_hint") ? accountWhere("username", query.get("login_hint")) : Json.object(accounts().get(0));
        if (account == null || query.get("redirect_uri") == null) {
            throw new Reply(400, Json.write(error("invalid_request", "unknown account or no redirect_uri")));
        }
        String code = newId("code");
        Map<String, Object> grant = new HashMap<>();
        grant.put("account", account);
        grant.put("challenge", query.get("code_challenge"));
        codes.put(code, grant);
        // Sends back an empty state when the request had none, where OAuth 2.0 returns state only
        // if the client sent one.
        throw new Reply(302, query.get("redirect_uri") + "?code=" + code + "&state=" + encode(query.getOrDefault("state", "")));
    }

    private Object token(Map<String, String> query) throws Exception {
        Map<String, Object> account;
        if ("authorization_code".equals(query.get("grant_type"))) {
            Map<String, Object> grant = codes.remove(query.get("code"));
            // Hashes the verifier with SHA-256 whatever code_challenge_method says, so a client
            // using the plain method, or sending no method (which PKCE treats as plain), is
            // refused. The redirect_uri is not compared with the one given to authorize, as OAuth
            // 2.0 asks when it was sent there.
            if (grant == null || !challenge(query.get("code_verifier")).equals(String.valueOf(grant.get("challenge")).trim())) {
                throw new Reply(400, Json.write(error("invalid_grant", "unknown code or wrong code_verifier")));
            }
            account = Json.object(grant.get("account"));
        } else if ("refresh_token".equals(query.get("grant_type"))) {
            account = refreshTokens.remove(query.get("refresh_token"));
            if (account == null) {
                throw new Reply(400, Json.write(error("invalid_grant", "unknown refresh_token")));
            }
        } else {
            throw new Reply(400, Json.write(error("unsupported_grant_type", String.valueOf(query.get("grant_type")))));
        }
        String access = newId("at");
        String refresh = newId("rt");
        accessTokens.put(access, new Token(account, System.currentTimeMillis() + TOKEN_SECONDS * 1000L));
        refreshTokens.put(refresh, account);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", access);
        answer.put("token_type", "Bearer");
        answer.put("refresh_token", refresh);
        answer.put("expires_in", TOKEN_SECONDS);
        answer.put("id_token", idToken(account));
        return answer;
    }

    private String idToken(Map<String, Object> account) throws Exception {
        Map<String, Object> claims = new LinkedHashMap<>();
        for (String claim : new String[]{"sub", "preferred_username", "data_center", "name", "email", "sso_attributes"}) {
            if (account.containsKey(claim)) {
                claims.put(claim, account.get(claim));
            }
        }
        claims.put("preferred_username", account.get("username"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    private static String challenge(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private Map<String, Object> account(String accessToken) throws Reply {
        Token token = accessTokens.get(accessToken);
        if (token == null || token.expires < System.currentTimeMillis()) {
            throw new Reply(401, Json.write(error("Unauthorized", "unknown or expired access token")));
        }
        return token.account;
    }

    private Map<String, Object> apiAccount(HttpExchange exchange) throws Reply {
        String apiToken = exchange.getRequestHeaders().getFirst("X-API-TOKEN");
        if (apiToken != null) {
            Map<String, Object> account = accountWhere("apiToken", apiToken);
            if (account == null) {
                throw new Reply(401, Json.write(error("Unauthorized", "unknown API token")));
            }
            return account;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        return account(authorization.startsWith("Bearer ") ? authorization.substring(7) : authorization);
    }

    // ---- v3 API ---------------------------------------------------------------------------

    private Object v3(String method, String[] path, Map<String, String> query, byte[] body, Map<String, Object> account) throws Exception {
        String base = "https://" + account.get("data_center") + ".pririmex.com/API/v3/" + String.join("/", path);
        if (path[0].equals("surveys") && path.length == 1) {
            List<Object> elements = new ArrayList<>();
            for (Object survey : list(account, "surveys")) {
                Map<String, Object> element = new LinkedHashMap<>();
                for (String key : new String[]{"id", "name", "ownerId", "creationDate", "isActive"}) {
                    element.put(key, Json.object(survey).get(key));
                }
                elements.add(element);
            }
            return page(elements, query.get("offset"), base, "offset");
        } else if (path[0].equals("surveys") && path.length == 2 && method.equals("PUT")) {
            Map<String, Object> survey = find(list(account, "surveys"), "id", path[1]);
            survey.put("isActive", Json.object(Json.parse(new String(body, StandardCharsets.UTF_8))).get("isActive"));
            Files.write(new File(data, "accounts.json").toPath(), Json.write(db).getBytes(StandardCharsets.UTF_8));
            return meta();
        } else if (path[0].equals("survey-definitions") && path.length == 3 && path[2].equals("versions")) {
            Map<String, Object> survey = find(list(account, "surveys"), "id", path[1]);
            List<Object> elements = new ArrayList<>();
            for (Object version : list(survey, "versions")) {
                Map<String, Object> metadata = new LinkedHashMap<>();
                metadata.put("versionID", version);
                elements.add(Json.map("metadata", metadata));
            }
            return Json.map("result", Json.map("elements", elements));
        } else if (path[0].equals("mailinglists")) {
            List<Object> lists = list(account, "mailingLists");
            if (path.length == 1) {
                return page(strip(lists, "contacts"), query.get("skipToken"), base, "skipToken");
            }
            return page(list(find(lists, "id", path[1]), "contacts"), query.get("skipToken"), base, "skipToken");
        } else if (path[0].equals("directories")) {
            List<Object> directories = list(account, "directories");
            if (path.length == 1) {
                return page(strip(directories, "mailingLists"), query.get("skipToken"), base, "skipToken");
            }
            List<Object> lists = list(find(directories, "directoryId", path[1]), "mailingLists");
            if (path.length == 3) {
                return page(strip(lists, "contacts"), query.get("skipToken"), base, "skipToken");
            }
            List<Object> contacts = list(find(lists, "mailingListId", path[3]), "contacts");
            if (path.length == 5) {
                return page(strip(contacts, "embeddedData"), query.get("skipToken"), base, "skipToken");
            }
            return Json.map("result", find(contacts, "contactId", path[5]));
        }
        throw new Reply(404, Json.write(error("NotFound", String.join("/", path))));
    }

    private static Map<String, Object> page(List<Object> elements, String from, String base, String parameter) {
        int start = from == null ? 0 : Integer.parseInt(from);
        int end = Math.min(elements.size(), start + PAGE_SIZE);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("elements", new ArrayList<>(elements.subList(Math.min(start, end), end)));
        result.put("nextPage", end < elements.size() ? base + "?" + parameter + "=" + end : null);
        return Json.map("result", result);
    }

    private static List<Object> strip(List<Object> items, String key) {
        List<Object> stripped = new ArrayList<>();
        for (Object item : items) {
            Map<String, Object> copy = new LinkedHashMap<>(Json.object(item));
            copy.remove(key);
            stripped.add(copy);
        }
        return stripped;
    }

    // ---- jfeapi ---------------------------------------------------------------------------

    private Object jfeApi(Map<String, String> fields, Map<String, Object> account, Map<String, byte[]> parts) throws Exception {
        if (account == null) {
            throw new Reply(401, Json.write(error("Unauthorized", "unknown token")));
        }
        String request = fields.containsKey("RequestType") ? fields.get("RequestType") : fields.get("Request");
        String surveyID = fields.get("SurveyID");
        if ("getMobileSurveyBundle".equals(request)) {
            Map<String, Object> survey = find(list(account, "surveys"), "id", surveyID);
            Map<String, Object> result = new LinkedHashMap<>(Json.object(survey.get("bundle")));
            result.put("SurveyID", surveyID);
            result.put("SurveyStatus", Boolean.TRUE.equals(survey.get("isActive")) ? "Active" : "Inactive");
            Map<String, Object> answer = meta();
            answer.put("Result", result);
            return answer;
        } else if ("uploadOfflineFile".equals(request)) {
            byte[] contents = parts != null ? parts.get("FileContents") : Base64.getDecoder().decode(fields.get("FileContentsBase64"));
            String fileID = "F_" + (++fileCount);
            File folder = new File(data, "files");
            folder.mkdirs();
            Files.write(new File(folder, fileID).toPath(), contents);
            return Json.map("Result", Json.map("file", fileID));
        } else if ("verifyMobileResponse".equals(request)) {
            File stored = new File(new File(new File(data, "responses"), String.valueOf(surveyID)), fields.get("ResponseID") + ".json");
            boolean verified = false;
            if (stored.isFile()) {
                Map<String, Object> response = Json.object(Json.parse(read(stored)));
                verified = String.valueOf(fields.get("MobileGUID")).equals(Json.object(Json.parse((String) response.get("SM"))).get("MobileGUID"));
            }
            Map<String, Object> answer = meta();
            answer.put("Result", verified);
            return answer;
        }
        throw new Reply(400, Json.write(error("UnknownRequest", String.valueOf(request))));
    }

    private String postResponse(String surveyID, Map<String, byte[]> parts) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("SurveyID", surveyID);
        for (String part : new String[]{"QR", "ED", "SM", "UP", "QI"}) {
            if (parts.containsKey(part)) {
                response.put(part, new String(parts.get(part), StandardCharsets.UTF_8));
            }
        }
        if (!response.containsKey("QR") || !response.containsKey("ED") || !response.containsKey("SM")) {
            return Json.write(Json.map("ErrorCode", "generic_upload_error"));
        }
        String responseID = "R_" + (++responseCount) + Long.toString(System.nanoTime(), 36);
        File folder = new File(new File(data, "responses"), surveyID);
        folder.mkdirs();
        Files.write(new File(folder, responseID + ".json").toPath(), Json.write(response).getBytes(StandardCharsets.UTF_8));
        return responseID;
    }

    // ---- engine update --------------------------------------------------------------------

    private Object engine(String name) throws Exception {
        File zip = new File(new File(data, "engine"), "PackageOfflineJFE.zip");
        if (!zip.isFile()) {
            throw new Reply(404, Json.write(error("NotFound", name)));
        }
        byte[] bytes = Files.readAllBytes(zip.toPath());
        if (name.equals("PackageOfflineJFE.zip")) {
            return bytes;
        } else if (name.equals("PackageOfflineJFE.json")) {
            Object version = null;
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    if (entry.getName().equals("package/package.json")) {
                        version = Json.object(Json.parse(new String(readAll(in), StandardCharsets.UTF_8))).get("version");
                    }
                }
            }
            StringBuilder checksum = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                checksum.append(String.format("%02x", b));
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("version", version);
            answer.put("checksum", checksum.toString());
            return answer;
        }
        throw new Reply(404, Json.write(error("NotFound", name)));
    }

    // ---- helpers --------------------------------------------------------------------------

    private List<Object> accounts() {
        return list(db, "accounts");
    }

    private Map<String, Object> accountWhere(String key, String value) {
        for (Object account : accounts()) {
            if (value != null && value.equals(Json.object(account).get(key))) {
                return Json.object(account);
            }
        }
        return null;
    }

    private static Map<String, Object> find(List<Object> items, String key, String value) throws Reply {
        for (Object item : items) {
            if (String.valueOf(value).equals(Json.object(item).get(key))) {
                return Json.object(item);
            }
        }
        throw new Reply(404, Json.write(error("NotFound", key + " " + value)));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> owner, String key) {
        Object value = owner.get(key);
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    private static Map<String, Object> meta() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Meta", Json.map("Status", "Success"));
        return answer;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("Status", "Error");
        meta.put("PririmexErrorCode", code);
        meta.put("ErrorMessage", message);
        return Json.map("Meta", meta);
    }

    private String newId(String prefix) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return prefix + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.put(name, content);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String encode(String value) throws Reply {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new Reply(500, e.toString());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A small JSON reader and writer: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) {
                throw new IllegalArgumentException("trailing text at " + json.at);
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            return (Map<String, Object>) value;
        }

        static Map<String, Object> map(String key, Object value) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(key, value);
            return map;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (text.charAt(at++) == ',');
                check(text.charAt(at - 1) == '}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (text.charAt(at++) == ',');
                check(text.charAt(at - 1) == ']');
                return list;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", at)) {
                at += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", at)) {
                at += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", at)) {
                at += 4;
                return null;
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            check(!number.isEmpty());
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 'r': out.append('\r'); break;
                        case 't': out.append('\t'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            check(text.charAt(at++) == c);
        }

        private void check(boolean ok) {
            if (!ok) {
                throw new IllegalArgumentException("bad JSON at " + at);
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(comma);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    out.append(comma);
                    write(item, out);
                    comma = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
