/*
 * Stand-in for the sync backend: the App Engine endpoint "sync/v1" behind the generated
 * com.belnonor.sync.backend.sync.Sync client is not to be had here, so this small HTTP server on
 * loopback (JDK com.sun.net.httpserver + Gson) takes its place, keeping every user's entities in
 * memory. It serves, under the root URL that start() returns ("http://127.0.0.1:<port>/_ah/api/"):
 *   GET  sync/v1/userinfo    -> SauceUser {userId, email, lastSyncedId, lastSyncedTime}
 *   POST sync/v1/sauce/sync  -> SyncResponse {syncedEntities, syncedDelta, syncId}, or
 *                               {tooFarOutOfSyncEntities, syncId} for a client without a syncId
 *                               while the user already has data (then nothing of it is stored).
 * The user is the one the "Authorization: Bearer <token>" header names: the token's text after its
 * last ':', or the whole token without one (the Google auth stand-in hands out
 * "token-for:<accountName>"), see userOf. New entities get ids, each Reference sets data[key] to the
 * id of objectsToSync[arrayIndex], every stored change gets the user's next number as lastSyncedId
 * (a JSON string, like every @JsonString field) and deletions are kept as deleted entities. What goes
 * to a device other than the sender leaves out the entity's ignored (device-local) fields. No
 * conflicts: the client asks CLIENT_WINS.
 */
package com.belnonor.sync.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class SyncBackendStandIn {

    private static final String SERVICE_PATH = "/_ah/api/sync/v1/";

    private final Gson gson = new Gson();

    private final Map<String, User> users = new HashMap<String, User>();

    private long nextEntityId = 1;

    private HttpServer server;

    /**
     * One user's store: the latest version of each entity by id, and the change counter.
     */
    private static class User {
        final Map<String, JsonObject> entities = new LinkedHashMap<String, JsonObject>();
        long syncId;
        Long lastSyncedTime;
    }

    /**
     * Starts on a free loopback port and returns the root URL for Sync.Builder.setRootUrl.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(SERVICE_PATH, this::serve);
        server.start();
        return getRootUrl();
    }

    public String getRootUrl() {
        String host = server.getAddress().getAddress().getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        return "http://" + host + ":" + server.getAddress().getPort() + "/_ah/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What the server holds for an account (copies, ignored fields kept), for tests to look at.
     */
    public synchronized List<JsonObject> entitiesOf(String accountName) {
        List<JsonObject> entities = new ArrayList<JsonObject>();
        for (JsonObject entity : userNamed(accountName).entities.values()) {
            entities.add(entity.deepCopy());
        }
        return entities;
    }

    /**
     * The token-to-user rule: the bearer token's text after its last ':', else the whole token.
     */
    static String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring("Bearer ".length()).trim();
        String user = token.substring(token.lastIndexOf(':') + 1);
        return user.isEmpty() ? null : user;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String call = exchange.getRequestMethod() + " "
                    + exchange.getRequestURI().getPath().substring(SERVICE_PATH.length());
            if (user == null) {
                status = 401;
                answer = error(status, "no bearer token naming a user");
            } else if (call.equals("GET userinfo")) {
                answer = userInfo(user);
            } else if (call.equals("POST sauce/sync")) {
                answer = sync(user, readBody(exchange));
            } else {
                status = 404;
                answer = error(status, "no such call: " + call);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(status, String.valueOf(e));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonObject userInfo(String name) {
        User user = userNamed(name);
        JsonObject info = new JsonObject();
        // A stable numeric id per account, usable in a messaging topic name.
        long id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        info.addProperty("userId", String.valueOf(id & Long.MAX_VALUE));
        info.addProperty("email", name);
        info.addProperty("lastSyncedId", String.valueOf(user.syncId));
        if (user.lastSyncedTime != null) info.addProperty("lastSyncedTime", String.valueOf(user.lastSyncedTime));
        return info;
    }

    private synchronized JsonObject sync(String name, JsonObject request) {
        User user = userNamed(name);
        JsonObject response = new JsonObject();
        String clientSyncId = request.has("syncId") && !request.get("syncId").isJsonNull()
                ? request.get("syncId").getAsString() : null;

        // A client that never synced (or is ahead of this server) while the user has data gets
        // everything live and stores nothing; it sends its new rows again next round.
        if ((clientSyncId == null || Long.parseLong(clientSyncId) > user.syncId) && user.syncId > 0) {
            JsonArray live = new JsonArray();
            for (JsonObject entity : user.entities.values()) {
                if (!entity.get("deleted").getAsBoolean()) live.add(withoutIgnored(entity));
            }
            response.add("tooFarOutOfSyncEntities", live);
            response.addProperty("syncId", String.valueOf(user.syncId));
            return response;
        }

        JsonArray objects = request.has("objectsToSync") && request.get("objectsToSync").isJsonArray()
                ? request.getAsJsonArray("objectsToSync") : new JsonArray();
        // Ids first, so that a reference may point at any entity of the request.
        List<String> ids = new ArrayList<String>();
        for (JsonElement element : objects) {
            JsonObject entity = element.getAsJsonObject();
            if (!entity.has("entityId") || entity.get("entityId").isJsonNull()) {
                entity.addProperty("entityId", String.valueOf(nextEntityId++));
            }
            ids.add(entity.get("entityId").getAsString());
        }

        JsonArray synced = new JsonArray();
        for (JsonElement element : objects) {
            JsonObject entity = element.getAsJsonObject();
            if (!entity.has("data") || !entity.get("data").isJsonObject()) entity.add("data", new JsonObject());
            JsonElement references = entity.remove("references");
            if (references != null && references.isJsonArray()) {
                for (JsonElement reference : references.getAsJsonArray()) {
                    int index = reference.getAsJsonObject().get("arrayIndex").getAsInt();
                    String key = reference.getAsJsonObject().get("key").getAsString();
                    if (index >= 0 && index < ids.size()) entity.getAsJsonObject("data").addProperty(key, ids.get(index));
                }
            }
            if (!entity.has("deleted") || entity.get("deleted").isJsonNull()) entity.addProperty("deleted", false);
            entity.addProperty("lastSyncedId", String.valueOf(++user.syncId));
            user.entities.put(entity.get("entityId").getAsString(), entity);
            synced.add(entity);
        }

        long since = clientSyncId == null ? 0 : Long.parseLong(clientSyncId);
        JsonArray delta = new JsonArray();
        for (JsonObject entity : user.entities.values()) {
            if (entity.get("lastSyncedId").getAsLong() > since && !ids.contains(entity.get("entityId").getAsString())) {
                delta.add(withoutIgnored(entity));
            }
        }
        user.lastSyncedTime = System.currentTimeMillis();
        response.add("syncedEntities", synced);
        response.add("syncedDelta", delta);
        response.addProperty("syncId", String.valueOf(user.syncId));
        return response;
    }

    private User userNamed(String name) {
        User user = users.get(name);
        if (user == null) {
            user = new User();
            users.put(name, user);
        }
        return user;
    }

    private static JsonObject withoutIgnored(JsonObject entity) {
        JsonObject copy = entity.deepCopy();
        if (copy.has("ignored") && copy.get("ignored").isJsonArray()) {
            for (JsonElement field : copy.getAsJsonArray("ignored")) {
                copy.getAsJsonObject("data").remove(field.getAsString());
            }
        }
        return copy;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        // google-api-client gzips request bodies unless told not to.
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }
}
