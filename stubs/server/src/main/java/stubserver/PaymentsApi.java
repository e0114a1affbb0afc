/*
 * Serves the payments routes of a stub server from static in-memory state: each call to register
 * first reloads that state from the payments seed and then binds every route to its handler. The
 * route methods and the public test hooks are synchronized on the class, so a balance check and
 * the deduction that follows cannot interleave with another synchronized call. Owned services and
 * owned packages draw ids from one shared counter. A service bought with a package stores that
 * package's id, which activation uses to refuse a service whose package has lapsed. Replies are
 * plain maps built through Reply, with amounts rendered by money and dates in the DATE pattern.
 * Activating a service also sets the matching flag on the member that Store returns, when Store
 * finds one.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints of the payments area: the services and packages on sale and those a member
 * owns, memberships, currencies and payment systems, and top-ups through the store or by card.
 *
 * The balance is the member's Store.User.account. A purchase from the balance is refused when the
 * balance is short and lowers it otherwise. Money comes in only through a top-up the outside
 * provider confirms: a store order (storeOrder) for mobile/verifyPurchase, a card token the card
 * service settled (cardToken) for payments/send. Neither provider is reachable from here, so both
 * start empty (seed-payments.json) and a top-up credits nothing unless a test records one.
 */
public class PaymentsApi {

    static final String DATE = "yyyy-MM-dd HH:mm:ss";

    /** One parameter an administrator set on a service ("period": "30"). */
    static class Param {
        String gid;
        String name;
        String type;
        String value;
    }

    static class Template {
        int id;
        String gid;
        String name;
        int alertActivate;
    }

    static class Service {
        int id;
        String gid;
        String name;
        String description = "";
        double price;
        String type = "service";
        int periodDays;
        /** The member flag an active service turns on: activity, highlight_in_search, featured. */
        String userFlag = "";
        Template template;
        List<Param> admin = new ArrayList<>();
    }

    static class Package {
        int id;
        String gid;
        String name;
        double price;
        int availableDays;
        /** 1: from the balance only, 2: balance or payment system, 3: payment system only. */
        int payType = 1;
        List<String> services = new ArrayList<>();
    }

    static class Permission {
        String gid;
        String name;
        String description;
    }

    static class Period {
        int id;
        int periodCount;
        String periodType;
        double price;
    }

    static class Group {
        int id;
        String gid;
        boolean isDefault;
        String name;
        String description;
        List<String> access = new ArrayList<>();
        List<Period> periods = new ArrayList<>();
    }

    static class Product {
        String sku;
        String name;
        double amount;
    }

    static class PaymentSystem {
        String gid;
        String name;
        String publishWord;
    }

    /** A service a member owns, bought alone (packageId 0) or with a package. */
    static class UserService {
        int id;
        int userId;
        String serviceGid;
        int packageId;
        boolean active;
        Date created;
        Date modified;
        Date expires;
    }

    static class UserPackage {
        int id;
        int userId;
        String packageGid;
        Date till;
    }

    static class Membership {
        String groupGid;
        Date till;
    }

    /** Seed rows of what members already own. */
    static class OwnedSeed {
        int user;
        String service;
        String _package;
        String group;
        int period;
        boolean active;
    }

    private static List<Map<String, Object>> currencies;
    private static List<PaymentSystem> systems;
    private static Map<String, Service> services;
    private static Map<String, Package> packages;
    private static List<Permission> permissions;
    private static Map<String, Group> groups;
    private static Map<String, Product> products;

    private static List<UserService> userServices;
    private static List<UserPackage> userPackages;
    private static Map<Integer, Membership> memberships;
    private static int nextId;
    private static int nextPaymentId;

    /** Orders the store reports as paid: purchase token to "packageName/sku". */
    private static Map<String, String> storeOrders;
    /** Card tokens the card service settled and not yet charged. */
    private static Set<String> cardTokens;
    /** Purchase tokens already credited. */
    private static Set<String> creditedOrders;

