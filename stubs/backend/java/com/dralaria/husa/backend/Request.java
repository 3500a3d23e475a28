/*
 * Part of the backend stand-in (see HusaBackend): one request's params, read from the query
 * string plus either an application/x-www-form-urlencoded body or a JSON object body (its fields
 * as params; arrays and objects kept as their JSON text, null fields left out).
 */
package com.dralaria.husa.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {

    final String method;
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    /** What the endpoint did, for the log line. */
    final StringBuilder notes = new StringBuilder();

    private Request(String method, String path) {
        this.method = method;
        this.path = path;
    }

    static Request parse(String method, String path, String rawQuery, String contentType, byte[] body) {
        Request req = new Request(method, path);
        if (rawQuery != null) {
            req.putForm(rawQuery);
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (!text.isEmpty()) {
            boolean json = (contentType != null && contentType.toLowerCase().contains("json"))
                    || text.startsWith("{");
            if (json) {
                req.putJson(text);
            } else {
                req.putForm(text);
            }
        }
        return req;
    }

    private void putForm(String form) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private void putJson(String text) {
        try {
            JSONObject o = new JSONObject(text);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!o.isNull(key)) {
                    params.put(key, String.valueOf(o.get(key)));
                }
            }
        } catch (JSONException e) {
            notes.append("body is not a JSON object; ");
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The param's value, or null when it was not sent. */
    String param(String name) {
        return params.get(name);
    }

    /** The param's value; a missing or empty one is error 000006. */
    String require(String name) throws ApiException {
        String v = params.get(name);
        if (v == null || v.isEmpty()) {
            throw new ApiException(ApiException.PARAM_MISSING, "缺少参数: " + name);
        }
        return v;
    }

    /** The param as a number; absent gives def, not a number is error 000007. */
    int intParam(String name, int def) throws ApiException {
        String v = params.get(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(ApiException.PARAM_FORMAT, "参数格式错误: " + name);
        }
    }

    void note(String what) {
        if (notes.length() > 0) {
            notes.append("; ");
        }
        notes.append(what);
    }
}
