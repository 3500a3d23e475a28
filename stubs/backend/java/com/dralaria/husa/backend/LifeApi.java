/*
 * Part of the backend stand-in (see HusaBackend): the life endpoints. Shops by industry or name,
 * a shop's detail (its stars and evaluation count worked out from its evaluations), its
 * evaluations (all, with pictures, with discussions) and their discussions, adding either, reports
 * of an evaluation; the pay-at-a-shop page (shangjia/benefit, HTML for the app's web view: it opens
 * a bill order and hands it to the app's pay bridge) and Alipay's return for it
 * (member/alipayreturn, which marks the order paid); articles by category, an article's detail
 * and the member's collection of it, its replies and their discussions, adding and deleting them.
 * Seeded from the seed's "life" key; what members add is kept until the next reset.
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class LifeApi {

    private final Store store;
    private final JSONArray shops;
    private final JSONArray evaluations;
    private final JSONArray discussions;
    private final JSONArray articles;
    private final JSONArray articleReplies;
    private final JSONArray articleDiscussions;
    /** Reports kept by report/add: {uid, reportType, errorType, entityId}. */
    final JSONArray reports = new JSONArray();
    /** Bill orders that the pay page opened, by order id: {orderId, shopId, uid, status[, amount]}. */
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** Articles each member collected, by uid. */
    private final Map<String, Set<String>> collections = new HashMap<>();
    private int lastId;

    private LifeApi(Store store) throws JSONException {
        this.store = store;
        JSONObject life = store.seed.getJSONObject("life");
        shops = life.getJSONArray("shops");
        evaluations = life.getJSONArray("evaluations");
        discussions = life.getJSONArray("discussions");
        articles = life.getJSONArray("articles");
        articleReplies = life.getJSONArray("articleReplies");
        articleDiscussions = life.getJSONArray("articleDiscussions");
        for (JSONArray items : new JSONArray[] {evaluations, discussions, articleReplies, articleDiscussions}) {
            for (int i = 0; i < items.length(); i++) {
                lastId = Math.max(lastId, items.getJSONObject(i).getInt("id"));
            }
        }
    }

    static LifeApi register(Store store, Map<String, HusaBackend.Endpoint> endpoints) throws JSONException {
        LifeApi api = new LifeApi(store);
        endpoints.put("shangjia/list", api::shopList);
        endpoints.put("shangjia/detail", api::shopDetail);
        endpoints.put("shangjia/shangjia_reply/list", api::evaluationList);
        endpoints.put("shangjia/shangjia_reply/add", api::addEvaluation);
        endpoints.put("shangjia/shangjia_discuss/list", req -> api.discussionList(req, api.discussions, "evaluation"));
        endpoints.put("shangjia/shangjia_discuss/add",
                req -> api.addDiscussion(req, api.discussions, api.evaluations, "evaluation", "评价不存在"));
        endpoints.put("report/add", api::addReport);
        endpoints.put("shangjia/benefit", api::payPage);
        // Alipay's answer settles a bill order here; any other order goes on to the wallet's
        // handler of the same path (recharges), registered before this one.
        final HusaBackend.Endpoint recharges = endpoints.get("member/alipayreturn");
        endpoints.put("member/alipayreturn", req -> api.orders.containsKey(unquote(req.param("out_trade_no")))
                || recharges == null ? api.alipayReturn(req) : recharges.handle(req));
        endpoints.put("article/list", api::articleList);
        endpoints.put("article/detail", api::articleDetail);
        endpoints.put("article/collection", api::collectArticle);
        endpoints.put("article_reply/list", api::articleReplyList);
        endpoints.put("article_reply/add", api::addArticleReply);
        endpoints.put("article_reply/del", api::deleteArticleReply);
        endpoints.put("article_discuss/list", req -> api.discussionList(req, api.articleDiscussions, "reply"));
        endpoints.put("article_discuss/add",
                req -> api.addDiscussion(req, api.articleDiscussions, api.articleReplies, "reply", "回复不存在"));
        endpoints.put("article_discuss/del", api::deleteArticleDiscussion);
        store.entities.put("Enterprise", api::shopInfo);
        store.entities.put("Article", api::article);
        return api;
    }

    // ---- shops ----

    /** Shops of an industry (empty industryId: all) whose name holds `name` (when sent). */
    private Object shopList(Request req) throws ApiException, JSONException {
        String industryId = req.param("industryId");
        String name = req.param("name");
        JSONArray found = new JSONArray();
        for (int i = 0; i < shops.length(); i++) {
            JSONObject shop = shops.getJSONObject(i);
            if ((industryId == null || industryId.isEmpty() || industryId.equals(shop.getString("industryId")))
                    && (name == null || shop.getString("name").contains(name))) {
                JSONObject row = new JSONObject();
                for (String field : new String[] {"id", "logo", "name", "address", "shuakayouhui",
                        "preferential", "extendContentList"}) {
                    row.put(field, shop.get(field));
                }
                putStars(row, shop.getInt("id"));
                found.put(row);
            }
        }
        JSONObject data = Paging.page(found, req);
        req.note("shops" + (industryId == null || industryId.isEmpty() ? "" : " of industry " + industryId)
                + (name == null ? "" : " named like '" + name + "'") + ": " + data.getInt("totalSize"));
        return data;
    }

    private Object shopDetail(Request req) throws ApiException, JSONException {
        JSONObject data = shopInfo(req.require("id"));
        req.note("shop " + data.getInt("id") + " " + data.getString("name"));
        return data;
    }

    /** The shop with its stars and evaluation count (shangjia/detail; recommendations and favourites). */
    private JSONObject shopInfo(String id) throws ApiException, JSONException {
        JSONObject shop = shop(id);
        JSONObject data = new JSONObject(shop.toString());
        putStars(data, shop.getInt("id"));
        return data;
    }

    /** replyCount = the shop's evaluations; appraise = their mean (stars x 10), 0 with none. */
    private void putStars(JSONObject row, int shopId) throws JSONException {
        int count = 0;
        int sum = 0;
        for (int i = 0; i < evaluations.length(); i++) {
            JSONObject e = evaluations.getJSONObject(i);
            if (e.getInt("enterpriseId") == shopId) {
                count++;
                sum += appraise(e);
            }
        }
        row.put("replyCount", count);
        row.put("appraise", count == 0 ? 0 : Math.round((float) sum / count));
    }

    /** An evaluation's stars x 10: the mean of its three. */
    private static int appraise(JSONObject e) throws JSONException {
        return Math.round((e.getInt("envirAppraise") + e.getInt("qualityAppraise") + e.getInt("serviceAppraise")) / 3f);
    }

    private JSONObject shop(String id) throws ApiException, JSONException {
        for (int i = 0; i < shops.length(); i++) {
            if (shops.getJSONObject(i).getString("id").equals(id)) {
                return shops.getJSONObject(i);
            }
        }
        throw new ApiException(ApiException.FAIL, "商家不存在");
    }

    // ---- shop evaluations ----

    /** A shop's evaluations, newest first; hasImage=Yes: with pictures; hasDiscuss=Yes: discussed. */
    private Object evaluationList(Request req) throws ApiException, JSONException {
        String shopId = req.require("enterpriseId");
        boolean withImages = "Yes".equals(req.param("hasImage"));
        boolean discussed = "Yes".equals(req.param("hasDiscuss"));
        JSONArray found = new JSONArray();
        for (int i = evaluations.length() - 1; i >= 0; i--) {
            JSONObject e = evaluations.getJSONObject(i);
            if (!e.getString("enterpriseId").equals(shopId)
                    || (withImages && e.getJSONArray("imageList").length() == 0)
                    || (discussed && countOf(discussions, "replyId", e.getInt("id")) == 0)) {
                continue;
            }
            JSONObject replyInfo = new JSONObject(e.toString());
            replyInfo.put("appraise", appraise(e));
            found.put(new JSONObject().put("memberInfo", memberInfo(e.getString("publishId")))
                    .put("replyInfo", replyInfo));
        }
        JSONObject data = Paging.page(found, req);
        req.note("evaluations of shop " + shopId + (withImages ? " with pictures" : "")
                + (discussed ? " with discussions" : "") + ": " + data.getInt("totalSize"));
        return data;
    }

    /** JSON body: enterpriseId, content, envirAppraise/qualityAppraise/serviceAppraise, imageList. */
    private Object addEvaluation(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        JSONObject shop = shop(req.require("enterpriseId"));
        JSONObject e = new JSONObject();
        e.put("id", ++lastId);
        e.put("enterpriseId", shop.getInt("id"));
        e.put("publishId", m.getInt("uid"));
        e.put("content", req.require("content"));
        for (String field : new String[] {"envirAppraise", "qualityAppraise", "serviceAppraise"}) {
            e.put(field, (int) Math.round(number(req, field)));
        }
        e.put("imageList", req.param("imageList") == null ? new JSONArray() : new JSONArray(req.param("imageList")));
        e.put("publishDate", now());
        evaluations.put(e);
        req.note("evaluation " + e.getInt("id") + " of shop " + shop.getInt("id") + " by " + m.getString("uid")
                + " with " + e.getJSONArray("imageList").length() + " pictures");
        return null;
    }

    /** The discussions (of an evaluation or of an article's reply) of the one given as replyId. */
    private Object discussionList(Request req, JSONArray discussions, String of) throws ApiException, JSONException {
        String replyId = req.require("replyId");
        JSONArray found = new JSONArray();
        for (int i = 0; i < discussions.length(); i++) {
            JSONObject d = discussions.getJSONObject(i);
            if (d.getString("replyId").equals(replyId)) {
                found.put(discussionRow(d));
            }
        }
        JSONObject data = Paging.page(found, req);
        req.note("discussions of " + of + " " + replyId + ": " + data.getInt("totalSize"));
        return data;
    }

    /** A discussion of one of parents (evaluations or an article's replies); missing when it isn't there. */
    private Object addDiscussion(Request req, JSONArray discussions, JSONArray parents, String of, String missing)
            throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String replyId = req.require("replyId");
        if (indexOf(parents, replyId) < 0) {
            throw new ApiException(ApiException.FAIL, missing);
        }
        JSONObject d = newDiscussion(m, Integer.parseInt(replyId), req.require("memo"));
        discussions.put(d);
        req.note("discussion " + d.getInt("id") + " of " + of + " " + replyId + " by " + m.getString("uid"));
        return null;
    }

    private Object addReport(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        JSONObject report = new JSONObject();
        report.put("uid", m.getString("uid"));
        report.put("reportType", req.require("reportType"));
        report.put("errorType", req.require("errorType"));
        report.put("entityId", req.require("entityId"));
        reports.put(report);
        req.note(m.getString("uid") + " reported " + report.getString("reportType") + " "
                + report.getString("entityId") + " as " + report.getString("errorType"));
        return null;
    }

    // ---- pay at a shop ----

    /**
     * The 买单 page for a shop (GET id, token, uid): opens an unpaid bill order for the member and
     * answers the page, whose buttons hand the order to the app's bridge ("myObj"): Alipay gets the
     * order string out_trade_no/subject/total_fee, WeChat the pay request fields.
     */
    private Object payPage(Request req) throws ApiException, JSONException {
        JSONObject shop = shop(req.require("id"));
        JSONObject m;
        try {
            m = store.member(req);
        } catch (ApiException e) {
            req.note("pay page of shop " + shop.getInt("id") + " without a login");
            return new HusaBackend.Html(page("买单", "<p>请先登录。</p>"));
        }
        String orderId = "B" + System.currentTimeMillis() + (orders.size() + 1);
        JSONObject order = new JSONObject();
        order.put("orderId", orderId);
        order.put("shopId", shop.getInt("id"));
        order.put("uid", m.getString("uid"));
        order.put("status", "unpaid");
        orders.put(orderId, order);
        req.note("bill order " + orderId + " opened for " + m.getString("uid") + " at shop " + shop.getInt("id"));
        String subject = shop.getString("name") + "买单";
        String body = "<h3>" + shop.getString("name") + "</h3>"
                + "<p>消费金额（元）：<input id=\"amount\" type=\"number\" value=\"\"></p>"
                + "<p><button onclick=\"aliPay()\">支付宝支付</button> "
                + "<button onclick=\"wechatPay()\">微信支付</button> "
                + "<button onclick=\"myObj.goBack()\">返回</button></p>"
                + "<script>\n"
                + "var orderId = \"" + orderId + "\";\n"
                + "var subject = \"" + subject + "\";\n"
                + "function amount() { return document.getElementById(\"amount\").value; }\n"
                + "function aliPay() { myObj.goAliPay('out_trade_no=\"' + orderId + '\"&subject=\"' + subject"
                + " + '\"&total_fee=\"' + amount() + '\"', orderId); }\n"
                + "function wechatPay() { myObj.goWechatPay(JSON.stringify({appid: \"husa\", partnerid: \"husa\","
                + " prepayid: orderId, noncestr: orderId, timestamp: String(Date.now()), package_: \"Sign=WXPay\","
                + " sign: orderId}), orderId); }\n"
                + "</script>";
        return new HusaBackend.Html(page("买单", body));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    /**
     * Alipay's synchronous result, its key="value" pairs as params: out_trade_no names the bill
     * order, success="true" says Alipay finished it; then the order is paid with total_fee.
     */
    private Object alipayReturn(Request req) throws ApiException, JSONException {
        String orderId = unquote(req.require("out_trade_no"));
        JSONObject order = orders.get(orderId);
        if (order == null || !"true".equals(unquote(req.param("success")))) {
            req.note("no finished payment of order " + orderId);
            throw new ApiException(ApiException.FAIL, "未查询到支付结果");
        }
        order.put("status", "paid");
        order.put("amount", unquote(req.param("total_fee")));
        req.note("bill order " + orderId + " paid by Alipay: " + order.getString("amount"));
        return null;
    }

    private static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    // ---- articles ----

    /** A category's articles, newest first. */
    private Object articleList(Request req) throws ApiException, JSONException {
        String categoryId = req.require("categoryId");
        JSONArray found = new JSONArray();
        for (int i = 0; i < articles.length(); i++) {
            JSONObject a = articles.getJSONObject(i);
            if (a.getString("categoryId").equals(categoryId)) {
                JSONObject row = new JSONObject();
                for (String field : new String[] {"id", "title", "memo", "icon", "publishDate"}) {
                    row.put(field, a.get(field));
                }
                found.put(row);
            }
        }
        JSONObject data = Paging.page(found, req);
        req.note("articles of category " + categoryId + ": " + data.getInt("totalSize"));
        return data;
    }

    /** The article; isCollection for the member who asks (false without a login). */
    private Object articleDetail(Request req) throws ApiException, JSONException {
        String id = req.require("id");
        JSONObject data = article(id);
        boolean collected = false;
        try {
            collected = collected(store.member(req).getString("uid")).contains(id);
        } catch (ApiException notLoggedIn) {
            // a visitor: nothing collected
        }
        data.put("isCollection", collected);
        req.note("article " + id + (collected ? ", collected" : ""));
        return data;
    }

    /** The article (article/detail without the member's collection; recommendations). */
    private JSONObject article(String id) throws ApiException, JSONException {
        int at = indexOf(articles, id);
        if (at < 0) {
            throw new ApiException(ApiException.FAIL, "文章不存在");
        }
        return new JSONObject(articles.getJSONObject(at).toString());
    }

    /** Collects the article for the member, or drops it when it was collected. */
    private Object collectArticle(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String id = req.require("id");
        if (indexOf(articles, id) < 0) {
            throw new ApiException(ApiException.FAIL, "文章不存在");
        }
        Set<String> mine = collected(m.getString("uid"));
        if (mine.contains(id)) {
            mine.remove(id);
            req.note("article " + id + " no longer collected by " + m.getString("uid"));
        } else {
            mine.add(id);
            req.note("article " + id + " collected by " + m.getString("uid"));
        }
        return null;
    }

    private Set<String> collected(String uid) {
        Set<String> mine = collections.get(uid);
        if (mine == null) {
            mine = new HashSet<>();
            collections.put(uid, mine);
        }
        return mine;
    }

    /** An article's replies, newest first, each with its discussions (left out when none). */
    private Object articleReplyList(Request req) throws ApiException, JSONException {
        String articleId = req.require("articleId");
        JSONArray found = new JSONArray();
        for (int i = articleReplies.length() - 1; i >= 0; i--) {
            JSONObject r = articleReplies.getJSONObject(i);
            if (!r.getString("articleId").equals(articleId)) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("memberInfo", memberInfo(r.getString("publishId")));
            row.put("replyInfo", new JSONObject(r.toString()));
            JSONArray discussList = new JSONArray();
            for (int j = 0; j < articleDiscussions.length(); j++) {
                JSONObject d = articleDiscussions.getJSONObject(j);
                if (d.getInt("replyId") == r.getInt("id")) {
                    discussList.put(discussionRow(d));
                }
            }
            if (discussList.length() > 0) {
                row.put("discussList", discussList);
            }
            found.put(row);
        }
        JSONObject data = Paging.page(found, req);
        req.note("replies of article " + articleId + ": " + data.getInt("totalSize"));
        return data;
    }

    /** JSON body: articleId, content, imageList. */
    private Object addArticleReply(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String articleId = req.require("articleId");
        if (indexOf(articles, articleId) < 0) {
            throw new ApiException(ApiException.FAIL, "文章不存在");
        }
        JSONObject r = new JSONObject();
        r.put("id", ++lastId);
        r.put("articleId", Integer.parseInt(articleId));
        r.put("publishId", m.getInt("uid"));
        r.put("content", req.require("content"));
        r.put("imageList", req.param("imageList") == null ? new JSONArray() : new JSONArray(req.param("imageList")));
        r.put("publishDate", now());
        articleReplies.put(r);
        req.note("reply " + r.getInt("id") + " to article " + articleId + " by " + m.getString("uid") + " with "
                + r.getJSONArray("imageList").length() + " pictures");
        return null;
    }

    /** Only its author deletes a reply; its discussions go with it. */
    private Object deleteArticleReply(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String id = req.require("id");
        int at = indexOf(articleReplies, id);
        if (at < 0 || !articleReplies.getJSONObject(at).getString("publishId").equals(m.getString("uid"))) {
            throw new ApiException(ApiException.FAIL, "无权限");
        }
        articleReplies.remove(at);
        for (int j = articleDiscussions.length() - 1; j >= 0; j--) {
            if (articleDiscussions.getJSONObject(j).getString("replyId").equals(id)) {
                articleDiscussions.remove(j);
            }
        }
        req.note("reply " + id + " deleted by " + m.getString("uid"));
        return null;
    }



    /** Its author, or the author of the reply that it discusses, deletes a discussion. */
    private Object deleteArticleDiscussion(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String id = req.require("id");
        int at = indexOf(articleDiscussions, id);
        String uid = m.getString("uid");
        if (at < 0) {
            throw new ApiException(ApiException.FAIL, "无权限");
        }
        JSONObject d = articleDiscussions.getJSONObject(at);
        int reply = indexOf(articleReplies, d.getString("replyId"));
        if (!d.getString("publishId").equals(uid)
                && (reply < 0 || !articleReplies.getJSONObject(reply).getString("publishId").equals(uid))) {
            throw new ApiException(ApiException.FAIL, "无权限");
        }
        articleDiscussions.remove(at);
        req.note("discussion " + id + " deleted by " + uid);
        return null;
    }

    // ---- shared ----

    private JSONObject newDiscussion(JSONObject m, int replyId, String memo) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("id", ++lastId);
        d.put("replyId", replyId);
        d.put("publishId", m.getInt("uid"));
        d.put("memo", memo);
        d.put("publishDate", now());
        return d;
    }

    /** {memberInfo{id,icon,nickName}, discussInfo{id,memo,publishDate,publishId}}. */
    private JSONObject discussionRow(JSONObject d) throws JSONException {
        return new JSONObject().put("memberInfo", memberInfo(d.getString("publishId")))
                .put("discussInfo", new JSONObject(d.toString()));
    }

    private JSONObject memberInfo(String uid) throws JSONException {
        JSONObject m = store.members.get(uid);
        JSONObject info = new JSONObject();
        info.put("id", Integer.parseInt(uid));
        info.put("nickName", m == null ? "" : m.optString("nickName"));
        info.put("icon", m == null ? "" : m.optString("icon"));
        return info;
    }

    private static int indexOf(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static int countOf(JSONArray items, String field, int value) throws JSONException {
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(field) == value) {
                count++;
            }
        }
        return count;
    }

    private static double number(Request req, String name) throws ApiException {
        try {
            return Double.parseDouble(req.require(name));
        } catch (NumberFormatException e) {
            throw new ApiException(ApiException.PARAM_FORMAT, "参数格式错误: " + name);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