    static synchronized void register(StubServer s) {
        load();
        s.route("services/buy_list", PaymentsApi::buyList);
        s.route("services/get", PaymentsApi::getService);
        s.route("services/form", PaymentsApi::buyService);
        s.route("services/my", PaymentsApi::myServices);
        s.route("services/user_service_activate", PaymentsApi::activate);
        s.route("packages/index", PaymentsApi::packageList);
        s.route("packages/get", PaymentsApi::getPackage);
        s.route("packages/package", PaymentsApi::buyPackage);
        s.route("packages/my", PaymentsApi::myPackages);
        s.route("access_permissions/index", PaymentsApi::groupList);
        s.route("access_permissions/groupPage", PaymentsApi::groupPage);
        s.route("access_permissions/payment", PaymentsApi::buyGroup);
        s.route("payments/get_currencies", r -> Reply.map("currencies", currencies));
        s.route("payments/get_system", PaymentsApi::system);
        s.route("payments/send", PaymentsApi::pay);
        s.route("mobile/productList", PaymentsApi::productList);
        s.route("mobile/verifyPurchase", PaymentsApi::verifyPurchase);
    }

    private static void load() {
        JsonObject seed = Store.seed("payments");
        currencies = Store.SEED_GSON.fromJson(seed.get("currencies"), new TypeToken<List<LinkedHashMap<String, Object>>>() {}.getType());
        systems = Store.SEED_GSON.fromJson(seed.get("systems"), new TypeToken<List<PaymentSystem>>() {}.getType());
        permissions = Store.SEED_GSON.fromJson(seed.get("permissions"), new TypeToken<List<Permission>>() {}.getType());
        services = new LinkedHashMap<>();
        for (Service sv : Store.SEED_GSON.<List<Service>>fromJson(seed.get("services"), new TypeToken<List<Service>>() {}.getType())) {
            services.put(sv.gid, sv);
        }
        packages = new LinkedHashMap<>();
        for (Package p : Store.SEED_GSON.<List<Package>>fromJson(seed.get("packages"), new TypeToken<List<Package>>() {}.getType())) {
            packages.put(p.gid, p);
        }
        groups = new LinkedHashMap<>();
        for (Group g : Store.SEED_GSON.<List<Group>>fromJson(seed.get("groups"), new TypeToken<List<Group>>() {}.getType())) {
            groups.put(g.gid, g);
        }
        products = new LinkedHashMap<>();
        for (Product p : Store.SEED_GSON.<List<Product>>fromJson(seed.get("products"), new TypeToken<List<Product>>() {}.getType())) {
            products.put(p.sku, p);
        }
        userServices = new ArrayList<>();
        userPackages = new ArrayList<>();
        memberships = new HashMap<>();
        nextId = 1;
        nextPaymentId = 1;
        storeOrders = new HashMap<>();
        cardTokens = new HashSet<>();
        creditedOrders = new HashSet<>();
        Date now = new Date();
        for (OwnedSeed o : owned(seed, "user_services")) {
            UserService us = addUserService(o.user, services.get(o.service), 0, now);
            if (o.active) {
                us.active = true;
                us.expires = days(now, services.get(o.service).periodDays);
            }
        }
        for (OwnedSeed o : owned(seed, "user_packages")) {
            addUserPackage(o.user, packages.get(o._package), now);
        }
        for (OwnedSeed o : owned(seed, "user_groups")) {
            Group g = groups.get(o.group);
            memberships.put(o.user, membership(g, period(g, o.period), now));
        }
        for (String token : Store.SEED_GSON.<List<String>>fromJson(seed.get("card_tokens"), new TypeToken<List<String>>() {}.getType())) {
            cardTokens.add(token);
        }
        for (Map<String, String> order : Store.SEED_GSON.<List<Map<String, String>>>fromJson(seed.get("store_orders"), new TypeToken<List<Map<String, String>>>() {}.getType())) {
            storeOrders.put(order.get("purchase_token"), order.get("package_name") + "/" + order.get("sku"));
        }
    }

    private static List<OwnedSeed> owned(JsonObject seed, String key) {
        List<OwnedSeed> rows = new ArrayList<>();
        for (JsonObject row : Store.SEED_GSON.<List<JsonObject>>fromJson(seed.get(key), new TypeToken<List<JsonObject>>() {}.getType())) {
            OwnedSeed o = Store.SEED_GSON.fromJson(row, OwnedSeed.class);
            if (row.has("package")) {
                o._package = row.get("package").getAsString();
            }
            rows.add(o);
        }
        return rows;
    }

