/*
 * Stand-in for the game's server, a service this project does not rebuild: the REST routes behind
 * app/RestClient's BASE_URL and the building files and images under the same service that
 * CommunityBuildingAdapter and CommunityBuildingDialog load (cdn / modelhub). It answers the eight
 * routes the app calls with the JSON fields and result codes its callers read, keeps what it is sent
 * (in memory; given a folder, also in <folder>/state.bin, read back at the next start) and serves each
 * uploaded building's .brk and .webp at buildings/<user_id>/<id>.brk|.webp. Users are told apart by
 * their ID token (the sign-in stand-in's bricks.account.idToken); no token issuer is asked. The app
 * is pointed at it by the system property bricks.server (for example http://127.0.0.1:8080/).
 * Not used by the app's code: started by a command or a test.
 *
 * Run: mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt &&
 *      java -cp "target/classes:$(cat target/classpath.txt)" com.pelmerio.stubs.server.GameServer [port] [folder]
 */
package com.pelmerio.stubs.server;

import com.pelmerio.drawbricks.billing.BillingConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server on 127.0.0.1. Result codes, as the app's callers read them: 0 success; 120 the ID token
 * is missing; 121 the account may not do this (not registered, or not the building's owner);
 * 122 uploading again too soon (msg: the time left); 123 the same pieces were already shared (msg:
 * that building's name); 124 the username is taken; 125 premium pieces without the premium pack
 * (msg: their ids); 126 a piece the community doesn't take (msg: its id); 130 the account is not
 * registered yet (verify only); 100 a malformed request, 110 no such building, 102 the state could
 * not be stored.
 */
public class GameServer {
    static final int OK = 0, BAD_REQUEST = 100, UNAVAILABLE = 102, NOT_FOUND = 110, NOT_VERIFIED = 120,
            NOT_ALLOWED = 121, TOO_SOON = 122, ALREADY_SHARED = 123, USERNAME_TAKEN = 124,
            PIECES_NOT_OWNED = 125, PIECE_REFUSED = 126, NOT_REGISTERED = 130;
    static final int PAGE_SIZE = 12;
    /** Least time between two uploads of one account, in milliseconds. */
    static final long UPLOAD_INTERVAL = 60_000;
    /** RawGeometryPiece's id: its mesh is arbitrary data, not a catalogue piece. */
    static final int RAW_GEOMETRY_ID = 10000;
    private static final Pattern FILE = Pattern.compile("/buildings/(\\d+)/(\\d+)\\.(brk|webp)");

    private final HttpServer http;
    private final File stateFile;
    private State state = new State();

    /**
     * Starts serving on 127.0.0.1:port (0: a free port). With a folder, the state is kept in it.
     */
    public GameServer(int port, File folder) throws IOException {
        stateFile = folder != null ? new File(folder, "state.bin") : null;
        if (stateFile != null && stateFile.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile))) {
                state = (State) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Game server stand-in at " + server.getUrl() + " (run the app with -Dbricks.server=" + server.getUrl() + ")");
    }

    /**
     * The base URL the app's bricks.server property takes.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        Matcher file = FILE.matcher(path);
        if (file.matches()) {
            Building building = state.buildings.get(Integer.parseInt(file.group(2)));
            if (building != null && building.userId == Integer.parseInt(file.group(1))) {
                body = file.group(3).equals("brk") ? building.brk : building.webp;
            }
            type = file.group(3).equals("brk") ? "application/octet-stream" : "image/webp";
        } else {
            Map<String, String> params = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Map<String, Object> response = new LinkedHashMap<>();
            Integer code;
            try {
                code = route(path, params, response);
            } catch (RuntimeException e) {
                // A missing field or one of the wrong kind.
                response.put("msg", "");
                code = BAD_REQUEST;
            }
            if (code != null) {
                response.put("code", code);
                body = Json.write(response).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /**
     * Answers one route into response; returns its result code, or null for an unknown path.
     */
    private Integer route(String path, Map<String, String> params, Map<String, Object> response) {
        String token = params.get("id_token");
        Account account = token != null ? state.accounts.get(token) : null;
        switch (path) {
            case "/load_buildings.php":
                return loadBuildings(params, account, response);
            case "/load_building.php": {
                Building building = building(params.get("id"));
                if (building == null) return NOT_FOUND;
                response.put("data", item(building));
                return OK;
            }
            case "/verify_user_account.php":
                return token == null || token.isEmpty() ? NOT_VERIFIED : account == null ? NOT_REGISTERED : OK;
            case "/create_user_account.php":
                return createAccount(token, params.get("username"));
            case "/upload_building.php":
                // The app reads msg from every upload answer.
                response.put("msg", "");
            case "/like_building.php":
            case "/remove_building.php":
            case "/report_building.php":
                break;
            default:
                return null;
        }
        if (token == null || token.isEmpty()) return NOT_VERIFIED;
        if (account == null) return NOT_ALLOWED;
        if (path.equals("/upload_building.php")) return upload(params, account, response);
        Building building = building(params.get("building_id"));
        if (building == null) return NOT_FOUND;
        if (path.equals("/like_building.php")) {
            // A second like by the same account takes the first back.
            boolean liked = !building.likes.remove(account.id);
            if (liked) building.likes.add(account.id);
            response.put("liked", liked);
            response.put("upvotes", building.likes.size());
        } else if (path.equals("/remove_building.php")) {
            if (building.userId != account.id) return NOT_ALLOWED;
            state.buildings.remove(building.id);
        } else {
            String type = params.getOrDefault("type", "");
            if (!type.equals("1") && !type.equals("2")) return BAD_REQUEST;
            building.reports.put(account.id, type + " " + params.getOrDefault("description", ""));
        }
        return save();
    }

    /**
     * One page of the list in the filter's order. With an ID token, only that account's own uploads
     * (none before it registers); buildings uploaded from a newer app version than appvs are left
     * out, since that app may lack their pieces.
     */
    private int loadBuildings(Map<String, String> params, Account account, Map<String, Object> response) {
        int page, appVersion;
        try {
            page = Integer.parseInt(params.getOrDefault("page", "1"));
            appVersion = Integer.parseInt(params.getOrDefault("appvs", String.valueOf(Integer.MAX_VALUE)));
        } catch (NumberFormatException e) {
            return BAD_REQUEST;
        }
        String token = params.get("id_token");
        if (token != null && token.isEmpty()) return NOT_VERIFIED;
        long now = System.currentTimeMillis();
        Comparator<Building> newest = Comparator.comparingInt(building -> -building.id);
        Comparator<Building> order;
        switch (params.getOrDefault("filter", "")) {
            case "NEWEST":
                order = newest;
                break;
            case "BEST":
                order = Comparator.<Building>comparingInt(building -> -building.likes.size()).thenComparing(newest);
                break;
            case "TRENDING":
                // Likes weighed down by age in hours, so recent liked buildings rise first.
                order = Comparator.<Building>comparingDouble(building -> -building.likes.size()
                        / Math.pow((now - building.time) / 3_600_000.0 + 2, 1.5)).thenComparing(newest);
                break;
            default:
                return BAD_REQUEST;
        }
        if (page < 1) return BAD_REQUEST;
        List<Building> found = new ArrayList<>();
        for (Building building : state.buildings.values()) {
            if (building.appVersion <= appVersion && (token == null || account != null && building.userId == account.id)) {
                found.add(building);
            }
        }
        found.sort(order);
        int from = Math.min((page - 1) * PAGE_SIZE, found.size()), to = Math.min(from + PAGE_SIZE, found.size());
        List<Object> data = new ArrayList<>();
        for (Building building : found.subList(from, to)) data.add(item(building));
        response.put("has_more_items", to < found.size());
        response.put("data", data);
        return OK;
    }

    /**
     * Registers the token's account under a username, or renames it. The name follows the app's own
     * rules (RegisterDialog), which the server checks again.
     */
    private int createAccount(String token, String username) {
        if (token == null || token.isEmpty()) return NOT_VERIFIED;
        if (username == null || !username.matches("(?=.{3,20}$)[a-zA-Z0-9]+_?[a-zA-Z0-9]+")) return BAD_REQUEST;
        for (Map.Entry<String, Account> entry : state.accounts.entrySet()) {
            if (entry.getValue().username.equalsIgnoreCase(username) && !entry.getKey().equals(token)) return USERNAME_TAKEN;
        }
        Account account = state.accounts.computeIfAbsent(token, key -> new Account(state.nextUserId++));
        account.username = username;
        return save();
    }

    private int upload(Map<String, String> params, Account account, Map<String, Object> response) {
        String name = params.getOrDefault("name", "").trim();
        Building building = new Building();
        Map<?, ?> json;
        List<?> purchases;
        try {
            building.brk = Base64.getMimeDecoder().decode(params.get("building_data"));
            building.webp = Base64.getMimeDecoder().decode(params.get("image_data"));
            building.appVersion = Integer.parseInt(params.get("app_version"));
            json = (Map<?, ?>) Json.parse(new String(new BZip2CompressorInputStream(new ByteArrayInputStream(building.brk)).readAllBytes(), StandardCharsets.UTF_8));
            purchases = (List<?>) Json.parse(params.getOrDefault("purchases", "[]"));
        } catch (IOException e) {
            return BAD_REQUEST;
        }
        long wait = account.lastUpload + UPLOAD_INTERVAL - System.currentTimeMillis();
        if (name.isEmpty() || building.webp.length == 0) return BAD_REQUEST;
        if (wait > 0) {
            response.put("msg", (wait + 999) / 1000 + " s");
            return TOO_SOON;
        }
        // The signed purchase data can't be checked here (no store key): the flag is taken as sent.
        boolean premium = false;
        for (Object purchase : purchases) {
            Map<?, ?> product = (Map<?, ?>) purchase;
            premium |= BillingConstants.PREMIUM_PACK_ID.equals(product.get("id")) && Boolean.TRUE.equals(product.get("purchased"));
        }
        List<?> pieces = json.get("pieces") instanceof List ? (List<?>) json.get("pieces") : List.of();
        Set<Integer> premiumIds = new TreeSet<>();
        for (Object piece : pieces) {
            int id = ((Number) ((Map<?, ?>) piece).get("id")).intValue();
            if (id == RAW_GEOMETRY_ID) {
                response.put("msg", String.valueOf(id));
                return PIECE_REFUSED;
            }
            if (!premium && BillingConstants.premiumPackPieceIds.contains(id)) premiumIds.add(id);
        }
        if (!premiumIds.isEmpty()) {
            response.put("msg", premiumIds.toString().replaceAll("[\\[\\]]", ""));
            return PIECES_NOT_OWNED;
        }
        building.piecesHash = pieces.hashCode();
        for (Building other : state.buildings.values()) {
            if (other.piecesHash == building.piecesHash) {
                response.put("msg", other.name);
                return ALREADY_SHARED;
            }
        }
        Map<?, ?> metadata = json.get("metadata") instanceof Map ? (Map<?, ?>) json.get("metadata") : Map.of();
        building.id = state.nextBuildingId++;
        building.userId = account.id;
        building.name = name;
        building.time = System.currentTimeMillis();
        building.pieceCount = metadata.get("piece_count") instanceof Number ? ((Number) metadata.get("piece_count")).intValue() : pieces.size();
        building.vehicleClass = metadata.get("vehicle_class") instanceof String ? (String) metadata.get("vehicle_class") : "";
        building.predecessorId = metadata.get("predecessorID") instanceof String ? (String) metadata.get("predecessorID") : null;
        state.buildings.put(building.id, building);
        account.lastUpload = building.time;
        return save();
    }

    /**
     * A building as the list and the building dialog read it.
     */
    private Map<String, Object> item(Building building) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", building.id);
        item.put("user_id", building.userId);
        item.put("name", building.name);
        item.put("username", username(building.userId));
        item.put("vehicle_class", building.vehicleClass);
        item.put("upvotes", building.likes.size());
        item.put("piece_count", building.pieceCount);
        Building predecessor = building(building.predecessorId);
        if (predecessor != null) {
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("id", predecessor.id);
            link.put("name", predecessor.name);
            link.put("username", username(predecessor.userId));
            item.put("predecessor", link);
        }
        return item;
    }

    private Building building(String id) {
        try {
            return id != null ? state.buildings.get(Integer.parseInt(id.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String username(int userId) {
        for (Account account : state.accounts.values()) {
            if (account.id == userId) return account.username;
        }
        return "";
    }

    /**
     * Writes the state to the folder, if one was given; UNAVAILABLE if it can't.
     */
    private int save() {
        if (stateFile == null) return OK;
        File temp = new File(stateFile.getPath() + ".tmp");
        stateFile.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(state);
        } catch (IOException e) {
            return UNAVAILABLE;
        }
        return temp.renameTo(stateFile) ? OK : UNAVAILABLE;
    }

    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int at = pair.indexOf('=');
            String key = at < 0 ? pair : pair.substring(0, at);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
    }

    /**
     * Everything the server keeps: accounts by ID token, buildings by id in upload order.
     */
    static class State implements Serializable {
        final Map<String, Account> accounts = new HashMap<>();
        final Map<Integer, Building> buildings = new LinkedHashMap<>();
        int nextUserId = 1;
        int nextBuildingId = 1;
    }

    static class Account implements Serializable {
        final int id;
        String username;
        long lastUpload = Long.MIN_VALUE / 2;

        Account(int id) {
            this.id = id;
        }
    }

    static class Building implements Serializable {
        int id, userId, appVersion, pieceCount, piecesHash;
        String name, vehicleClass, predecessorId;
        long time;
        byte[] brk, webp;
        final Set<Integer> likes = new HashSet<>();
        /** Reason type and description, by reporting account. */
        final Map<Integer, String> reports = new HashMap<>();
    }
}
