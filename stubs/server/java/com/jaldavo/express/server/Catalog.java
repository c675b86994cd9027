package com.jaldavo.express.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the replacement for the app's server (see ExpressServer): the data it only serves, read from the JSON files
 * on the class path (stubs/server/data): regions, branches, waybill traces, freight rates, notices, banner pictures and
 * the latest app version.
 */
class Catalog {

    final Map<String, JsonObject> provinces = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> cities = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> prefectures = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> branches = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> waybills = new LinkedHashMap<String, JsonObject>();
    final JsonObject freight;
    final JsonArray notices;
    final JsonArray pictures;
    final JsonObject version;

    Catalog() throws IOException {
        for (JsonElement p : json("/regions.json").getAsJsonArray()) {
            JsonObject province = p.getAsJsonObject();
            String provinceId = province.get("id").getAsString();
            for (JsonElement c : province.remove("cities").getAsJsonArray()) {
                JsonObject city = c.getAsJsonObject();
                city.addProperty("provinceId", provinceId);
                for (JsonElement d : city.remove("prefectures").getAsJsonArray()) {
                    JsonObject prefecture = d.getAsJsonObject();
                    prefecture.addProperty("cityId", city.get("id").getAsString());
                    prefectures.put(prefecture.get("id").getAsString(), prefecture);
                }
                cities.put(city.get("id").getAsString(), city);
            }
            provinces.put(provinceId, province);
        }
        for (JsonElement b : json("/branches.json").getAsJsonArray()) {
            branches.put(b.getAsJsonObject().get("id").getAsString(), b.getAsJsonObject());
        }
        for (JsonElement w : json("/waybills.json").getAsJsonArray()) {
            waybills.put(w.getAsJsonObject().get("mailNo").getAsString(), w.getAsJsonObject());
        }
        freight = json("/freight.json").getAsJsonObject();
        notices = json("/notices.json").getAsJsonArray();
        pictures = json("/pictures.json").getAsJsonArray();
        version = json("/version.json").getAsJsonObject();
    }

    static byte[] resource(String name) throws IOException {
        InputStream in = Catalog.class.getResourceAsStream(name);
        return in == null ? null : readAll(in);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static JsonElement json(String name) throws IOException {
        byte[] bytes = resource(name);
        if (bytes == null) {
            throw new IOException("data file " + name + " is not on the class path");
        }
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    }

    /** Children of a region: the cities of a province or the districts of a city, in file order. */
    static List<JsonObject> children(Map<String, JsonObject> level, String parentKey, String parentId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject o : level.values()) {
            if (o.get(parentKey).getAsString().equals(parentId)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Region names as the app and the location service write them: "上海市" and "上海" are the same place. */
    static boolean sameName(String a, String b) {
        return a != null && b != null && (a.equals(b) || stem(a).equals(stem(b)));
    }

    private static String stem(String name) {
        String n = name.trim();
        return n.length() > 2 && "省市区县".indexOf(n.charAt(n.length() - 1)) >= 0 ? n.substring(0, n.length() - 1) : n;
    }

    /** Province, city and district ids and names for "province city district" (the province may be the city again). */
    JsonObject idsByNames(String text) {
        String[] parts = text == null ? new String[0] : text.trim().split("\\s+");
        if (parts.length < 3) {
            return null;
        }
        for (JsonObject d : prefectures.values()) {
            JsonObject c = cities.get(d.get("cityId").getAsString());
            JsonObject p = provinces.get(c.get("provinceId").getAsString());
            if ((sameName(parts[0], p.get("provinceName").getAsString()) || sameName(parts[0], c.get("cityName").getAsString()))
                    && sameName(parts[1], c.get("cityName").getAsString())
                    && sameName(parts[2], d.get("prefectureName").getAsString())) {
                JsonObject ids = new JsonObject();
                ids.addProperty("provinceId", p.get("id").getAsString());
                ids.addProperty("provinceName", p.get("provinceName").getAsString());
                ids.addProperty("cityId", c.get("id").getAsString());
                ids.addProperty("cityName", c.get("cityName").getAsString());
                ids.addProperty("prefectureId", d.get("id").getAsString());
                ids.addProperty("prefectureName", d.get("prefectureName").getAsString());
                return ids;
            }
        }
        return null;
    }

    String provinceIdByName(String name) {
        for (JsonObject p : provinces.values()) {
            if (sameName(name, p.get("provinceName").getAsString())) {
                return p.get("id").getAsString();
            }
        }
        return null;
    }

    /** The rate between two provinces (either direction), else the same-province or the general rate. */
    JsonObject rate(String fromProvinceId, String toProvinceId) {
        for (JsonElement e : freight.getAsJsonArray("routes")) {
            JsonObject r = e.getAsJsonObject();
            String from = r.get("from").getAsString();
            String to = r.get("to").getAsString();
            if (from.equals(fromProvinceId) && to.equals(toProvinceId) || from.equals(toProvinceId) && to.equals(fromProvinceId)) {
                return r;
            }
        }
        return freight.getAsJsonObject(fromProvinceId.equals(toProvinceId) ? "sameProvince" : "other");
    }

    /** The branch that serves a province (its first one), for orders sent from there; else the first branch. */
    JsonObject branchFor(String provinceName) {
        String provinceId = provinceIdByName(provinceName);
        for (JsonObject b : branches.values()) {
            if (b.get("provinceId").getAsString().equals(provinceId)) {
                return b;
            }
        }
        return branches.values().iterator().next();
    }

    /** Progress step of a waybill from its latest scan: 0 collected, 1 in transit, 2 out for delivery, 3 signed. */
    static int state(JsonObject waybill) {
        JsonArray details = waybill.getAsJsonArray("details");
        if (details.size() == 0) {
            return 0;
        }
        String scan = details.get(details.size() - 1).getAsJsonObject().get("scantype").getAsString();
        return "签收".equals(scan) ? 3 : "派件".equals(scan) ? 2 : "收件".equals(scan) ? 0 : 1;
    }

    static final String[] STATE_TEXTS = {"已揽收", "运输中", "派件中", "已签收"};
}