    // ---- what the outside providers report (tests record their answers here) ----

    /** The store reports a paid order of a product for the app with that package name. */
    public static synchronized void storeOrder(String packageName, String sku, String purchaseToken) {
        storeOrders.put(purchaseToken, packageName + "/" + sku);
    }

    /** The card service settled a token, which one payment may charge. */
    public static synchronized void cardToken(String token) {
        cardTokens.add(token);
    }

    /** Whether a member has an active, unexpired service (bought alone or in a package). */
    public static synchronized boolean hasActiveService(int userId, String serviceGid) {
        for (UserService us : userServices) {
            if (us.userId == userId && us.serviceGid.equals(serviceGid) && isActive(us)) {
                return true;
            }
        }
        return false;
    }

    // ---- services ----

    static synchronized Object buyList(Request r) {
        List<Object> list = new ArrayList<>();
        for (Service sv : services.values()) {
            list.add(serviceData(sv, r.user));
        }
        return Reply.data(list);
    }

    static synchronized Object getService(Request r) {
        Service sv = services.get(r.str("gid", ""));
        if (sv == null) {
            return Reply.errors("There is no such service.");
        }
        return Reply.data(serviceData(sv, r.user));
    }

    /** services/form: buys a service from the balance, active at once or later. */
    static synchronized Object buyService(Request r) {
        if (r.isGuest()) {
            return Reply.errors("Please sign in first.");
        }
        Service sv = services.get(r.str("service_gid", ""));
        if (sv == null) {
            return Reply.errors("There is no such service.");
        }
        if (!"account".equals(r.str("payment_type", ""))) {
            return Reply.errors("This payment type is not available.");
        }
        if (r.user.account < sv.price) {
            return Reply.errors("There is not enough money on your account.");
        }
        r.user.account -= sv.price;
        Date now = new Date();
        UserService us = addUserService(r.user.id, sv, 0, now);
        String message = "You have bought \"" + sv.name + "\".";
        if (r.bool("activate_immediately")) {
            activate(r.store(), us, now);
            message += " It is active till " + format(us.expires) + ".";
        }
        Map<String, Object> reply = Reply.data(Reply.map("price", sv.price));
        reply.put("messages", new ArrayList<>(Collections.singletonList(message)));
        return reply;
    }

    /** services/my: the services the member bought alone, by id. */
    static synchronized Object myServices(Request r) {
        if (r.isGuest()) {
            return Reply.errors("Please sign in first.");
        }
        Map<String, Object> mine = new LinkedHashMap<>();
        for (UserService us : userServices) {
            if (us.userId == r.user.id && us.packageId == 0) {
                mine.put(String.valueOf(us.id), userServiceData(us));
            }
        }
        return Reply.data(mine);
    }

    /** services/user_service_activate: turns on a service the member owns and has not activated. */
    static synchronized Object activate(Request r) {
        if (r.isGuest()) {
            return Reply.errors("Please sign in first.");
        }
        int id = r.integer("id_user_service", 0);
        UserService us = null;
        for (UserService candidate : userServices) {
            if (candidate.id == id && candidate.userId == r.user.id) {
                us = candidate;
            }
        }
        if (us == null) {
            return Reply.errors("You do not own this service.");
        }
        Package p = packageOf(us);
        if (p != null && packageTill(us).before(new Date())) {
            return Reply.errors("The package of this service has expired.");
        }
        if (isActive(us)) {
            return Reply.errors("The service is active already.");
        }
        activate(r.store(), us, new Date());
        return Reply.map("messages", "\"" + services.get(us.serviceGid).name + "\" is active till " + format(us.expires) + ".");
    }

    // ---- packages ----

    static synchronized Object packageList(Request r) {
        List<Object> list = new ArrayList<>();
        for (Package p : packages.values()) {
            list.add(packageData(p, r.user));
        }
        return Reply.data(list);
    }

    static synchronized Object getPackage(Request r) {
        Package p = packages.get(r.str("gid", ""));
        if (p == null) {
            return Reply.errors("There is no such package.");
        }
        return Reply.data(packageData(p, r.user));
    }

