/*
 * Serves the app's JSON endpoints under /ExpressApp on the JDK HTTP server, bound to 127.0.0.1.
 * serve hands paths under /pictures/, /pages/ and /download/ to Catalog resources. Every other
 * path goes through dispatch to one handler, which reads parameters through Req.p: the query value
 * first, then the field of a JSON object body. Handlers run while holding the server's own lock,
 * the same one the public synchronized methods take, so accounts, sessions, codes, orders and
 * waybills change under one monitor. A single counter, seq, numbers accounts, messages, feedback,
 * addresses, favourites, order ids and waybill numbers. An unknown path answers 404 with rc 2, and
 * a runtime exception answers 500 with rc -1.
 */
package com.jaldavo.express.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stands in for the app's server, http://mobile.express.example:8080/ExpressApp (api/BaseService), which can't be had,
 * and for its SMS gateway: each verification code is written to this server's log and kept for {@link #lastCode}.
 * Every endpoint that the api/ services call, on the JDK's HTTP server with Gson. The data it only serves comes from
 * the JSON files of stubs/server/data (see Catalog); what the app writes is kept in memory (see Account).
 * Answers follow the app's code: ResultBean {rc, sessionId, msg, data}, rc 0 done, 1 session invalid, -1 nothing
 * found, 2 refused, 3 wrong verification code, 201 number taken; order forms answer an object in msg.
 */
public class ExpressServer {

