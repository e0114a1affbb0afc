package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

/**
 * The stub server's shared state, in memory: members, tokens, languages and their pages,
 * properties, the module list, places, photos and the indicator counts. Seeded from
 * resources/stubserver/seed-core.json; a new Store (a reset) starts from the seed again.
 */
public class Store {

    /** The areas whose seed-<area>.json may add language pages under "l". */
    static final String[] AREAS = {"accounts", "profiles", "finding", "contact", "payments", "settings"};

    /** Photo sizes the app asks for, with the edge of the placeholder PNG made for each. */
    static final String[] SIZES = {"small", "middle", "big", "great", "grand"};
    static final int[] SIZE_PX = {60, 100, 200, 305, 640};

    static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /** A member. Seed keys are the field names in snake case (user_type, id_country, ...). */
    public static class User {
        public int id;
        public String nickname = "";
        public String fname = "";
        public String sname = "";
        public String email = "";
        public String password = "";
        public String userType = "";
        public String lookingUserType = "";
        /** yyyy-MM-dd */
        public String birthDate = "";
        public int ageMin = 18;
        public int ageMax = 80;
        /** Country code ("GB"), region and city ids of Store's places. */
        public String idCountry = "";
        public int idRegion;
        public int idCity;
        public double lat;
        public double lon;
        public boolean online;
        public boolean confirmed = true;
        public String confirmCode = "";
        public double account;
        /** Image name of the approved photo, "" for none. */
        public String logo = "";
        /** Image name of a photo awaiting moderation, "" for none. */
        public String logoModeration = "";
        public boolean featured;
        public boolean highlightInSearch;
        /** Shown in search ("activity" in the app). */
        public boolean activity = true;
        /** yyyy-MM-dd HH:mm:ss */
        public String dateCreated = "";
        /** Anything an area keeps per member (profile fields, settings...). */
        public Map<String, Object> extra = new LinkedHashMap<>();