    /** packages/package: buys a package from the balance; its services wait for activation. */
    static synchronized Object buyPackage(Request r) {
        if (r.isGuest()) {
            return Reply.errors("Please sign in first.");
        }
        Package p = packages.get(r.str("package_gid", ""));
        if (p == null) {
            return Reply.errors("There is no such package.");
        }
        if (!"account".equals(r.str("payment_type", "")) || p.payType == 3) {
            return Reply.errors("This package cannot be paid from your account.");
        }
        if (r.user.account < p.price) {
            return Reply.errors("There is not enough money on your account.");
        }
        r.user.account -= p.price;
        UserPackage up = addUserPackage(r.user.id, p, new Date());
        Map<String, Object> reply = Reply.data(Reply.map("price", p.price));
        reply.put("messages", "You have bought \"" + p.name + "\", valid till " + format(up.till) + ".");
        return reply;
    }

    /** packages/my: the member's packages with their services, by id. */
    static synchronized Object myPackages(Request r) {
        if (r.isGuest()) {
            return Reply.errors("Please sign in first.");
        }
        Map<String, Object> mine = new LinkedHashMap<>();
        for (UserPackage up : userPackages) {
            if (up.userId != r.user.id) {
                continue;
            }
            Package p = packages.get(up.packageGid);
            Map<String, Object> own = new LinkedHashMap<>();
            for (UserService us : userServices) {
                if (us.packageId == up.id) {
                    own.put(String.valueOf(us.id), userServiceData(us));
                }
            }
            mine.put(String.valueOf(up.id), Reply.map(
                    "id", String.valueOf(up.id),
                    "till_date", format(up.till),
                    "is_active", up.till.after(new Date()),
                    "package_info", Reply.map("gid", p.gid, "name", p.name, "price", p.price),
                    "user_services", own));
        }
        return Reply.data(mine);
    }

    // ---- memberships ----

    /** access_permissions/index: every group, with the member's own marked purchased. */
    static synchronized Object groupList(Request r) {
        Membership own = r.user == null ? null : current(r.user.id);
        Map<String, Object> list = new LinkedHashMap<>();
        for (Group g : groups.values()) {
            Map<String, Object> m = Reply.map(
                    "id", String.valueOf(g.id),
                    "gid", g.gid,
                    "is_purchased", own != null && own.groupGid.equals(g.gid),
                    "is_default", g.isDefault ? "1" : "0");
            for (Map<String, String> language : r.store().languages()) {
                m.put("name_" + language.get("id"), g.name);
                m.put("description_" + language.get("id"), g.description);
            }
            Period first = g.periods.isEmpty() ? null : g.periods.get(0);
            m.put("price", first == null ? "0" : money(first.price));
            m.put("period_count", first == null ? "0" : String.valueOf(first.periodCount));
            m.put("period_type", first == null ? "" : first.periodType);
            list.put(g.gid, m);
        }
        return Reply.data(Reply.map("groups", list));
    }

    /** access_permissions/groupPage/<gid>: a group's periods and what it gives access to. */
    static synchronized Object groupPage(Request r) {
        Group g = groups.get(r.seg(0) == null ? "" : r.seg(0));
        if (g == null) {
            return Reply.errors("There is no such membership.");
        }
        List<Object> periods = new ArrayList<>();
        for (Period p : g.periods) {
            periods.add(Reply.map("id", String.valueOf(p.id), "period_str", p.periodCount + " <b>" + p.periodType + "</b>", "price", money(p.price)));
        }
        Map<String, Object> access = new LinkedHashMap<>();
        for (Permission p : permissions) {
            access.put(p.gid, Reply.map("is_available", g.access.contains(p.gid) ? "1" : "0", "name", p.name, "description", p.description));
        }
        return Reply.data(Reply.map("name", g.name, "description", g.description, "periods", periods, "access", access));
    }

