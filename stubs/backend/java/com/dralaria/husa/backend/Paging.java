/*
 * Part of the backend stand-in (see HusaBackend): the paging that every list shares. The app sends
 * `start` as a 1-based page number (0 is taken as 1) and reads data.list, data.pages and
 * data.totalSize. Without `start` the whole list is answered.
 */
package com.dralaria.husa.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Paging {

    static final int PAGE_SIZE = 10;

    private Paging() {
    }

    static JSONObject page(JSONArray all, Request req) throws ApiException, JSONException {
        int total = all.length();
        int pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;
        JSONArray list = all;
        if (req.param("start") != null) {
            int start = Math.max(1, req.intParam("start", 1));
            list = new JSONArray();
            for (int i = (start - 1) * PAGE_SIZE; i < total && i < start * PAGE_SIZE; i++) {
                list.put(all.get(i));
            }
            req.note("page " + start + "/" + pages);
        }
        JSONObject data = new JSONObject();
        data.put("list", list);
        data.put("pages", pages);
        data.put("totalSize", total);
        return data;
    }
}