        /** Full years since birthDate, 0 when unknown. */
        public int age() {
            try {
                Date birth = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDate);
                Calendar b = Calendar.getInstance();
                b.setTime(birth);
                Calendar now = Calendar.getInstance();
                int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
                if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) {
                    age--;
                }
                return Math.max(age, 0);
            } catch (ParseException | NullPointerException e) {
                return 0;
            }
        }

        public String outputName() {
            return nickname;
        }
    }

    /** A token: whose it is (userId 0 for a guest) and the language chosen with it. */
    public static class Session {
        public final String token;
        public int userId;
        public int langId;

        Session(String token, int userId, int langId) {
            this.token = token;
            this.userId = userId;
            this.langId = langId;
        }
    }

    public static class City {
        public int id;
        public String name;
        public double lat;
        public double lon;
    }

    public static class Region {
        public int id;
        public String name;
        public List<City> cities = new ArrayList<>();
    }

    public static class Country {
        public String code;
        public String name;
        public List<Region> regions = new ArrayList<>();
    }

    private final String baseUrl;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextUserId = 1;

    private final List<Map<String, String>> languages;
    private final Map<String, Map<String, String>> pages = new HashMap<>();
    private final Map<String, Object> properties;
    private final List<String> modules;
    private final List<Country> countries;

    private final Map<String, Integer> imageColors = new HashMap<>();
    private final Map<String, byte[]> uploaded = new HashMap<>();
    private final Map<String, String> uploadedTypes = new HashMap<>();
    private final Map<String, byte[]> pngCache = new HashMap<>();
    private int nextImage = 1;

    private final Map<String, IntUnaryOperator> indicators = new HashMap<>();
    private final Map<String, Map<Integer, Integer>> counts = new HashMap<>();

    /** baseUrl: the server's own root, "http://127.0.0.1:8765/", for photo URLs. */
    public Store(String baseUrl) {
        this.baseUrl = baseUrl;
        JsonObject seed = seed("core");
        languages = SEED_GSON.fromJson(seed.get("languages"), new TypeToken<List<Map<String, String>>>() {}.getType());
        properties = SEED_GSON.fromJson(seed.get("properties"), new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        modules = SEED_GSON.fromJson(seed.get("modules"), new TypeToken<List<String>>() {}.getType());
        countries = SEED_GSON.fromJson(seed.get("countries"), new TypeToken<List<Country>>() {}.getType());
        addPages(seed);
        for (String area : AREAS) {
            addPages(seed(area));
        }
        Map<String, String> colors = SEED_GSON.fromJson(seed.get("images"), new TypeToken<Map<String, String>>() {}.getType());
        for (Map.Entry<String, String> e : colors.entrySet()) {
            imageColors.put(e.getKey(), Integer.parseInt(e.getValue(), 16));
        }
        List<User> seeded = SEED_GSON.fromJson(seed.get("users"), new TypeToken<List<User>>() {}.getType());
        for (User u : seeded) {
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
    }

    /**
     * The parsed resources/stubserver/seed-<area>.json, or an empty object when the file is
     * missing.
     */
    public static JsonObject seed(String area) {
        InputStream in = Store.class.getResourceAsStream("/stubserver/seed-" + area + ".json");
        if (in == null) {
            return new JsonObject();
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement tree = new JsonParser().parse(reader);
            return tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed-" + area + ".json: " + e.getMessage(), e);
        }
    }

    private void addPages(JsonObject seed) {
        if (!seed.has("l")) {
            return;
        }
        Map<String, Map<String, String>> l = SEED_GSON.fromJson(seed.get("l"), new TypeToken<Map<String, Map<String, String>>>() {}.getType());
        for (Map.Entry<String, Map<String, String>> e : l.entrySet()) {
            Map<String, String> target = pages.get(e.getKey());
            if (target == null) {
                target = new LinkedHashMap<>();
                pages.put(e.getKey(), target);
            }
            target.putAll(e.getValue());
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    // ---- members ----

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** Every member, in the order of their ids. */
    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** Adds a member: gives it the next id and, when empty, today's date_created. */
    public synchronized User addUser(User u) {
        u.id = nextUserId++;
        if (u.dateCreated == null || u.dateCreated.isEmpty()) {
            u.dateCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }
        users.put(u.id, u);
        return u;
    }

    public synchronized void removeUser(int id) {
        users.remove(id);
    }

    // ---- tokens ----

    /** A new token for the member, or for a guest when user is null. */
    public synchronized String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(token, user == null ? 0 : user.id, 0));
        return token;
    }

    /** The token's session, or null for an unknown token. */
    public synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** The member the token belongs to, or null for a guest or an unknown token. */
    public synchronized User userForToken(String token) {
        Session s = session(token);
        return s == null || s.userId == 0 ? null : users.get(s.userId);
    }

    // ---- languages, pages, properties, modules ----

    /** The languages, each {id, code, name, is_default, ...}, all texts. */
    public synchronized List<Map<String, String>> languages() {
        return languages;
    }

    /** The language with that id, or the default one when there is none. */
    public synchronized Map<String, String> language(int id) {
        Map<String, String> def = languages.get(0);
        for (Map<String, String> l : languages) {
            if (String.valueOf(id).equals(l.get("id"))) {
                return l;
            }
            if ("1".equals(l.get("is_default"))) {
                def = l;
            }
        }
        return def;
    }

    /** The pages (texts by key) of a language code, the default language's keys filling gaps. */
    public synchronized Map<String, String> pages(String code) {
        Map<String, String> out = new LinkedHashMap<>();
        Map<String, String> def = pages.get(language(0).get("code"));
        if (def != null) {
            out.putAll(def);
        }
        Map<String, String> own = pages.get(code);
        if (own != null) {
            out.putAll(own);
        }
        return out;
    }

    public synchronized Map<String, Object> properties() {
        return properties;
    }

    /** The active modules' names. */
    public synchronized List<String> modules() {
        return modules;
    }

    @SuppressWarnings("unchecked")
    public synchronized String userTypeName(String code) {
        Object types = properties.get("userTypes");
        if (types instanceof Map) {
            Object options = ((Map<String, Object>) types).get("option");
            if (options instanceof Map && ((Map<String, Object>) options).containsKey(code)) {
                return String.valueOf(((Map<String, Object>) options).get(code));
            }
        }
        return code;
    }

    // ---- places ----

    public synchronized List<Country> countries() {
        return countries;
    }

    public synchronized Country country(String code) {
        for (Country c : countries) {
            if (c.code.equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }

    public synchronized Region region(int id) {
        for (Country c : countries) {
            for (Region r : c.regions) {
                if (r.id == id) {
                    return r;
                }
            }
        }
        return null;
    }

    public synchronized City city(int id) {
        for (Country c : countries) {
            for (Region r : c.regions) {
                for (City city : r.cities) {
                    if (city.id == id) {
                        return city;
                    }
                }
            }
        }
        return null;
    }

    /** "City, Country" of a member ("" when unknown). */
    public synchronized String location(User u) {
        Country c = country(u.idCountry);
        City city = city(u.idCity);
        StringBuilder sb = new StringBuilder();
        if (city != null) {
            sb.append(city.name);
        }
        if (c != null) {
            sb.append(sb.length() > 0 ? ", " : "").append(c.name);
        }
        return sb.toString();
    }

    // ---- photos ----

    /** Keeps uploaded image bytes and returns the image name to store (in User.logo...). */
    public synchronized String addImage(byte[] bytes, String contentType) {
        String name = "up" + (nextImage++);
        uploaded.put(name, bytes);
        uploadedTypes.put(name, contentType == null ? "image/png" : contentType);
        return name;
    }

    /** A new placeholder photo of one colour (0xRRGGBB); returns its image name. */
    public synchronized String addImage(int rgb) {
        String name = "gen" + (nextImage++);
        imageColors.put(name, rgb);
        return name;
    }

    /** The URL this server serves an image at, for a size of SIZES. */
    public String imageUrl(String image, String size) {
        return baseUrl + "img/" + image + "/" + size + ".png";
    }

    /** {small, middle, big, great, grand} URLs of an image. */
    public Map<String, Object> thumbs(String image) {
        Map<String, Object> thumbs = new LinkedHashMap<>();
        for (String size : SIZES) {
            thumbs.put(size, imageUrl(image, size));
        }
        return thumbs;
    }

    /** The bytes and content type of an image at a size, or null when there is no such image. */
    synchronized Object[] image(String name, String size) {
        if (uploaded.containsKey(name)) {
            return new Object[]{uploaded.get(name), uploadedTypes.get(name)};
        }
        Integer color = imageColors.get(name);
        if (color == null) {
            return null;
        }
        int px = SIZE_PX[2];
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i].equals(size)) {
                px = SIZE_PX[i];
            }
        }
        String key = name + "/" + px;
        byte[] png = pngCache.get(key);
        if (png == null) {
            png = Png.solid(px, px, color);
            pngCache.put(key, png);
        }
        return new Object[]{png, "image/png"};
    }

    // ---- member data in the shapes the app reads ----

    /**
     * A member as the app's User.load and the drawer read it, for the member's own use (mobile/init
     * userData): public data plus email and account.
     */
    public synchronized Map<String, Object> userData(User u) {
        Map<String, Object> m = publicData(u);
        m.put("email", u.email);
        m.put("account", u.account);
        m.put("confirm", u.confirmed ? "1" : "0");
        return m;
    }

    /** A member as others see it (lists, profiles): no email, password or account. */
    public synchronized Map<String, Object> publicData(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(u.id));
        m.put("nickname", u.nickname);
        m.put("fname", u.fname);
        m.put("sname", u.sname);
        m.put("output_name", u.outputName());
        m.put("user_type", u.userType);
        m.put("user_type_str", userTypeName(u.userType));
        m.put("looking_user_type", u.lookingUserType);
        m.put("looking_user_type_str", userTypeName(u.lookingUserType));
        m.put("birth_date", u.birthDate);
        m.put("age", String.valueOf(u.age()));
        m.put("age_min", String.valueOf(u.ageMin));
        m.put("age_max", String.valueOf(u.ageMax));
        m.put("id_country", u.idCountry);
        m.put("id_region", String.valueOf(u.idRegion));
        m.put("id_city", String.valueOf(u.idCity));
        Country c = country(u.idCountry);
        Region r = region(u.idRegion);
        City city = city(u.idCity);
        m.put("country", c == null ? "" : c.name);
        m.put("region", r == null ? "" : r.name);
        m.put("city", city == null ? "" : city.name);
        m.put("location", location(u));
        m.put("lat", u.lat);
        m.put("lon", u.lon);
        m.put("online-status-code", u.online ? "online" : "offline");
        m.put("online-status-name", u.online ? "Online" : "Offline");
        m.put("activity", u.activity ? "1" : "0");
        m.put("is_highlight_in_search", u.highlightInSearch ? "1" : "0");
        m.put("date_created", u.dateCreated);
        m.put("user_logo", u.logo.isEmpty() ? "" : u.logo + ".png");
        m.put("user_logo_moderation", u.logoModeration.isEmpty() ? "" : u.logoModeration + ".png");
        Map<String, Object> media = new LinkedHashMap<>();
        if (!u.logo.isEmpty()) {
            media.put("user_logo", Reply.map("file_url", imageUrl(u.logo, "grand"), "thumbs", thumbs(u.logo)));
        } else if (!u.logoModeration.isEmpty()) {
            media.put("user_logo_moderation", Reply.map("file_url", imageUrl(u.logoModeration, "grand"), "thumbs", thumbs(u.logoModeration)));
        } else {
            media.put("user_logo", Reply.map("file_url", imageUrl("default", "grand"), "thumbs", thumbs("default")));
        }
        m.put("media", media);
        return m;
    }

    // ---- indicators ----

    /**
     * Lets an area compute an indicator the app polls (new_messages, new_friends, new_kisses,
     * new_gifts, new_guests, new_files, new_chats): supplier maps a member id to the count.
     */
    public synchronized void indicator(String name, IntUnaryOperator supplier) {
        indicators.put(name, supplier);
    }

    /** The indicator's count for a member: the area's supplier if one is set, else setCount's. */
    public synchronized int indicatorValue(String name, int userId) {
        IntUnaryOperator supplier = indicators.get(name);
        if (supplier != null) {
            return supplier.applyAsInt(userId);
        }
        Map<Integer, Integer> byUser = counts.get(name);
        Integer n = byUser == null ? null : byUser.get(userId);
        return n == null ? 0 : n;
    }

    /** A plain count for an indicator no area computes (used when no supplier is set). */
    public synchronized void setCount(String name, int userId, int count) {
        Map<Integer, Integer> byUser = counts.get(name);
        if (byUser == null) {
            byUser = new HashMap<>();
            counts.put(name, byUser);
        }
        byUser.put(userId, count);
    }
}
