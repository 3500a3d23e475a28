/*
 * Part of the backend stand-in (see HusaBackend): the exchange and the missions. Goods (the list,
 * sorted and paged, and a good's detail), the wallet summary that the exchange shows
 * (member/wallet_info), buying with the balance or the coins (order/buy, order/buyv2: the price
 * times the count is taken off the member's rmb or hsb, the good's stock goes down and its sales
 * up, the order is kept and the new balances answered), the member's orders (list, detail,
 * confirming receipt of a sent one, deleting a finished one), a waybill's traces (express/track,
 * answered as the courier aggregator answers, without the envelope), and the missions: the list
 * (paged, searched by name), a mission's detail with who signed up, signing up inside the
 * mission's dates (mission/lingqu) and the member's missions by state (mission/mylist: Yes done,
 * Ing not done and still open, No not done and over).
 * State from the seed key "dh" (goods, missions, express); each member's orders and signed-up
 * missions are the member's fields orders and missions. New orders stay unsent (Payd): sending is
 * the shop's part.
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class DhApi {

    /** The order fields that order/detail answers, null where an order has none. */
    private static final String[] ORDER_FIELDS = {"id", "status", "count", "priceType", "price", "sendType",
            "sendDate", "finishDate", "payDate", "createDate", "goodsId", "express", "expressName", "waybill",
            "contacts", "contactWay", "name", "mobile", "address", "memo"};

    private final Store store;
    private final JSONArray goods;
    private final JSONArray missions;
    private final JSONObject express;
    private int nextOrderId = 1;

    private DhApi(Store store) throws JSONException {
        this.store = store;
        JSONObject seed = store.seed.getJSONObject("dh");
        goods = seed.getJSONArray("goods");
        missions = seed.getJSONArray("missions");
        express = seed.getJSONObject("express");
        for (JSONObject m : store.members.values()) {
            JSONArray orders = orders(m);
            for (int i = 0; i < orders.length(); i++) {
                nextOrderId = Math.max(nextOrderId, orders.getJSONObject(i).getInt("id") + 1);
            }
        }
    }

    static DhApi register(Store store, Map<String, HusaBackend.Endpoint> endpoints) {
        final DhApi api;
        try {
            api = new DhApi(store);
        } catch (JSONException e) {
            throw new IllegalStateException("bad dh seed: " + e.getMessage(), e);
        }
        endpoints.put("goods/list", api::goodsList);
        endpoints.put("goods/detail", req -> {
            JSONObject g = api.good(req.require("id"));
            req.note("good " + g.get("id") + " " + g.getString("name"));
            return g;
        });
        endpoints.put("member/wallet_info", req -> {
            JSONObject m = store.member(req);
            req.note("wallet of " + m.getString("uid") + ": rmb " + m.get("rmb") + ", hsb " + m.get("hsb"));
            return new JSONObject().put("rmb", m.get("rmb")).put("hsb", m.get("hsb"));
        });
        endpoints.put("order/buy", req -> api.buy(req, 1));
        endpoints.put("order/buyv2", req -> api.buy(req, req.intParam("count", 0)));
        endpoints.put("order/mylist", api::orderList);
        endpoints.put("order/detail", req -> {
            JSONObject o = api.order(store.member(req), req.require("id"));
            JSONObject g = api.good(o.getString("goodsId"));
            JSONObject orderInfo = new JSONObject().put("goodsName", g.getString("name"));
            for (String field : ORDER_FIELDS) {
                orderInfo.put(field, o.has(field) ? o.get(field) : JSONObject.NULL);
            }
            req.note("order " + o.get("id") + " " + o.getString("status"));
            return new JSONObject().put("orderInfo", orderInfo).put("goodsInfo", goodsInfo(g));
        });
        endpoints.put("order/confirm", req -> {
            JSONObject m = store.member(req);
            JSONObject o = api.order(m, req.require("id"));
            if (!"Send".equals(o.getString("status"))) {
                throw new ApiException(ApiException.FAIL, "订单还没有发货");
            }
            o.put("status", "Finished").put("finishDate", now());
            store.notify(m.get("uid"), null, "M_1310", o.get("id"), "", "orderInfo",
                    new JSONObject().put("id", o.get("id")).put("status", "Finished"),
                    "goodsInfo", goodsInfo(api.good(o.getString("goodsId"))));
            req.note("order " + o.get("id") + " received, finished");
            return null;
        });
        endpoints.put("order/delete", req -> {
            JSONObject m = store.member(req);
            JSONObject o = api.order(m, req.require("id"));
            if (!"Finished".equals(o.getString("status"))) {
                throw new ApiException(ApiException.FAIL, "只能删除已完成的订单");
            }
            JSONArray orders = orders(m);
            for (int i = 0; i < orders.length(); i++) {
                if (orders.get(i) == o) {
                    orders.remove(i);
                    break;
                }
            }
            req.note("order " + o.get("id") + " of " + m.getString("uid") + " deleted");
            return null;
        });
        endpoints.put("express/track", req -> {
            String code = req.require("expCode");
            String number = req.require("expNo");
            JSONObject waybill = api.express.optJSONObject(number);
            boolean found = waybill != null && code.equals(waybill.getString("ShipperCode"));
            req.note("waybill " + code + " " + number + (found ? ": " + waybill.getJSONArray("Traces").length()
                    + " traces" : ": unknown"));
            JSONObject answer = new JSONObject().put("EBusinessID", "husa").put("ShipperCode", code)
                    .put("LogisticCode", number).put("Success", found)
                    .put("State", found ? "2" : "0")
                    .put("Traces", found ? waybill.getJSONArray("Traces") : new JSONArray());
            // the aggregator's answer has no envelope: HusaBackend sends an Html answer as it is
            return new HusaBackend.Html(answer.toString());
        });
        endpoints.put("mission/list", api::missionList);
        endpoints.put("mission/detail", api::missionDetail);
        endpoints.put("mission/lingqu", api::signUp);
        endpoints.put("mission/mylist", api::myMissions);
        store.entities.put("Mission", api::mission);
        return api;
    }

    // ---- goods and orders ----

    /** Goods by orderField (id, sold, price_order) and orderDirection (desc unless asc); newest first. */
    private Object goodsList(Request req) throws ApiException, JSONException {
        String field = req.param("orderField") == null ? "id" : req.param("orderField");
        final String key = "price_order".equals(field) ? "price" : "sold".equals(field) ? "sold" : "id";
        final boolean asc = "asc".equals(req.param("orderDirection"));
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < goods.length(); i++) {
            sorted.add(goods.getJSONObject(i));
        }
        sorted.sort((x, y) -> {
            int c = Double.compare(x.optDouble(key), y.optDouble(key));
            return asc ? c : -c;
        });
        JSONArray all = new JSONArray();
        for (JSONObject g : sorted) {
            all.put(g);
        }
        JSONObject data = Paging.page(all, req);
        req.note("goods by " + key + (asc ? " asc" : " desc") + ": " + data.getJSONArray("list").length()
                + " of " + data.getInt("totalSize"));
        return data;
    }

    /**
     * A purchase of count of the good: refused without name, mobile or address, past the stock or
     * the member's quota, or beyond the balance (rmb) or the coins (hsb) that the price type takes.
     */
    private Object buy(Request req, int count) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        JSONObject g = good(req.require("goodsId"));
        String name = req.require("name");
        String mobile = req.require("mobile");
        String address = req.require("address");
        if (count < 1) {
            throw new ApiException(ApiException.PARAM_FORMAT, "购买数量至少为1");
        }
        if (count > g.getInt("stock")) {
            throw new ApiException(ApiException.FAIL, "库存不足");
        }
        JSONArray orders = orders(m);
        int bought = count;
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("goodsId").equals(g.getString("id"))) {
                bought += orders.getJSONObject(i).getInt("count");
            }
        }
        if (g.getInt("quota") >= 1 && bought > g.getInt("quota")) {
            throw new ApiException(ApiException.FAIL, "超出限购数量");
        }
        String kind = "Rmb".equals(g.getString("priceType")) ? "rmb" : "hsb";
        BigDecimal total = new BigDecimal(g.get("price").toString()).multiply(BigDecimal.valueOf(count));
        BigDecimal held = new BigDecimal(m.get(kind).toString());
        if (total.compareTo(held) > 0) {
            req.note(m.getString("uid") + " has " + held + " " + kind + ", " + total + " needed");
            throw new ApiException(ApiException.FAIL, "Rmb".equals(g.getString("priceType")) ? "账户余额不足" : "呼撒币不足");
        }
        m.put(kind, number(held.subtract(total)));
        g.put("stock", g.getInt("stock") - count).put("sold", g.getInt("sold") + count);
        String now = now();
        JSONObject o = new JSONObject().put("id", nextOrderId++).put("goodsId", g.get("id")).put("count", count)
                .put("price", g.get("price")).put("priceType", g.getString("priceType")).put("status", "Payd")
                .put("createDate", now).put("payDate", now).put("name", name).put("mobile", mobile)
                .put("address", address);
        if (req.param("memo") != null) {
            o.put("memo", req.param("memo"));
        }
        for (int i = orders.length(); i > 0; i--) {
            orders.put(i, orders.get(i - 1));
        }
        orders.put(0, o);
        req.note("order " + o.get("id") + ": " + m.getString("uid") + " bought " + count + " x " + g.getString("name")
                + " for " + total + " " + kind + ", now rmb " + m.get("rmb") + ", hsb " + m.get("hsb"));
        return new JSONObject().put("rmb", m.get("rmb")).put("hsb", m.get("hsb"));
    }

    /** The member's orders, newest first: the good (goodsInfo) and the order (orderInfo). */
    private Object orderList(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        JSONArray orders = orders(m);
        JSONArray all = new JSONArray();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            all.put(new JSONObject().put("goodsInfo", goodsInfo(good(o.getString("goodsId"))))
                    .put("orderInfo", new JSONObject().put("id", o.get("id")).put("status", o.getString("status"))
                            .put("count", o.get("count")).put("createDate", o.getString("createDate"))));
        }
        JSONObject data = Paging.page(all, req);
        req.note(data.getInt("totalSize") + " orders of " + m.getString("uid"));
        return data;
    }

    private JSONObject good(String id) throws ApiException, JSONException {
        for (int i = 0; i < goods.length(); i++) {
            if (goods.getJSONObject(i).getString("id").equals(id)) {
                return goods.getJSONObject(i);
            }
        }
        throw new ApiException(ApiException.FAIL, "商品不存在");
    }

    private static JSONObject goodsInfo(JSONObject g) throws JSONException {
        return new JSONObject().put("id", g.get("id")).put("name", g.getString("name")).put("price", g.get("price"))
                .put("priceType", g.getString("priceType")).put("goodsType", g.getString("goodsType"))
                .put("imageList", g.getJSONArray("imageList"));
    }

    private JSONObject order(JSONObject m, String id) throws ApiException, JSONException {
        JSONArray orders = orders(m);
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("id").equals(id)) {
                return orders.getJSONObject(i);
            }
        }
        throw new ApiException(ApiException.FAIL, "订单不存在");
    }

    private static JSONArray orders(JSONObject m) throws JSONException {
        if (!m.has("orders")) {
            m.put("orders", new JSONArray());
        }
        return m.getJSONArray("orders");
    }

    // ---- missions ----

    /** Missions whose title holds `name` (all without it), as flat items. */
    private Object missionList(Request req) throws ApiException, JSONException {
        String name = req.param("name");
        JSONArray all = new JSONArray();
        for (int i = 0; i < missions.length(); i++) {
            if (name == null || missions.getJSONObject(i).getString("title").contains(name)) {
                all.put(missions.getJSONObject(i));
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note("missions named \"" + (name == null ? "" : name) + "\": " + data.getInt("totalSize"));
        return data;
    }

    /** The mission, whether the asking member (when logged in) signed up, and who signed up. */
    private Object missionDetail(Request req) throws ApiException, JSONException {
        JSONObject mission = mission(req.require("id"));
        JSONObject asking = req.param("token") == null ? null : store.member(req);
        JSONArray icons = new JSONArray();
        for (JSONObject m : store.members.values()) {
            if (signUp(m, mission) != null) {
                icons.put(new JSONObject().put("icon", m.optString("icon")));
            }
        }
        boolean lingQu = asking != null && signUp(asking, mission) != null;
        req.note("mission " + mission.get("id") + ", " + icons.length() + " members signed up"
                + (asking == null ? "" : ", " + asking.getString("uid") + (lingQu ? " among them" : " not")));
        return new JSONObject().put("missionInfo", new JSONObject(mission.toString()).put("lingQu", lingQu))
                .put("memberInfo", icons);
    }

    /** Signing up: once a member, from the mission's start date to its end date. */
    private Object signUp(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        JSONObject mission = mission(req.require("id"));
        LocalDate today = LocalDate.now();
        if (today.isBefore(LocalDate.parse(mission.getString("startDate")))) {
            throw new ApiException(ApiException.FAIL, "任务还未开始");
        }
        if (today.isAfter(LocalDate.parse(mission.getString("endDate")))) {
            throw new ApiException(ApiException.FAIL, "报名已过期");
        }
        if (signUp(m, mission) != null) {
            throw new ApiException(ApiException.FAIL, "你已报名");
        }
        if (!m.has("missions")) {
            m.put("missions", new JSONArray());
        }
        m.getJSONArray("missions").put(new JSONObject().put("id", mission.get("id"))
                .put("lingQuDate", today.toString()).put("completed", false));
        mission.put("lingQuCount", mission.getInt("lingQuCount") + 1);
        req.note(m.getString("uid") + " signed up for mission " + mission.get("id"));
        return null;
    }

    /** The member's missions of a state: completed Yes (done), Ing (not done, open), No (not done, over). */
    private Object myMissions(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String state = req.require("completed");
        JSONArray mine = m.optJSONArray("missions") == null ? new JSONArray() : m.getJSONArray("missions");
        LocalDate today = LocalDate.now();
        JSONArray all = new JSONArray();
        for (int i = mine.length() - 1; i >= 0; i--) {
            JSONObject mission = mission(mine.getJSONObject(i).getString("id"));
            boolean over = today.isAfter(LocalDate.parse(mission.getString("endDate")));
            String s = mine.getJSONObject(i).getBoolean("completed") ? "Yes" : over ? "No" : "Ing";
            if (s.equals(state)) {
                all.put(mission);
            }
        }
        JSONObject data = Paging.page(all, req);
        req.note(data.getInt("totalSize") + " missions of " + m.getString("uid") + " in state " + state);
        return data;
    }

    private JSONObject mission(String id) throws ApiException, JSONException {
        for (int i = 0; i < missions.length(); i++) {
            if (missions.getJSONObject(i).getString("id").equals(id)) {
                return missions.getJSONObject(i);
            }
        }
        throw new ApiException(ApiException.FAIL, "任务不存在");
    }

    /** The member's sign-up for the mission, or null. */
    private static JSONObject signUp(JSONObject m, JSONObject mission) throws JSONException {
        JSONArray mine = m.optJSONArray("missions");
        for (int i = 0; mine != null && i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("id").equals(mission.getString("id"))) {
                return mine.getJSONObject(i);
            }
        }
        return null;
    }

    /** A whole amount as an integer, else as a decimal (10, 103.5). */
    private static Number number(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() <= 0 ? (Number) s.longValueExact() : (Number) s.doubleValue();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
