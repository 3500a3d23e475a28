/*
 * Part of the backend stand-in (see HusaBackend): the endpoints of the home area's screens:
 * the message centre (message/list, message/bbslist), and the package of a newer version at the
 * version's downloadURL. Topics, threads and replies, searched or added, are the forum's
 * (ForumApi), which message/bbslist reads as it keeps them; missions, searched by name too, the
 * exchange's (DhApi). State from the seed keys messages (System notices to every member, sent by
 * systemSender).
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class HomeApi {

    private final Store store;
    private final JSONArray topics;
    private final JSONArray threads;
    private final JSONArray messages;
    private final JSONObject systemSender;
    /** The package served at the version's downloadURL, once a version is published. */
    private byte[] apk;
    private int downloads;

    private HomeApi(Store store) throws JSONException {
        this.store = store;
        topics = store.seed.getJSONObject("forum").getJSONArray("topics");
        threads = store.forumThreads();
        messages = store.seed.getJSONArray("messages");
        systemSender = store.seed.getJSONObject("systemSender");
    }

    static HomeApi register(Map<String, HusaBackend.Endpoint> endpoints, Store store) {
        final HomeApi api;
        try {
            api = new HomeApi(store);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed: " + e.getMessage(), e);
        }
        endpoints.put("message/list", api::messageList);
        endpoints.put("message/bbslist", api::bbsList);
        return api;
    }

    /** The member's messages of `messageType` (System notices go to everyone), newest first. */
    private Object messageList(Request req) throws ApiException, JSONException {
        store.member(req);
        String type = req.require("messageType");
        JSONArray all = new JSONArray();
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if (type.equals(message.getString("messageType"))) {
                all.put(new JSONObject().put("messageInfo", message).put("memberInfo", systemSender));
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note(type + " messages: " + data.getInt("totalSize"));
        return data;
    }

    /** Replies that others made to the member's threads, newest first. */
    private Object bbsList(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        JSONArray replies = store.forumReplies();
        List<JSONObject> newest = new ArrayList<>();
        for (int i = 0; i < replies.length(); i++) {
            newest.add(replies.getJSONObject(i));
        }
        newest.sort((x, y) -> y.optString("publishDate").compareTo(x.optString("publishDate")));
        JSONArray all = new JSONArray();
        for (JSONObject reply : newest) {
            JSONObject thread = thread(reply.getString("threadId"));
            if (thread == null || !uid.equals(thread.getString("publishId"))
                    || uid.equals(reply.getString("uid"))) {
                continue;
            }
            JSONObject messageInfo = new JSONObject().put("bbsMessageId", reply.get("id"))
                    .put("memo", reply.getString("content")).put("sendDate", reply.getString("publishDate"));
            all.put(new JSONObject().put("messageInfo", messageInfo)
                    .put("memberInfo", memberInfo(reply.getString("uid")))
                    .put("replyInfo", replyInfo(reply))
                    .put("threadInfo", new JSONObject().put("id", thread.get("id")).put("name", thread.getString("name")))
                    .put("topicInfoDTO", topic(thread.getString("topicId"))));
        }
        JSONObject data = Paging.page(all, req);
        req.note("replies to member " + uid + "'s threads: " + data.getInt("totalSize"));
        return data;
    }

    /** Test support (HusaBackend.publishVersion): a newer version and its package. */
    void publishVersion(int versionCode, byte[] apk) throws JSONException {
        synchronized (store) {
            String url = store.version.getString("downloadURL");
            store.version.put("versionCode", versionCode);
            store.version.put("downloadURL", url.substring(0, url.lastIndexOf('/') + 1) + "husa-" + versionCode + ".apk");
            this.apk = apk;
        }
    }

    /** The published package when the path is its downloadURL's (counted), else null. */
    byte[] download(String path) {
        synchronized (store) {
            if (apk == null || !store.version.optString("downloadURL").endsWith(path)) {
                return null;
            }
            downloads++;
            return apk;
        }
    }

    int downloads() {
        synchronized (store) {
            return downloads;
        }
    }

    private JSONObject thread(String id) throws JSONException {
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getString("id").equals(id)) {
                return threads.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject topic(String id) throws JSONException {
        for (int i = 0; i < topics.length(); i++) {
            if (topics.getJSONObject(i).getString("id").equals(id)) {
                return topics.getJSONObject(i);
            }
        }
        return new JSONObject().put("id", id).put("name", "");
    }


    private JSONObject memberInfo(String uid) throws JSONException {
        JSONObject m = store.members.get(uid);
        return new JSONObject().put("id", m.get("uid")).put("nickName", m.getString("nickName"))
                .put("icon", m.getString("icon")).put("levelName", m.optString("levelName", "lv1"));
    }

    private static JSONObject replyInfo(JSONObject reply) throws JSONException {
        return new JSONObject().put("id", reply.get("id")).put("content", reply.getString("content"))
                .put("publishDate", reply.getString("publishDate")).put("discussCount", 0)
                .put("imageList", reply.optJSONArray("imageList") == null ? new JSONArray() : reply.getJSONArray("imageList"));
    }
}