    /** access_permissions/payment: buys a period of a group from the balance. */
    static synchronized Object buyGroup(Request r) {
        if (r.isGuest()) {
            return Reply.errors("Please sign in first.");
        }
        Group g = groups.get(r.str("group_gid", ""));
        if (g == null || g.isDefault) {
            return Reply.errors("This membership cannot be bought.");
        }
        Period period = period(g, r.integer("period_id", 0));
        if (period == null) {
            return Reply.errors("Please choose a period.");
        }
        if (!"account".equals(r.str("pay_system_gid", ""))) {
            return Reply.errors("This payment system is not available.");
        }
        if (r.user.account < period.price) {
            return Reply.errors("There is not enough money on your account.");
        }
        r.user.account -= period.price;
        Membership m = membership(g, period, new Date());
        memberships.put(r.user.id, m);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", new ArrayList<>(Collections.singletonList(
                "Your membership \"" + g.name + "\" is active till " + format(m.till) + ".")));
        return reply;
    }

    // ---- top-ups ----

    static synchronized Object system(Request r) {
        for (PaymentSystem ps : systems) {
            if (ps.gid.equals(r.str("system_gid", ""))) {
                return Reply.data(Reply.map("gid", ps.gid, "name", ps.name, "settings_data", Reply.map("publish_word", ps.publishWord)));
            }
        }
        return Reply.errors("There is no such payment system.");
    }

    /** payments/send: charges a card token the card service settled and credits the balance. */
    static synchronized Object pay(Request r) {
        if (r.isGuest()) {
            return Reply.errors("Please sign in first.");
        }
        boolean known = false;
        for (PaymentSystem ps : systems) {
            known |= ps.gid.equals(r.str("system_gid", ""));
        }
        if (!known) {
            return Reply.errors("There is no such payment system.");
        }
        double amount = r.number("amount", 0);
        if (amount <= 0) {
            return Reply.errors("Please enter an amount.");
        }
        boolean currency = false;
        for (Map<String, Object> c : currencies) {
            currency |= String.valueOf(c.get("gid")).equalsIgnoreCase(r.str("currency_gid", ""));
        }
        if (!currency) {
            return Reply.errors("This currency is not accepted.");
        }
        String token = r.str("payment_data[token]", "");
        if (!cardTokens.remove(token)) {
            return Reply.errors("The card was declined; nothing was charged.");
        }
        r.user.account += amount;
        int id = nextPaymentId++;
        Map<String, Object> reply = Reply.map("payment", Reply.map("payment_data", Reply.map("id_payment", String.valueOf(id))));
        reply.put("success", new ArrayList<>(Collections.singletonList("Your account has been credited with " + money(amount) + ".")));
        return reply;
    }

    static synchronized Object productList(Request r) {
        List<Object> list = new ArrayList<>();
        for (Product p : products.values()) {
            list.add(Reply.map("name", p.name, "sku", p.sku));
        }
        return Reply.data(list);
    }

    /**
     * mobile/verifyPurchase: credits a product's amount once for an order the store reports paid;
     * any other token credits nothing.
     */
    static synchronized Object verifyPurchase(Request r) {
        if (r.isGuest()) {
            return Reply.errors("Please sign in first.");
        }
        String token = r.str("purchaseToken", "");
        Product product = products.get(r.str("productId", ""));
        String order = storeOrders.get(token);
        if (product == null || order == null || !order.equals(r.str("packageName", "") + "/" + product.sku)) {
            return failure("The purchase could not be verified; nothing was credited.");
        }
        if (!creditedOrders.add(token)) {
            return failure("This purchase has been credited already.");
        }
        r.user.account += product.amount;
        return Reply.data(Reply.map("message", "Your account has been credited with " + money(product.amount) + "."));
    }

    /** The errors list, and the same text where the store screen reads its message. */
    private static Map<String, Object> failure(String text) {
        Map<String, Object> reply = Reply.errors(text);
        reply.put("data", Reply.map("message", text));
        return reply;
    }

    // ---- helpers ----

    private static UserService addUserService(int userId, Service sv, int packageId, Date now) {
        UserService us = new UserService();
        us.id = nextId++;
        us.userId = userId;
        us.serviceGid = sv.gid;
        us.packageId = packageId;
        us.created = now;
        us.modified = now;
        userServices.add(us);
        return us;
    }

    private static UserPackage addUserPackage(int userId, Package p, Date now) {
        UserPackage up = new UserPackage();
        up.id = nextId++;
        up.userId = userId;
        up.packageGid = p.gid;
        up.till = days(now, p.availableDays);
        userPackages.add(up);
        for (String gid : p.services) {
            addUserService(userId, services.get(gid), up.id, now);
        }
        return up;
    }

    /** Activates a service for its period and turns on the member flag it stands for. */
    private static void activate(Store store, UserService us, Date now) {
        Service sv = services.get(us.serviceGid);
        us.active = true;
        us.modified = now;
        us.expires = days(now, sv.periodDays);
        Store.User u = store.user(us.userId);
        if (u == null) {
            return;
        }
        switch (sv.userFlag) {
            case "activity":
                u.activity = true;
                break;
            case "highlight_in_search":
                u.highlightInSearch = true;
                break;
            case "featured":
                u.featured = true;
                break;
            default:
                break;
        }
    }

    private static boolean isActive(UserService us) {
        return us.active && us.expires != null && us.expires.after(new Date());
    }

    private static Package packageOf(UserService us) {
        for (UserPackage up : userPackages) {
            if (up.id == us.packageId) {
                return packages.get(up.packageGid);
            }
        }
        return null;
    }

    private static Date packageTill(UserService us) {
        for (UserPackage up : userPackages) {
            if (up.id == us.packageId) {
                return up.till;
            }
        }
        return null;
    }

    private static Membership current(int userId) {
        Membership m = memberships.get(userId);
        return m != null && m.till.after(new Date()) ? m : null;
    }

    private static Membership membership(Group g, Period p, Date now) {
        Membership m = new Membership();
        m.groupGid = g.gid;
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add("months".equals(p.periodType) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, p.periodCount);
        m.till = c.getTime();
        return m;
    }

    private static Period period(Group g, int id) {
        for (Period p : g.periods) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** A service as ServiceFabric.loadService reads it, purchased when the member has it active. */
    private static Map<String, Object> serviceData(Service sv, Store.User user) {
        Map<String, Object> adminArray = new LinkedHashMap<>();
        Map<String, Object> adminValues = new LinkedHashMap<>();
        for (Param p : sv.admin) {
            adminArray.put(p.gid, Reply.map("gid", p.gid, "name", p.name, "type", p.type));
            adminValues.put(p.gid, p.value);
        }
        return Reply.map(
                "id", String.valueOf(sv.id),
                "gid", sv.gid,
                "name", sv.name,
                "description", sv.description,
                "price", money(sv.price),
                "status", "1",
                "alert", "",
                "is_purchased", user != null && hasActiveService(user.id, sv.gid) ? "1" : "0",
                "type", sv.type,
                "date_add", "2020-01-01 00:00:00",
                "template", Reply.map(
                        "id", String.valueOf(sv.template.id),
                        "gid", sv.template.gid,
                        "name", sv.template.name,
                        "alert_activate", String.valueOf(sv.template.alertActivate),
                        "data_admin_array", adminArray),
                "data_admin", adminValues);
    }

    private static Map<String, Object> packageData(Package p, Store.User user) {
        List<Object> list = new ArrayList<>();
        for (String gid : p.services) {
            list.add(serviceData(services.get(gid), user));
        }
        return Reply.map(
                "id", String.valueOf(p.id),
                "gid", p.gid,
                "name", p.name,
                "price", money(p.price),
                "available_days", String.valueOf(p.availableDays),
                "status", "1",
                "pay_type", String.valueOf(p.payType),
                "services_list", list);
    }

    /** An owned service as UserService.load reads it; is_active is true only while it runs. */
    private static Map<String, Object> userServiceData(UserService us) {
        Service sv = services.get(us.serviceGid);
        Map<String, Object> m = Reply.map(
                "id", String.valueOf(us.id),
                "date_created", format(us.created),
                "date_modified", format(us.modified),
                "service_gid", sv.gid,
                "name", sv.name,
                "description", sv.description,
                "is_active", isActive(us));
        if (us.expires != null) {
            m.put("date_expires", format(us.expires));
        }
        return m;
    }

    private static Date days(Date from, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE, Locale.US).format(date);
    }

    /** 6.0 as "6", 2.5 as "2.5". */
    private static String money(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }
}
