// Stand-in for the app's backend (not the real service): its accounts and per-user state (tokens,
// profile, address, coupons, WeChat binding, reading history, favourites, likes, stars, rankings,
// puzzle reward, messages, VIP cards and orders). Seeded from data/users.json and data/service.json,
// kept in memory for the life of the JVM. Its billing part never reports a payment.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class Users {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final long DAY = 86_400_000L;

    static final class User {
        String id, phone, password, fixedToken, nick = "", birthday = "", picture = "", openId = "", coupon = "";
        int sex, spent, finished, pics, lastRank, lastWeekRank;
        LocalDate vipEnd;
        Map<String, Object> address;
        final Deque<String> tokens = new ArrayDeque<>();
        final Map<Integer, Long> read = new LinkedHashMap<>();
        final Set<Integer> collect = new LinkedHashSet<>(), likes = new HashSet<>();
        final List<long[]> stars = new ArrayList<>(); // {time ms, book id (0 = share), type, numbers}
        final Set<String> readMsgs = new HashSet<>();
    }

    /** Thrown by a handler to answer with the given reply at once. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Map<String, Object> reply;

        Fail(Map<String, Object> reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private final Map<String, User> byId = new LinkedHashMap<>();
    private final Map<String, String> wechat = new HashMap<>();
    private final Map<String, Map<String, Object>> orders = new HashMap<>();
    private final Map<String, Object> service, limits;
    private final Books books;
    private final Media media;
    private final SecureRandom random = new SecureRandom();
    private final long loaded = Instant.now().toEpochMilli();

    @SuppressWarnings("unchecked")
    Users(Map<String, Object> users, Map<String, Object> service, Books books, Media media) {
        this.service = service;
        this.limits = Json.obj(service, "limits");
        this.books = books;
        this.media = media;
        Json.obj(users, "wechat").forEach((code, openId) -> wechat.put(code, (String) openId));
        for (Map<String, Object> m : Json.list(users, "users")) {
            User u = new User();
            u.id = Json.str(m, "id");
            u.phone = Json.str(m, "phone");
            u.password = Json.str(m, "password");
            u.fixedToken = m.containsKey("token") ? Json.str(m, "token") : null;
            u.nick = Json.str(m, "nikeName");
            u.sex = Json.num(m, "sex", 0);
            u.birthday = Json.str(m, "birthday");
            u.openId = Json.str(m, "openId");
            u.coupon = Json.str(m, "coupon");
            if (m.containsKey("vipDays")) u.vipEnd = today().plusDays(Json.num(m, "vipDays", 0));
            for (Object b : (List<Object>) m.getOrDefault("read", List.of())) u.read.put(((Number) b).intValue(), loaded - DAY);
            for (Map<String, Object> s : Json.list(m, "stars")) {
                u.stars.add(new long[] {loaded - Json.num(s, "daysAgo", 0) * DAY, Json.num(s, "book", 0), Json.num(s, "type", 1), Json.num(s, "n", 0)});
            }
            byId.put(u.id, u);
        }
        for (String list : new String[] {"vipCards", "starCards"}) {
            for (Map<String, Object> c : Json.list(service, list)) media.make(Json.str(c, "picUrl"));
        }
    }

    void routes(Map<String, Function<Map<String, Object>, Map<String, Object>>> r) {
        String a = "ebook-api/", e = "api/ebook/";
        r.put(a + "auth/login", this::login);
        r.put(a + "auth/register", this::register);
        r.put(a + "auth/updatePassword", this::updatePassword);
        r.put(a + "auth/token", this::token);
        r.put(a + "auth/logout", this::logout);
        r.put(a + "user/get", q -> profile(auth(q)));
        r.put(a + "user/getUserReport", this::report);
        r.put(a + "user/update", this::update);
        r.put(a + "user/updatePicture", this::updatePicture);
        r.put(a + "user/getAddress", q -> {
            User u = auth(q);
            return rc(0, "addresses", u.address == null ? List.of() : List.of(u.address));
        });
        r.put(a + "user/saveAddress", this::saveAddress);
        r.put(a + "user/getCouponcode", this::getCoupon);
        r.put(a + "user/updateCouponcode", this::updateCoupon);
        r.put(a + "user/getstarcards", this::starCards);
        r.put(a + "user/starexchange", this::starExchange);
        r.put(a + "user/getUserRank", q -> rank(auth(q), false));
        r.put(a + "user/getUserWeekRank", q -> rank(auth(q), true));
        r.put(a + "user/saveUserStar", this::saveStars);
        r.put(a + "user/getUserStarTotal", q -> rc(0, "numbers", balance(auth(q))));
        r.put(a + "user/getUserBookStar", q -> rc(0, "numbers", bookStars(auth(q), Json.num(q, "book_id", -1))));
        r.put(a + "ebook/uploaduserreadbook", this::readBook);
        r.put(a + "messagestation/getmessage", this::messages);
        r.put(a + "messagestation/markreadmessage", this::markRead);
        r.put(a + "order/getvipcards", q -> {
            auth(q);
            List<Map<String, Object>> cards = Json.list(service, "vipCards");
            return cards.isEmpty() ? rc(501) : rc(0, "cards", cards);
        });
        r.put(a + "order/getwechatorder", this::order);
        r.put(a + "order/wechatorderquery", this::orderQuery);
        r.put(a + "wechatlogin/wechatvalidate", this::wechatValidate);
        r.put(e + "gethomepage/read", q -> page(history(q)));
        r.put(e + "gethomepage/collect", q -> {
            User u = byId.get(Json.str(q, "user_id"));
            List<Integer> ids = u == null ? new ArrayList<>() : new ArrayList<>(u.collect);
            return page(ids);
        });
        r.put(e + "gethomepage/next", this::next);
        r.put(e + "bookcollect", this::collect);
        r.put(e + "bookcollectcancel", q -> {
            reader(q).collect.remove(book(q));
            return ec(0, "book_id", Json.str(q, "book_id"));
        });
        r.put(e + "clicklikes", q -> {
            reader(q).likes.add(book(q));
            return ec(0, "book_id", Json.str(q, "book_id"));
        });
        r.put(e + "getclicklikes", q -> ec(0, "book_id", Json.str(q, "book_id"), "is_like", reader(q).likes.contains(book(q)) ? 1 : 0));
        r.put(e + "getbookdetail", this::bookDetail);
    }

    // ---- helpers

    static Map<String, Object> rc(int code, Object... kv) {
        Map<String, Object> m = Json.of("returnCode", code);
        m.putAll(Json.of(kv));
        return m;
    }

    static Map<String, Object> ec(int code, Object... kv) {
        Map<String, Object> m = Json.of("error_code", code);
        m.putAll(Json.of(kv));
        return m;
    }

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private User byPhone(String phone) {
        for (User u : byId.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private User byOpenId(String openId) {
        for (User u : byId.values()) if (!openId.isEmpty() && u.openId.equals(openId)) return u;
        return null;
    }

    /** The user of an /ebook-api call that carries user_id and token: unknown user 203, wrong token 101. */
    private User auth(Map<String, Object> q) {
        User u = byId.get(Json.str(q, "user_id"));
        if (u == null) throw new Fail(rc(203));
        String t = Json.str(q, "token");
        if (!t.equals(u.fixedToken) && !u.tokens.contains(t)) throw new Fail(rc(101));
        return u;
    }

    /** The user of an /api/ebook call that changes per-user state (no token check there). */
    private User reader(Map<String, Object> q) {
        User u = byId.get(Json.str(q, "user_id"));
        if (u == null) throw new Fail(ec(1002, "book_id", Json.str(q, "book_id"), "message", "unknown user"));
        return u;
    }

    private int book(Map<String, Object> q) {
        int id = Json.num(q, "book_id", -1);
        if (!books.books.containsKey(id)) throw new Fail(ec(1004, "book_id", Json.str(q, "book_id"), "message", "unknown book"));
        return id;
    }

    private String issue(User u) {
        if (u.fixedToken != null) return u.fixedToken;
        String t = hex(16);
        u.tokens.addLast(t);
        while (u.tokens.size() > 5) u.tokens.removeFirst();
        return t;
    }

    private static boolean validPhone(String p) {
        return p.matches("1\\d{10}");
    }

    static boolean isVip(User u) {
        return u.vipEnd != null && !u.vipEnd.isBefore(today());
    }

    private void grantVip(User u, int days) {
        u.vipEnd = (isVip(u) ? u.vipEnd : today()).plusDays(days);
    }

    private void putVip(Map<String, Object> m, User u) {
        m.put("vip", isVip(u) ? 1 : 0);
        m.put("vipDays", isVip(u) ? (int) ChronoUnit.DAYS.between(today(), u.vipEnd) : 0);
        if (u.vipEnd != null) m.put("vipEndDate", u.vipEnd.toString());
    }

    // ---- accounts

    private Map<String, Object> login(Map<String, Object> q) {
        User u = byPhone(Json.str(q, "phone"));
        if (u == null) return rc(203);
        if (!u.password.equals(Json.str(q, "password"))) return rc(204);
        if (Json.str(q, "channel").equals("1") && !Json.str(q, "channelId").isEmpty() && !u.openId.equals(Json.str(q, "channelId"))) return rc(214);
        return rc(0, "token", issue(u), "userId", u.id);
    }

    private Map<String, Object> register(Map<String, Object> q) {
        String phone = Json.str(q, "phone"), pass = Json.str(q, "password"), openId = Json.str(q, "channelId");
        boolean wx = Json.str(q, "channel").equals("1");
        if (!validPhone(phone) || pass.isEmpty() || wx && openId.isEmpty()) return rc(102);
        User u = byPhone(phone);
        if (wx) {
            User owner = byOpenId(openId);
            if (owner != null && owner != u || u != null && !u.openId.isEmpty() && !u.openId.equals(openId)) return rc(213);
            if (u != null) {
                if (!u.password.equals(pass)) return rc(204);
                u.openId = openId;
                return rc(201, "token", issue(u), "userId", u.id);
            }
        } else if (u != null) {
            return rc(201);
        }
        u = new User();
        u.id = hex(16);
        u.phone = phone;
        u.password = pass;
        u.nick = "读者" + phone.substring(7);
        u.openId = wx ? openId : "";
        byId.put(u.id, u);
        return rc(0, "token", issue(u), "userId", u.id);
    }

    private Map<String, Object> updatePassword(Map<String, Object> q) {
        User u = byPhone(Json.str(q, "phone"));
        if (u == null) return rc(203);
        if (Json.str(q, "password").isEmpty()) return rc(102);
        u.password = Json.str(q, "password");
        u.tokens.clear();
        return rc(0);
    }

    private Map<String, Object> token(Map<String, Object> q) {
        User u = byId.get(Json.str(q, "user_id"));
        return u == null ? rc(203) : rc(0, "token", issue(u));
    }

    private Map<String, Object> logout(Map<String, Object> q) {
        User u = byId.get(Json.str(q, "user_id"));
        if (u == null) return rc(203);
        u.tokens.remove(Json.str(q, "token"));
        return rc(0);
    }

    private Map<String, Object> wechatValidate(Map<String, Object> q) {
        String code = Json.str(q, "code");
        if (code.isEmpty()) return rc(102);
        // Any non-empty code maps to an openId, and a repeated code gets the same one again.
        // WeChat's OAuth code exchange, by contrast, rejects unknown codes and accepts each code
        // only once.
        String openId = wechat.computeIfAbsent(code, c -> "oStandInWx" + hex(10));
        User u = byOpenId(openId);
        return u == null ? rc(0, "validateState", "0", "openId", openId)
            : rc(0, "validateState", "1", "phone", u.phone, "password", u.password, "openId", openId);
    }

    // ---- profile

    private Map<String, Object> profile(User u) {
        Map<String, Object> m = rc(0, "phone", u.phone, "memberId", u.id, "nikeName", u.nick, "sex", u.sex, "birthday", u.birthday);
        if (!u.picture.isEmpty()) m.put("picture", u.picture);
        putVip(m, u);
        m.put("bookNumbers", u.read.size());
        m.put("starNumbers", balance(u));
        m.put("starDefeatOpponent", standing(u, false)[0]);
        return m;
    }

    private Map<String, Object> report(Map<String, Object> q) {
        User u = auth(q);
        Map<String, Object> m = rc(0, "bookNumbers", u.read.size(), "starNumbers", balance(u));
        putVip(m, u);
        return m;
    }

    private Map<String, Object> update(Map<String, Object> q) {
        User u = auth(q);
        String nick = Json.str(q, "nikeName").trim(), birthday = Json.str(q, "birthday");
        int sex = Json.num(q, "sex", -1);
        if (nick.isEmpty() || nick.codePointCount(0, nick.length()) > 6 || sex < 0 || sex > 1) return rc(102);
        try {
            if (!birthday.isEmpty()) LocalDate.parse(birthday);
        } catch (DateTimeParseException ex) {
            return rc(102);
        }
        u.nick = nick;
        u.sex = sex;
        u.birthday = birthday;
        return rc(0);
    }

    private Map<String, Object> updatePicture(Map<String, Object> q) {
        User u = auth(q);
        if (!(q.get("file") instanceof byte[]) || ((byte[]) q.get("file")).length == 0) return rc(102);
        byte[] jpeg = (byte[]) q.get("file");
        String key = "head/" + u.id + "-" + (++u.pics) + ".jpg";
        media.objects.put(key, jpeg);
        u.picture = key;
        return rc(0, "picture", key);
    }

    private Map<String, Object> saveAddress(Map<String, Object> q) {
        User u = auth(q);
        String name = Json.str(q, "name").trim(), phone = Json.str(q, "phone").trim(), address = Json.str(q, "address").trim();
        if (name.isEmpty() || name.length() > 20 || phone.length() != 11 || address.isEmpty() || address.length() > 50) return rc(102);
        u.address = Json.of("type", Json.num(q, "type", 0), "name", name, "phone", phone, "address", address);
        return rc(0);
    }

    // ---- coupons

    private Map<String, Object> coupon(String code) {
        for (Map<String, Object> c : Json.list(service, "coupons")) if (Json.str(c, "code").equalsIgnoreCase(code)) return c;
        return null;
    }

    /** 0 when the coupon is valid today, else 303 not released, 305 not yet valid, 304 expired. */
    private static int validity(Map<String, Object> c) {
        if (Json.num(c, "released", 0) != 1) return 303;
        if (today().isBefore(LocalDate.parse(Json.str(c, "start")))) return 305;
        if (today().isAfter(LocalDate.parse(Json.str(c, "end")))) return 304;
        return 0;
    }

    private Map<String, Object> getCoupon(Map<String, Object> q) {
        User u = auth(q);
        Map<String, Object> c = coupon(u.coupon);
        if (c == null) return rc(210);
        int v = validity(c);
        return v != 0 ? rc(v) : rc(0, "ccCode", c.get("code"), "ccOperate", c.get("operate"), "ccValue", c.get("value"), "ccEndDate", c.get("end"));
    }

    private Map<String, Object> updateCoupon(Map<String, Object> q) {
        User u = auth(q);
        String code = Json.str(q, "ccCode").trim();
        if (code.isEmpty()) return rc(210);
        Map<String, Object> c = coupon(code);
        if (c == null) return rc(301);
        if (Json.num(c, "released", 0) != 1) return rc(303);
        for (User o : byId.values()) if (o.coupon.equalsIgnoreCase(code)) return rc(302);
        if (!u.coupon.isEmpty()) return rc(209);
        int v = validity(c);
        if (v != 0) return rc(v);
        if (Json.num(c, "wechat", 0) == 1 && u.openId.isEmpty()) return rc(214);
        u.coupon = Json.str(c, "code");
        return rc(0);
    }

    // ---- stars, rankings, reading

    private static int balance(User u) {
        int n = -u.spent;
        for (long[] s : u.stars) n += s[3];
        return n;
    }

    private static int bookStars(User u, int book) {
        int n = 0;
        for (long[] s : u.stars) if (s[1] == book) n += s[3];
        return n;
    }

    private static long weekStart() {
        return today().with(DayOfWeek.MONDAY).atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    private static int stars(User u, boolean week) {
        if (!week) return balance(u);
        int n = 0;
        for (long[] s : u.stars) if (s[0] >= weekStart()) n += s[3];
        return n;
    }

    /** {percentage of other users with fewer stars, rank} over every account but the shared guest. */
    private double[] standing(User u, boolean week) {
        int mine = stars(u, week), others = 0, fewer = 0, more = 0;
        for (User o : byId.values()) {
            if (o == u || o.fixedToken != null) continue;
            others++;
            int s = stars(o, week);
            if (s < mine) fewer++;
            if (s > mine) more++;
        }
        return new double[] {others == 0 ? 0 : Math.round(1000.0 * fewer / others) / 10.0, more + 1};
    }

    private Map<String, Object> rank(User u, boolean week) {
        double[] st = standing(u, week);
        int rank = (int) st[1], last = week ? u.lastWeekRank : u.lastRank;
        if (week) u.lastWeekRank = rank;
        else u.lastRank = rank;
        int books = 0;
        for (long t : u.read.values()) if (!week || t >= weekStart()) books++;
        return rc(0, "starNumbers", stars(u, week), "bookNumbers", books, "starDefeatOpponent", st[0],
            "up", last > 0 ? Math.max(0, last - rank) : 0);
    }

    private Map<String, Object> saveStars(Map<String, Object> q) {
        User u = auth(q);
        int book = Json.str(q, "bookId").isEmpty() ? 0 : Json.num(q, "bookId", -1);
        if (book != 0 && !books.books.containsKey(book)) return rc(102);
        long dayStart = today().atStartOfDay(ZONE).toInstant().toEpochMilli();
        int before = (int) standing(u, false)[1], asked = 0, saved = 0;
        for (Map<String, Object> s : Json.list(q, "bookStars")) {
            int type = Json.num(s, "type", 0), n = Json.num(s, "numbers", 0);
            if (type < 1 || type > 5 || n <= 0 || (type == 5) != (book == 0)) return rc(102);
            int cap = Json.num(limits, type == 5 ? "shareStarsPerDay" : "bookStarsPerDay", 0), today = 0;
            for (long[] r : u.stars) if (r[0] >= dayStart && r[1] == book) today += r[3];
            int add = Math.max(0, Math.min(n, cap - today));
            if (add > 0) u.stars.add(new long[] {now(), book, type, add});
            asked += n;
            saved += add;
        }
        double[] after = standing(u, false);
        return rc(saved == asked ? 0 : saved == 0 ? 211 : 212, "bookNumbers", bookStars(u, book), "totalNumbers", balance(u),
            "totalDefeatOpponent", after[0], "totalRankRise", Math.max(0, before - (int) after[1]));
    }

    private Map<String, Object> readBook(Map<String, Object> q) {
        User u = auth(q);
        int book = Json.num(q, "bookId", -1);
        if (!books.books.containsKey(book)) return rc(102);
        u.read.remove(book);
        u.read.put(book, now());
        int per = Json.num(limits, "booksPerPiece", 2), all = Json.num(limits, "pieces", 6);
        int before = Math.min(all, u.finished / per);
        boolean finished = Json.num(q, "readState", 0) == 1;
        if (finished) u.finished++;
        int pieces = Math.min(all, u.finished / per);
        int goal = before == all ? 2 : pieces == all ? 1 : 0;
        return rc(0, "isPushMessage", finished && before < all ? 1 : 0, "goalState", goal, "fragmentsNum", pieces,
            "needBookNum", pieces == all ? 0 : per - u.finished % per);
    }

    private Map<String, Object> starCards(Map<String, Object> q) {
        User u = auth(q);
        Map<String, Object> m = rc(0);
        List<Object> cards = new ArrayList<>();
        for (Map<String, Object> c : Json.list(service, "starCards")) {
            Map<String, Object> card = new LinkedHashMap<>(c);
            card.put("userStarNumbers", balance(u));
            cards.add(card);
            m.put(Json.num(c, "category", 0) == 1 ? "canExchangeWeek" : "canExchangeMonth", balance(u) >= Json.num(c, "needStarNumbers", 0) ? 1 : 0);
        }
        m.put("cards", cards);
        return m;
    }

    private Map<String, Object> starExchange(Map<String, Object> q) {
        User u = auth(q);
        for (Map<String, Object> c : Json.list(service, "starCards")) {
            if (Json.num(c, "starCardId", 0) != Json.num(q, "starCardId", -1)) continue;
            int need = Json.num(c, "needStarNumbers", 0);
            if (balance(u) < need) return rc(102, "userStarNumbers", balance(u), "message", "not enough stars");
            u.spent += need;
            grantVip(u, Json.num(c, "vipDays", 0));
            Map<String, Object> m = rc(0, "userStarNumbers", balance(u));
            putVip(m, u);
            return m;
        }
        return rc(102, "message", "unknown card");
    }

    // ---- home lists and book detail (port 5000)

    private List<Integer> history(Map<String, Object> q) {
        User u = byId.get(Json.str(q, "user_id"));
        List<Integer> ids = new ArrayList<>();
        if (u == null) return ids;
        List<Map.Entry<Integer, Long>> l = new ArrayList<>(u.read.entrySet());
        l.sort((x, y) -> Long.compare(x.getValue(), y.getValue()));
        for (Map.Entry<Integer, Long> en : l) ids.add(en.getKey());
        return ids;
    }

    private Map<String, Object> page(List<Integer> ids) {
        return ec(0, "pageno", 0, "pagesize", 20, "pagecount", (ids.size() + 19) / 20, "data", books.list(ids));
    }

    private Map<String, Object> next(Map<String, Object> q) {
        User u = byId.get(Json.str(q, "user_id"));
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> en : books.books.entrySet()) {
            if (Json.num(en.getValue(), "ready_flag", 1) == 1 && (u == null || !u.read.containsKey(en.getKey()))) ids.add(en.getKey());
        }
        return ec(0, "is_whole", ids.isEmpty() ? 1 : 0, "data", books.list(ids));
    }

    private Map<String, Object> collect(Map<String, Object> q) {
        User u = reader(q);
        int id = book(q);
        if (!u.collect.contains(id) && u.collect.size() >= Json.num(limits, "favourites", 3)) {
            return ec(1011, "book_id", String.valueOf(id), "message", "favourites full");
        }
        u.collect.add(id);
        return ec(0, "book_id", String.valueOf(id));
    }

    private Map<String, Object> bookDetail(Map<String, Object> q) {
        int id = book(q);
        Map<String, Object> d = books.detail(id);
        if (d == null) return ec(1005, "message", "book not ready");
        User u = byId.get(Json.str(q, "user_id"));
        if (books.isVip(id) && (u == null || !isVip(u))) return ec(1006, "message", "VIP book");
        if (u != null) {
            u.read.remove(id);
            u.read.put(id, now());
        }
        return d;
    }

    // ---- messages

    private List<Map<String, Object>> visible(User u) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : Json.list(service, "messages")) {
            if (Json.num(m, "toAll", 0) == 1 || Json.str(m, "receiver").equals(u.phone)) l.add(m);
        }
        return l;
    }

    private Map<String, Object> messages(Map<String, Object> q) {
        User u = auth(q);
        List<Object> out = new ArrayList<>();
        int allRead = 1;
        for (Map<String, Object> m : visible(u)) {
            String id = Json.str(m, "messageId");
            int isRead = u.readMsgs.contains(id) ? 1 : 0;
            allRead &= isRead;
            Map<String, Object> o = Json.of("messageId", id, "messageType", Json.num(m, "messageType", 0), "subType", Json.num(m, "subType", 0),
                "toAll", Json.num(m, "toAll", 0), "content", Json.str(m, "content"), "isRead", isRead,
                "createTime", loaded - Json.num(m, "daysAgo", 0) * DAY);
            if (Json.num(m, "messageType", 0) == 1) o.put("receiverId", u.id);
            out.add(o);
        }
        return rc(0, "isAllRead", allRead, "messages", out);
    }

    private Map<String, Object> markRead(Map<String, Object> q) {
        User u = auth(q);
        Set<String> ids = Json.obj(q, "readMessageIds").keySet();
        for (Map<String, Object> m : visible(u)) if (ids.contains(Json.str(m, "messageId"))) u.readMsgs.add(Json.str(m, "messageId"));
        return rc(0);
    }

    // ---- VIP orders (WeChat Pay stand-in: orders are created but never paid)

    private Map<String, Object> order(Map<String, Object> q) {
        User u = auth(q);
        Map<String, Object> card = null;
        for (Map<String, Object> c : Json.list(service, "vipCards")) if (Json.str(c, "vipCardId").equals(Json.str(q, "vipCardId"))) card = c;
        if (card == null) return rc(501);
        double price = Double.parseDouble(Json.str(card, "presentPrice")), pay = price;
        Map<String, Object> c = coupon(Json.str(q, "ccCode"));
        if (Json.str(card, "category").equals("3") && c != null && Json.str(c, "code").equalsIgnoreCase(u.coupon) && validity(c) == 0) {
            double v = Double.parseDouble(Json.str(c, "value"));
            pay = Json.str(c, "operate").equals("%") ? price * v / 100 : Math.max(0.01, price - v);
        }
        pay = Math.round(pay * 100) / 100.0;
        String orderId = "SO" + LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (orders.size() + 1);
        // The prepay id, partner id and signing key are made up here rather than obtained from
        // WeChat Pay's unified order call. The WeChat client therefore cannot pay such an order.
        String prepay = "wx" + hex(14), nonce = hex(16), ts = String.valueOf(now() / 1000), partner = "1900000000";
        String sign = Media.md5(("noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner + "&prepayid=" + prepay
            + "&timestamp=" + ts + "&key=stand-in-key").getBytes(StandardCharsets.UTF_8)).toUpperCase();
        orders.put(orderId, Json.of("userId", u.id, "vipCardId", card.get("vipCardId"), "pay", pay, "tradeState", "NOTPAY"));
        return rc(0, "partnerid", partner, "prepayid", prepay, "noncestr", nonce, "timestamp", ts, "orderId", orderId,
            "orderDiscountAmount", Math.round((price - pay) * 100) / 100.0, "orderPayAmount", pay, "packageSign", "Sign=WXPay", "sign", sign);
    }

    private Map<String, Object> orderQuery(Map<String, Object> q) {
        User u = auth(q);
        Map<String, Object> o = orders.get(Json.str(q, "orderId"));
        if (o == null || !u.id.equals(o.get("userId"))) return rc(102, "message", "unknown order");
        // Nothing here ever changes tradeState, so a query always reports NOTPAY. WeChat Pay's
        // order query, by contrast, reports SUCCESS once the order has been paid.
        return rc(1, "orderId", Json.str(q, "orderId"), "tradeState", o.get("tradeState"));
    }
}
