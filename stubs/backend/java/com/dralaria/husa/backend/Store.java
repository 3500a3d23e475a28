/*
 * Part of the backend stand-in (see HusaBackend): its in-memory state, seeded from one plain data
 * file, stubs/backend/seed.json under the working directory. Every start gets a fresh copy.
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class Store {

    /** Members by uid (as text): uid, mobile, password, nickName, icon, address, hsb, rmb, ... */
    final Map<String, JSONObject> members = new LinkedHashMap<>();
    /** Recommend columns by column id: items {"recommendInfo":{...},"entityInfo":{...}}. */
    final Map<String, JSONArray> recommend = new HashMap<>();
    /** The app's latest version: versionCode, versionName, downloadURL. */
    final JSONObject version;
    /** Shop industries {id, name, icon}. */
    final JSONArray industries;
    /** Article categories {id, name}. */
    final JSONArray articleCategories;
    /** The token that login handed out, by uid. */
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The whole seed, for the areas that read their own parts of it. */
    final JSONObject seed;
    /** The members' messages (MessageApi sets it when it registers); see notify. */
    MessageApi messages;
    /** The live entities that recommendations link to, by type (Enterprise, Thread, ...); each area registers its own. */
    final Map<String, Entity> entities = new HashMap<>();

    /** An entity's live fields by its id. */
    interface Entity {
        JSONObject info(String id) throws ApiException, JSONException;
    }

    private Store(JSONObject seed) throws JSONException {
        this.seed = seed;
        JSONArray ms = seed.getJSONArray("members");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.getJSONObject(i);
            members.put(m.getString("uid"), m);
        }
        JSONObject columns = seed.getJSONObject("recommend");
        Iterator<String> ids = columns.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            recommend.put(id, columns.getJSONArray(id));
        }
        version = seed.getJSONObject("version");
        industries = seed.getJSONArray("industries");
        articleCategories = seed.getJSONArray("articleCategories");
    }

    /**
     * Loads the seed. Its pictures and pages are named at http://img.husa.example and
     * http://app.husa.example: both become this server's own address, so the app fetches them here.
     */
    static Store loadSeed(String serverUrl) throws IOException {
        String text = readSeed().replace("http://img.husa.example", serverUrl)
                .replace("http://app.husa.example", serverUrl);
        try {
            return new Store(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad seed.json: " + e.getMessage(), e);
        }
    }

    /** The seed, read from the working directory (the project's root, where Maven runs). */
    private static String readSeed() throws IOException {
        return new String(Files.readAllBytes(new File("stubs/backend/seed.json").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A column's items; entityInfo only when asked for: the live fields of the entity that the
     * item's url names (husa://<type>/detail/<id>/..), else the item's own. An unknown column is empty.
     */
    JSONArray recommendList(String columnId, boolean withEntity) throws ApiException, JSONException {
        JSONArray items = recommend.get(columnId);
        JSONArray out = new JSONArray();
        if (items == null) {
            return out;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject o = new JSONObject();
            JSONObject info = item.getJSONObject("recommendInfo");
            String url = info.getString("url");
            String type = url.startsWith("husa://") ? url.split("/")[2] : null;
            o.put("recommendInfo", info);
            if (withEntity && entities.containsKey(type)) {
                o.put("entityInfo", entity(type, info.get("entityId")));
            } else if (withEntity && item.has("entityInfo")) {
                o.put("entityInfo", item.getJSONObject("entityInfo"));
            }
            out.put(o);
        }
        return out;
    }

    /** The live fields of entity id of that type (see entities). */
    JSONObject entity(String type, Object id) throws ApiException, JSONException {
        return entities.get(type).info(String.valueOf(id));
    }

    /** A new token for a member (login hands it out); it replaces the member's previous one. */
    String issueToken(String uid) {
        byte[] r = new byte[12];
        random.nextBytes(r);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString(String.valueOf(System.currentTimeMillis())
                .getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(r);
        tokens.put(uid, token);
        return token;
    }

    /**
     * Posts a message of messageType to member uid's inbox, from member sendId (null: from the
     * system), about entityId, with the row fields given as name, value pairs (see MessageApi).
     */
    void notify(Object uid, Object sendId, String messageType, Object entityId, String memo, Object... fields)
            throws JSONException {
        messages.post(uid, sendId, messageType, entityId, memo, fields);
    }

    /** The forum's threads, which ForumApi keeps up to date. */
    JSONArray forumThreads() throws JSONException {
        return seed.getJSONObject("forum").getJSONArray("threads");
    }

    /** The forum's live replies (ForumApi keeps them in their threads), each with its threadId. */
    JSONArray forumReplies() throws JSONException {
        JSONArray threads = forumThreads();
        JSONArray out = new JSONArray();
        for (int i = 0; i < threads.length(); i++) {
            JSONArray replies = threads.getJSONObject(i).getJSONArray("replies");
            for (int j = 0; j < replies.length(); j++) {
                if (!replies.getJSONObject(j).optBoolean("deleted")) {
                    out.put(new JSONObject(replies.getJSONObject(j).toString())
                            .put("threadId", threads.getJSONObject(i).get("id")));
                }
            }
        }
        return out;
    }

    /** The member whose uid and token match what login handed out; else error 002003. */
    JSONObject member(Request req) throws ApiException {
        String uid = req.param("uid");
        String token = req.param("token");
        if (uid == null || token == null || !token.equals(tokens.get(uid)) || !members.containsKey(uid)) {
            throw new ApiException(ApiException.TOKEN_CHECK, "token校验失败，请重新登录");
        }
        return members.get(uid);
    }
}
