// Stand-in for the dispatch server's API (not the real server): the state, seeded from stubs/server/seed.json,
// and one handler per endpoint the app calls, each answering from the request and the state.
package server;

import com.google.gson.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

class Api {
    static class Fail extends RuntimeException {
        final int code;
        final JsonElement data;
        Fail(int code, String message) { this(code, message, JsonNull.INSTANCE); }
        Fail(int code, String message, JsonElement data) { super(message); this.code = code; this.data = data; }
    }

    static class Params {
        final Map<String, String> m;
        Params(Map<String, String> m) { this.m = m; }
        String text(String k) { String v = m.get(k); return v == null || v.isEmpty() || v.equals("null") ? null : v; }
        String need(String k) { String v = text(k); if (v == null) throw new Fail(-1, "参数错误: " + k); return v; }
        long longOf(String k) { return Long.parseLong(need(k)); }
        double doubleOf(String k) { return Double.parseDouble(need(k)); }
        int intOr(String k, int def) { return text(k) == null ? def : Integer.parseInt(text(k)); }
    }

    final Map<String, Function<Params, JsonElement>> handlers = new HashMap<>();
    JsonObject state;

    Api() {
        reset();
        handlers.put("v1/login", p -> {
            JsonObject d = find("drivers", "username", p.need("username"));
            if (d == null) d = find("drivers", "phone", p.text("username"));
            if (d == null || !d.get("password").getAsString().equals(p.text("password"))) throw new Fail(-1, "用户名或密码错误");
            d.addProperty("udid", p.text("udid"));
            d.addProperty("appversion", p.text("appversion"));
            return driverJson(d);
        });
        handlers.put("v1/bindDevice", p -> {
            JsonObject dev = obj(driver(p.longOf("driverID")), "device");
            for (String k : new String[]{"deviceType", "channelID", "userID"}) dev.addProperty(k, p.need(k));
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/getDeviceInfo", p -> {
            JsonObject info = obj(driver(p.longOf("driverId")), "deviceInfo");
            p.m.forEach(info::addProperty);
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/online", p -> {
            JsonObject d = driver(p.longOf("id"));
            d.addProperty("status", 1);
            return driverJson(refresh(d));
        });
        handlers.put("v1/offline", p -> {
            JsonObject d = driver(p.longOf("id"));
            if (!orders(d, 2).isEmpty()) throw new Fail(-2, "您还有未完成的任务");
            d.addProperty("status", 0);
            return driverJson(d);
        });
        handlers.put("v1/getDriver", p -> driverJson(driver(p.longOf("driverId"))));
        handlers.put("v1/uploadPosition", p -> {
            JsonObject d = driver(p.text("id") != null ? p.longOf("id") : p.longOf("driverId"));
            d.addProperty("latitude", p.doubleOf("latitude"));
            d.addProperty("longitude", p.doubleOf("longitude"));
            d.addProperty("locatedTime", now());
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/modifyPass", p -> {
            JsonObject d = driver(p.longOf("id"));
            if (!d.get("password").getAsString().equals(p.text("oldPass"))) throw new Fail(-2, "原密码错误");
            if (p.need("newPass").length() < 4) throw new Fail(-3, "新密码至少4位");
            d.addProperty("password", p.text("newPass"));
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/register", p -> {
            String phone = p.need("phone");
            if (find("drivers", "phone", phone) != null || find("applications", "phone", phone) != null)
                throw new Fail(-2, "该手机号已注册");
            JsonObject a = add("applications");
            for (String k : new String[]{"realname", "idCard", "phone"}) a.addProperty(k, p.need(k));
            a.addProperty("introducer", p.text("introducer"));
            a.addProperty("status", "待审核");
            return a;
        });
        handlers.put("v1/checkVersionV2", p -> {
            int build = p.intOr("buildversion", 0);
            String type = p.text("type") == null ? "androiddriver" : p.text("type");
            JsonObject newest = null;
            boolean mandatory = false;
            for (JsonObject v : list("versions", o -> type.equals(str(o, "type")))) {
                if (newest == null || num(v, "buildVersion") > num(newest, "buildVersion")) newest = v;
                mandatory |= num(v, "buildVersion") > build && v.get("mandatory").getAsBoolean();
            }
            if (newest == null) throw new Fail(-1, "没有该类型的版本");
            JsonObject av = newest.deepCopy(), r = new JsonObject();
            av.addProperty("downloadurl", DispatchServer.URL + "/download/" + str(newest, "file"));
            av.addProperty("mandatory", mandatory);
            r.addProperty("newest", build >= num(newest, "buildVersion"));
            r.add("appVersion", av);
            return r;
        });
        handlers.put("v1/getOrderInfo", p -> orderJson(order(p.longOf("orderId"))));
        handlers.put("v1/findNewTask", p -> orderArray(orders(driver(p.longOf("driverID")), 1)));
        handlers.put("v1/acceptTask", p -> {
            JsonObject d = driver(p.longOf("driverID")), o = own(d, p.longOf("orderID"), 1);
            o.addProperty("status", 2);
            o.addProperty("acceptTime", now());
            refresh(d);
            return orderJson(o);
        });
        handlers.put("v1/refuseTask", p -> {
            JsonObject d = driver(p.longOf("driverID")), o = own(d, p.longOf("orderID"), 1);
            JsonObject r = new JsonObject();
            r.addProperty("driverId", num(d, "id"));
            r.addProperty("content", p.need("content"));
            r.addProperty("created", now());
            arr(o, "refusals").add(r);
            o.addProperty("driverId", 0);
            o.addProperty("driverName", (String) null);
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/arrivePlace", p -> {
            JsonObject o = own(driver(p.longOf("driverID")), p.longOf("orderID"), 2);
            o.addProperty("timerTapTime", p.longOf("arriveTime"));
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/startDrive", p -> {
            JsonObject d = driver(p.longOf("driverID")), o = own(d, p.longOf("orderID"), 2);
            for (String k : new String[]{"toPlace", "driverLatitude", "driverLongitude"}) o.addProperty(k, p.text(k));
            o.addProperty("toPlaceLatitude", p.doubleOf("toPlaceLatitude"));
            o.addProperty("toPlaceLongitude", p.doubleOf("toPlaceLongitude"));
            o.addProperty("timerTapTime", p.longOf("arriveTime"));
            o.addProperty("outsetTime", p.longOf("startDriveTime"));
            JsonObject c = find("customers", "phone", str(o, "clientPhone"));
            boolean dest = p.text("toPlace") != null && p.doubleOf("toPlaceLatitude") != -1;
            if (c != null && dest) {
                c.addProperty("address", p.text("toPlace"));
                c.addProperty("addressLat", p.doubleOf("toPlaceLatitude"));
                c.addProperty("addressLng", p.doubleOf("toPlaceLongitude"));
            }
            if ("1".equals(p.text("isWannaWc")) && dest && pending(d) == null)
                newPickup(d, p.text("toPlace"), p.doubleOf("toPlaceLatitude"), p.doubleOf("toPlaceLongitude"), p.longOf("workCarTime"), num(o, "id"));
            refresh(d);
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/completeTask", this::complete);
        handlers.put("v1/reportTask", p -> {
            JsonObject d = driver(p.longOf("driverID"));
            String xml = p.need("xml");
            Matcher m = Pattern.compile("(?i)(?:<order_?id>\\s*|order_?id\\s*=\\s*[\"']|<order\\b[^>]*?\\bid\\s*=\\s*[\"']|<id>\\s*)(\\d+)").matcher(xml);
            long id = p.text("orderID") != null ? p.longOf("orderID") : m.find() ? Long.parseLong(m.group(1)) : -1;
            JsonObject o = byId("orders", id);
            if (o == null) throw new Fail(-10, "订单不存在");
            if (num(o, "driverId") != num(d, "id")) throw new Fail(-12, "不是您的订单");
            if (num(o, "status") == 6) throw new Fail(-11, "订单已报单");
            if (num(o, "status") != 3) throw new Fail(-13, "订单尚未结算");
            o.addProperty("status", 6);
            o.addProperty("reportTime", now());
            state.getAsJsonObject("reports").addProperty(String.valueOf(id), xml);
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/getMemberInfo", p -> member(p.text("phone")));
        handlers.put("v1/getMemberAccountInfo", p -> member(p.text("phone")));
        handlers.put("v1/rushOrder", p -> {
            if (!settings().get("allowRushOrder").getAsBoolean()) throw new Fail(-1, "暂不允许抢单");
            double lat = p.doubleOf("latitude"), lng = p.doubleOf("longitude");
            List<JsonObject> open = list("orders", o -> num(o, "status") == 1 && num(o, "driverId") == 0
                    && km(lat, lng, o, "clientLatitude", "clientLongitude") <= 10);
            open.sort(Comparator.comparingDouble(o -> km(lat, lng, o, "clientLatitude", "clientLongitude")));
            JsonArray a = orderArray(open);
            for (int i = 0; i < open.size(); i++)
                a.get(i).getAsJsonObject().addProperty("distance", round1(km(lat, lng, open.get(i), "clientLatitude", "clientLongitude")));
            return a;
        });
        handlers.put("v1/getRushOrder", p -> {
            if (p.text("driverId") == null || p.text("orderId") == null || byId("drivers", p.longOf("driverId")) == null) throw new Fail(-1, "参数错误");
            if (p.text("timestamp") != null && Math.abs(now() - p.longOf("timestamp")) > 10 * 60000) throw new Fail(-2, "手机时间不正确");
            if (!settings().get("allowRushOrder").getAsBoolean()) throw new Fail(-5, "暂不允许抢单");
            JsonObject d = driver(p.longOf("driverId")), o = order(p.longOf("orderId"));
            if (num(o, "status") != 1 || num(o, "driverId") != 0) throw new Fail(-4, "该订单已被抢走");
            assign(o, d, 2);
            o.addProperty("acceptTime", now());
            refresh(d);
            return orderJson(o);
        });
        handlers.put("v2/fillOrder", p -> {
            JsonObject d = driver(p.longOf("driverID"));
            String phone = p.need("clientPhone");
            if (p.text("fromPlace") == null) throw new Fail(-2, "请填写预约地点");
            JsonObject c = find("customers", "phone", phone);
            if (c == null) {
                c = add("customers");
                c.addProperty("phone", phone);
                c.addProperty("name", p.text("clientName"));
                c.addProperty("type", "普通客户");
                c.addProperty("virtual", 0);
                c.addProperty("sign", false);
            }
            JsonObject o = add("orders");
            o.addProperty("orderNumber", String.format("NA%08d", num(o, "id")));
            o.addProperty("fromPlace", p.text("fromPlace"));
            o.addProperty("clientName", p.text("clientName") != null ? p.text("clientName") : str(c, "name"));
            o.addProperty("clientPhone", phone);
            o.addProperty("clientLatitude", p.doubleOf("clientLatitude"));
            o.addProperty("clientLongitude", p.doubleOf("clientLongitude"));
            o.addProperty("serverTime", p.text("serverTimeStamp") == null ? now() : p.longOf("serverTimeStamp"));
            o.addProperty("orderType", "补单");
            o.addProperty("fromSource", p.text("fromSource"));
            o.addProperty("companyID", num(d, "companyId"));
            assign(o, d, 2);
            o.addProperty("acceptTime", now());
            refresh(d);
            return orderJson(o);
        });
        handlers.put("v2/queryWorkCarPaidan", p -> {
            JsonObject from = driver(p.longOf("workcarId")), o = order(p.longOf("orderId"));
            List<JsonObject> ds = list("drivers", x -> num(x, "id") != num(from, "id") && num(x, "status") != 0
                    && num(x, "companyId") == num(from, "companyId"));
            ds.sort(Comparator.comparingDouble(x -> km(x, o)));
            JsonArray a = new JsonArray();
            for (JsonObject x : page(ds, p.intOr("page", 0), p.intOr("limit", 10))) {
                JsonObject r = new JsonObject();
                for (String k : new String[]{"id", "username", "age", "jialing", "photo"}) r.add(k, x.get(k));
                r.add("realname", x.get("name"));
                r.addProperty("distance", String.valueOf(round1(km(x, o))));
                a.add(r);
            }
            return a;
        });
        handlers.put("v2/workCarZhuandan", p -> transfer(p, false));
        handlers.put("v2/powerZhuandan", p -> transfer(p, true));
        handlers.put("v1/queryWorkCar", p -> {
            JsonObject d = driver(p.longOf("driverID"));
            JsonArray a = new JsonArray();
            if (d.get("workCar").getAsBoolean())
                for (JsonObject k : list("pickups", k -> num(k, "status") == 0 && num(k, "driverId") != num(d, "id")
                        || num(k, "status") < 4 && num(k, "status") > 0 && num(k, "pikerId") == num(d, "id"))) a.add(pickupRow(k));
            return a;
        });
        handlers.put("v1/goPickup", p -> {
            JsonObject d = driver(p.longOf("driverId")), k = pickup(p);
            if (!d.get("workCar").getAsBoolean()) throw new Fail(-3, "您不是工作车");
            if (num(k, "status") != 0) throw new Fail(-4, "该请求已被其他工作车接受");
            k.addProperty("status", 1);
            k.addProperty("pikerId", num(d, "id"));
            push(num(k, "driverId"), "GO_PICKUP", "工作车已接受了您的请求", new JsonPrimitive(num(k, "id")));
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/driverGetOn", p -> step(p, 1, 2));
        handlers.put("v1/completePickup", p -> step(p, 2, 4));
        handlers.put("v1/pickup", p -> {
            JsonObject d = driver(p.longOf("driverId"));
            if (pending(d) != null) throw new Fail(-2, "您已有未完成的接车请求");
            return newPickup(d, p.need("place"), p.doubleOf("latitude"), p.doubleOf("longitude"), p.longOf("arriveTime"), p.text("orderId") == null ? 0 : p.longOf("orderId"));
        });
        handlers.put("v1/beforePickRecord", p -> {
            JsonObject k = pending(driver(p.longOf("driverId")));
            if (k == null) return JsonNull.INSTANCE;
            JsonObject r = k.deepCopy(), w = byId("drivers", num(k, "pikerId"));
            r.add("pikerName", w == null ? JsonNull.INSTANCE : w.get("name"));
            r.add("driverPhone", w == null ? JsonNull.INSTANCE : w.get("phone"));
            return r;
        });
        handlers.put("v1/cancelPick", p -> {
            JsonObject k = pending(driver(p.longOf("driverId")));
            if (k == null) throw new Fail(-2, "没有可取消的接车请求");
            k.addProperty("status", 3);
            return JsonNull.INSTANCE;
        });
        handlers.put("v1/queryNotice", p -> {
            long id = num(driver(p.longOf("driverID")), "id");
            return paged(list("notices", n -> num(n, "driverID") == 0 || num(n, "driverID") == id), p, n -> n);
        });
        handlers.put("v1/consumedRecord", p -> records("consumed", p));
        handlers.put("v1/rechargeRecord", p -> records("recharges", p));
        for (String span : new String[]{"Today", "Yesterday", "ThisMonth", "All"})
            handlers.put("v1/dataFor" + span, p -> {
                long[] r = range(span);
                List<JsonObject> done = finished(driver(p.longOf("driverID")), r[0], r[1]);
                int limit = p.intOr("limit", 10);
                JsonObject s = new JsonObject();
                s.addProperty("totalPage", (done.size() + limit - 1) / limit);
                s.addProperty("totalTasks", done.size());
                s.addProperty("totalIncome", income(done));
                s.add("orders", orderArray(page(done, p.intOr("page", 0), limit)));
                return s;
            });
        handlers.put("v3/indexData", p -> {
            JsonObject d = driver(p.longOf("driverId")), r = new JsonObject(), stats = new JsonObject();
            if (p.text("latitude") != null && p.text("longitude") != null) {
                d.addProperty("latitude", p.doubleOf("latitude"));
                d.addProperty("longitude", p.doubleOf("longitude"));
            }
            if (p.text("address") != null) d.addProperty("address", p.text("address"));
            r.add("setting", settings());
            r.add("driver", driverJson(d));
            for (String span : new String[]{"today", "yesterday", "thisMonth"}) {
                long[] t = range(span);
                List<JsonObject> done = finished(d, t[0], t[1]);
                stats.addProperty(span + "Income", income(done));
                stats.addProperty(span + "Tasks", done.size());
            }
            r.add("statistics", stats);
            r.add("newTasks", orderArray(orders(d, 1)));
            r.add("excuteTasks", orderArray(orders(d, 2)));
            r.add("finishTasks", orderArray(orders(d, 3)));
            return r;
        });
        handlers.put("v3/pay/alipay/prepay", p -> {
            JsonObject d = find("drivers", "phone", p.need("phone"));
            if (d == null) throw new Fail(-1, "司机不存在");
            double money = p.doubleOf("money");
            if (money <= 0) throw new Fail(-2, "充值金额不正确");
            JsonObject pay = add("prepays");
            String no = "R" + now() + num(pay, "id");
            pay.addProperty("outTradeNo", no);
            pay.addProperty("driverId", num(d, "id"));
            pay.addProperty("money", money);
            pay.addProperty("deviceType", p.text("deviceType"));
            pay.addProperty("status", "WAIT_BUYER_PAY");
            String info = String.format(Locale.ROOT, "partner=\"2088000000000000\"&seller_id=\"pay@niua.example\"&out_trade_no=\"%s\""
                    + "&subject=\"司机账户充值\"&body=\"%s充值\"&total_fee=\"%.2f\"&notify_url=\"%s/api/v3/pay/alipay/notify\""
                    + "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"",
                    no, str(d, "username"), money, DispatchServer.URL);
            // The sign value is the hex of Java's String.hashCode of the order string, not the RSA
            // signature that Alipay's mobile payment expects when sign_type is RSA.
            return new JsonPrimitive(info + "&sign=\"" + Integer.toHexString(info.hashCode()) + "\"&sign_type=\"RSA\"");
        });
        handlers.put("v3/pay/alipay/notify", p -> {
            JsonObject pay = find("prepays", "outTradeNo", p.need("out_trade_no"));
            if (pay == null) throw new Fail(-1, "支付单不存在");
            // Any notify that names a known out_trade_no marks the prepay paid and credits the
            // driver once. The trade_status and sign fields that Alipay's asynchronous
            // notifications carry are not read here.
            if (!"TRADE_SUCCESS".equals(str(pay, "status"))) {
                pay.addProperty("status", "TRADE_SUCCESS");
                credit(driver(num(pay, "driverId")), pay.get("money").getAsDouble(), 1, 0);
            }
            return pay;
        });
    }

    // ---- state ----
    void reset() {
        try {
            String path = System.getProperty("dispatch.seed", "stubs/server/seed.json");
            state = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed not readable (run from the project root)", e);
        }
        times(state);
    }

    // "now-30m", "now+2h", "now-3d": relative to now; "day-K": K days ago, half-way through the part of the day already gone.
    private void times(JsonElement e) {
        Pattern t = Pattern.compile("(now|day)([+-]\\d+)([mhd]?)");
        if (e.isJsonArray()) e.getAsJsonArray().forEach(this::times);
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            Matcher m = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? t.matcher(v.getAsString()) : null;
            if (m != null && m.matches()) {
                long n = Long.parseLong(m.group(2)), today = dayStart(0);
                long unit = m.group(3).equals("m") ? 60000 : m.group(3).equals("h") ? 3600000 : 86400000;
                en.setValue(new JsonPrimitive(m.group(1).equals("now") ? now() + n * unit : dayStart((int) n) + (now() - today) / 2));
            } else times(v);
        }
    }

    static long now() { return System.currentTimeMillis(); }

    static long dayStart(int offset) {
        return LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static long[] range(String span) {
        switch (span.toLowerCase()) {
            case "today": return new long[]{dayStart(0), dayStart(1)};
            case "yesterday": return new long[]{dayStart(-1), dayStart(0)};
            case "thismonth": return new long[]{dayStart(1 - LocalDate.now().getDayOfMonth()), dayStart(1)};
            default: return new long[]{0, Long.MAX_VALUE};
        }
    }

    JsonArray arr(String coll) { return state.getAsJsonArray(coll); }

    static JsonArray arr(JsonObject o, String k) { if (!o.has(k)) o.add(k, new JsonArray()); return o.getAsJsonArray(k); }

    static JsonObject obj(JsonObject o, String k) { if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject()); return o.getAsJsonObject(k); }

    static String str(JsonObject o, String k) { JsonElement v = o.get(k); return v == null || v.isJsonNull() ? null : v.getAsString(); }

    static long num(JsonObject o, String k) { JsonElement v = o.get(k); return v == null || v.isJsonNull() ? 0 : v.getAsLong(); }

    static double round1(double v) { return Math.round(v * 10) / 10.0; }

    List<JsonObject> list(String coll, java.util.function.Predicate<JsonObject> f) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : arr(coll)) if (f.test(e.getAsJsonObject())) r.add(e.getAsJsonObject());
        return r;
    }

    JsonObject find(String coll, String k, String v) {
        List<JsonObject> r = list(coll, o -> v != null && v.equals(str(o, k)));
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    JsonObject byId(String coll, long id) { return find(coll, "id", String.valueOf(id)); }

    JsonObject add(String coll) {
        long id = 1;
        for (JsonElement e : arr(coll)) id = Math.max(id, num(e.getAsJsonObject(), "id") + 1);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("created", now());
        arr(coll).add(o);
        return o;
    }

    JsonObject settings() { return state.getAsJsonObject("settings"); }

    JsonObject driver(long id) { JsonObject d = byId("drivers", id); if (d == null) throw new Fail(-1, "司机不存在"); return d; }

    JsonObject order(long id) { JsonObject o = byId("orders", id); if (o == null) throw new Fail(-10, "订单不存在"); return o; }

    JsonObject own(JsonObject d, long orderId, int status) {
        JsonObject o = order(orderId);
        if (num(o, "driverId") != num(d, "id")) throw new Fail(-12, "该订单已不属于您");
        if (num(o, "status") != status) throw new Fail(-13, "订单状态已改变");
        return o;
    }

    List<JsonObject> orders(JsonObject d, int status) {
        return list("orders", o -> num(o, "driverId") == num(d, "id") && num(o, "status") == status);
    }

    List<JsonObject> finished(JsonObject d, long from, long to) {
        List<JsonObject> r = list("orders", o -> num(o, "driverId") == num(d, "id") && (num(o, "status") == 3 || num(o, "status") == 6)
                && num(o, "finishTime") >= from && num(o, "finishTime") < to);
        r.sort(Comparator.comparingLong(o -> -num(o, "finishTime")));
        return r;
    }

    static double income(List<JsonObject> os) { double s = 0; for (JsonObject o : os) s += o.get("realCash").getAsDouble(); return Math.round(s * 100) / 100.0; }

    static <T> List<T> page(List<T> all, int page, int limit) {
        return all.subList(Math.min(all.size(), page * limit), Math.min(all.size(), (page + 1) * limit));
    }

    JsonObject paged(List<JsonObject> all, Params p, Function<JsonObject, JsonElement> row) {
        all.sort(Comparator.comparingLong(o -> -num(o, "created")));
        int pg = p.intOr("page", 0), limit = p.intOr("limit", 10);
        JsonObject r = new JsonObject();
        JsonArray content = new JsonArray();
        for (JsonObject o : page(all, pg, limit)) content.add(row.apply(o));
        r.addProperty("number", pg);
        r.addProperty("size", limit);
        r.addProperty("numberOfElements", content.size());
        r.addProperty("totalElements", all.size());
        r.addProperty("totalPages", (all.size() + limit - 1) / limit);
        r.add("content", content);
        return r;
    }

    JsonObject records(String coll, Params p) {
        long id = num(driver(p.longOf("driverId")), "id");
        return paged(list(coll, r -> num(r, "driverId") == id), p, r -> r);
    }

    JsonObject company(long id) { return byId("companies", id); }

    JsonObject driverJson(JsonObject d) {
        JsonObject r = d.deepCopy();
        r.remove("password");
        r.add("realname", d.get("name"));
        r.add("isWorkCar", d.get("workCar"));
        JsonObject c = company(num(d, "companyId"));
        r.addProperty("companyName", c == null ? null : str(c, "name"));
        return r;
    }

    JsonObject orderJson(JsonObject o) {
        JsonObject r = o.deepCopy();
        r.remove("refusals");
        JsonObject c = company(num(o, "companyID"));
        r.add("company", c == null ? JsonNull.INSTANCE : c.deepCopy());
        return r;
    }

    JsonArray orderArray(List<JsonObject> os) { JsonArray a = new JsonArray(); os.forEach(o -> a.add(orderJson(o))); return a; }

    JsonObject refresh(JsonObject d) {
        if (num(d, "status") != 0) {
            List<JsonObject> busy = orders(d, 2);
            d.addProperty("status", busy.isEmpty() ? 1 : busy.stream().anyMatch(o -> o.has("outsetTime")) ? 3 : 2);
        }
        return d;
    }

    void assign(JsonObject o, JsonObject d, int status) {
        o.addProperty("driverId", num(d, "id"));
        o.addProperty("driverName", str(d, "name"));
        o.addProperty("status", status);
        o.addProperty("updated", now());
    }

    void push(long driverId, String type, String description, JsonElement data) {
        JsonObject m = add("pushes");
        m.addProperty("driverId", driverId);
        m.addProperty("type", type);
        m.addProperty("description", description);
        m.add("data", data);
    }

    void credit(JsonObject d, double money, int rechargeType, long orderId) {
        d.addProperty("virtual", Math.round((d.get("virtual").getAsDouble() + money) * 100) / 100.0);
        JsonObject r = add("recharges");
        r.addProperty("driverId", num(d, "id"));
        r.addProperty("rechargeType", rechargeType);
        r.addProperty("money", money);
        r.addProperty("orderId", orderId == 0 ? null : orderId);
    }

    static double km(double lat1, double lng1, JsonObject o, String latK, String lngK) {
        JsonElement la = o.get(latK), ln = o.get(lngK);
        if (la == null || la.isJsonNull() || ln == null || ln.isJsonNull()) return 9999;
        double a = Math.toRadians(la.getAsDouble() - lat1), b = Math.toRadians(ln.getAsDouble() - lng1);
        double h = Math.pow(Math.sin(a / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(la.getAsDouble())) * Math.pow(Math.sin(b / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    static double km(JsonObject d, JsonObject o) {
        return km(o.get("clientLatitude").getAsDouble(), o.get("clientLongitude").getAsDouble(), d, "latitude", "longitude");
    }

    JsonObject member(String phone) {
        JsonObject c = find("customers", "phone", phone);
        if (c == null) throw new Fail(-1, "客户不存在");
        JsonObject r = c.deepCopy();
        for (String k : new String[]{"name", "type", "carNumber", "address", "addressLat", "addressLng"}) if (!r.has(k)) r.add(k, JsonNull.INSTANCE);
        return r;
    }

    private JsonElement complete(Params p) {
        JsonObject o = order(p.longOf("orderID"));
        int status = (int) num(o, "status");
        if (status == 3 || status == 6) throw new Fail(-11, "订单已结算", orderJson(o));
        if (status != 2 || num(o, "driverId") != p.longOf("driverID")) throw new Fail(-12, status > 3 ? "订单已取消" : "该订单已不属于您");
        JsonObject d = driver(p.longOf("driverID")), c = find("customers", "phone", str(o, "clientPhone"));
        double cash = p.doubleOf("realCash");
        String pay = p.need("payType");
        if (cash < 0 || !Arrays.asList("cash", "balance", "sign").contains(pay)) throw new Fail(-1, "参数错误");
        if (pay.equals("sign") && (c == null || !c.get("sign").getAsBoolean())) throw new Fail(-21, "该客户不能签单");
        if (pay.equals("balance") && c == null) throw new Fail(-21, "非会员不能使用余额支付");
        if (pay.equals("balance") && c.get("virtual").getAsDouble() < cash) throw new Fail(-21, "客户余额不足");
        for (String k : new String[]{"shouldCash", "realCash", "mileage"}) o.addProperty(k, p.doubleOf(k));
        for (String k : new String[]{"waitedTime", "travelTime"}) o.addProperty(k, p.intOr(k, 0));
        o.addProperty("timerTapTime", p.longOf("waitStartTime"));
        o.addProperty("outsetTime", p.longOf("travelBeginTime"));
        o.addProperty("payType", pay);
        String car = p.text("carNumber") == null ? null : p.text("carNumber").trim();
        o.addProperty("carNumber", car);
        o.addProperty("finishTime", now());
        o.addProperty("status", 3);
        if (c != null && car != null && !car.isEmpty()) c.addProperty("carNumber", car);
        if (pay.equals("balance")) c.addProperty("virtual", Math.round((c.get("virtual").getAsDouble() - cash) * 100) / 100.0);
        if (!pay.equals("cash")) credit(d, cash, pay.equals("sign") ? 3 : 4, num(o, "id"));
        JsonObject co = company(num(o, "companyID"));
        double fee = Math.round(cash * (co == null ? 0 : co.get("commission").getAsDouble()) * 100) / 100.0;
        if (fee > 0) {
            d.addProperty("virtual", Math.round((d.get("virtual").getAsDouble() - fee) * 100) / 100.0);
            JsonObject r = add("consumed");
            r.addProperty("driverId", num(d, "id"));
            r.addProperty("type", "订单信息费(" + str(o, "orderNumber") + ")");
            r.addProperty("money", fee);
        }
        refresh(d);
        return JsonNull.INSTANCE;
    }

    private JsonElement transfer(Params p, boolean power) {
        JsonObject to = driver(p.longOf("driverId")), o = order(p.longOf("orderId"));
        JsonObject from = byId("drivers", num(o, "driverId"));
        int status = (int) num(o, "status");
        if (from == null || !(status == 1 || power && status == 2)) throw new Fail(-2, "该订单不能转单");
        String flag = from.get("workCar").getAsBoolean() ? "allowWorkCarZhuandan" : "allowDriverZhuandan";
        if (!settings().get(flag).getAsBoolean()) throw new Fail(-3, "暂不允许转单");
        if (num(to, "id") == num(from, "id")) throw new Fail(-4, "不能转给自己");
        if (num(to, "status") == 0) throw new Fail(-5, "该司机未上班");
        assign(o, to, 1);
        o.remove("timerTapTime");
        o.remove("outsetTime");
        JsonObject t = new JsonObject();
        t.addProperty("from", num(from, "id"));
        t.addProperty("to", num(to, "id"));
        t.addProperty("power", power);
        t.addProperty("created", now());
        arr(o, "transfers").add(t);
        refresh(from);
        push(num(to, "id"), "NEW_ORDER", "您有新订单", new JsonPrimitive(num(o, "id")));
        return JsonNull.INSTANCE;
    }

    JsonObject pending(JsonObject d) {
        List<JsonObject> r = list("pickups", k -> num(k, "driverId") == num(d, "id") && num(k, "status") < 3);
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    JsonObject newPickup(JsonObject d, String place, double lat, double lng, long arriveTime, long orderId) {
        JsonObject k = add("pickups");
        k.addProperty("driverId", num(d, "id"));
        k.addProperty("place", place);
        k.addProperty("latitude", lat);
        k.addProperty("longitude", lng);
        k.addProperty("arriveTime", arriveTime);
        k.addProperty("orderId", orderId);
        k.addProperty("status", 0);
        k.addProperty("pikerId", 0);
        return k;
    }

    JsonObject pickup(Params p) {
        JsonObject k = byId("pickups", p.longOf("pickupId"));
        if (k == null) throw new Fail(-1, "接车请求不存在");
        if (num(k, "status") == 3) throw new Fail(-2, "该请求已取消");
        return k;
    }

    JsonElement step(Params p, int from, int to) {
        JsonObject d = driver(p.longOf("driverId")), k = pickup(p);
        if (num(k, "pikerId") != num(d, "id") || num(k, "status") != from) throw new Fail(-4, "请求状态已改变");
        k.addProperty("status", to);
        k.addProperty(to == 2 ? "getOnTime" : "completeTime", now());
        return JsonNull.INSTANCE;
    }

    JsonObject pickupRow(JsonObject k) {
        JsonObject d = byId("drivers", num(k, "driverId")), r = new JsonObject();
        for (String f : new String[]{"id", "created", "place", "latitude", "longitude", "status", "arriveTime", "orderId"}) r.add(f, k.get(f));
        r.add("driverName", d.get("name"));
        r.add("driverAccount", d.get("username"));
        r.add("driverPhone", d.get("phone"));
        r.add("driverPhoto", d.get("photo"));
        double dist = km(k.get("latitude").getAsDouble(), k.get("longitude").getAsDouble(), d, "latitude", "longitude");
        r.add("toPlaceDistance", dist > 9000 ? JsonNull.INSTANCE : new JsonPrimitive(round1(dist)));
        r.add("toPlaceTime", dist > 9000 ? JsonNull.INSTANCE : new JsonPrimitive(Math.round(dist * 2)));
        r.addProperty("orderComplete", dist <= 0.3);
        return r;
    }
}
