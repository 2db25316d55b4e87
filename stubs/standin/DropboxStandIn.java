/*
 * Stand-in for the Dropbox hosts (API, content and OAuth sign-in): a small working replacement of
 * the Dropbox server that serves a local folder as a Dropbox account over HTTPS on loopback, for
 * runs and tests of this app, where Dropbox can't be reached. It answers the routes that
 * dropbox-core-sdk 5.4.6 calls, in the JSON shapes that SDK parses, every answer computed from the
 * folder and the request; sign-in is not rebuilt: /oauth2/authorize answers at once with the
 * redirect a browser would deliver. API, content and OAuth are all on the one port of getHost().
 *
 * Routes: POST /oauth2/token, GET /oauth2/authorize, POST and GET /device (TV device code),
 * /2/users/get_current_account, /2/auth/token/revoke, /2/files/{list_folder, list_folder/continue,
 * get_metadata, download, get_thumbnail, get_thumbnail_v2, get_temporary_link, upload, move,
 * move_v2, copy, copy_v2, delete, delete_v2, create_folder, create_folder_v2, search, search_v2,
 * search/continue_v2}, and GET /temp/TOKEN/NAME (the temporary links, no auth).
 *
 * The SDK's own HttpRequestor trusts only Dropbox's root certificates, and a DbxHost can't carry a
 * port: the SDK reaches this server through a DbxRequestConfig whose HttpRequestor uses the JVM's
 * default SSL socket factory (javax.net.ssl.trustStore = the keystore given here) and sends the
 * requests for Dropbox's host names to getHost().
 *
 * System properties: standin.dropbox.email (default user@localhost), standin.dropbox.name,
 * standin.dropbox.tokenSeconds (access-token lifetime, default 14400), standin.dropbox.state (a file
 * where tokens are kept across restarts; default none: tokens live as long as the process).
 *
 * Start: java standin.DropboxStandIn FOLDER PORT KEYSTORE.p12 PASSWORD (runs until killed).
 * Only JDK 17 classes are used.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final long LINK_LIFETIME_MS = 4 * 3600 * 1000L;

    private final File root;
    private final HttpsServer server;
    private final ExecutorService pool;
    private final long tokenSeconds = Long.getLong("standin.dropbox.tokenSeconds", 14400L);
    private final String email = System.getProperty("standin.dropbox.email", "user@localhost");
    private final File stateFile = System.getProperty("standin.dropbox.state") == null ? null
            : new File(System.getProperty("standin.dropbox.state"));

    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();      // token -> expiry ms
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>(); // code -> authorize params
    private final Map<String, Cursor> cursors = new ConcurrentHashMap<>();
    private final Map<String, Object[]> links = new ConcurrentHashMap<>();          // token -> {File, expiry}
    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>(); // device_code -> state
    private final Map<String, String> idPaths = new ConcurrentHashMap<>();          // "id:..." -> path_lower
    private final Map<String, String> hashes = new ConcurrentHashMap<>();           // file+mtime+size -> content_hash

    /** A list_folder or search_v2 position: entries still to send, and what the listed folder held. */
    private static final class Cursor {
        String path; boolean recursive; int limit; boolean search;
        List<Map<String, Object>> pending;
        Map<String, Map<String, Object>> seen;
    }

    /** An answer other than 200, thrown by a route: a status and a JSON object or a text body. */
    private static final class Api extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final Object body;
        Api(int status, Object body) { super(String.valueOf(body)); this.status = status; this.body = body; }
    }

    private DropboxStandIn(File root, int port, File keyStore, char[] password) throws Exception {
        this.root = root.getCanonicalFile();
        if (!this.root.isDirectory()) throw new IOException("not a folder: " + root);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        loadState();
        // the JDK server writes headers and body apart: without TCP_NODELAY each answer waits ~40 ms for a delayed ACK
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "dropbox-standin"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving root on 127.0.0.1:port (0 = any free port) with the key pair in the PKCS12 keyStore. */
    public static DropboxStandIn start(File root, int port, File keyStore, char[] password) throws Exception {
        return new DropboxStandIn(root, port, keyStore, password);
    }

    public int getPort() { return server.getAddress().getPort(); }

    /**
     * "localhost:PORT", the authority of this server's URLs ("localhost" on port 443). Only a host without a port is
     * a usable DbxHost value: dropbox-core-sdk 5.4.6 builds its URLs with new URI("https", host, path, null), which
     * takes "localhost:PORT" for an IPv6 literal and fails.
     */
    public String getHost() { return getPort() == 443 ? "localhost" : "localhost:" + getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Forgets every access and refresh token, as when the user revokes the app: refresh then fails with invalid_grant. */
    public void revokeTokens() { accessTokens.clear(); refreshTokens.clear(); saveState(); }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java standin.DropboxStandIn FOLDER PORT KEYSTORE.p12 PASSWORD");
            System.exit(2);
        }
        DropboxStandIn s = start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]), args[3].toCharArray());
        System.out.println("Dropbox stand-in serving " + s.root + " on https://" + s.getHost());
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String p = ex.getRequestURI().getPath();
            if (p.startsWith("/temp/")) { serveLink(ex, p); return; }
            switch (p) {
                case "/oauth2/authorize": authorize(ex); return;
                case "/oauth2/token": sendJson(ex, 200, token(ex)); return;
                case "/device": sendJson(ex, 200, device(ex)); return;
                case "/2/files/download": download(ex); return;
                case "/2/files/get_thumbnail": case "/2/files/get_thumbnail_v2": thumbnail(ex, p.endsWith("v2")); return;
                case "/2/files/upload": auth(ex); sendJson(ex, 200, upload(ex)); return;
                default: break;
            }
            if (!p.startsWith("/2/")) throw new Api(404, "Unknown path " + p);
            auth(ex);
            Object arg;
            try {
                arg = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Api(400, "Error in call to API function \"" + p.substring(3) + "\": request body: could not decode input as JSON");
            }
            sendJson(ex, 200, rpc(ex, p.substring(3), arg instanceof Map ? asMap(arg) : new LinkedHashMap<>()));
        } catch (Api a) {
            if (a.body instanceof Map) sendJson(ex, a.status, a.body);
            else sendBytes(ex, a.status, "text/plain; charset=utf-8", String.valueOf(a.body).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            sendBytes(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object rpc(HttpExchange ex, String route, Map<String, Object> a) throws Exception {
        switch (route) {
            case "users/get_current_account": return account();
            case "auth/token/revoke": {
                String t = bearer(ex); accessTokens.remove(t); saveState(); return null;
            }
            case "files/get_metadata": {
                String path = str(a, "path", null);
                if ("".equals(path)) throw new Api(400, "Error in call to API function \"files/get_metadata\": The root folder is unsupported.");
                Node n = find(path, "path");
                return meta(n);
            }
            case "files/list_folder": return listFolder(a);
            case "files/list_folder/continue": return listContinue(str(a, "cursor", ""));
            case "files/get_temporary_link": {
                Node n = find(str(a, "path", null), "path");
                if (n.file.isDirectory()) throw err(tagged("path", "path", tag("not_file")));
                String t = randomToken(24);
                links.put(t, new Object[]{n.file, System.currentTimeMillis() + LINK_LIFETIME_MS});
                return map("metadata", meta(n), "link", "https://" + getHost() + "/temp/" + t + "/"
                        + URLEncoder.encode(n.file.getName(), "UTF-8").replace("+", "%20"));
            }
            case "files/create_folder": case "files/create_folder_v2": {
                Map<String, Object> m = createFolder(str(a, "path", null), bool(a, "autorename"));
                return route.endsWith("v2") ? map("metadata", m) : m;
            }
            case "files/delete": case "files/delete_v2": {
                Map<String, Object> m = delete(str(a, "path", null));
                return route.endsWith("v2") ? map("metadata", m) : m;
            }
            case "files/move": case "files/move_v2": case "files/copy": case "files/copy_v2": {
                Map<String, Object> m = relocate(str(a, "from_path", null), str(a, "to_path", null),
                        bool(a, "autorename"), route.startsWith("files/move"));
                return route.endsWith("v2") ? map("metadata", m) : m;
            }
            case "files/search": return search(a);
            case "files/search_v2": return searchV2(a);
            case "files/search/continue_v2": {
                Cursor c = cursors.get(str(a, "cursor", ""));
                if (c == null || !c.search) throw new Api(400, "Error in call to API function \"files/search/continue_v2\": Invalid cursor");
                return page(c);
            }
            default: throw new Api(404, "Unknown API function: \"" + route + "\"");
        }
    }

    // ---------------------------------------------------------------- OAuth and accounts

    private void authorize(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        // Only the code flow is answered; Dropbox's authorize page also takes response_type=token,
        // the implicit grant.
        if (!"code".equals(q.get("response_type")))
            throw new Api(400, "Invalid response_type: only \"code\" is supported.");
        // client_id only has to be present: it is not matched against any registered app, and
        // redirect_uri is not matched against an allowed list, while Dropbox checks both before it
        // issues a code.
        if (q.get("client_id") == null) throw new Api(400, "Missing client_id.");
        String code = null, error = null;
        if ("1".equals(q.get("deny"))) {
            error = "access_denied";
        } else {
            code = randomToken(32);
            Map<String, String> rec = new LinkedHashMap<>(q);
            rec.put("created", String.valueOf(System.currentTimeMillis()));
            codes.put(code, rec);
        }
        Map<String, Object> dev = q.get("device") == null ? null : devices.get(deviceByUserCode(q.get("device")));
        if (dev != null) dev.put(code != null ? "code" : "error", code != null ? code : error);
        if (redirect == null) {  // no redirect: Dropbox shows the code on the page
            sendBytes(ex, 200, "text/plain; charset=utf-8", (code != null ? code : error).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String to = redirect + (redirect.contains("?") ? "&" : "?")
                + (code != null ? "code=" + code : "error=access_denied&error_description=" + enc("The user chose not to give your app access to their Dropbox account."))
                + (q.get("state") != null ? "&state=" + enc(q.get("state")) : "");
        ex.getResponseHeaders().set("Location", to);
        ex.sendResponseHeaders(302, -1);
    }

    /**
     * client_secret is never checked here, in the form or in Basic credentials, while Dropbox
     * needs it for a code that was issued without a PKCE challenge.
     */
    private Map<String, Object> token(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) throw new Api(405, "POST only");
        Map<String, String> f = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String up = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            f.putIfAbsent("client_id", up.substring(0, Math.max(0, up.indexOf(':'))));
        }
        String grant = f.get("grant_type");
        if ("authorization_code".equals(grant)) {
            String code = f.get("code");
            if (code == null) throw oauth("invalid_request", "No auth code provided.");
            Map<String, String> rec = codes.remove(code);
            if (rec == null || System.currentTimeMillis() - Long.parseLong(rec.get("created")) > CODE_LIFETIME_MS)
                throw oauth("invalid_grant", "code doesn't exist or has expired");
            if (f.get("client_id") != null && !f.get("client_id").equals(rec.get("client_id")))
                throw oauth("invalid_grant", "code was issued to a different client");
            if (rec.get("redirect_uri") != null && !rec.get("redirect_uri").equals(f.get("redirect_uri")))
                throw oauth("invalid_grant", "redirect_uri mismatch");
            String challenge = rec.get("code_challenge");
            if (challenge != null) {
                String verifier = f.get("code_verifier");
                if (verifier == null) throw oauth("invalid_request", "No code_verifier provided.");
                String expect = "plain".equals(rec.get("code_challenge_method")) ? verifier
                        : Base64.getUrlEncoder().withoutPadding().encodeToString(
                              MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
                if (!expect.equals(challenge)) throw oauth("invalid_grant", "invalid code verifier");
            }
            Map<String, Object> r = newAccessToken();
            if (!"online".equals(rec.get("token_access_type"))) {
                String refresh = randomToken(43);
                refreshTokens.put(refresh, Boolean.TRUE);
                r.put("refresh_token", refresh);
            }
            r.put("scope", rec.getOrDefault("scope", "account_info.read files.content.read files.content.write files.metadata.read files.metadata.write"));
            r.put("uid", uid());
            r.put("account_id", accountId());
            saveState();
            return r;
        }
        if ("refresh_token".equals(grant)) {
            String refresh = f.get("refresh_token");
            if (refresh == null) throw oauth("invalid_request", "No refresh token provided.");
            if (!refreshTokens.containsKey(refresh)) throw oauth("invalid_grant", "refresh token is invalid or revoked");
            Map<String, Object> r = newAccessToken();
            if (f.get("scope") != null) r.put("scope", f.get("scope"));
            saveState();
            return r;
        }
        throw oauth("unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
    }

    private Map<String, Object> newAccessToken() {
        String t = "sl." + randomToken(64);
        accessTokens.put(t, System.currentTimeMillis() + tokenSeconds * 1000L);
        return map("access_token", t, "token_type", "bearer", "expires_in", tokenSeconds);
    }

    private static Api oauth(String error, String description) {
        return new Api(400, map("error", error, "error_description", description));
    }

    /** The TV device code: POST url=AUTHORIZE_URL&exchange=true&pkg=... starts one; GET ?device_code=... polls it. */
    private Map<String, Object> device(HttpExchange ex) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            String dc = query(ex.getRequestURI().getRawQuery()).get("device_code");
            Map<String, Object> d = dc == null ? null : devices.get(dc);
            if (d == null || System.currentTimeMillis() > (Long) d.get("expires"))
                throw new Api(400, map("error", "expired_token", "error_description", "unknown or expired device_code"));
            if (d.get("error") != null) return map("status", "denied", "error", d.get("error"));
            if (d.get("code") != null) return map("status", "authorized", "code", d.get("code"));
            return map("status", "pending");
        }
        Map<String, String> f = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String url = f.get("url");
        if (url == null) throw new Api(400, map("error", "invalid_request", "error_description", "url is required"));
        String rawQuery = URI.create(url).getRawQuery();
        String userCode = randomCode(4) + "-" + randomCode(4);
        String deviceCode = randomToken(32);
        String open = "https://" + getHost() + "/oauth2/authorize?" + (rawQuery == null ? "" : rawQuery + "&") + "device=" + userCode;
        devices.put(deviceCode, new ConcurrentHashMap<>(map("user_code", userCode, "pkg", String.valueOf(f.get("pkg")),
                "expires", System.currentTimeMillis() + CODE_LIFETIME_MS)));
        return map("device_code", deviceCode, "user_code", userCode, "verification_url", open, "url", open,
                "expires_in", CODE_LIFETIME_MS / 1000, "interval", 5L, "exchange", "true".equals(f.get("exchange")));
    }

    private String deviceByUserCode(String userCode) {
        for (Map.Entry<String, Map<String, Object>> e : devices.entrySet())
            if (userCode.equalsIgnoreCase((String) e.getValue().get("user_code"))) return e.getKey();
        return "";
    }

    /**
     * The account comes from the email property and the JVM's default locale. email_verified, the
     * basic account type and locale "en" are fixed here. account_id and the namespace ids are
     * hashes of the email, so every run with the same email gives the same ids.
     */
    private Map<String, Object> account() throws Exception {
        String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        String display = System.getProperty("standin.dropbox.name", Character.toUpperCase(local.charAt(0)) + local.substring(1));
        String[] parts = display.split(" ", 2);
        String given = parts[0], surname = parts.length > 1 ? parts[1] : "";
        String abbreviated = (given.isEmpty() ? "" : given.substring(0, 1)) + (surname.isEmpty() ? "" : surname.substring(0, 1));
        String ns = uid();
        String country = Locale.getDefault().getCountry();
        Map<String, Object> m = map("account_id", accountId(),
                "name", map("given_name", given, "surname", surname, "familiar_name", given,
                        "display_name", display, "abbreviated_name", abbreviated.toUpperCase(Locale.ROOT)),
                "email", email, "email_verified", true, "disabled", false, "locale", "en",
                "referral_link", "https://" + getHost() + "/referrals/" + ns,
                "is_paired", false, "account_type", map(".tag", "basic"),
                "root_info", map(".tag", "user", "root_namespace_id", ns, "home_namespace_id", ns));
        if (country.length() == 2) m.put("country", country);
        return m;
    }

    private String accountId() throws Exception {  // exactly 40 characters, as the SDK checks
        return "dbid:AA" + Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(email.getBytes(StandardCharsets.UTF_8))).substring(0, 33);
    }

    private String uid() throws Exception {
        byte[] h = sha256(email.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(((h[0] & 0x7fL) << 24 | (h[1] & 0xffL) << 16 | (h[2] & 0xffL) << 8 | (h[3] & 0xffL)) + 1);
    }

    private void auth(HttpExchange ex) throws Api {
        String t = bearer(ex);
        if (t == null)
            throw new Api(400, "Error in call to API function \"" + ex.getRequestURI().getPath().substring(3)
                    + "\": Must provide HTTP header \"Authorization\" or URL parameter \"authorization\".");
        Long expiry = accessTokens.get(t);
        if (expiry == null) throw new Api(401, map("error_summary", "invalid_access_token/...", "error", tag("invalid_access_token")));
        if (System.currentTimeMillis() > expiry) throw new Api(401, map("error_summary", "expired_access_token/...", "error", tag("expired_access_token")));
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) return h.substring(7).trim();
        String q = query(ex.getRequestURI().getRawQuery()).get("authorization");
        return q == null ? null : q.replaceFirst("(?i)^Bearer ", "");
    }

    private synchronized void loadState() {
        if (stateFile == null || !stateFile.isFile()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(stateFile)) { p.load(in); } catch (IOException e) { return; }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("access.")) accessTokens.put(k.substring(7), Long.parseLong(p.getProperty(k)));
            else if (k.startsWith("refresh.")) refreshTokens.put(k.substring(8), Boolean.TRUE);
        }
    }

    private synchronized void saveState() {
        if (stateFile == null) return;
        Properties p = new Properties();
        accessTokens.forEach((k, v) -> p.setProperty("access." + k, String.valueOf(v)));
        refreshTokens.keySet().forEach(k -> p.setProperty("refresh." + k, "1"));
        try (OutputStream out = new FileOutputStream(stateFile)) { p.store(out, "Dropbox stand-in tokens"); } catch (IOException ignored) { }
    }

    // ---------------------------------------------------------------- paths and metadata

    /** A Dropbox path resolved under root: the file (which may not exist) and its path with the stored case. */
    private static final class Node {
        final File file; final String display;
        Node(File file, String display) { this.file = file; this.display = display; }
        boolean exists() { return file.exists(); }
    }

    /** Resolves a path case-insensitively, or null when it is malformed. Missing parts keep the asked case. */
    private Node resolve(String path) {
        if (path == null) return null;
        if (path.startsWith("id:")) {
            String lower = idPaths.get(path);
            if (lower == null) return new Node(new File(root, ".standin-missing-" + randomToken(8)), "/" + path);
            path = lower;
        }
        if (path.isEmpty() || path.equals("/")) return new Node(root, "");
        if (!path.startsWith("/") || path.endsWith("/")) return null;
        File f = root;
        StringBuilder display = new StringBuilder();
        for (String part : path.substring(1).split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.indexOf('\\') >= 0 || part.indexOf('\0') >= 0) return null;
            String name = part;
            String[] children = f.list();
            if (children != null && !Arrays.asList(children).contains(part))
                for (String c : children) if (c.equalsIgnoreCase(part)) { name = c; break; }
            f = new File(f, name);
            display.append('/').append(name);
        }
        return new Node(f, display.toString());
    }

    /** An existing node, or the route's lookup error, wrapped under wrapTag: {".tag":wrapTag, wrapTag:{".tag":"not_found"}}. */
    private Node find(String path, String wrapTag) throws Api {
        Node n = resolve(path);
        if (n == null) throw err(tagged(wrapTag, wrapTag, tag("malformed_path")));
        if (!n.exists()) throw err(tagged(wrapTag, wrapTag, tag("not_found")));
        return n;
    }

    private Map<String, Object> meta(Node n) throws IOException {
        File f = n.file;
        String lower = n.display.toLowerCase(Locale.ROOT);
        String id = "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(lower.getBytes(StandardCharsets.UTF_8))).substring(0, 22);
        idPaths.put(id, lower);
        if (f.isDirectory())
            return map(".tag", "folder", "name", f.getName(), "path_lower", lower, "path_display", n.display, "id", id);
        String time = timestamp(f.lastModified()), hash = contentHash(f);
        String rev = String.format("%09x", f.lastModified() / 1000) + hash.substring(0, 8);  // changes with time or content
        return map(".tag", "file", "name", f.getName(), "path_lower", lower, "path_display", n.display, "id", id,
                "client_modified", time, "server_modified", time, "rev", rev, "size", f.length(),
                "is_downloadable", true, "content_hash", hash);
    }

    private static String timestamp(long ms) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(ms));
    }

    private static Date parseTimestamp(String s) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            return fmt.parse(s);
        } catch (Exception e) { return null; }
    }

    /** Dropbox's content hash: SHA-256 of the concatenated SHA-256 digests of each 4 MiB block. */
    private String contentHash(File f) throws IOException {
        String key = f.getPath() + "|" + f.lastModified() + "|" + f.length();
        String h = hashes.get(key);
        if (h != null) return h;
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest all = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[4 * 1024 * 1024];
            int n;
            while ((n = in.readNBytes(block, 0, block.length)) > 0) {
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                d.update(block, 0, n);
                all.update(d.digest());
            }
            h = hex(all.digest());
        } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
        hashes.put(key, h);
        return h;
    }

    /** The folder's entries in tree order (a folder before its contents), sorted by name. */
    private void walk(Node dir, boolean recursive, List<Map<String, Object>> out) throws IOException {
        File[] children = dir.file.listFiles();
        if (children == null) return;
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File c : children) {
            Node n = new Node(c, dir.display + "/" + c.getName());
            out.add(meta(n));
            if (recursive && c.isDirectory()) walk(n, true, out);
        }
    }

    // ---------------------------------------------------------------- list_folder and search

    private Object listFolder(Map<String, Object> a) throws Exception {
        Node n = find(str(a, "path", null), "path");
        if (!n.file.isDirectory()) throw err(tagged("path", "path", tag("not_folder")));
        long limit = num(a, "limit", 2000);
        if (limit < 1 || limit > 2000) throw new Api(400, "Error in call to API function \"files/list_folder\": limit must be between 1 and 2000");
        // Of the arguments Dropbox takes, only path, limit and recursive are read here;
        // include_deleted, include_media_info, include_mounted_folders and the other flags are
        // ignored.
        Cursor c = new Cursor();
        c.path = n.display; c.recursive = bool(a, "recursive"); c.limit = (int) limit;
        c.pending = list(c);
        c.seen = index(c.pending);
        return page(c);
    }

    private List<Map<String, Object>> list(Cursor c) throws Exception {
        Node n = find(c.path, "path");
        List<Map<String, Object>> out = new ArrayList<>();
        if (c.recursive && !n.display.isEmpty()) out.add(meta(n));  // Dropbox lists the folder itself first
        walk(n, c.recursive, out);
        return out;
    }

    private static Map<String, Map<String, Object>> index(List<Map<String, Object>> entries) {
        Map<String, Map<String, Object>> m = new LinkedHashMap<>();
        for (Map<String, Object> e : entries) m.put((String) e.get("path_lower"), e);
        return m;
    }

    /** After a listing is sent in full, its cursor gives the changes since: deleted, added and modified entries. */
    private Object listContinue(String cursor) throws Exception {
        Cursor c = cursors.get(cursor);
        if (c == null || c.search) throw err(tag("reset"));
        if (!c.pending.isEmpty()) return page(c);
        Cursor next = new Cursor();
        next.path = c.path; next.recursive = c.recursive; next.limit = c.limit;
        List<Map<String, Object>> now = list(c);
        next.seen = index(now);
        next.pending = new ArrayList<>();
        for (Map<String, Object> old : c.seen.values())
            if (!next.seen.containsKey(old.get("path_lower")))
                next.pending.add(map(".tag", "deleted", "name", old.get("name"), "path_lower", old.get("path_lower"), "path_display", old.get("path_display")));
        for (Map<String, Object> e : now) {
            Map<String, Object> old = c.seen.get(e.get("path_lower"));
            if (old == null || !String.valueOf(old.get(".tag")).equals(e.get(".tag")) || !String.valueOf(old.get("rev")).equals(String.valueOf(e.get("rev"))))
                next.pending.add(e);
        }
        return page(next);
    }

    private Map<String, Object> page(Cursor c) {
        int n = Math.min(c.limit, c.pending.size());
        Cursor rest = new Cursor();
        rest.path = c.path; rest.recursive = c.recursive; rest.limit = c.limit; rest.search = c.search; rest.seen = c.seen;
        rest.pending = new ArrayList<>(c.pending.subList(n, c.pending.size()));
        String id = "AA" + randomToken(40);
        cursors.put(id, rest);
        List<Object> entries = new ArrayList<>(c.pending.subList(0, n));
        if (c.search) {
            List<Object> matches = new ArrayList<>();
            for (Object e : entries) matches.add(map("metadata", map(".tag", "metadata", "metadata", e)));
            Map<String, Object> r = map("matches", matches, "has_more", !rest.pending.isEmpty());
            if (!rest.pending.isEmpty()) r.put("cursor", id);
            return r;
        }
        return map("entries", entries, "cursor", id, "has_more", !rest.pending.isEmpty());
    }

    /** Every entry under path whose name matches all the query's words (case-insensitive; '*' is a wildcard). */
    private List<Map<String, Object>> matches(String path, String query) throws Exception {
        Node n = find(path, "path");
        if (!n.file.isDirectory()) throw err(tagged("path", "path", tag("not_folder")));
        List<Map<String, Object>> all = new ArrayList<>(), out = new ArrayList<>();
        walk(n, true, all);
        List<Pattern> words = new ArrayList<>();
        for (String w : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (w.isEmpty() || w.equals("*")) continue;
            String re = String.join(".*", Arrays.stream(w.split("\\*", -1)).map(Pattern::quote).toArray(String[]::new));
            words.add(Pattern.compile(w.contains("*") ? re : ".*" + re + ".*", Pattern.DOTALL));
        }
        if (words.isEmpty()) return out;
        for (Map<String, Object> e : all) {
            String name = ((String) e.get("name")).toLowerCase(Locale.ROOT);
            boolean ok = true;
            for (Pattern p : words) ok &= p.matcher(name).matches();
            if (ok) out.add(e);
        }
        out.sort((x, y) -> ((String) x.get("path_lower")).compareTo((String) y.get("path_lower")));
        return out;
    }

    private Object search(Map<String, Object> a) throws Exception {
        // mode is ignored and only names are matched. In Dropbox, mode can also ask for content or
        // deleted-file matches.
        List<Map<String, Object>> found = matches(str(a, "path", ""), str(a, "query", ""));
        int start = (int) Math.min(num(a, "start", 0), found.size());
        int max = (int) num(a, "max_results", 100);
        int end = Math.min(found.size(), start + max);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> e : found.subList(start, end)) list.add(map("match_type", map(".tag", "filename"), "metadata", e));
        return map("matches", list, "more", end < found.size(), "start", (long) end);
    }

    private Object searchV2(Map<String, Object> a) throws Exception {
        // Of the options only path and max_results are read. filename_only, file_status,
        // file_extensions, file_categories and order_by are ignored, and only names are matched,
        // where Dropbox can also match file contents.
        Map<String, Object> o = a.get("options") instanceof Map ? asMap(a.get("options")) : new LinkedHashMap<>();
        Cursor c = new Cursor();
        c.search = true;
        c.limit = (int) Math.max(1, num(o, "max_results", 100));
        c.pending = matches(str(o, "path", ""), str(a, "query", ""));
        return page(c);
    }

    // ---------------------------------------------------------------- content routes

    /** The route's argument: the Dropbox-API-Arg header, or the arg query parameter. */
    private static Map<String, Object> contentArg(HttpExchange ex) throws Api {
        String s = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (s == null) s = query(ex.getRequestURI().getRawQuery()).get("arg");
        if (s == null) throw new Api(400, "Error in call to API function \"" + ex.getRequestURI().getPath().substring(3)
                + "\": Must provide HTTP header \"Dropbox-API-Arg\" or URL parameter \"arg\".");
        try {
            return asMap(Json.parse(s));
        } catch (RuntimeException e) {
            throw new Api(400, "Error in call to API function \"" + ex.getRequestURI().getPath().substring(3) + "\": could not decode input as JSON");
        }
    }

    private void download(HttpExchange ex) throws Exception {
        auth(ex);
        ex.getRequestBody().readAllBytes();
        Node n = find(str(contentArg(ex), "path", null), "path");
        if (n.file.isDirectory()) throw err(tagged("path", "path", tag("not_file")));
        ex.getResponseHeaders().set("Dropbox-API-Result", Json.write(meta(n)));
        sendFile(ex, n.file, "application/octet-stream");
    }

    private void serveLink(HttpExchange ex, String p) throws Exception {
        String token = p.substring(6).split("/", 2)[0];
        Object[] l = links.get(token);
        if (l == null || System.currentTimeMillis() > (Long) l[1]) throw new Api(410, "This link has expired.");
        File f = (File) l[0];
        if (!f.isFile()) throw new Api(404, "Not found");
        String type = Files.probeContentType(f.toPath());
        sendFile(ex, f, type != null ? type : "application/octet-stream");
    }

    /** Sends a file, honouring a single Range request (bytes=a-b, a-, -n) with 206 or 416. */
    private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", -1);
            try {
                if (r[0].isEmpty()) { from = Math.max(0, len - Long.parseLong(r[1])); }
                else { from = Long.parseLong(r[0]); if (!r[1].isEmpty()) to = Math.min(len - 1, Long.parseLong(r[1])); }
                if (from >= len || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            } catch (NumberFormatException e) { from = 0; to = len - 1; }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (count == 0 ? -1 : count));
        if (head || count == 0) return;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private void thumbnail(HttpExchange ex, boolean v2) throws Exception {
        auth(ex);
        ex.getRequestBody().readAllBytes();
        Map<String, Object> a = contentArg(ex);
        // Only the path form of the v2 resource is read. A shared-link resource, which Dropbox's
        // v2 route also takes, has no path here and so ends as malformed_path.
        String path = v2 && a.get("resource") instanceof Map ? str(asMap(a.get("resource")), "path", null) : str(a, "path", null);
        Node n = find(path, "path");
        String name = n.file.getName().toLowerCase(Locale.ROOT);
        if (n.file.isDirectory()) throw err(tagged("path", "path", tag("not_file")));
        if (!name.matches(".*\\.(jpe?g|png|gif|bmp|tiff?|wbmp)"))
            throw err(tag("unsupported_extension"));
        String format = tagOf(a.get("format"), "jpeg");
        String size = tagOf(a.get("size"), "w64h64");
        String mode = tagOf(a.get("mode"), "strict");
        // Any wNhM size is accepted here, while Dropbox takes only its fixed list of sizes, from
        // w32h32 up to w2048h1536.
        java.util.regex.Matcher sm = Pattern.compile("w(\\d+)h(\\d+)").matcher(size);
        if (!sm.matches()) throw new Api(400, "Error in call to API function \"files/get_thumbnail\": unknown size " + size);
        byte[] bytes = scale(n.file, Integer.parseInt(sm.group(1)), Integer.parseInt(sm.group(2)), mode, format);
        Map<String, Object> m = meta(n);
        ex.getResponseHeaders().set("Dropbox-API-Result", Json.write(v2 ? map("file_metadata", m) : m));
        sendBytes(ex, 200, "png".equals(format) ? "image/png" : "image/jpeg", bytes);
    }

    /** Decodes the image, scales it down into the w x h box (keeping its aspect ratio) as the mode says, and encodes it. */
    private static byte[] scale(File f, int w, int h, String mode, String format) throws Exception {
        BufferedImage img;
        int tw, th;
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) throw err(tag("unsupported_image"));
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                double sw = reader.getWidth(0), sh = reader.getHeight(0), s;
                if ("fitone_bestfit".equals(mode)) s = Math.min(Math.max(w / sw, h / sh), Math.max(h / sw, w / sh));
                else if ("bestfit".equals(mode)) s = Math.max(Math.min(w / sw, h / sh), Math.min(h / sw, w / sh));
                else s = Math.min(w / sw, h / sh);
                s = Math.min(1.0, s);  // never scaled up
                tw = Math.max(1, (int) Math.round(sw * s));
                th = Math.max(1, (int) Math.round(sh * s));
                ImageReadParam param = reader.getDefaultReadParam();
                int sub = (int) Math.max(1, Math.min(sw / tw, sh / th) / 2);  // decode big photos at ≥ 2x the target only
                if (sub > 1) param.setSourceSubsampling(sub, sub, 0, 0);
                img = reader.read(0, param);
            } catch (IOException e) {
                throw err(tag("unsupported_image"));
            } finally {
                reader.dispose();
            }
        }
        boolean png = "png".equals(format);
        while (img.getWidth() / 2 >= tw && img.getHeight() / 2 >= th)  // halve first: smoother than one big step
            img = draw(img, img.getWidth() / 2, img.getHeight() / 2, true);
        img = draw(img, tw, th, png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, png ? "png" : "jpeg", out)) throw err(tag("conversion_error"));
        return out.toByteArray();
    }

    private static BufferedImage draw(BufferedImage src, int w, int h, boolean alpha) {
        BufferedImage dst = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        if (!alpha) { g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); }
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    // ---------------------------------------------------------------- writes

    private static Map<String, Object> writeConflict(String what) { return tagged("conflict", "conflict", tag(what)); }

    /** The parent folder of n for a write, created as Dropbox does, or a WriteError (malformed or a file in the way). */
    private Map<String, Object> prepareParent(Node n) {
        if (n == null || n.display.isEmpty()) return tag("malformed_path");
        for (File p = n.file.getParentFile(); p != null && !p.equals(root); p = p.getParentFile())
            if (p.isFile()) return writeConflict("file_ancestor");
        n.file.getParentFile().mkdirs();
        return null;
    }

    /** The first free "name (k).ext" beside n, for autorename. */
    private Node freeName(Node n, boolean folder) {
        String name = n.file.getName();
        int dot = folder ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        String parent = n.display.substring(0, n.display.lastIndexOf('/'));
        for (int k = 1; ; k++) {
            Node c = resolve(parent + "/" + base + " (" + k + ")" + ext);
            if (!c.exists()) return c;
        }
    }

    /**
     * No size limit applies here, while Dropbox's single-call upload takes at most 150 MiB. mute
     * and property_groups in the argument are ignored.
     */
    private Map<String, Object> upload(HttpExchange ex) throws Exception {
        Map<String, Object> a = contentArg(ex);
        String sessionId = "standin:" + randomToken(16);
        File tmp = File.createTempFile("dropbox-standin", ".upload");
        try {
            try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(tmp)) { in.transferTo(out); }
            if (a.get("content_hash") != null && !a.get("content_hash").equals(contentHash(tmp)))
                throw err(tag("content_hash_mismatch"));
            synchronized (this) {
                Node n = resolve(str(a, "path", null));
                Map<String, Object> we = prepareParent(n);
                if (we != null) throw err(map(".tag", "path", "reason", we, "upload_session_id", sessionId));
                String mode = tagOf(a.get("mode"), "add");
                Object modeArg = a.get("mode") instanceof Map ? asMap(a.get("mode")).get("update") : null;
                if (n.exists()) {
                    boolean same = n.file.isFile() && n.file.length() == tmp.length() && contentHash(n.file).equals(contentHash(tmp));
                    boolean conflict = n.file.isDirectory() || "add".equals(mode)
                            || "update".equals(mode) && !String.valueOf(meta(n).get("rev")).equals(modeArg);
                    if (conflict && same && !bool(a, "strict_conflict")) return meta(n);  // same content: nothing to do
                    if (conflict) {
                        if (!bool(a, "autorename"))
                            throw err(map(".tag", "path", "reason", writeConflict(n.file.isDirectory() ? "folder" : "file"), "upload_session_id", sessionId));
                        n = freeName(n, false);
                    }
                }
                Files.move(tmp.toPath(), n.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Date cm = a.get("client_modified") == null ? null : parseTimestamp((String) a.get("client_modified"));
                if (cm != null) n.file.setLastModified(cm.getTime());
                return meta(resolve(n.display));
            }
        } finally {
            tmp.delete();
        }
    }

    private synchronized Map<String, Object> createFolder(String path, boolean autorename) throws Exception {
        Node n = resolve(path);
        Map<String, Object> we = prepareParent(n);
        if (we != null) throw err(tagged("path", "path", we));
        if (n.exists()) {
            if (!autorename) throw err(tagged("path", "path", writeConflict(n.file.isDirectory() ? "folder" : "file")));
            n = freeName(n, true);
        }
        if (!n.file.mkdir()) throw new Api(500, "could not create " + n.display);
        return meta(n);
    }

    /**
     * The entry is removed from disk for good, where Dropbox keeps deleted files restorable.
     * parent_rev in the argument is not checked.
     */
    private synchronized Map<String, Object> delete(String path) throws Exception {
        Node n = find(path, "path_lookup");
        if (n.display.isEmpty()) throw err(tagged("path_write", "path_write", tag("no_write_permission")));
        Map<String, Object> m = meta(n);
        deleteTree(n.file);
        return m;
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) for (File c : children) deleteTree(c);
        Files.delete(f.toPath());
    }

    /**
     * allow_shared_folder and allow_ownership_transfer in the argument are ignored here.
     */
    private synchronized Map<String, Object> relocate(String fromPath, String toPath, boolean autorename, boolean move) throws Exception {
        Node from = find(fromPath, "from_lookup");
        Node to = resolve(toPath);
        if (from.display.isEmpty()) throw err(tagged("from_write", "from_write", tag("no_write_permission")));
        if (to == null || to.display.isEmpty()) throw err(tagged("to", "to", tag("malformed_path")));
        String fl = from.display.toLowerCase(Locale.ROOT), tl = to.display.toLowerCase(Locale.ROOT);
        if (from.file.isDirectory() && tl.startsWith(fl + "/"))
            throw err(tag(move ? "cant_move_folder_into_itself" : "duplicated_or_nested_paths"));
        String newName = toPath.substring(toPath.lastIndexOf('/') + 1);
        boolean caseRename = move && fl.equals(tl) && !from.file.getName().equals(newName);
        Map<String, Object> we = prepareParent(to);
        if (we != null) throw err(tagged("to", "to", we));
        if (caseRename) {  // same entry, new letter case: move it aside, then into place
            File aside = new File(from.file.getParentFile(), ".standin-rename-" + randomToken(8));
            Files.move(from.file.toPath(), aside.toPath());
            File target = new File(from.file.getParentFile(), newName);
            Files.move(aside.toPath(), target.toPath());
            return meta(resolve(from.display.substring(0, from.display.lastIndexOf('/')) + "/" + newName));
        }
        if (to.exists()) {
            if (!autorename) throw err(tagged("to", "to", writeConflict(to.file.isDirectory() ? "folder" : "file")));
            to = freeName(to, from.file.isDirectory());
        }
        if (move) Files.move(from.file.toPath(), to.file.toPath());
        else copyTree(from.file, to.file);
        return meta(to);
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdir()) throw new IOException("could not create " + to);
            File[] children = from.listFiles();
            if (children != null) for (File c : children) copyTree(c, new File(to, c.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    // ---------------------------------------------------------------- small helpers

    /** A 409 route error as Dropbox sends it: {"error_summary":"path/not_found/...","error":{...}}. */
    private static Api err(Map<String, Object> error) {
        return new Api(409, map("error_summary", summary(error) + "/...", "error", error));
    }

    private static String summary(Map<String, Object> e) {
        StringBuilder s = new StringBuilder(String.valueOf(e.get(".tag")));
        for (Map.Entry<String, Object> f : e.entrySet())
            if (!f.getKey().equals(".tag") && f.getValue() instanceof Map && asMap(f.getValue()).get(".tag") != null)
                return s.append('/').append(summary(asMap(f.getValue()))).toString();
        return s.toString();
    }

    private static Map<String, Object> tag(String t) { return map(".tag", t); }

    private static Map<String, Object> tagged(String t, String field, Object value) { return map(".tag", t, field, value); }

    /** The tag of a union value, sent either as "tag" or as {".tag":"tag",...}. */
    private static String tagOf(Object v, String dflt) {
        if (v instanceof String) return (String) v;
        if (v instanceof Map && asMap(v).get(".tag") != null) return (String) asMap(v).get(".tag");
        return dflt;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }

    private static String str(Map<String, Object> m, String k, String dflt) {
        Object v = m.get(k);
        return v instanceof String ? (String) v : dflt;
    }

    private static boolean bool(Map<String, Object> m, String k) { return Boolean.TRUE.equals(m.get(k)); }

    private static long num(Map<String, Object> m, String k, long dflt) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : dflt;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String randomToken(int chars) {
        byte[] b = new byte[chars];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b).substring(0, chars);
    }

    private static String randomCode(int chars) {
        String alphabet = "BCDFGHJKLMNPQRSTVWXZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < chars; i++) s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return s.toString();
    }

    private static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        sendBytes(ex, status, "application/json", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Dropbox-Request-Id", randomToken(16));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long/Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            j.ws();
            if (j.i == text.length()) return null;  // an empty body, as for a route without argument
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw new IllegalArgumentException("trailing characters at " + j.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws(); expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        /** Writes JSON with every non-ASCII character escaped, so that it is also safe in an HTTP header. */
        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) b.append(',');
                    write(((List<?>) v).get(k), b);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
