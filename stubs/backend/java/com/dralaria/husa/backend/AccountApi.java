/*
 * Part of the backend stand-in (see HusaBackend): the account endpoints. Log in against the
 * members' mobile and password; SMS codes (a random 6-digit code per request, printed to the log,
 * kept by the token that mcode/get answers); register, forgotten password, profile and its field
 * edits, the phone change (mcode/verify with the old phone's code and token), feedback. Also
 * Qiniu's side of the avatar upload: upload/getUpToken hands out upload tokens (the app asks with
 * an empty JSON body, no uid or token, so it is not a member call), the form upload
 * (multipart token, key, file) posted to the server's root keeps the file, and the file is served
 * back at /<key>.
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class AccountApi {

    static final String MOBILE_EXISTS = "001001";   // 手机号已经存在
    static final String NICKNAME_EXISTS = "001002"; // 昵称已经存在
    static final String MOBILE_UNKNOWN = "001003";  // 手机号不存在
    static final String ACCOUNT_UNKNOWN = "001005"; // 登陆账号不存在
    static final String WRONG_PASSWORD = "001008";  // 密码错误

    /** The fields that member/changeinfo sets; an empty value leaves the field as it is. */
    private static final String[] INFO_FIELDS = {"name", "gender", "birthday", "hyzk", "jycd", "srsp",
            "email", "zy", "address", "memo"};

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** SMS codes handed out, by the token that mcode/get answered: {mobile, code}. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** The last SMS code sent to each mobile. */
    private final Map<String, String> lastCodes = new HashMap<>();
    /** Qiniu upload tokens handed out. */
    private final Set<String> upTokens = new HashSet<>();
    /** Uploaded files by path ("/" + key); read by the HTTP threads without the store's lock. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Feedback kept: {uid, content, createDate}. */
    final JSONArray feedback = new JSONArray();

    private AccountApi(Store store) {
        this.store = store;
    }

    static AccountApi register(Store store, Map<String, HusaBackend.Endpoint> endpoints) {
        AccountApi api = new AccountApi(store);
        endpoints.put("member/login", api::login);
        endpoints.put("mcode/get", api::sendCode);
        endpoints.put("mcode/verify", api::verifyCode);
        endpoints.put("member/add", api::addMember);
        endpoints.put("member/forgetpwd", api::forgetPassword);
        endpoints.put("member/moreinfo", req -> {
            JSONObject m = store.member(req);
            req.note("profile of " + m.getString("uid"));
            return withoutPassword(m);
        });
        endpoints.put("member/changeinfo", api::changeInfo);
        endpoints.put("member/changenickname", api::changeNickname);
        endpoints.put("member/changeicon", req -> {
            JSONObject m = store.member(req);
            m.put("icon", req.require("icon"));
            req.note("icon of " + m.getString("uid") + " is " + m.getString("icon"));
            return null;
        });
        endpoints.put("upload/getUpToken", req -> {
            String token = "up." + api.randomText();
            api.upTokens.add(token);
            req.note("upload token handed out");
            return new JSONObject().put("token", token);
        });
        endpoints.put("feedback/add", api::addFeedback);
        return api;
    }

    private Object login(Request req) throws ApiException, JSONException {
        String mobile = req.require("mobile");
        JSONObject m = byMobile(mobile);
        if (m == null) {
            throw new ApiException(ACCOUNT_UNKNOWN, "登陆账号不存在");
        }
        if (!m.getString("password").equals(req.require("pwd"))) {
            req.note("wrong password for " + mobile);
            throw new ApiException(WRONG_PASSWORD, "密码错误");
        }
        String uid = m.getString("uid");
        JSONObject data = withoutPassword(m);
        data.put("token", store.issueToken(uid));
        data.put("loginName", mobile);
        req.note(mobile + " logged in as " + uid);
        return data;
    }

    private Object sendCode(Request req) throws ApiException, JSONException {
        String mobile = req.require("mobile");
        boolean registered = byMobile(mobile) != null;
        // exist 0: a phone to register (or the new phone); 1: a registered phone
        if ("1".equals(req.param("exist"))) {
            if (!registered) {
                throw new ApiException(MOBILE_UNKNOWN, "手机号不存在");
            }
        } else if (registered) {
            throw new ApiException(MOBILE_EXISTS, "手机号已经存在");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        String token = randomText();
        codes.put(token, new String[] {mobile, code});
        lastCodes.put(mobile, code);
        req.note("SMS code " + code + " sent to " + mobile);
        return new JSONObject().put("token", token);
    }

    private Object verifyCode(Request req) throws ApiException, JSONException {
        String mobile = req.require("mobile");
        String mtoken = req.require("mtoken");
        checkCode(mobile, req.require("mcode"), mtoken);
        String oldMobile = req.param("oldmobile");
        if (oldMobile == null) {
            req.note("code of " + mobile + " is right");
            return null;
        }
        // the phone change: the member's old phone and its code, then the new phone
        JSONObject m = store.member(req);
        if (!oldMobile.equals(m.getString("mobile"))) {
            throw new ApiException(ApiException.FAIL, "原手机号不符");
        }
        String oldToken = req.require("oldmtoken");
        checkCode(oldMobile, req.require("oldmcode"), oldToken);
        if (byMobile(mobile) != null) {
            throw new ApiException(MOBILE_EXISTS, "手机号已经存在");
        }
        m.put("mobile", mobile);
        codes.remove(mtoken);
        codes.remove(oldToken);
        req.note("phone of " + m.getString("uid") + " changed from " + oldMobile + " to " + mobile);
        return null;
    }

    private Object addMember(Request req) throws ApiException, JSONException {
        String mobile = req.require("mobile");
        String mtoken = req.require("mtoken");
        checkCode(mobile, req.require("mcode"), mtoken);
        if (byMobile(mobile) != null) {
            throw new ApiException(MOBILE_EXISTS, "手机号已经存在");
        }
        String nickName = req.require("nickName");
        checkNickname(nickName, null);
        int uid = 0;
        for (String id : store.members.keySet()) {
            uid = Math.max(uid, Integer.parseInt(id));
        }
        uid++;
        JSONObject m = new JSONObject();
        m.put("uid", uid);
        m.put("mobile", mobile);
        m.put("password", req.require("pwd"));
        m.put("nickName", nickName);
        m.put("hsb", 0);
        m.put("rmb", 0);
        for (String field : new String[] {"icon", "address", "gender", "birthday", "jycd", "srsp", "zy",
                "memo", "email"}) {
            m.put(field, "");
        }
        store.members.put(String.valueOf(uid), m);
        codes.remove(mtoken);
        req.note("member " + uid + " registered with " + mobile);
        return null;
    }

    private Object forgetPassword(Request req) throws ApiException, JSONException {
        String mobile = req.require("mobile");
        String mtoken = req.require("mtoken");
        checkCode(mobile, req.require("mcode"), mtoken);
        JSONObject m = byMobile(mobile);
        if (m == null) {
            throw new ApiException(MOBILE_UNKNOWN, "手机号不存在");
        }
        m.put("password", req.require("pwd"));
        codes.remove(mtoken);
        req.note("new password for " + mobile);
        return null;
    }

    private Object changeInfo(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        StringBuilder changed = new StringBuilder();
        for (String field : INFO_FIELDS) {
            String value = req.param(field);
            if (value != null && !value.isEmpty()) {
                m.put(field, value);
                changed.append(' ').append(field);
            }
        }
        req.note("profile of " + m.getString("uid") + " changed:" + changed);
        return null;
    }

    private Object changeNickname(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        String nickName = req.require("nickname");
        checkNickname(nickName, m);
        m.put("nickName", nickName);
        req.note("nickname of " + m.getString("uid") + " is " + nickName);
        return null;
    }

    private Object addFeedback(Request req) throws ApiException, JSONException {
        JSONObject m = store.member(req);
        JSONObject item = new JSONObject();
        item.put("uid", m.getString("uid"));
        item.put("content", req.require("content"));
        item.put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        feedback.put(item);
        req.note("feedback from " + m.getString("uid"));
        return null;
    }

    /**
     * Qiniu's form upload: multipart fields token, key and file. A token that getUpToken did not
     * hand out is refused. Answers {"key":..}.
     */
    JSONObject upload(String contentType, byte[] body) throws ApiException, JSONException {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new ApiException(ApiException.FAIL, "not a multipart upload");
        }
        Map<String, String> parts = new HashMap<>();
        // ISO-8859-1 keeps every byte as one char, so the file part comes back unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + contentType.substring(at + "boundary=".length())))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) {
                continue;
            }
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
        }
        if (!upTokens.contains(parts.get("token"))) {
            throw new ApiException(ApiException.FAIL, "bad token");
        }
        String key = parts.get("key");
        if (key == null || key.isEmpty() || !parts.containsKey("file")) {
            throw new ApiException(ApiException.FAIL, "no key or no file");
        }
        files.put("/" + key, parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
        HusaBackend.log("Qiniu upload kept " + key + " (" + files.get("/" + key).length + " bytes)");
        return new JSONObject().put("key", key);
    }

    /** An uploaded file by its path, or null. */
    byte[] file(String path) {
        return files.get(path);
    }

    String lastSmsCode(String mobile) {
        return lastCodes.get(mobile);
    }

    private void checkCode(String mobile, String mcode, String mtoken) throws ApiException {
        String[] sent = codes.get(mtoken);
        if (sent == null || !sent[0].equals(mobile) || !sent[1].equals(mcode)) {
            throw new ApiException(ApiException.FAIL, "验证码错误");
        }
    }

    private void checkNickname(String nickName, JSONObject self) throws ApiException, JSONException {
        for (JSONObject m : store.members.values()) {
            if (m != self && nickName.equals(m.optString("nickName"))) {
                throw new ApiException(NICKNAME_EXISTS, "昵称已经存在");
            }
        }
    }

    private JSONObject byMobile(String mobile) throws JSONException {
        for (JSONObject m : store.members.values()) {
            if (mobile.equals(m.getString("mobile"))) {
                return m;
            }
        }
        return null;
    }

    private static JSONObject withoutPassword(JSONObject m) throws JSONException {
        JSONObject copy = new JSONObject(m.toString());
        copy.remove("password");
        return copy;
    }

    private String randomText() {
        byte[] r = new byte[12];
        random.nextBytes(r);
        StringBuilder sb = new StringBuilder();
        for (byte b : r) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