    private static final String CONTEXT = "/ExpressApp";
    private static final int PAGE_SIZE = 12;
    private static final double NEAR_METRES = 10000;
    private static final long CODE_TTL = 10 * 60 * 1000L;
    private static final String[] STATUS_NAMES = {"下单成功", "已分派网点", "已分派快递员", "快递员取件中 ", "取件成功", "撤消订单", "揽件失败"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Catalog catalog;
    private final Random random = new Random();
    private long seq;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>(); // by mobile
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final Map<String, String> codes = new HashMap<String, String>(); // pending, by mobile
    private final Map<String, Long> codeTimes = new HashMap<String, Long>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<String, JsonObject>(); // by orderId
    private final Map<String, JsonObject> valuations = new HashMap<String, JsonObject>(); // by orderId
    private final Map<String, List<String>> errorReports = new HashMap<String, List<String>>(); // by branch id

    private ExpressServer(int port) throws IOException {
        catalog = new Catalog();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "express-server");
                t.setDaemon(true);
                return t;
            }
        }));
        http.createContext(CONTEXT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on 127.0.0.1 at the port (0: a free one). */
    public static ExpressServer start(int port) {
        try {
            ExpressServer server = new ExpressServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        ExpressServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getBaseUrl());
    }

    /** The value for the app's "express.server" property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    /** The last verification code made for a mobile number (what the SMS gateway would have sent), or null. */
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    /** Registers a user with a plain password and logs it in; returns the session id (the app keeps it in AppConfig.sessionId). */
    public synchronized String addUser(String mobile, String password) {
        if (accounts.containsKey(mobile)) {
            throw new IllegalStateException(mobile + " is already registered");
        }
        return newSession(newAccount(mobile, md5(password)));
    }

    /** Puts a message in a user's messages: sysType 0 about an order (businessNo = orderId), 1 about a waybill (mailNo). */
    public synchronized String addMessage(String mobile, int sysType, String businessNo, String content) {
        Account account = accounts.get(mobile);
        if (account == null) {
            throw new IllegalArgumentException(mobile + " is not registered");
        }
        return addNews(account, sysType, businessNo, content).get("id").getAsString();
    }

    /**
     * Moves an order on, as the branches would: 0..6 as in the app's OrderStatus. From 2 a courier of the sender's
     * province is assigned; at 4 the parcel gets a waybill number whose trace starts with the pick-up. The order's
     * owner gets a message.
     */
    public synchronized void setOrderState(String orderId, int state) {
        JsonObject order = orders.get(orderId);
        if (order == null || state < 0 || state >= STATUS_NAMES.length) {
            throw new IllegalArgumentException("no order " + orderId + " or no state " + state);
        }
        setState(order, state);
        JsonObject branch = catalog.branchFor(str(order, "sendProvinceName"));
        if (state >= 2 && state <= 4 && !order.has("courierName")) {
            order.addProperty("courierName", str(branch, "courierName"));
            order.addProperty("courierPhone", str(branch, "courierPhone"));
        }
        if (state == 4 && empty(str(order, "mailNo"))) {
            String mailNo = String.format("77%010d", ++seq);
            JsonObject scan = new JsonObject();
            scan.addProperty("time", now());
            scan.addProperty("memo", "【" + str(branch, "pointName") + "】已收件，快递员：" + str(order, "courierName"));
            scan.addProperty("scantype", "收件");
            JsonObject waybill = new JsonObject();
            waybill.addProperty("mailNo", mailNo);
            waybill.add("details", new JsonArray());
            waybill.getAsJsonArray("details").add(scan);
            catalog.waybills.put(mailNo, waybill);
            order.addProperty("mailNo", mailNo);
        }
        Account owner = owner(order);
        if (owner != null) {
            addNews(owner, 0, orderId, STATUS_NAMES[state].trim());
        }
    }

    /** Customer service's reply to an order's rating. */
    public synchronized void replyValuation(String orderId, String reply) {
        JsonObject valuation = valuations.get(orderId);
        if (valuation == null) {
            throw new IllegalArgumentException("order " + orderId + " has no rating");
        }
        valuation.addProperty("reply", reply);
        valuation.addProperty("modTime", now());
    }

    /** The error reports (纠错) sent for a branch. */
    public synchronized List<String> errorReports(String pointId) {
        List<String> reports = errorReports.get(pointId);
        return reports == null ? new ArrayList<String>() : new ArrayList<String>(reports);
    }

    // ---------------------------------------------------------------- HTTP

    private static class Req {
        final Map<String, String> query;
        final JsonObject body;

        Req(Map<String, String> query, JsonObject body) {
            this.query = query;
            this.body = body;
        }

        String p(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            return body == null ? null : str(body, name);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(CONTEXT.length());
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = host == null ? getBaseUrl() : "http://" + host + CONTEXT;
            if (path.startsWith("/pictures/") || path.startsWith("/pages/") || path.startsWith("/download/")) {
                byte[] file = path.contains("..") ? null : Catalog.resource(path);
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html; charset=UTF-8"
                        : "application/vnd.android.package-archive";
                if (file == null) {
                    send(exchange, 404, "application/json; charset=UTF-8", GSON.toJson(answer(2, "no file " + path)).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, type, file);
                }
                return;
            }
            Req req = new Req(query(exchange.getRequestURI().getRawQuery()), body(exchange));
            String json;
            int status = 200;
            synchronized (this) {
                JsonObject answer = dispatch(path, req, base);
                if (answer == null) {
                    status = 404;
                    answer = answer(2, "no endpoint " + path);
                }
                json = GSON.toJson(answer);
            }
            send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=UTF-8", GSON.toJson(answer(-1, "server error")).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Query values arrive URL-encoded as UTF-8; a '+' is kept as such (the app's client sends a space as %20). */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        byte[] bytes = Catalog.readAll(exchange.getRequestBody());
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        try {
            return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private JsonObject dispatch(String path, Req r, String base) {
        switch (path) {
            // users
            case "/GetCurrentTime_1": return answer(0, now());
            case "/VerificationCode": return sendCode(r.p("mobileNo"));
            case "/Register": return register(r);
            case "/Login": return login(r);
            case "/PhoneVerification": return loginByCode(r);
            case "/RetrievePassword": return resetPassword(r);
            case "/ChangePassword": return changePassword(r);
            case "/ModifyCellPhone": return changeMobile(r);
            case "/AddFeedback": return addFeedback(r);
            case "/GetFeedBack": return user(r) == null ? failList(1) : list(user(r).feedbacks);
            case "/GetNewsByUserId": return user(r) == null ? failList(1) : list(user(r).news);
            case "/UpdateNewsIsReade": return changeNews(r, false);
            case "/DeleteNewsById": return changeNews(r, true);
            case "/ClearNewsByUserId": return clearNews(r);
            case "/GetAfficheinfo": return notices(r);
            case "/GetPagePictures": return pictures(base);
            case "/CheckSysVersion": return version(r, base);
            // regions and addresses
            case "/GetProvince": return list(catalog.provinces.values());
            case "/GetCity": return regions(catalog.provinces, catalog.cities, "provinceId", r.p("provinceId"));
            case "/GetPrefecture": return regions(catalog.cities, catalog.prefectures, "cityId", r.p("cityId"));
            case "/GetIdsByNames": return idsByNames(r);
            case "/GetAddressList": return addressList(r);
            case "/GetDefaultAddress": return defaultAddress(r);
            case "/AddAddress": return saveAddress(r, true);
            case "/ModifyAddress": return saveAddress(r, false);
            case "/DelAddress": return deleteAddress(r);
            // branches
            case "/GetNetworkPointList": return nearbyBranches(r);
            case "/QueryNetworkPoint": return queryBranches(r);
            case "/GetNetworkPointDetails": return branchDetails(r);
            case "/SetPointuperror": return reportBranchError(r);
            // orders
            case "/SendOrderForm": return placeOrder(r, false);
            case "/GhostOrderForm": return placeOrder(r, true);
            case "/GetOrderList": return orderList(r);
            case "/GetOrderDetails": return orderDetails(r);
            case "/SendCancel": return cancelOrder(r);
            case "/GetOrderValuation": return valuation(r);
            case "/SetOrderValuation": return rateOrder(r);
            case "/GetFreightPrice": return freightPrice(r);
            // waybills
            case "/QueryOrderList": return queryWaybill(r);
            case "/SetSubscription": return collectOrSubscribe(r);
            case "/GetCollectiblesHistoryList": return collects(r);
            case "/SetHistoryCancel": return cancelCollect(r);
            case "/ClearHistory": return clearCollects(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- users, codes, sessions

    private Account user(Req r) {
        String session = r.p("sessionId");
        return session == null ? null : sessions.get(session);
    }

    private Account newAccount(String mobile, String password) {
        Account account = new Account(String.valueOf(++seq), mobile, password);
        accounts.put(mobile, account);
        return account;
    }

    private String newSession(Account account) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, account);
        return session;
    }

    private JsonObject loggedIn(Account account, String msg) {
        JsonObject answer = answer(0, msg);
        answer.addProperty("sessionId", newSession(account));
        return answer;
    }

    private static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    private JsonObject sendCode(String mobile) {
        if (!isMobile(mobile)) {
            return answer(2, "手机号格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        codeTimes.put(mobile, System.currentTimeMillis());
        lastCodes.put(mobile, code);
        System.out.println("[ExpressServer] SMS to " + mobile + ": verification code " + code);
        return answer(0, "验证码已发送");
    }

    /** True when the code is the one last sent to the number and not older than 10 minutes; it can be used once. */
    private boolean useCode(String mobile, String code) {
        String expected = mobile == null ? null : codes.get(mobile);
        if (expected == null || !expected.equals(code) || System.currentTimeMillis() - codeTimes.get(mobile) > CODE_TTL) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }

    private JsonObject register(Req r) {
        String mobile = r.p("mobileNo");
        if (!isMobile(mobile) || empty(r.p("passWord"))) {
            return answer(2, "手机号或密码不正确");
        }
        if (accounts.containsKey(mobile)) {
            return answer(201, "此手机号已注册");
        }
        if (!useCode(mobile, r.p("verifyCode"))) {
            return answer(3, "验证码错误");
        }
        return loggedIn(newAccount(mobile, r.p("passWord")), "注册成功");
    }

    private JsonObject login(Req r) {
        Account account = accounts.get(r.p("mobileNo"));
        if (account == null || !account.password.equals(r.p("passWord"))) {
            return answer(2, "账号或密码错误");
        }
        return loggedIn(account, "登录成功");
    }

    private JsonObject loginByCode(Req r) {
        Account account = accounts.get(r.p("mobileNo"));
        if (account == null) {
            return answer(2, "此手机号未注册");
        }
        if (!useCode(account.mobile, r.p("verifyCode"))) {
            return answer(3, "验证码错误");
        }
        return loggedIn(account, "登录成功");
    }

    private JsonObject resetPassword(Req r) {
        Account account = accounts.get(r.p("mobileNo"));
        if (account == null || empty(r.p("newPassword"))) {
            return answer(2, "此手机号未注册");
        }
        if (!useCode(account.mobile, r.p("verifyCode"))) {
            return answer(3, "验证码错误");
        }
        account.password = r.p("newPassword");
        return answer(0, "密码重置成功");
    }

    private JsonObject changePassword(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        if (!account.mobile.equals(r.p("mobileNo")) || !account.password.equals(r.p("oldPassword")) || empty(r.p("newPassword"))) {
            return answer(2, "原密码错误");
        }
        account.password = r.p("newPassword");
        return answer(0, "修改成功");
    }

    private JsonObject changeMobile(Req r) {
        Account account = user(r);
        String mobile = r.p("newMobileNo");
        if (account == null) {
            return answer(1, "登录已失效");
        }
        if (!account.mobile.equals(r.p("oldMobileNo")) || !isMobile(mobile)) {
            return answer(2, "手机号不正确");
        }
        if (accounts.containsKey(mobile)) {
            return answer(201, "此手机号已注册");
        }
        if (!useCode(mobile, r.p("verifyCode"))) {
            return answer(3, "验证码错误");
        }
        accounts.remove(account.mobile);
        account.mobile = mobile;
        accounts.put(mobile, account);
        return answer(0, "修改成功");
    }

    private Account owner(JsonObject order) {
        for (Account account : accounts.values()) {
            if (account.id.equals(str(order, "userId"))) {
                return account;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- feedback, messages, notices, pictures, version

    private JsonObject addFeedback(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        String advice = r.p("advice");
        if (empty(advice) || advice.length() > 300 || empty(r.p("adviceType"))) {
            return answer(2, "请选择意见类型并填写意见");
        }
        JsonObject feedback = new JsonObject();
        feedback.addProperty("id", String.valueOf(++seq));
        feedback.addProperty("praise", r.p("praise"));
        feedback.addProperty("businessNo", r.p("businessNo"));
        feedback.addProperty("adviceType", r.p("adviceType"));
        feedback.addProperty("advice", advice);
        feedback.addProperty("createTime", now());
        feedback.addProperty("modTime", now());
        account.feedbacks.add(0, feedback);
        return answer(0, "反馈成功");
    }

    private JsonObject addNews(Account account, int sysType, String businessNo, String content) {
        JsonObject news = new JsonObject();
        news.addProperty("id", String.valueOf(++seq));
        news.addProperty("newsName", sysType == 0 ? "订单消息" : "运单消息");
        news.addProperty("userId", account.id);
        news.addProperty("newsContent", content);
        news.addProperty("businessNo", businessNo);
        news.addProperty("isRead", 0);
        news.addProperty("createTime", now());
        news.addProperty("modTime", now());
        news.addProperty("sysType", sysType);
        account.news.add(0, news);
        return news;
    }

    private JsonObject changeNews(Req r, boolean delete) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        JsonObject news = Account.byId(account.news, r.p("id"));
        if (news == null) {
            return answer(2, "消息不存在");
        }
        if (delete) {
            account.news.remove(news);
        } else {
            news.addProperty("isRead", 1);
            news.addProperty("modTime", now());
        }
        return answer(0, null);
    }

    private JsonObject clearNews(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        account.news.clear();
        return answer(0, null);
    }

    /** The newest afficheSize notices (all when 0) of afficheType. */
    private JsonObject notices(Req r) {
        int size = parseInt(r.p("afficheSize"), 0);
        int type = parseInt(r.p("afficheType"), 0);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : catalog.notices) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("afficheType").getAsInt() == type) {
                JsonObject notice = n.deepCopy();
                notice.remove("afficheType");
                notice.add("modTime", n.get("createtime"));
                list.add(notice);
            }
        }
        Collections.sort(list, (a, b) -> str(b, "createtime").compareTo(str(a, "createtime")));
        return list(size > 0 && size < list.size() ? list.subList(0, size) : list);
    }

    private JsonObject pictures(String base) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : catalog.pictures) {
            JsonObject picture = e.getAsJsonObject().deepCopy();
            String page = str(picture, "page");
            picture.remove("page");
            picture.addProperty("img_url", empty(page) ? "" : base + "/" + page);
            list.add(picture);
        }
        return list(list);
    }

    /** Publishes a latest version (the app is 1.0): /CheckSysVersion answers it; versions below minVersionNo are unusable. */
    public synchronized void publishVersion(String versionNo, String minVersionNo) {
        catalog.version.addProperty("versionNo", versionNo);
        catalog.version.addProperty("minVersionNo", minVersionNo);
    }

    /** The latest version; isUseful 1 when the asking version is below the oldest one still allowed. */
    private JsonObject version(Req r, String base) {
        JsonObject latest = catalog.version;
        JsonObject version = new JsonObject();
        version.addProperty("versionNo", str(latest, "versionNo"));
        version.addProperty("des", str(latest, "des"));
        version.addProperty("path", base + "/" + str(latest, "apk"));
        double asking;
        try {
            asking = Double.parseDouble(r.p("versionNo"));
        } catch (RuntimeException e) {
            asking = Double.MAX_VALUE;
        }
        version.addProperty("isUseful", asking < Double.parseDouble(str(latest, "minVersionNo")) ? 1 : 0);
        return data(0, null, version);
    }

    // ---------------------------------------------------------------- regions and addresses

    private static JsonObject regions(Map<String, JsonObject> parents, Map<String, JsonObject> level, String parentKey, String parentId) {
        if (parentId == null || !parents.containsKey(parentId)) {
            return failList(2);
        }
        return list(Catalog.children(level, parentKey, parentId));
    }

    private JsonObject idsByNames(Req r) {
        JsonObject ids = catalog.idsByNames(r.p("str"));
        return ids == null ? answer(2, "未找到该地区") : data(0, null, ids);
    }

    /** Sets the region ids and names of an address; null when they are all empty or all known and nested. */
    private String region(JsonObject address, String provinceId, String cityId, String prefectureId) {
        JsonObject province = empty(provinceId) ? null : catalog.provinces.get(provinceId);
        JsonObject city = empty(cityId) ? null : catalog.cities.get(cityId);
        JsonObject prefecture = empty(prefectureId) ? null : catalog.prefectures.get(prefectureId);
        if (!empty(provinceId) && province == null
                || !empty(cityId) && (city == null || !str(city, "provinceId").equals(provinceId))
                || !empty(prefectureId) && (prefecture == null || !str(prefecture, "cityId").equals(cityId))) {
            return "地区不正确";
        }
        address.addProperty("provinceId", province == null ? "" : provinceId);
        address.addProperty("cityId", city == null ? "" : cityId);
        address.addProperty("prefectureId", prefecture == null ? "" : prefectureId);
        address.addProperty("provinceName", province == null ? "" : str(province, "provinceName"));
        address.addProperty("cityName", city == null ? "" : str(city, "cityName"));
        address.addProperty("prefectureName", prefecture == null ? "" : str(prefecture, "prefectureName"));
        return null;
    }

    private JsonObject saveAddress(Req r, boolean add) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        JsonObject address = add ? new JsonObject() : Account.byId(account.addresses, r.p("id"));
        String type = add ? r.p("addressType") : str(address, "addressType");
        if (address == null || !"0".equals(type) && !"1".equals(type)) {
            return answer(2, "地址不存在");
        }
        if (empty(r.p("userName")) || empty(r.p("telephoneNo")) || empty(r.p("address"))) {
            return answer(2, "请填写联系人、电话和详细地址");
        }
        JsonObject region = new JsonObject();
        String error = region(region, r.p("provinceId"), r.p("cityId"), r.p("prefectureId"));
        if (error != null) {
            return answer(2, error);
        }
        if (add) {
            address.addProperty("id", String.valueOf(++seq));
            address.addProperty("userId", account.id);
            address.addProperty("addressType", type);
            address.addProperty("createTime", now());
            account.addresses.add(0, address);
        }
        for (Map.Entry<String, JsonElement> e : region.entrySet()) {
            address.add(e.getKey(), e.getValue());
        }
        address.addProperty("userName", r.p("userName").trim());
        address.addProperty("telephoneNo", r.p("telephoneNo").trim());
        address.addProperty("address", r.p("address").trim());
        address.addProperty("modTime", now());
        // "0" is the default: one per address type
        address.addProperty("isDefault", "0".equals(r.p("isDefault")) ? "0" : "1");
        if ("0".equals(r.p("isDefault"))) {
            for (JsonObject other : account.addresses) {
                if (other != address && type.equals(str(other, "addressType"))) {
                    other.addProperty("isDefault", "1");
                }
            }
        }
        return answer(0, add ? "添加成功" : "修改成功");
    }

    /** Addresses of a type (0 sender, 1 receiver), the default first. */
    private JsonObject addressList(Req r) {
        Account account = user(r);
        if (account == null) {
            return failList(1);
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject address : account.addresses) {
            if (str(address, "addressType").equals(r.p("addressType"))) {
                list.add("0".equals(str(address, "isDefault")) ? 0 : list.size(), address);
            }
        }
        return list(list);
    }

    private JsonObject defaultAddress(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        for (JsonObject address : account.addresses) {
            if (str(address, "addressType").equals(r.p("addressType")) && "0".equals(str(address, "isDefault"))) {
                return data(0, null, address);
            }
        }
        return answer(-1, "没有默认地址");
    }

    private JsonObject deleteAddress(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        return account.addresses.remove(Account.byId(account.addresses, r.p("id"))) ? answer(0, "删除成功") : answer(2, "地址不存在");
    }

    // ---------------------------------------------------------------- branches

    private static JsonObject branchOut(JsonObject branch) {
        JsonObject out = branch.deepCopy();
        out.remove("courierName");
        out.remove("courierPhone");
        return out;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Branches within 10 km of the point, nearest first, with "dis" in metres. */
    private JsonObject nearbyBranches(Req r) {
        double lon;
        double lat;
        try {
            lon = Double.parseDouble(r.p("lon"));
            lat = Double.parseDouble(r.p("lat"));
        } catch (RuntimeException e) {
            return failList(2);
        }
        List<JsonObject> near = new ArrayList<JsonObject>();
        for (JsonObject branch : catalog.branches.values()) {
            double d = distance(lat, lon, Double.parseDouble(str(branch, "lat")), Double.parseDouble(str(branch, "lon")));
            if (d <= NEAR_METRES) {
                JsonObject out = branchOut(branch);
                out.addProperty("dis", String.valueOf(Math.round(d)));
                near.add(out);
            }
        }
        Collections.sort(near, (a, b) -> Long.compare(Long.parseLong(str(a, "dis")), Long.parseLong(str(b, "dis"))));
        return list(near);
    }

    /** Branches in the region given (each level optional) whose name or address holds the keyword. */
    private JsonObject queryBranches(Req r) {
        String keyword = r.p("pointName") == null ? "" : r.p("pointName").trim();
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject branch : catalog.branches.values()) {
            if (within(r.p("provinceId"), branch, "provinceId") && within(r.p("cityId"), branch, "cityId")
                    && within(r.p("prefectureId"), branch, "prefectureId")
                    && (str(branch, "pointName").contains(keyword) || str(branch, "pointAddress").contains(keyword))) {
                found.add(branchOut(branch));
            }
        }
        return found.isEmpty() ? data(-1, "没有相关网点信息", new JsonArray()) : list(found);
    }

    private static boolean within(String wanted, JsonObject branch, String key) {
        return empty(wanted) || wanted.equals(str(branch, key));
    }

    private JsonObject branchDetails(Req r) {
        JsonObject branch = r.p("id") == null ? null : catalog.branches.get(r.p("id"));
        return branch == null ? answer(2, "网点不存在") : data(0, null, branchOut(branch));
    }

    private JsonObject reportBranchError(Req r) {
        String pointId = r.p("pointId");
        String text = r.p("point_dec");
        if (pointId == null || !catalog.branches.containsKey(pointId) || empty(text)) {
            return answer(2, "请填写纠错内容");
        }
        if (!errorReports.containsKey(pointId)) {
            errorReports.put(pointId, new ArrayList<String>());
        }
        errorReports.get(pointId).add(text.trim());
        System.out.println("[ExpressServer] error report for branch " + pointId + ": " + text.trim());
        return answer(0, "提交成功");
    }

    // ---------------------------------------------------------------- orders and freight

    private static JsonObject orderAnswer(int rc, String orderId, String reason) {
        JsonObject msg = new JsonObject();
        msg.addProperty("success", orderId == null ? "false" : "true");
        if (orderId != null) {
            msg.addProperty("txlogisticid", orderId);
            msg.addProperty("mailno", "");
        } else {
            msg.addProperty("reason", reason);
        }
        JsonObject answer = answer(rc, null);
        answer.add("msg", msg);
        return answer;
    }

    /**
     * The send form needs a logged-in user. The one-key form takes the session's user, else the user with the sender's
     * number, else makes an account for that number with the password 123456 and answers 203.
     */
    private JsonObject placeOrder(Req r, boolean oneKey) {
        JsonObject form = r.body;
        if (form == null || empty(str(form, "sendUserName")) || empty(str(form, "sendTelephoneNo"))
                || empty(str(form, "sendAddress")) || empty(str(form, "parcelName"))) {
            return orderAnswer(2, null, "寄件信息不完整");
        }
        if (!oneKey && (empty(str(form, "receiptUserName")) || empty(str(form, "receiptTelephoneNo")) || empty(str(form, "receiptAddress")))) {
            return orderAnswer(2, null, "收件信息不完整");
        }
        Account account = user(r);
        int rc = 0;
        if (account == null && !oneKey) {
            return orderAnswer(1, null, "登录已失效");
        }
        if (account == null) {
            String mobile = str(form, "sendTelephoneNo").trim();
            account = accounts.get(mobile);
            if (account == null) {
                if (!isMobile(mobile)) {
                    return orderAnswer(2, null, "寄件人手机号不正确");
                }
                account = newAccount(mobile, md5("123456"));
                rc = 203;
            }
        }
        JsonObject order = form.deepCopy();
        order.remove("sessionId");
        String orderId = "DD" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++seq);
        order.addProperty("id", orderId);
        order.addProperty("orderId", orderId);
        order.addProperty("userId", account.id);
        order.addProperty("createTime", now());
        order.addProperty("orderDetail", str(form, "remark"));
        order.addProperty("mailNo", "");
        order.addProperty("isValuation", 0);
        order.addProperty("isPay", 0);
        JsonObject price = freight(catalog.provinceIdByName(str(form, "sendProvinceName")),
                catalog.provinceIdByName(str(form, "receiptProvinceName")), str(form, "parcelWeight"));
        if (price != null) {
            order.addProperty("orderPrice", str(price, "freightPrice"));
        }
        setState(order, 0);
        orders.put(orderId, order);
        addNews(account, 0, orderId, STATUS_NAMES[0]);
        return orderAnswer(rc, orderId, null);
    }

    private void setState(JsonObject order, int state) {
        order.addProperty("orderState", String.valueOf(state));
        order.addProperty("orderStateDis", STATUS_NAMES[state].trim());
        order.addProperty("modTime", now());
    }

    private JsonObject ownOrder(Account account, String orderId) {
        JsonObject order = orderId == null ? null : orders.get(orderId);
        return order != null && account.id.equals(str(order, "userId")) ? order : null;
    }

    /** Tab 0 in progress (states 0-3), 1 done (4), 2 cancelled or failed (5, 6); newest first, pages of 12 from 0. */
    private JsonObject orderList(Req r) {
        Account account = user(r);
        if (account == null) {
            return failList(1);
        }
        int tab = parseInt(r.p("orderState"), -1);
        int page = Math.max(0, parseInt(r.p("page"), 0));
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject order : orders.values()) {
            int state = Integer.parseInt(str(order, "orderState"));
            if (account.id.equals(str(order, "userId")) && (state <= 3 ? 0 : state == 4 ? 1 : 2) == tab) {
                mine.add(0, order);
            }
        }
        int from = Math.min(page * PAGE_SIZE, mine.size());
        return list(mine.subList(from, Math.min(from + PAGE_SIZE, mine.size())));
    }

    private JsonObject orderDetails(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        JsonObject order = ownOrder(account, r.p("orderId"));
        return order == null ? answer(2, "订单不存在") : data(0, null, order);
    }

    private JsonObject cancelOrder(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        JsonObject order = ownOrder(account, r.p("orderId"));
        if (order == null || Integer.parseInt(str(order, "orderState")) > 3) {
            return answer(2, "订单不能撤消");
        }
        setState(order, 5);
        String reason = r.p("remark") == null ? "" : r.p("remark").trim();
        addNews(account, 0, str(order, "orderId"), STATUS_NAMES[5] + (reason.isEmpty() ? "" : "：" + reason));
        return answer(0, "撤消成功");
    }

    private JsonObject valuation(Req r) {
        JsonObject valuation = r.p("orderId") == null ? null : valuations.get(r.p("orderId"));
        return valuation == null ? answer(-1, "暂无评价") : data(0, null, valuation);
    }

    private JsonObject rateOrder(Req r) {
        JsonObject order = r.p("orderId") == null ? null : orders.get(r.p("orderId"));
        float star;
        try {
            star = Float.parseFloat(r.p("star"));
        } catch (RuntimeException e) {
            star = -1;
        }
        if (order == null || star < 0 || star > 5 || empty(r.p("content"))) {
            return answer(2, "请选择星级并填写评价");
        }
        if (valuations.containsKey(str(order, "orderId"))) {
            return answer(2, "订单已评价");
        }
        JsonObject valuation = new JsonObject();
        valuation.addProperty("orderId", str(order, "orderId"));
        valuation.addProperty("star", r.p("star"));
        valuation.addProperty("content", r.p("content").trim());
        valuation.addProperty("courierName", str(order, "courierName"));
        valuation.addProperty("courierPhone", str(order, "courierPhone"));
        valuation.addProperty("createTime", now());
        valuations.put(str(order, "orderId"), valuation);
        order.addProperty("isValuation", 1);
        return answer(0, "评价成功");
    }

    /** First kilo, each further kilo begun, from the rate of the province pair; null for an unknown province or weight. */
    private JsonObject freight(String fromProvinceId, String toProvinceId, String weightText) {
        double weight;
        try {
            weight = Double.parseDouble(weightText.trim());
        } catch (RuntimeException e) {
            return null;
        }
        if (fromProvinceId == null || toProvinceId == null || !(weight > 0) || Double.isInfinite(weight)) {
            return null;
        }
        JsonObject rate = catalog.rate(fromProvinceId, toProvinceId);
        BigDecimal first = new BigDecimal(str(rate, "firstKgPrice"));
        BigDecimal further = new BigDecimal(str(rate, "continuedKgPrice"));
        BigDecimal price = first.add(further.multiply(BigDecimal.valueOf(Math.max(0, Math.ceil(weight - 1)))));
        JsonObject freight = new JsonObject();
        freight.addProperty("firstKgPrice", first.toPlainString());
        freight.addProperty("continuedKgPrice", further.toPlainString());
        freight.addProperty("speedDay", str(rate, "speedDay"));
        freight.addProperty("freightPrice", price.stripTrailingZeros().toPlainString());
        return freight;
    }

    private JsonObject freightPrice(Req r) {
        String from = r.p("sendProvinceId");
        String to = r.p("receiveProvinceId");
        if (from == null || to == null || !catalog.provinces.containsKey(from) || !catalog.provinces.containsKey(to)) {
            return answer(2, "请选择寄件和收件地区");
        }
        JsonObject freight = freight(from, to, r.p("Weight"));
        return freight == null ? answer(2, "重量不正确") : data(0, null, freight);
    }

    // ---------------------------------------------------------------- waybills, favourites, subscriptions

    /** Always a data object; an unknown number has no details. "0" = collected / subscribed by the session's user. */
    private JsonObject queryWaybill(Req r) {
        String mailNo = r.p("mailNo") == null ? "" : r.p("mailNo").trim();
        JsonObject waybill = catalog.waybills.get(mailNo);
        Account account = user(r);
        JsonObject bill = account == null ? null : account.collects.get(mailNo);
        JsonObject result = new JsonObject();
        result.addProperty("mailNo", mailNo);
        result.addProperty("mailNoState", waybill == null ? 0 : Catalog.state(waybill));
        result.addProperty("collectState", bill != null ? "0" : "1");
        result.addProperty("bookState", account != null && account.subscriptions.contains(mailNo) ? "0" : "1");
        if (bill != null && bill.has("remark")) {
            result.add("remark", bill.get("remark"));
        }
        result.add("details", waybill == null ? new JsonArray() : waybill.get("details").deepCopy());
        return data(0, waybill == null ? "未查询到运单信息" : null, result);
    }

    /** collectState / bookState "0" collects / subscribes; another value, or none, leaves it as it is. */
    private JsonObject collectOrSubscribe(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        String mailNo = r.p("mailNo");
        JsonObject waybill = mailNo == null ? null : catalog.waybills.get(mailNo);
        if (waybill == null) {
            return answer(2, "运单不存在");
        }
        String collect = r.p("collectState");
        String book = r.p("bookState");
        if ("0".equals(book) && !account.subscriptions.contains(mailNo)) {
            if (Catalog.state(waybill) == 3) {
                return answer(2, "运单已签收");
            }
            account.subscriptions.add(mailNo);
            JsonArray details = waybill.getAsJsonArray("details");
            addNews(account, 1, mailNo, str(details.get(details.size() - 1).getAsJsonObject(), "memo"));
        }
        if ("0".equals(collect)) {
            JsonObject bill = account.collects.get(mailNo);
            if (bill == null) {
                bill = new JsonObject();
                bill.addProperty("id", String.valueOf(++seq));
                bill.addProperty("mailNo", mailNo);
                bill.addProperty("userId", account.id);
                bill.addProperty("collectState", "0");
                bill.addProperty("createTime", now());
                account.collects.put(mailNo, bill);
            }
            if (r.p("remark") != null) {
                bill.addProperty("remark", r.p("remark"));
            }
            bill.addProperty("modTime", now());
        }
        return answer(0, "操作成功");
    }

    /** The user's favourites, newest first, with the waybill's present state text in scantype. */
    private JsonObject collects(Req r) {
        Account account = user(r);
        if (account == null) {
            return failList(1);
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject bill : account.collects.values()) {
            JsonObject out = bill.deepCopy();
            out.addProperty("scantype", Catalog.STATE_TEXTS[Catalog.state(catalog.waybills.get(str(bill, "mailNo")))]);
            out.addProperty("bookState", account.subscriptions.contains(str(bill, "mailNo")) ? "0" : "1");
            list.add(0, out);
        }
        return list(list);
    }

    private JsonObject cancelCollect(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        for (Iterator<JsonObject> it = account.collects.values().iterator(); it.hasNext(); ) {
            if (str(it.next(), "id").equals(r.p("id"))) {
                it.remove();
                return answer(0, "已取消收藏");
            }
        }
        return answer(2, "收藏不存在");
    }

    private JsonObject clearCollects(Req r) {
        Account account = user(r);
        if (account == null) {
            return answer(1, "登录已失效");
        }
        account.collects.clear();
        return answer(0, "已清空收藏");
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject answer(int rc, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("rc", rc);
        if (msg != null) {
            answer.addProperty("msg", msg);
        }
        return answer;
    }

    private static JsonObject data(int rc, String msg, JsonElement data) {
        JsonObject answer = answer(rc, msg);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject list(Collection<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return data(0, null, array);
    }

    private static JsonObject failList(int rc) {
        return data(rc, rc == 1 ? "登录已失效" : "参数不正确", new JsonArray());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
