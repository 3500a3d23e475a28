/*
 * Part of the backend stand-in (see HusaBackend): the forum (hsk) endpoints. Topics (list, my
 * followed topics, follow, detail with the member's level, daily check-in), threads (hot list,
 * a topic's list, the newer feed, detail, new thread with captioned pictures, bookmark), replies
 * and their discussions (list, add, delete, gag a replier), videos and the task settings. State
 * from the seed key "forum": topics and threads with their replies and discussions, levels,
 * settings, videos; what members add, delete, follow, bookmark or gag is kept in it. A member's
 * level in a topic comes from the experience that check-ins and new threads give there.
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class ForumApi {

    private final Store store;
    private final JSONObject forum;
    private final JSONArray topics;
    private final JSONArray threads;
    private final JSONArray levels;

    private ForumApi(Store store) throws JSONException {
        this.store = store;
        forum = store.seed.getJSONObject("forum");
        topics = forum.getJSONArray("topics");
        threads = forum.getJSONArray("threads");
        levels = forum.getJSONArray("levels");
    }

    static ForumApi register(Store store, Map<String, HusaBackend.Endpoint> endpoints) {
        final ForumApi api;
        try {
            api = new ForumApi(store);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed: " + e.getMessage(), e);
        }
        endpoints.put("topic/list", req -> api.topicList(req, false));
        endpoints.put("topic/mylist", req -> api.topicList(req, true));
        endpoints.put("topic/follow", api::follow);
        endpoints.put("topic/detail", api::topicDetail);
        endpoints.put("topic/sign", api::sign);
        endpoints.put("thread/hotlist", req -> api.threadList(req, true));
        endpoints.put("thread/list", req -> api.threadList(req, false));
        endpoints.put("thread/hotdownlist", api::hotDownList);
        endpoints.put("thread/detail", api::threadDetail);
        endpoints.put("thread/add", api::addThread);
        endpoints.put("thread/collection", api::collection);
        endpoints.put("reply/list", api::replyList);
        endpoints.put("reply/add", api::addReply);
        endpoints.put("reply/fakedel", api::deleteReply);
        endpoints.put("reply/gag", api::gag);
        endpoints.put("discuss/list", api::discussList);
        endpoints.put("discuss/add", api::addDiscuss);
        endpoints.put("discuss/fakedel", api::deleteDiscuss);
        endpoints.put("video/list_api", req -> {
            List<JSONObject> videos = list(api.forum.getJSONArray("videos"));
            videos.sort(Comparator.comparing((JSONObject v) -> v.optString("recordDate")).reversed());
            JSONObject data = Paging.page(new JSONArray(videos), req);
            req.note(data.getInt("totalSize") + " videos");
            return data;
        });
        endpoints.put("bbs/setting/detail", req -> {
            req.note("forum task settings");
            return api.forum.getJSONObject("bbsSetting");
        });
        endpoints.put("setting/detail", req -> {
            req.note("task settings");
            return api.forum.getJSONObject("setting");
        });
        store.entities.put("Thread", id -> api.threadInfo(api.thread(id)));
        store.entities.put("Topic", id -> api.topicInfo(api.topic(id)));
        return api;
    }

    // ---- topics ----

    /** All topics (or the member's followed ones) whose name holds `name`. */
    private Object topicList(Request req, boolean mine) throws ApiException, JSONException {
        JSONObject me = mine ? store.member(req) : optMember(req);
        String name = req.param("name");
        JSONArray all = new JSONArray();
        for (JSONObject topic : list(topics)) {
            if (matches(topic.getString("name"), name) && (!mine || follows(topic, me))) {
                JSONObject item = new JSONObject().put("topicInfo", topicInfo(topic));
                item.put("memberInfo", me == null ? JSONObject.NULL : standing(topic, me));
                all.put(item);
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note((mine ? "topics followed by " + me.getString("uid") : "topics") + " named \""
                + (name == null ? "" : name) + "\": " + data.getInt("totalSize"));
        return data;
    }

    private Object follow(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        JSONObject topic = topic(req.require("id"));
        String status = req.require("followStatus");
        JSONArray followers = topic.getJSONArray("followers");
        int at = indexOf(followers, me.getString("uid"));
        if ("Followed".equals(status) && at < 0) {
            followers.put(me.getInt("uid"));
        } else if ("NoFollow".equals(status) && at >= 0) {
            followers.remove(at);
        }
        req.note(me.getString("uid") + (follows(topic, me) ? " follows" : " does not follow") + " topic "
                + topic.get("id"));
        return null;
    }

    /** The topic's head; memberInfo is the logged-in member's standing in it (null without login). */
    private Object topicDetail(Request req) throws ApiException, JSONException {
        JSONObject me = optMember(req);
        JSONObject topic = topic(req.require("id"));
        JSONObject data = new JSONObject().put("topicInfo", topicInfo(topic));
        if (me == null) {
            data.put("memberInfo", JSONObject.NULL);
        } else {
            data.put("memberInfo", standing(topic, me).put("nickName", me.getString("nickName"))
                    .put("signStatus", today().equals(topic.getJSONObject("signDates").optString(me.getString("uid")))
                            ? "Signed" : "NoSign"));
        }
        req.note("topic " + topic.get("id") + (me == null ? "" : " for " + me.getString("uid")));
        return data;
    }

    /** The member's standing in the topic: following, experience, level, the next level's experience. */
    private JSONObject standing(JSONObject topic, JSONObject me) throws JSONException {
        int exp = exp(topic, me.getString("uid"));
        JSONObject level = level(exp);
        int next = levels.getJSONObject(levels.length() - 1).getInt("exp");
        for (int i = levels.length() - 1; i >= 0; i--) {
            if (levels.getJSONObject(i).getInt("exp") > exp) {
                next = levels.getJSONObject(i).getInt("exp");
            }
        }
        return new JSONObject().put("followStatus", follows(topic, me) ? "Followed" : "NoFollow")
                .put("memberExp", exp).put("levelName", level.getString("name"))
                .put("levelIcon", level.getString("icon")).put("nextLevelExp", next);
    }

    /** The daily check-in: once a day per topic, worth signExperience. */
    private Object sign(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        JSONObject topic = topic(req.require("id"));
        String uid = me.getString("uid");
        JSONObject signDates = topic.getJSONObject("signDates");
        if (today().equals(signDates.optString(uid))) {
            throw new ApiException(ApiException.FAIL, "今天已经签到过了");
        }
        signDates.put(uid, today());
        addExp(topic, uid, forum.getInt("signExperience"));
        req.note(uid + " checked in to topic " + topic.get("id") + ", experience " + exp(topic, uid));
        return null;
    }

    // ---- threads ----

    /**
     * Threads whose name holds `name`, of topic `topicId` when given: newest first, or for the hot
     * list by replies, then views.
     */
    private Object threadList(Request req, boolean hot) throws ApiException, JSONException {
        String name = req.param("name");
        String topicId = req.param("topicId");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject thread : list(threads)) {
            if (matches(thread.getString("name"), name)
                    && (topicId == null || topicId.isEmpty() || topicId.equals(thread.getString("topicId")))) {
                found.add(thread);
            }
        }
        found.sort(hot ? byHotness() : byNewest());
        JSONArray all = new JSONArray();
        for (JSONObject thread : found) {
            all.put(new JSONObject().put("threadInfo", threadInfo(thread))
                    .put("memberInfo", memberInfo(thread.getString("publishId"), thread)));
        }
        JSONObject data = Paging.page(all, req);
        req.note((hot ? "hot threads" : "threads") + (topicId == null || topicId.isEmpty() ? "" : " of topic " + topicId)
                + ": " + data.getInt("totalSize"));
        return data;
    }

    /** The newer feed: pinned threads first, then the newest; hot, fine and top marks. */
    private Object hotDownList(Request req) throws ApiException, JSONException {
        String name = req.param("name");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject thread : list(threads)) {
            if (matches(thread.getString("name"), name)) {
                found.add(thread);
            }
        }
        found.sort(Comparator.comparing((JSONObject t) -> !t.optBoolean("top")).thenComparing(byNewest()));
        JSONArray all = new JSONArray();
        for (JSONObject thread : found) {
            JSONObject threadInfo = threadInfo(thread)
                    .put("hotStatus", liveReplies(thread).size() >= 3 ? "Yes" : "No")
                    .put("fineStatus", thread.optBoolean("fine") ? "Yes" : "No")
                    .put("topStatus", thread.optBoolean("top") ? "Yes" : "No");
            all.put(new JSONObject().put("threadInfo", threadInfo)
                    .put("memberInfo", memberInfo(thread.getString("publishId"), thread)));
        }
        JSONObject data = Paging.page(all, req);
        req.note("thread feed: " + data.getInt("totalSize"));
        return data;
    }

    /** One thread, counted as viewed; collection and canDelete are the logged-in member's. */
    private Object threadDetail(Request req) throws ApiException, JSONException {
        JSONObject me = optMember(req);
        JSONObject thread = thread(req.require("id"));
        thread.put("browseCount", thread.getInt("browseCount") + 1);
        String uid = me == null ? "" : me.getString("uid");
        JSONObject threadInfo = threadInfo(thread).put("content", thread.getString("content"))
                .put("publishId", thread.get("publishId"))
                .put("collection", indexOf(thread.getJSONArray("collectors"), uid) >= 0)
                .put("canDelete", uid.equals(thread.getString("publishId")));
        req.note("thread " + thread.get("id") + ", views " + thread.get("browseCount"));
        return new JSONObject().put("threadInfo", threadInfo)
                .put("memberInfo", memberInfo(thread.getString("publishId"), thread));
    }

    /** A new thread in a topic: title, text and pictures {memo, src}; worth publishThreadExperience. */
    private Object addThread(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        String topicId = req.param("topicId");
        if (topicId == null || topicId.isEmpty()) {
            throw new ApiException(ApiException.PARAM_MISSING, "请选择话题");
        }
        JSONObject topic = topic(topicId);
        String name = req.param("name");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiException(ApiException.PARAM_MISSING, "标题不能为空");
        }
        String text = req.require("content");
        JSONArray imgs = req.param("imgs") == null ? new JSONArray() : new JSONArray(req.param("imgs"));
        StringBuilder content = new StringBuilder("<p>").append(escape(text)).append("</p>");
        JSONArray imageList = new JSONArray();
        for (int i = 0; i < imgs.length(); i++) {
            JSONObject img = imgs.getJSONObject(i);
            imageList.put(img.getString("src"));
            content.append("<p><img src=\"").append(escape(img.getString("src"))).append("\"/></p>");
            if (!img.optString("memo").isEmpty()) {
                content.append("<p>").append(escape(img.getString("memo"))).append("</p>");
            }
        }
        JSONObject thread = new JSONObject().put("id", nextId(threads, "id"))
                .put("topicId", topic.getInt("id")).put("publishId", me.getInt("uid")).put("name", name)
                .put("memo", text.length() > 50 ? text.substring(0, 50) : text).put("content", content.toString())
                .put("publishDate", now()).put("imageList", imageList).put("browseCount", 0)
                .put("collectors", new JSONArray()).put("gagged", new JSONArray()).put("replies", new JSONArray());
        threads.put(thread);
        addExp(topic, me.getString("uid"), forum.getJSONObject("bbsSetting").getInt("publishThreadExperience"));
        req.note("thread " + thread.get("id") + " by " + me.getString("uid") + " in topic " + topic.get("id")
                + " with " + imageList.length() + " pictures");
        return null;
    }

    /** Bookmarks the thread for the member, or takes the bookmark away. */
    private Object collection(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        JSONObject thread = thread(req.require("id"));
        JSONArray collectors = thread.getJSONArray("collectors");
        int at = indexOf(collectors, me.getString("uid"));
        if (at < 0) {
            collectors.put(me.getInt("uid"));
        } else {
            collectors.remove(at);
        }
        req.note("thread " + thread.get("id") + (at < 0 ? " bookmarked by " : " no longer bookmarked by ")
                + me.getString("uid"));
        return new JSONObject().put("collection", at < 0);
    }

    // ---- replies and discussions ----

    /** A thread's replies, oldest first, each with its first three discussions. */
    private Object replyList(Request req) throws ApiException, JSONException {
        JSONObject thread = thread(req.require("threadId"));
        JSONArray all = new JSONArray();
        for (JSONObject reply : liveReplies(thread)) {
            List<JSONObject> discussions = liveDiscussions(reply);
            JSONArray discussList = new JSONArray();
            for (int i = 0; i < discussions.size() && i < 3; i++) {
                discussList.put(discussItem(discussions.get(i), thread));
            }
            JSONObject replyInfo = new JSONObject().put("id", reply.get("id")).put("publishId", reply.get("uid"))
                    .put("content", reply.getString("content")).put("publishDate", reply.getString("publishDate"))
                    .put("imageList", reply.getJSONArray("imageList")).put("discussCount", discussions.size());
            all.put(new JSONObject().put("memberInfo", memberInfo(reply.getString("uid"), thread))
                    .put("replyInfo", replyInfo).put("discussList", discussList));
        }
        JSONObject data = Paging.page(all, req);
        req.note("replies of thread " + thread.get("id") + ": " + data.getInt("totalSize"));
        return data;
    }

    /** A member's reply, with pictures when given; not from a member gagged in the thread. */
    private Object addReply(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        JSONObject thread = thread(req.require("threadId"));
        checkNotGagged(thread, me);
        String content = req.require("content");
        JSONObject reply = new JSONObject().put("id", nextReplyId()).put("uid", me.getInt("uid"))
                .put("content", content).put("publishDate", now())
                .put("imageList", req.param("imageList") == null ? new JSONArray() : new JSONArray(req.param("imageList")))
                .put("discussions", new JSONArray());
        thread.getJSONArray("replies").put(reply);
        store.notify(thread.get("publishId"), me.get("uid"), "M_1110", thread.get("id"), content, "replyInfo", reply,
                "threadInfo", threadInfo(thread), "topicInfoDTO", topicInfo(topic(thread.getString("topicId"))));
        req.note("reply " + reply.get("id") + " by " + me.getString("uid") + " to thread " + thread.get("id")
                + " with " + reply.getJSONArray("imageList").length() + " pictures");
        return null;
    }

    /** Deletes a reply: its author's or the thread author's right. */
    private Object deleteReply(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        String id = req.require("id");
        for (JSONObject thread : list(threads)) {
            for (JSONObject reply : liveReplies(thread)) {
                if (reply.getString("id").equals(id)) {
                    checkOwner(me, reply.getString("uid"), thread.getString("publishId"));
                    reply.put("deleted", true);
                    req.note("reply " + id + " deleted by " + me.getString("uid"));
                    return null;
                }
            }
        }
        throw new ApiException(ApiException.FAIL, "回复不存在");
    }

    /** The thread's author gags a member in the thread: no more replies or discussions there. */
    private Object gag(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        JSONObject thread = thread(req.require("threadId"));
        String gagged = req.require("gagMemberId");
        if (!me.getString("uid").equals(thread.getString("publishId"))) {
            throw new ApiException(ApiException.FAIL, "只有楼主可以禁言");
        }
        if (!store.members.containsKey(gagged) || gagged.equals(me.getString("uid"))) {
            throw new ApiException(ApiException.FAIL, "不能禁言该用户");
        }
        if (indexOf(thread.getJSONArray("gagged"), gagged) < 0) {
            thread.getJSONArray("gagged").put(Integer.parseInt(gagged));
        }
        req.note(gagged + " gagged in thread " + thread.get("id"));
        return null;
    }

    /** A reply's discussions, oldest first. */
    private Object discussList(Request req) throws ApiException, JSONException {
        String replyId = req.require("replyId");
        JSONObject thread = threadOfReply(replyId);
        JSONArray all = new JSONArray();
        for (JSONObject discussion : liveDiscussions(reply(thread, replyId))) {
            all.put(discussItem(discussion, thread));
        }
        JSONObject data = Paging.page(all, req);
        req.note("discussions of reply " + replyId + ": " + data.getInt("totalSize"));
        return data;
    }

    private Object addDiscuss(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        String replyId = req.require("replyId");
        JSONObject thread = threadOfReply(replyId);
        checkNotGagged(thread, me);
        JSONObject discussion = new JSONObject().put("id", nextDiscussId()).put("uid", me.getInt("uid"))
                .put("memo", req.require("memo")).put("publishDate", now());
        reply(thread, replyId).getJSONArray("discussions").put(discussion);
        req.note("discussion " + discussion.get("id") + " by " + me.getString("uid") + " under reply " + replyId);
        return null;
    }

    /** Deletes a discussion: its author's, the reply author's or the thread author's right. */
    private Object deleteDiscuss(Request req) throws ApiException, JSONException {
        JSONObject me = store.member(req);
        String id = req.require("id");
        for (JSONObject thread : list(threads)) {
            for (JSONObject reply : liveReplies(thread)) {
                for (JSONObject discussion : liveDiscussions(reply)) {
                    if (discussion.getString("id").equals(id)) {
                        if (!me.getString("uid").equals(reply.getString("uid"))) {
                            checkOwner(me, discussion.getString("uid"), thread.getString("publishId"));
                        }
                        discussion.put("deleted", true);
                        req.note("discussion " + id + " deleted by " + me.getString("uid"));
                        return null;
                    }
                }
            }
        }
        throw new ApiException(ApiException.FAIL, "评论不存在");
    }

    // ---- helpers ----

    /** The logged-in member when the request carries a token (a wrong one is refused), else null. */
    private JSONObject optMember(Request req) throws ApiException {
        return req.param("token") == null || req.param("token").isEmpty() ? null : store.member(req);
    }

    private JSONObject topic(String id) throws ApiException, JSONException {
        for (JSONObject topic : list(topics)) {
            if (topic.getString("id").equals(id)) {
                return topic;
            }
        }
        throw new ApiException(ApiException.FAIL, "话题不存在");
    }

    private JSONObject thread(String id) throws ApiException, JSONException {
        for (JSONObject thread : list(threads)) {
            if (thread.getString("id").equals(id)) {
                return thread;
            }
        }
        throw new ApiException(ApiException.FAIL, "帖子不存在");
    }

    private JSONObject threadOfReply(String replyId) throws ApiException, JSONException {
        for (JSONObject thread : list(threads)) {
            for (JSONObject reply : liveReplies(thread)) {
                if (reply.getString("id").equals(replyId)) {
                    return thread;
                }
            }
        }
        throw new ApiException(ApiException.FAIL, "回复不存在");
    }

    private JSONObject reply(JSONObject thread, String replyId) throws JSONException {
        for (JSONObject reply : liveReplies(thread)) {
            if (reply.getString("id").equals(replyId)) {
                return reply;
            }
        }
        return null;
    }

    private JSONObject topicInfo(JSONObject topic) throws JSONException {
        int threadCount = 0;
        for (JSONObject thread : list(threads)) {
            if (thread.getString("topicId").equals(topic.getString("id"))) {
                threadCount++;
            }
        }
        return new JSONObject().put("id", topic.get("id")).put("name", topic.getString("name"))
                .put("memo", topic.getString("memo")).put("icon", topic.getString("icon"))
                .put("followCount", topic.getJSONArray("followers").length()).put("threadCount", threadCount);
    }

    private JSONObject threadInfo(JSONObject thread) throws JSONException {
        JSONArray images = thread.getJSONArray("imageList");
        return new JSONObject().put("id", thread.get("id")).put("topicId", thread.get("topicId"))
                .put("name", thread.getString("name")).put("memo", thread.getString("memo"))
                .put("publishDate", thread.getString("publishDate")).put("imageList", images)
                .put("imageLength", images.length()).put("browseCount", thread.getInt("browseCount"))
                .put("replyCount", liveReplies(thread).size());
    }

    /** A member as the forum shows them, with their level in the thread's topic. */
    private JSONObject memberInfo(String uid, JSONObject thread) throws ApiException, JSONException {
        JSONObject m = store.members.get(uid);
        int exp = exp(topic(thread.getString("topicId")), uid);
        return new JSONObject().put("id", m.get("uid")).put("nickName", m.getString("nickName"))
                .put("icon", m.optString("icon")).put("levelName", level(exp).getString("name"));
    }

    private JSONObject discussItem(JSONObject discussion, JSONObject thread) throws ApiException, JSONException {
        return new JSONObject().put("memberInfo", memberInfo(discussion.getString("uid"), thread))
                .put("discussInfo", new JSONObject().put("id", discussion.get("id"))
                        .put("publishId", discussion.get("uid")).put("memo", discussion.getString("memo"))
                        .put("publishDate", discussion.getString("publishDate")));
    }

    private List<JSONObject> liveReplies(JSONObject thread) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject reply : list(thread.getJSONArray("replies"))) {
            if (!reply.optBoolean("deleted")) {
                out.add(reply);
            }
        }
        return out;
    }

    private List<JSONObject> liveDiscussions(JSONObject reply) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject discussion : list(reply.getJSONArray("discussions"))) {
            if (!discussion.optBoolean("deleted")) {
                out.add(discussion);
            }
        }
        return out;
    }

    private void checkNotGagged(JSONObject thread, JSONObject me) throws ApiException, JSONException {
        if (indexOf(thread.getJSONArray("gagged"), me.getString("uid")) >= 0) {
            throw new ApiException(ApiException.FAIL, "你已被楼主禁言");
        }
    }

    private static void checkOwner(JSONObject me, String author, String threadAuthor) throws ApiException,
            JSONException {
        String uid = me.getString("uid");
        if (!uid.equals(author) && !uid.equals(threadAuthor)) {
            throw new ApiException(ApiException.FAIL, "没有删除权限");
        }
    }

    private int exp(JSONObject topic, String uid) throws JSONException {
        return topic.getJSONObject("memberExp").optInt(uid, 0);
    }

    private void addExp(JSONObject topic, String uid, int exp) throws JSONException {
        topic.getJSONObject("memberExp").put(uid, exp(topic, uid) + exp);
    }

    /** The highest level whose starting experience exp has reached. */
    private JSONObject level(int exp) throws JSONException {
        JSONObject level = levels.getJSONObject(0);
        for (int i = 0; i < levels.length(); i++) {
            if (exp >= levels.getJSONObject(i).getInt("exp")) {
                level = levels.getJSONObject(i);
            }
        }
        return level;
    }

    private boolean follows(JSONObject topic, JSONObject member) throws JSONException {
        return indexOf(topic.getJSONArray("followers"), member.getString("uid")) >= 0;
    }

    private Comparator<JSONObject> byNewest() {
        return Comparator.comparing((JSONObject t) -> t.optString("publishDate")).reversed();
    }

    private Comparator<JSONObject> byHotness() {
        return Comparator.comparing((JSONObject t) -> {
            try {
                return liveReplies(t).size();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }).thenComparing(t -> t.optInt("browseCount")).reversed();
    }

    private int nextReplyId() throws JSONException {
        int next = 0;
        for (JSONObject thread : list(threads)) {
            next = Math.max(next, nextId(thread.getJSONArray("replies"), "id"));
        }
        return next;
    }

    private int nextDiscussId() throws JSONException {
        int next = 0;
        for (JSONObject thread : list(threads)) {
            for (JSONObject reply : list(thread.getJSONArray("replies"))) {
                next = Math.max(next, nextId(reply.getJSONArray("discussions"), "id"));
            }
        }
        return next;
    }

    private static int nextId(JSONArray items, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < items.length(); i++) {
            max = Math.max(max, items.getJSONObject(i).getInt(key));
        }
        return max + 1;
    }

    static int indexOf(JSONArray uids, String uid) throws JSONException {
        for (int i = 0; i < uids.length(); i++) {
            if (uids.getString(i).equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    private static boolean matches(String value, String name) {
        return name == null || value.contains(name);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
