/*
 * Part of the backend stand-in (see HusaBackend): the wallet endpoints. Each member's balance and
 * coins are the member's rmb and hsb; the rest of the wallet is seeded under "wallet" in seed.json
 * and kept here per member: the balance and coin records (newest first), bank cards, the pay
 * password and the payment records (orders). A member without a seeded wallet (one who registered)
 * starts with an empty one.
 * Recharge: alipayrecharge/wechatrecharge make an unpaid order (NoPay) and answer what the pay SDK
 * takes; alipayreturn (Alipay's synchronous answer, its key=value pairs with their quotes) and
 * wechatreturn (out_trade_no) settle an unpaid order of the member: the balance is credited, the
 * order paid. The billing providers can't be had, so the backend takes their answer as it comes
 * (success="true" from Alipay; WeChat's order query is not made).
 * Exchange: coins, a multiple of 100, become balance at hsbPerYuan coins a yuan.
 * Withdraw: at most the balance; it is taken off the balance at once, with its record.
 * Bank card binding: husabank/topagedetail is the web page (a form) that the app opens in a
 * WebView; the form posts to husabank/add, which answers a page too.
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class WalletApi {

    /** Records shown on the balance and coin pages, the rest on their list pages. */
    private static final int LATEST = 5;

    private final Store store;
    private final int hsbPerYuan;
    /** Wallets by uid: rmbRecords, hsbRecords, bankCards, payPassword, orders. */
    private final Map<String, JSONObject> wallets = new HashMap<>();
    private int nextId = 1;

    private WalletApi(Store store) throws JSONException {
        this.store = store;
        JSONObject seed = store.seed.getJSONObject("wallet");
        hsbPerYuan = seed.getInt("hsbPerYuan");
        JSONObject members = seed.getJSONObject("members");
        for (String uid : store.members.keySet()) {
            if (members.has(uid)) {
                wallets.put(uid, members.getJSONObject(uid));
            }
        }
    }

    static WalletApi register(Store store, Map<String, HusaBackend.Endpoint> endpoints) {
        final WalletApi api;
        try {
            api = new WalletApi(store);
        } catch (JSONException e) {
            throw new IllegalStateException("bad wallet seed: " + e.getMessage(), e);
        }
        endpoints.put("member/my", req -> {
            JSONObject m = store.member(req);
            req.note("member " + m.getString("uid") + ": rmb " + m.get("rmb") + ", hsb " + m.get("hsb"));
            JSONObject data = new JSONObject(m.toString());
            data.remove("password");
            return data;
        });
        endpoints.put("member/myrmb", req -> {
            JSONObject m = store.member(req);
            JSONArray records = api.records(m, "rmb", null);
            req.note("rmb " + m.get("rmb") + ", " + records.length() + " records");
            return new JSONObject().put("rmb", m.get("rmb")).put("rmbList", latest(records));
        });
        endpoints.put("member/myrmblist", req -> {
            JSONObject m = store.member(req);
            JSONObject data = Paging.page(api.records(m, "rmb", req.param("rmbType")), req);
            req.note(data.getInt("totalSize") + " rmb records of type " + typeOf(req, "rmbType"));
            return data;
        });
        endpoints.put("member/myhsb", req -> {
            JSONObject m = store.member(req);
            JSONArray records = api.records(m, "hsb", null);
            req.note("hsb " + m.get("hsb") + ", " + records.length() + " records");
            return new JSONObject().put("hsb", m.getInt("hsb")).put("hsbList", latest(records));
        });
        endpoints.put("member/myhsblist", req -> {
            JSONObject m = store.member(req);
            JSONObject data = Paging.page(api.records(m, "hsb", req.param("hsbType")), req);
            req.note(data.getInt("totalSize") + " hsb records of type " + typeOf(req, "hsbType"));
            return data;
        });
        endpoints.put("member/exchange", api::exchange);
        endpoints.put("member/addwithdrawals", api::withdraw);
        endpoints.put("member/alipayrecharge", req -> api.recharge(req, "Alipay"));
        endpoints.put("member/wechatrecharge", req -> api.recharge(req, "Wechat"));
        endpoints.put("member/alipayreturn", req -> {
            JSONObject m = store.member(req);
            String orderId = unquote(req.require("out_trade_no"));
            if (!"true".equals(unquote(req.param("success")))) {
                throw new ApiException(ApiException.FAIL, "支付未成功");
            }
            api.settle(m, orderId, "Alipay", req);
            return null;
        });
        endpoints.put("member/wechatreturn", req -> {
            JSONObject m = store.member(req);
            api.settle(m, req.require("out_trade_no"), "Wechat", req);
            return null;
        });
        endpoints.put("rechargeorder/mylist", req -> {
            JSONObject m = store.member(req);
            JSONObject data = Paging.page(api.wallet(m).getJSONArray("orders"), req);
            req.note(data.getInt("totalSize") + " payment records of " + m.getString("uid"));
            return data;
        });
        endpoints.put("husabank/list", req -> {
            JSONObject m = store.member(req);
            JSONArray cards = api.wallet(m).getJSONArray("bankCards");
            req.note(cards.length() + " bank cards of " + m.getString("uid"));
            return new JSONObject().put("list", cards);
        });
        endpoints.put("bank/unbundling", api::unbind);
        endpoints.put("husabank/topagedetail", req -> {
            JSONObject m = store.member(req);
            req.note("binding page for " + m.getString("uid"));
            return api.bindingPage(m, req.param("token"), "");
        });
        endpoints.put("husabank/add", api::bind);
        return api;
    }

    private JSONObject wallet(JSONObject member) throws JSONException {
        String uid = member.getString("uid");
        JSONObject w = wallets.get(uid);
        if (w == null) {
            w = new JSONObject().put("rmbRecords", new JSONArray()).put("hsbRecords", new JSONArray())
                    .put("bankCards", new JSONArray()).put("orders", new JSONArray());
            wallets.put(uid, w);
        }
        return w;
    }

    /**
     * The member's records of kind "rmb" or "hsb" as the app reads them: operation, recordDate,
     * memo, <kind>Type ("收入" or "支出"), <kind> (the amount); only type Add or Minus when asked.
     */
    private JSONArray records(JSONObject member, String kind, String type) throws JSONException {
        JSONArray all = wallet(member).getJSONArray(kind + "Records");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (type != null && !type.isEmpty() && !type.equals(r.getString("type"))) {
                continue;
            }
            out.put(new JSONObject().put("operation", r.getString("operation"))
                    .put("recordDate", r.getString("recordDate")).put("memo", r.getString("memo"))
                    .put(kind + "Type", "Add".equals(r.getString("type")) ? "收入" : "支出")
                    .put(kind, r.get("amount")));
        }
        return out;
    }

    private static JSONArray latest(JSONArray records) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < records.length() && i < LATEST; i++) {
            out.put(records.get(i));
        }
        return out;
    }

    /** Adds a record (newest first) and moves the member's rmb or hsb by the amount. */
    private void book(JSONObject member, String kind, String operation, String memo, boolean income,
            BigDecimal amount) throws JSONException {
        JSONArray records = wallet(member).getJSONArray(kind + "Records");
        JSONObject r = new JSONObject().put("operation", operation).put("recordDate", now())
                .put("memo", memo).put("type", income ? "Add" : "Minus").put("amount", number(amount));
        for (int i = records.length(); i > 0; i--) {
            records.put(i, records.get(i - 1));
        }
        records.put(0, r);
        BigDecimal held = new BigDecimal(member.get(kind).toString());
        member.put(kind, number(income ? held.add(amount) : held.subtract(amount)));
        store.notify(member.get("uid"), null, "M_15", null, memo, "rmb".equals(kind) ? "memberRmbRecordInfo" : "memberHsbRecordInfo",
                new JSONObject().put("recordDate", r.getString("recordDate")).put(kind + "Type", income ? "收入" : "支出")
                        .put("operation", operation).put(kind, r.get("amount")));
    }

    private Object exchange(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        int amount = req.intParam("amount", 0);
        if (amount <= 0 || amount % 100 != 0) {
            throw new ApiException(ApiException.PARAM_FORMAT, "兑换数额必须是100的倍数");
        }
        if (amount > m.getInt("hsb")) {
            throw new ApiException(ApiException.FAIL, "呼撒币不足");
        }
        BigDecimal yuan = BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(hsbPerYuan));
        book(m, "hsb", "兑换余额", "兑换" + number(yuan) + "元", false, BigDecimal.valueOf(amount));
        book(m, "rmb", "呼撒币兑换", amount + "个呼撒币", true, yuan);
        req.note(m.getString("uid") + " exchanged " + amount + " hsb for " + yuan + " yuan");
        return null;
    }

    private Object withdraw(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        BigDecimal amount = money(req.require("amount"));
        String number = req.require("number");
        String wType = req.require("wType");
        if (amount.compareTo(new BigDecimal(m.get("rmb").toString())) > 0) {
            throw new ApiException(ApiException.FAIL, "余额不足");
        }
        String memo = "Bank".equals(wType)
                ? "提现到银行卡 尾号" + number.substring(Math.max(0, number.length() - 4))
                : "提现到支付宝 " + number;
        book(m, "rmb", "提现", memo, false, amount);
        // the app sends the holder's name under "name " (with a space)
        req.note(m.getString("uid") + " withdraws " + amount + " (" + wType + " " + number + " "
                + req.param("name ") + "), rmb now " + m.get("rmb"));
        return null;
    }

    /** A new unpaid recharge order, and what the way's SDK takes to pay it. */
    private Object recharge(Request req, String rType) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        BigDecimal amount = money(req.require("amount"));
        String orderId = "R" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (nextId++);
        JSONArray orders = wallet(m).getJSONArray("orders");
        for (int i = orders.length(); i > 0; i--) {
            orders.put(i, orders.get(i - 1));
        }
        orders.put(0, new JSONObject().put("id", orderId).put("createDate", now())
                .put("amount", number(amount)).put("rType", rType).put("status", "NoPay")
                .put("enterpriseInfo", new JSONObject().put("id", 0).put("name", "余额充值")));
        JSONObject data = new JSONObject().put("orderId", orderId);
        if ("Alipay".equals(rType)) {
            data.put("params", "partner=\"2088000000000000\"&out_trade_no=\"" + orderId
                    + "\"&subject=\"余额充值\"&total_fee=\"" + number(amount)
                    + "\"&service=\"mobile.securitypay.pay\"&_input_charset=\"utf-8\"");
        } else {
            data.put("params", new JSONObject().put("appid", "YOUR_WECHAT_APP_ID")
                    .put("partnerid", "1900000000").put("prepayid", "wx" + orderId)
                    .put("noncestr", Long.toHexString(System.nanoTime()))
                    .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("package_", "Sign=WXPay").put("sign", "unsigned"));
        }
        req.note(rType + " recharge order " + orderId + " of " + amount + " for " + m.getString("uid"));
        return data;
    }

    /** Pays the member's unpaid recharge order of that way and credits its amount. */
    private void settle(JSONObject m, String orderId, String rType, Request req)
            throws ApiException, JSONException {
        JSONArray orders = wallet(m).getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (orderId.equals(o.getString("id")) && rType.equals(o.getString("rType"))
                    && "NoPay".equals(o.getString("status"))) {
                o.put("status", "Pay");
                book(m, "rmb", "充值", "Alipay".equals(rType) ? "支付宝充值" : "微信充值", true,
                        new BigDecimal(o.get("amount").toString()));
                req.note("order " + orderId + " paid, rmb of " + m.getString("uid") + " now " + m.get("rmb"));
                return;
            }
        }
        throw new ApiException(ApiException.FAIL, "未查询到支付结果");
    }

    private Object unbind(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String pwd = req.require("pwd");
        String id = req.require("id");
        JSONObject w = wallet(m);
        if (!pwd.equals(w.optString("payPassword", null))) {
            req.note("wrong pay password");
            throw new ApiException(ApiException.FAIL, "支付密码错误");
        }
        JSONArray cards = w.getJSONArray("bankCards");
        for (int i = 0; i < cards.length(); i++) {
            if (id.equals(cards.getJSONObject(i).getString("id"))) {
                cards.remove(i);
                req.note("card " + id + " of " + m.getString("uid") + " unbound");
                return null;
            }
        }
        throw new ApiException(ApiException.FAIL, "银行卡不存在");
    }

    /** The binding form's post: card number (16 to 19 digits), holder, bank, pay password. */
    private Object bind(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        JSONObject w = wallet(m);
        String number = req.param("number") == null ? "" : req.param("number").trim();
        String name = req.param("name") == null ? "" : req.param("name").trim();
        String pwd = req.param("pwd") == null ? "" : req.param("pwd");
        String error = null;
        if (!Pattern.matches("\\d{16,19}", number)) {
            error = "请填写正确的银行卡号";
        } else if (name.isEmpty()) {
            error = "请填写持卡人姓名";
        } else if (!Pattern.matches("\\d{6}", pwd)) {
            error = "支付密码为6位数字";
        } else if (w.has("payPassword") && !pwd.equals(w.getString("payPassword"))) {
            error = "支付密码错误";
        }
        if (error != null) {
            req.note("binding refused: " + error);
            return bindingPage(m, req.param("token"), error);
        }
        w.put("payPassword", pwd);
        w.getJSONArray("bankCards").put(new JSONObject().put("id", 600 + nextId++).put("number", number)
                .put("name", name).put("bankName", req.param("bankName") == null ? "" : req.param("bankName")));
        req.note("card " + number + " bound for " + m.getString("uid"));
        return new HusaBackend.Html(page("绑定成功", "<p>银行卡 尾号" + number.substring(number.length() - 4)
                + " 已绑定，请返回。</p>"));
    }

    private HusaBackend.Html bindingPage(JSONObject m, String token, String error) throws JSONException {
        boolean hasPwd = wallet(m).has("payPassword");
        return new HusaBackend.Html(page("绑定银行卡",
                (error.isEmpty() ? "" : "<p style=\"color:#e94b3c\">" + escape(error) + "</p>")
                + "<form method=\"post\" action=\"/app/husabank/add\">"
                + "<input type=\"hidden\" name=\"uid\" value=\"" + m.getString("uid") + "\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + escape(token) + "\">"
                + "<p>持卡人 <input name=\"name\" value=\"" + escape(m.optString("nickName")) + "\"></p>"
                + "<p>开户银行 <input name=\"bankName\"></p>"
                + "<p>银行卡号 <input name=\"number\" inputmode=\"numeric\"></p>"
                + "<p>" + (hasPwd ? "支付密码" : "设置支付密码") + " <input name=\"pwd\" type=\"password\" inputmode=\"numeric\"></p>"
                + "<p><button type=\"submit\">绑定</button></p></form>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** A positive amount of money, at most two decimals; else error 000007. */
    private static BigDecimal money(String text) throws ApiException {
        try {
            BigDecimal v = new BigDecimal(text.trim());
            if (v.signum() > 0 && v.scale() <= 2) {
                return v;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new ApiException(ApiException.PARAM_FORMAT, "金额格式错误");
    }

    /** A whole amount as an integer, else as a decimal (10, 138.5). */
    private static Number number(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() <= 0 ? (Number) s.longValueExact() : (Number) s.doubleValue();
    }

    private static String typeOf(Request req, String name) {
        return req.param(name) == null ? "all" : req.param(name);
    }

    private static String unquote(String s) {
        return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")
                ? s.substring(1, s.length() - 1) : s;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
