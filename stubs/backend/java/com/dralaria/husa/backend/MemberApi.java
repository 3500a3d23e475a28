/*
 * Part of the backend stand-in (see HusaBackend): the member centre's endpoints. The hub's summary
 * (member/my), addresses (list, detail, add or change, delete, default, getdef), coupons (the coupon
 * centre's list and claiming one, the coupons a member holds by state, deleting one), invitations
 * and the QR image of a link (GET /qrcode?content=<link>, zxing), favourites (collected shops and
 * threads), my threads and replies, another member's page and threads, and the shop visits to
 * review (my topics and following are the forum's, ForumApi). State from the seed key "member"
 * (see seed.json) plus the forum's threads and replies as ForumApi keeps them (the favourite
 * threads are those whose collectors hold the member) and the life area's shops (LifeApi); what
 * members add, change, claim and delete stays here until reset.
 */
package com.dralaria.husa.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class MemberApi {

    /** Experience per topic level: 35 shows "经验35/100", 120 shows "经验120/200". */

    private final Store store;
    private final JSONArray threads;
    /** {id, uid, name, mobile, address ("region-detail"), type Default|Normal}, oldest first. */
    private final List<JSONObject> addresses = new ArrayList<>();
    private int nextAddressId;
    /** The coupon centre: {id, title, enterpriseName, icon, type, sType, startDate, endDate, count, receiveType}. */
    private final JSONArray coupons;
    /** Coupons that members hold: {number, couponId, uid, status No (unused) | Yes (used)}. */
    private final List<JSONObject> held = new ArrayList<>();
    private final JSONArray invitations;
    private final JSONObject promotionConsumed;
    private final JSONObject levelIcons;
    /** By uid: {shops: [shop id]}. */
    private final JSONObject favourites;
    /** [{id, uid, enterpriseId, recordDate, evaluate Yes|No}]. */
    private final JSONArray shopVisits;

    private MemberApi(Store store) throws JSONException {
        this.store = store;
        threads = store.forumThreads();
        JSONObject seed = store.seed.getJSONObject("member");
        JSONArray as = seed.getJSONArray("addresses");
        for (int i = 0; i < as.length(); i++) {
            addresses.add(as.getJSONObject(i));
            nextAddressId = Math.max(nextAddressId, as.getJSONObject(i).getInt("id") + 1);
        }
        coupons = seed.getJSONArray("coupons");
        JSONArray hs = seed.getJSONArray("heldCoupons");
        for (int i = 0; i < hs.length(); i++) {
            held.add(hs.getJSONObject(i));
        }
        invitations = seed.getJSONArray("invitations");
        promotionConsumed = seed.getJSONObject("promotionConsumed");
        levelIcons = seed.getJSONObject("levelIcons");
        favourites = seed.getJSONObject("favourites");
        shopVisits = seed.getJSONArray("shopVisits");
    }

    static MemberApi register(Store store, Map<String, HusaBackend.Endpoint> endpoints) {
        final MemberApi api;
        try {
            api = new MemberApi(store);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed: " + e.getMessage(), e);
        }
        // The hub's summary adds its counts to the wallet's member/my (registered before) and
        // counts the cards that the wallet's husabank/list holds.
        api.walletMy = endpoints.get("member/my");
        api.walletCards = endpoints.get("husabank/list");
        endpoints.put("member/my", api::my);
        endpoints.put("address/mylist", api::addressList);
        endpoints.put("address/detail", req -> {
            JSONObject a = api.address(store.member(req), req.require("id"));
            req.note("address " + a.get("id"));
            return a;
        });
        endpoints.put("address/add", api::addressAdd);
        endpoints.put("address/delete", req -> {
            JSONObject a = api.address(store.member(req), req.require("id"));
            api.addresses.remove(a);
            req.note("address " + a.get("id") + " deleted");
            return null;
        });
        endpoints.put("address/getdef", req -> {
            JSONArray mine = ((JSONObject) api.addressList(req)).getJSONArray("list");
            boolean has = mine.length() > 0 && "Default".equals(mine.getJSONObject(0).getString("type"));
            req.note(has ? "the default one" : "no default address");
            return has ? mine.getJSONObject(0) : new JSONObject().put("name", JSONObject.NULL)
                    .put("mobile", JSONObject.NULL).put("address", JSONObject.NULL);
        });
        endpoints.put("address/def", req -> {
            JSONObject m = store.member(req);
            JSONObject a = api.address(m, req.require("id"));
            api.makeDefault(m, a);
            req.note("address " + a.get("id") + " is the default");
            return null;
        });
        endpoints.put("coupon/list", api::couponList);
        endpoints.put("coupon/lingqu", api::couponClaim);
        endpoints.put("coupon/mylist", api::heldList);
        endpoints.put("coupon/delete", api::heldDelete);
        endpoints.put("invitation/my", req -> {
            JSONObject m = store.member(req);
            JSONArray mine = api.invitationsOf(m.getString("uid"));
            int profit = 0;
            for (int i = 0; i < mine.length(); i++) {
                profit += mine.getJSONObject(i).getInt("profit");
            }
            req.note(mine.length() + " invited, profit " + profit);
            return new JSONObject().put("count", mine.length()).put("profit", profit);
        });
        endpoints.put("invitation/mylist", req -> {
            JSONObject data = Paging.page(api.invitationsOf(store.member(req).getString("uid")), req);
            req.note(data.getInt("totalSize") + " invited");
            return data;
        });
        endpoints.put("shangjia/memberCollectionList", req -> {
            JSONArray ids = api.favourites(store.member(req)).getJSONArray("shops");
            JSONArray all = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                all.put(store.entity("Enterprise", ids.get(i)));
            }
            JSONObject data = Paging.page(all, req);
            req.note(data.getInt("totalSize") + " collected shops");
            return data;
        });
        endpoints.put("thread/mycollectionlist", req -> {
            JSONObject data = Paging.page(api.collectedThreads(store.member(req).getString("uid")), req);
            req.note(data.getInt("totalSize") + " collected threads");
            return data;
        });
        endpoints.put("thread/mylist", req -> {
            JSONObject data = Paging.page(api.threadsOf(store.member(req).getString("uid")), req);
            req.note(data.getInt("totalSize") + " threads sent");
            return data;
        });
        endpoints.put("reply/mylist", api::replyList);
        endpoints.put("thread/showthreadlist", req -> {
            JSONObject data = Paging.page(api.threadsOf(api.someMember(req.require("id")).getString("uid")), req);
            req.note(data.getInt("totalSize") + " threads of " + req.param("id"));
            return data;
        });
        endpoints.put("member/showmember", api::showMember);
        endpoints.put("backrecord/list", req -> {
            String uid = store.member(req).getString("uid");
            JSONArray all = new JSONArray();
            for (int i = 0; i < api.shopVisits.length(); i++) {
                JSONObject v = api.shopVisits.getJSONObject(i);
                if (v.getString("uid").equals(uid)) {
                    all.put(new JSONObject()
                            .put("backRecordInfo", new JSONObject().put("id", v.get("id"))
                                    .put("recordDate", v.getString("recordDate")).put("evaluate", v.getString("evaluate")))
                            .put("enterpriseInfo", store.entity("Enterprise", v.get("enterpriseId"))));
                }
            }
            JSONObject data = Paging.page(all, req);
            req.note(data.getInt("totalSize") + " shop visits");
            return data;
        });
        return api;
    }

    // ---- the hub ----

    /** The hub's and the promotion page's summary of the member. */
    private HusaBackend.Endpoint walletMy;
    private HusaBackend.Endpoint walletCards;

    private Object my(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String uid = m.getString("uid");
        int unused = 0;
        for (JSONObject h : held) {
            if (h.getString("uid").equals(uid) && "No".equals(state(h))) {
                unused++;
            }
        }
        int invited = invitationsOf(uid).length();
        int consumed = promotionConsumed.optInt(uid, 0);
        int replied = 0;
        JSONArray replies = store.forumReplies();
        for (int i = 0; i < replies.length(); i++) {
            if (replies.getJSONObject(i).getString("uid").equals(uid)) {
                replied++;
            }
        }
        JSONArray cards = ((JSONObject) walletCards.handle(req)).getJSONArray("list");
        JSONObject data = ((JSONObject) walletMy.handle(req))
                .put("level", levelIcons.has(uid) ? new JSONObject().put("icon", levelIcons.getString(uid)) : JSONObject.NULL)
                .put("couponCount", unused)
                .put("bankCount", cards.length())
                .put("totalInvitation", invited)
                .put("consumeInvitation", consumed)
                .put("availableInvitation", invited - consumed)
                .put("collectionThreadCount", collectedThreads(uid).length())
                .put("publishThreadCount", threadsOf(uid).length())
                .put("publishReplyCount", replied)
                .put("orderCount", m.optJSONArray("orders") == null ? 0 : m.getJSONArray("orders").length());
        req.note("summary of " + uid + ": " + unused + " unused coupons, " + invited + " invited");
        return data;
    }

    // ---- addresses ----

    /** The member's addresses, the default first. */
    private Object addressList(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        JSONArray all = new JSONArray();
        for (String type : new String[] {"Default", "Normal"}) {
            for (JSONObject a : addresses) {
                if (a.getString("uid").equals(uid) && a.getString("type").equals(type)) {
                    all.put(a);
                }
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note(data.getInt("totalSize") + " addresses of " + uid);
        return data;
    }

    /** JSON body {name, mobile, id ("" for a new one), address, type}: adds or changes one. */
    private Object addressAdd(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String id = req.param("id");
        JSONObject a;
        if (id == null || id.isEmpty()) {
            a = new JSONObject().put("id", nextAddressId++).put("uid", m.get("uid"));
            addresses.add(a);
        } else {
            a = address(m, id);
        }
        a.put("name", req.require("name")).put("mobile", req.require("mobile"))
                .put("address", req.require("address")).put("type", "Normal");
        if ("Default".equals(req.param("type"))) {
            makeDefault(m, a);
        }
        req.note("address " + a.get("id") + (id == null || id.isEmpty() ? " added: " : " changed: ") + a);
        return null;
    }

    private JSONObject address(JSONObject m, String id) throws ApiException, JSONException {
        for (JSONObject a : addresses) {
            if (a.getString("id").equals(id) && a.getString("uid").equals(m.getString("uid"))) {
                return a;
            }
        }
        throw new ApiException(ApiException.FAIL, "地址不存在");
    }

    private void makeDefault(JSONObject m, JSONObject address) throws JSONException {
        for (JSONObject a : addresses) {
            if (a.getString("uid").equals(m.getString("uid"))) {
                a.put("type", a == address ? "Default" : "Normal");
            }
        }
    }

    // ---- coupons ----

    /** The coupon centre by type ("" for all) and sType, with the asking member's claim. */
    private Object couponList(Request req) throws ApiException, JSONException {
        String uid = req.param("token") == null ? null : store.member(req).getString("uid");
        String type = req.param("type");
        String sType = req.param("sType");
        JSONArray all = new JSONArray();
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if ((type == null || type.isEmpty() || type.equals(c.getString("type")))
                    && (sType == null || sType.equals(c.getString("sType")))) {
                JSONObject item = new JSONObject(c.toString());
                item.put("lingQuCount", claims(c.getString("id"), null));
                item.put("lingQu", uid != null && claims(c.getString("id"), uid) > 0);
                all.put(item);
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note(data.getInt("totalSize") + " coupons of type '" + type + "' " + sType);
        return data;
    }

    private Object couponClaim(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        JSONObject c = coupon(req.require("id"));
        if (c == null) {
            throw new ApiException(ApiException.FAIL, "卡券不存在");
        }
        String id = c.getString("id");
        if ("Auto".equals(c.getString("receiveType"))) {
            throw new ApiException(ApiException.FAIL, "该券自动发放，无需领取");
        }
        if (claims(id, uid) > 0) {
            throw new ApiException(ApiException.FAIL, "您已经领取过该券");
        }
        if (claims(id, null) >= c.getInt("count")) {
            throw new ApiException(ApiException.FAIL, "该券已领完");
        }
        JSONObject h = new JSONObject().put("number", "HS" + id + "-" + uid + "-" + (held.size() + 1))
                .put("couponId", c.get("id")).put("uid", uid).put("status", "No");
        held.add(h);
        store.notify(uid, null, "M_14", c.get("id"), "您领取了卡券：" + c.getString("title"), "couponInfo", c);
        req.note(uid + " claimed coupon " + id + " as " + h.getString("number"));
        return null;
    }

    /** The member's coupons in one state: No (unused, in date), Overdue (unused, past), Yes (used). */
    private Object heldList(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        String dateStatus = req.require("dateStatus");
        JSONArray all = new JSONArray();
        for (JSONObject h : held) {
            if (h.getString("uid").equals(uid) && dateStatus.equals(state(h))) {
                JSONObject c = coupon(h.getString("couponId"));
                all.put(new JSONObject().put("number", h.getString("number")).put("id", c.get("id"))
                        .put("title", c.getString("title")).put("enterpriseName", c.getString("enterpriseName"))
                        .put("startDate", c.getString("startDate")).put("endDate", c.getString("endDate"))
                        .put("icon", c.getString("icon")));
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note(data.getInt("totalSize") + " coupons " + dateStatus + " of " + uid);
        return data;
    }

    private Object heldDelete(Request req) throws ApiException, JSONException {
        String uid = store.member(req).getString("uid");
        String number = req.require("number");
        for (JSONObject h : held) {
            if (h.getString("number").equals(number) && h.getString("uid").equals(uid)) {
                held.remove(h);
                req.note("coupon " + number + " deleted");
                return null;
            }
        }
        throw new ApiException(ApiException.FAIL, "卡券不存在");
    }

    private String state(JSONObject h) throws JSONException {
        if ("Yes".equals(h.getString("status"))) {
            return "Yes";
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return coupon(h.getString("couponId")).getString("endDate").compareTo(today) < 0 ? "Overdue" : "No";
    }

    /** How many of a coupon were claimed, by one member or (uid null) by all. */
    private int claims(String couponId, String uid) throws JSONException {
        int n = 0;
        for (JSONObject h : held) {
            if (h.getString("couponId").equals(couponId) && (uid == null || h.getString("uid").equals(uid))) {
                n++;
            }
        }
        return n;
    }

    private JSONObject coupon(String id) throws JSONException {
        for (int i = 0; i < coupons.length(); i++) {
            if (coupons.getJSONObject(i).getString("id").equals(id)) {
                return coupons.getJSONObject(i);
            }
        }
        return null;
    }

    // ---- invitations ----

    private JSONArray invitationsOf(String uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < invitations.length(); i++) {
            if (invitations.getJSONObject(i).getString("uid").equals(uid)) {
                out.put(invitations.getJSONObject(i));
            }
        }
        return out;
    }

    /** GET /qrcode?content=<link> (the app does not encode the link): a PNG QR code of the link. */
    byte[] qrcode(String rawQuery) {
        String content = rawQuery == null ? "" : rawQuery;
        if (content.startsWith("content=")) {
            content = content.substring("content=".length());
        }
        try {
            content = URLDecoder.decode(content, "UTF-8");
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240, hints);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            HusaBackend.log("GET /qrcode -> QR code of " + content);
            return png.toByteArray();
        } catch (WriterException | IOException | IllegalArgumentException e) {
            throw new IllegalStateException("QR code of " + content, e);
        }
    }

    // ---- favourites, threads, topics ----

    private JSONObject favourites(JSONObject m) throws JSONException {
        String uid = m.getString("uid");
        if (!favourites.has(uid)) {
            favourites.put(uid, new JSONObject().put("shops", new JSONArray()));
        }
        return favourites.getJSONObject(uid);
    }

    private JSONArray threadsOf(String uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getString("publishId").equals(uid)) {
                out.put(threadItem(threads.getJSONObject(i)));
            }
        }
        return out;
    }

    /** The threads whose collectors hold the member (thread/collection on the thread's page, ForumApi). */
    private JSONArray collectedThreads(String uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < threads.length(); i++) {
            if (ForumApi.indexOf(threads.getJSONObject(i).getJSONArray("collectors"), uid) >= 0) {
                out.put(threadItem(threads.getJSONObject(i)));
            }
        }
        return out;
    }

    /** The member's replies, newest first: {replyInfo, threadInfo, memberInfo}. */
    private Object replyList(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        List<JSONObject> mine = new ArrayList<>();
        JSONArray replies = store.forumReplies();
        for (int i = 0; i < replies.length(); i++) {
            if (replies.getJSONObject(i).getString("uid").equals(m.getString("uid"))) {
                mine.add(replies.getJSONObject(i));
            }
        }
        mine.sort((a, b) -> b.optString("publishDate").compareTo(a.optString("publishDate")));
        JSONArray all = new JSONArray();
        for (JSONObject r : mine) {
            JSONObject thread = thread(r.getString("threadId"));
            if (thread != null) {
                JSONObject item = threadItem(thread);
                item.put("replyInfo", new JSONObject().put("id", r.get("id")).put("content", r.getString("content"))
                        .put("publishDate", r.getString("publishDate")));
                all.put(item);
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note(data.getInt("totalSize") + " replies of " + m.getString("uid"));
        return data;
    }

    private Object showMember(Request req) throws ApiException, JSONException {
        JSONObject m = someMember(req.require("id"));
        JSONArray mine = threadsOf(m.getString("uid"));
        JSONArray first = new JSONArray();
        for (int i = 0; i < mine.length() && i < Paging.PAGE_SIZE; i++) {
            first.put(mine.get(i));
        }
        req.note("page of " + m.getString("uid") + " with " + mine.length() + " threads");
        return new JSONObject().put("id", m.get("uid")).put("nickName", m.getString("nickName"))
                .put("loginName", m.getString("mobile")).put("icon", m.getString("icon"))
                .put("gender", m.optString("gender"))
                .put("threadList", new JSONObject().put("list", first).put("totalSize", mine.length()));
    }

    /** {threadInfo, memberInfo} as the thread lists read them. */
    private JSONObject threadItem(JSONObject thread) throws JSONException {
        String id = thread.getString("id");
        int replyCount = 0;
        String lastReply = thread.getString("publishDate");
        JSONArray replies = store.forumReplies();
        for (int i = 0; i < replies.length(); i++) {
            JSONObject r = replies.getJSONObject(i);
            if (r.getString("threadId").equals(id)) {
                replyCount++;
                if (r.getString("publishDate").compareTo(lastReply) > 0) {
                    lastReply = r.getString("publishDate");
                }
            }
        }
        JSONObject info = new JSONObject(thread.toString())
                .put("publishDateStr", thread.getString("publishDate"))
                .put("lastReplyDateStr", lastReply)
                .put("browseCount", thread.optInt("browseCount", 0))
                .put("replyCount", replyCount)
                .put("hotStatus", thread.optString("hotStatus", "No"))
                .put("fineStatus", thread.optString("fineStatus", "No"))
                .put("topStatus", thread.optString("topStatus", "No"));
        JSONObject publisher = store.members.get(thread.getString("publishId"));
        return new JSONObject().put("threadInfo", info).put("memberInfo", new JSONObject()
                .put("id", publisher.get("uid")).put("nickName", publisher.getString("nickName"))
                .put("icon", publisher.getString("icon")));
    }

    private JSONObject thread(String id) throws JSONException {
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getString("id").equals(id)) {
                return threads.getJSONObject(i);
            }
        }
        return null;
    }


    private JSONObject someMember(String id) throws ApiException {
        JSONObject m = store.members.get(id);
        if (m == null) {
            throw new ApiException(ApiException.FAIL, "会员不存在");
        }
        return m;
    }
}
