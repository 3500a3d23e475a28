/*
 * Part of the backend stand-in (see HusaBackend): the members' messages. Each message is of a kind
 * (messageType): M_10 system notices, M_1210/M_1211/M_1212 a thread of the member's made pinned,
 * fine or hot, M_1310/M_1311 an order finished or shipped, M_14 a coupon received, M_15 a change of
 * balance or coins, M_1110 a reply to the member's thread, M_1111 a discussion in it, M_17 a private
 * message from another member. The other areas post to a member's inbox where the event happens,
 * through Store.notify (WalletApi when it books a record, MemberApi when a coupon is claimed,
 * ForumApi when someone replies to a thread); private messages come from message/v2/add.
 * State from the seed key "inbox" (its messages: those at the start, oldest first); what is posted or
 * read stays here until reset.
 * Endpoints: message/newlist (one kind: the messageTypes that start with the one asked for),
 * message/v2/personlist (M_17, M_1110 and M_1111, with the unread count), message/v2/read,
 * message/v2/allread, message/v2/m17list (the member's conversations, the latest message of each),
 * message/v2/m17detail (one conversation) and message/v2/add (a private message). All lists are
 * newest first. The older message centre's message/list and message/bbslist are HomeApi's.
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MessageApi {

    /** The fields of a message that the app reads from messageInfo; the rest are the row's. */
    private static final List<String> MESSAGE_INFO = Arrays.asList("id", "messageType", "entityId", "memo",
            "sendDate", "status");
    private static final List<String> PERSONAL = Arrays.asList("M_17", "M_1110", "M_1111");

    private final Store store;
    /**
     * Every message, oldest first: {id, uid (whose inbox), sendId (the member it comes from; none
     * from the system), messageType, entityId, memo, sendDate, status No|Yes (read), and the row
     * fields of its kind (threadInfo, orderInfo, goodsInfo, couponInfo, memberRmbRecordInfo, ...)}.
     */
    private final List<JSONObject> inbox = new ArrayList<>();
    private int nextId = 1;

    private MessageApi(Store store) throws JSONException {
        this.store = store;
        JSONArray seed = store.seed.getJSONObject("inbox").getJSONArray("messages");
        for (int i = 0; i < seed.length(); i++) {
            inbox.add(seed.getJSONObject(i));
            nextId = Math.max(nextId, seed.getJSONObject(i).getInt("id") + 1);
        }
    }

    static MessageApi register(Store store, Map<String, HusaBackend.Endpoint> endpoints) {
        final MessageApi api;
        try {
            api = new MessageApi(store);
        } catch (JSONException e) {
            throw new IllegalStateException("bad inbox seed: " + e.getMessage(), e);
        }
        store.messages = api;
        endpoints.put("message/newlist", api::newList);
        endpoints.put("message/v2/personlist", api::personList);
        endpoints.put("message/v2/read", api::read);
        endpoints.put("message/v2/allread", api::allRead);
        endpoints.put("message/v2/m17list", api::conversations);
        endpoints.put("message/v2/m17detail", api::conversation);
        endpoints.put("message/v2/add", api::add);
        return api;
    }

    /**
     * Puts a message into the member's inbox (see Store.notify); fields are the row's, as name,
     * value pairs. A member is not told of what they did themselves (sendId equal to uid).
     */
    void post(Object uid, Object sendId, String messageType, Object entityId, String memo, Object... fields)
            throws JSONException {
        if (sendId != null && String.valueOf(sendId).equals(String.valueOf(uid))) {
            return;
        }
        JSONObject message = new JSONObject().put("id", nextId++).put("uid", String.valueOf(uid))
                .put("sendId", sendId == null ? null : String.valueOf(sendId)).put("messageType", messageType)
                .put("entityId", entityId).put("memo", memo).put("sendDate", now()).put("status", "No");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            message.put((String) fields[i], fields[i + 1]);
        }
        inbox.add(message);
        HusaBackend.log("message " + message.get("id") + " " + messageType + " to " + uid
                + (sendId == null ? "" : " from " + sendId) + ": " + memo);
    }

    /** The member's messages of one kind, messageType M_10, M_12, M_13, M_14, M_15 or M_1110. */
    private Object newList(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        String type = req.require("messageType");
        JSONArray all = new JSONArray();
        for (JSONObject message : newestFirst()) {
            if (uid.equals(message.getString("uid")) && message.getString("messageType").startsWith(type)) {
                all.put(row(message));
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note(type + " messages of " + uid + ": " + data.getInt("totalSize"));
        return data;
    }

    /** Private messages and notices of replies and discussions, with how many are unread. */
    private Object personList(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        JSONArray all = new JSONArray();
        int unread = 0;
        for (JSONObject message : newestFirst()) {
            if (uid.equals(message.getString("uid")) && PERSONAL.contains(message.getString("messageType"))) {
                all.put(row(message));
                if (!"Yes".equals(message.getString("status"))) {
                    unread++;
                }
            }
        }
        JSONObject data = Paging.page(all, req).put("unRead", unread);
        req.note("personal messages of " + uid + ": " + data.getInt("totalSize") + ", unread " + unread);
        return data;
    }

    private Object read(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        String id = req.require("id");
        for (JSONObject message : inbox) {
            if (id.equals(message.getString("id")) && uid.equals(message.getString("uid"))) {
                message.put("status", "Yes");
                req.note("message " + id + " read by " + uid);
                return null;
            }
        }
        throw new ApiException(ApiException.FAIL, "消息不存在");
    }

    private Object allRead(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        int n = 0;
        for (JSONObject message : inbox) {
            if (uid.equals(message.getString("uid")) && !"Yes".equals(message.getString("status"))) {
                message.put("status", "Yes");
                n++;
            }
        }
        req.note(n + " messages of " + uid + " marked read");
        return null;
    }

    /** The member's conversations, each as the other member and the latest message either way. */
    private Object conversations(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject message : newestFirst()) {
            String other = other(message, uid);
            if (other != null && !latest.containsKey(other)) {
                latest.put(other, message);
            }
        }
        JSONArray all = new JSONArray();
        for (Map.Entry<String, JSONObject> e : latest.entrySet()) {
            all.put(row(e.getValue()).put("memberInfo", memberInfo(e.getKey())));
        }
        JSONObject data = Paging.page(all, req);
        req.note("conversations of " + uid + ": " + data.getInt("totalSize"));
        return data;
    }

    /** The private messages between the member and receiveId, each with its sender. */
    private Object conversation(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        String with = receiver(req);
        JSONArray all = new JSONArray();
        for (JSONObject message : newestFirst()) {
            if (with.equals(other(message, uid))) {
                all.put(row(message));
            }
        }
        JSONObject data = Paging.page(all, req).put("memberInfo", memberInfo(with));
        req.note("conversation of " + uid + " with " + with + ": " + data.getInt("totalSize"));
        return data;
    }

    private Object add(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        String to = receiver(req);
        post(to, uid, "M_17", null, req.require("memo"));
        req.note("private message from " + uid + " to " + to);
        return null;
    }

    /** receiveId, a member. */
    private String receiver(Request req) throws ApiException {
        String id = req.require("receiveId");
        if (!store.members.containsKey(id)) {
            throw new ApiException(ApiException.FAIL, "会员不存在");
        }
        return id;
    }

    /** For a private message that uid sent or received, the other member; else null. */
    private static String other(JSONObject message, String uid) throws JSONException {
        if (!"M_17".equals(message.getString("messageType"))) {
            return null;
        }
        if (uid.equals(message.getString("uid"))) {
            return message.getString("sendId");
        }
        return uid.equals(message.optString("sendId")) ? message.getString("uid") : null;
    }

    /** A message as the app reads it: messageInfo, the sender's memberInfo, the kind's fields. */
    private JSONObject row(JSONObject message) throws JSONException {
        JSONObject info = new JSONObject();
        JSONObject row = new JSONObject().put("messageInfo", info);
        Iterator<String> keys = message.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (MESSAGE_INFO.contains(key)) {
                info.put(key, message.get(key));
            } else if (!"uid".equals(key) && !"sendId".equals(key)) {
                row.put(key, message.get(key));
            }
        }
        if (message.has("sendId")) {
            row.put("memberInfo", memberInfo(message.getString("sendId")));
        }
        return row;
    }

    private JSONObject memberInfo(String uid) throws JSONException {
        JSONObject m = store.members.get(uid);
        return new JSONObject().put("id", m.get("uid")).put("nickName", m.getString("nickName"))
                .put("icon", m.optString("icon"));
    }

    private List<JSONObject> newestFirst() {
        List<JSONObject> out = new ArrayList<>(inbox);
        Collections.reverse(out);
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
