package com.jaldavo.express.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the replacement for the app's server (see ExpressServer): one user and what the app wrote for it, in memory.
 * Lists are kept newest first.
 */
class Account {
    final String id;
    String mobile;
    String password; // md5, as the app sends it

    final List<JsonObject> addresses = new ArrayList<JsonObject>();
    final Map<String, JsonObject> collects = new LinkedHashMap<String, JsonObject>(); // by mailNo
    final Set<String> subscriptions = new HashSet<String>();
    final List<JsonObject> news = new ArrayList<JsonObject>();
    final List<JsonObject> feedbacks = new ArrayList<JsonObject>();

    Account(String id, String mobile, String password) {
        this.id = id;
        this.mobile = mobile;
        this.password = password;
    }

    static JsonObject byId(List<JsonObject> list, String id) {
        for (JsonObject o : list) {
            if (o.get("id").getAsString().equals(id)) {
                return o;
            }
        }
        return null;
    }
}
