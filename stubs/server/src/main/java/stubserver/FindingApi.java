package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Endpoints of the finding area: search and results, nearest members, guests, likes.
 * Seeded from seed-finding.json: "views" (who viewed whose profile) and "likes" (who liked whom),
 * each [{from, to, date}], dates as yyyy-MM-dd HH:mm:ss.
 */
class FindingApi {

    static final int NEAREST_PER_PAGE = 10;
    static final int GUESTS_PER_PAGE = 8;
    static final int MATCHES_PER_PAGE = 10;
    static final int SEARCH_PER_PAGE = 12;
    static final double EARTH_RADIUS_M = 6371000;

    /** A view or a like: member from did it to member to, at date. */
    static class Mark {
        int from;
        int to;
        String date;

        Mark(int from, int to, String date) {
            this.from = from;
            this.to = to;
            this.date = date;
        }
    }

    private static List<Mark> views;
    private static List<Mark> likes;
    /** When each member last opened their guests: views after it count as new guests. */
    private static Map<Integer, String> guestsSeen;

    static void register(StubServer s) {
        JsonObject seed = Store.seed("finding");
        // Added to by users/view while the indicators and My guests read it, on other threads.
        views = new CopyOnWriteArrayList<>(marks(seed, "views"));
        likes = marks(seed, "likes");
        guestsSeen = new HashMap<>();
        final Store st = s.store();
        st.indicator("new_guests", id -> newGuests(st, id));
        s.route("users/search", FindingApi::search);
        s.route("nearest_users/searchNearestUsers", FindingApi::nearest);
        s.route("users/my_guests", FindingApi::myGuests);
        s.route("like_me/play", FindingApi::play);
        s.route("like_me/like", FindingApi::like);
        s.route("like_me/matches", FindingApi::matches);
    }

    private static List<Mark> marks(JsonObject seed, String name) {
        List<Mark> list = seed.has(name)
                ? Store.SEED_GSON.<List<Mark>>fromJson(seed.get(name), new TypeToken<List<Mark>>() {}.getType()) : null;
        return list == null ? new ArrayList<Mark>() : new ArrayList<>(list);
    }

    /**
     * Records that a member viewed another's profile, for users/my_guests; users/view
     * calls it. A member viewing their own profile, or a guest (id 0), is no guest.
     */
    static void recordView(int viewerId, int viewedId) {
        if (viewerId > 0 && viewerId != viewedId) {
            views.add(new Mark(viewerId, viewedId, now()));
        }
    }

    /** The members who viewed the member's profile since they last opened their guests. */
    static int newGuests(Store st, int userId) {
        Set<Integer> viewers = new HashSet<>();
        String seen = guestsSeen.get(userId);
        for (Mark m : views) {
            Store.User viewer = st.user(m.from);
            if (m.to == userId && viewer != null && viewer.confirmed && (seen == null || m.date.compareTo(seen) > 0)) {
                viewers.add(m.from);
            }
        }
        return viewers.size();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Members others may find: confirmed, shown in search, and not the one asking. */
    private static List<Store.User> listed(Request r) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : r.store().users()) {
            if (u.confirmed && u.activity && (r.user == null || u.id != r.user.id)) {
                list.add(u);
            }
        }
        return list;
    }

    /** Page (1-based) of a list; an empty list past the end. */
    private static <T> List<T> page(List<T> list, int page, int perPage) {
        int from = Math.max(0, (page - 1) * Math.max(1, perPage));
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + perPage)));
    }

    private static List<Object> publicData(Store st, List<Store.User> list) {
        List<Object> out = new ArrayList<>();
        for (Store.User u : list) {
            out.add(st.publicData(u));
        }
        return out;
    }

    /**
     * users/search {user_type ("" for all), age_min, age_max, id_country, id_region, id_city,
     * online_status=1, page, items_on_page}: highlighted members first, then the newest.
     */
    static Object search(Request r) {
        String type = r.str("user_type", "");
        int ageMin = r.integer("age_min", 0);
        int ageMax = r.integer("age_max", Integer.MAX_VALUE);
        String country = r.str("id_country", "");
        int region = r.integer("id_region", 0);
        int city = r.integer("id_city", 0);
        boolean online = r.bool("online_status");
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : listed(r)) {
            if ((type.isEmpty() || type.equals(u.userType))
                    && u.age() >= ageMin && u.age() <= ageMax
                    && (country.isEmpty() || country.equalsIgnoreCase(u.idCountry))
                    && (region <= 0 || region == u.idRegion)
                    && (city <= 0 || city == u.idCity)
                    && (!online || u.online)) {
                found.add(u);
            }
        }
        Collections.sort(found, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                if (a.highlightInSearch != b.highlightInSearch) {
                    return a.highlightInSearch ? -1 : 1;
                }
                return b.dateCreated.compareTo(a.dateCreated);
            }
        });
        int page = r.integer("page", 1);
        List<Store.User> shown = page(found, page, r.integer("items_on_page", SEARCH_PER_PAGE));
        return Reply.data(Reply.map(
                "page_data", Reply.map("total_rows", String.valueOf(found.size()), "page", String.valueOf(page)),
                "users", publicData(r.store(), shown)));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * nearest_users/searchNearestUsers/<order>/<direction>/<page>[/true] {circle_center_lat,
     * circle_center_lon, circle_radius (metres)}: the members within the circle, ordered by
     * date_created (ASC or DESC), a page of them, or all of them with /true (the map).
     */
    static Object nearest(Request r) {
        final boolean ascending = "ASC".equalsIgnoreCase(r.seg(1));
        int page = r.segInt(2, 1);
        boolean all = "true".equals(r.seg(3));
        double lat = r.number("circle_center_lat", Double.NaN);
        double lon = r.number("circle_center_lon", Double.NaN);
        double radius = r.number("circle_radius", 0);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return Reply.errors("No centre given");
        }
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : listed(r)) {
            if (distance(lat, lon, u.lat, u.lon) <= radius) {
                found.add(u);
            }
        }
        Collections.sort(found, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                return ascending ? a.dateCreated.compareTo(b.dateCreated) : b.dateCreated.compareTo(a.dateCreated);
            }
        });
        Store st = r.store();
        List<Object> users = new ArrayList<>();
        for (Store.User u : all ? found : page(found, page, NEAREST_PER_PAGE)) {
            users.add(Reply.map("gid", String.valueOf(u.id), "lat", u.lat, "lon", u.lon, "info", u.outputName(),
                    "logo", st.imageUrl(u.logo.isEmpty() ? "default" : u.logo, "big"), "location", st.location(u)));
        }
        return Reply.data(Reply.map("count", String.valueOf(found.size()), "users", users));
    }

    /**
     * users/my_guests {page}: the members who viewed the member's profile, each once with the
     * latest view, newest first; view_dates holds the dates of the page's members by id.
     */
    static Object myGuests(Request r) {
        if (r.user == null) {
            return Reply.errors("Sign in to see your guests");
        }
        Store st = r.store();
        guestsSeen.put(r.user.id, now());
        final Map<Integer, String> latest = new LinkedHashMap<>();
        for (Mark m : views) {
            Store.User viewer = st.user(m.from);
            if (m.to == r.user.id && viewer != null && viewer.confirmed
                    && (!latest.containsKey(m.from) || latest.get(m.from).compareTo(m.date) < 0)) {
                latest.put(m.from, m.date);
            }
        }
        List<Integer> ids = new ArrayList<>(latest.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return latest.get(b).compareTo(latest.get(a));
            }
        });
        int page = r.integer("page", 1);
        List<Store.User> guests = new ArrayList<>();
        Map<String, Object> dates = new LinkedHashMap<>();
        for (int id : page(ids, page, GUESTS_PER_PAGE)) {
            guests.add(st.user(id));
            dates.put(String.valueOf(id), latest.get(id));
        }
        return Reply.data(Reply.map(
                "page_data", Reply.map("total_rows", String.valueOf(ids.size()), "page", String.valueOf(page)),
                "view_dates", dates,
                "users", publicData(st, guests)));
    }

    private static Mark like(int from, int to) {
        for (Mark m : likes) {
            if (m.from == from && m.to == to) {
                return m;
            }
        }
        return null;
    }

    /**
     * like_me/play/<type> {reload}: members to like, those of the type the member looks for and
     * in the member's age range whom the member has not liked yet.
     */
    static Object play(Request r) {
        if (r.user == null) {
            return Reply.errors("Sign in to play");
        }
        Store.User me = r.user;
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : listed(r)) {
            if ((me.lookingUserType.isEmpty() || me.lookingUserType.equals(u.userType))
                    && u.age() >= me.ageMin && u.age() <= me.ageMax && like(me.id, u.id) == null) {
                found.add(u);
            }
        }
        return Reply.map("users", publicData(r.store(), found));
    }

    /** like_me/like {type, action=like, profile_id}: match is true when the other liked back. */
    static Object like(Request r) {
        if (r.user == null) {
            return Reply.errors("Sign in to like");
        }
        int id = r.integer("profile_id", 0);
        if (r.store().user(id) == null || id == r.user.id) {
            return Reply.errors("No such member");
        }
        if (like(r.user.id, id) == null) {
            likes.add(new Mark(r.user.id, id, now()));
        }
        return Reply.map("match", like(id, r.user.id) != null);
    }

    /** like_me/matches {page}: the members liked by and liking the member, the latest first. */
    static Object matches(Request r) {
        if (r.user == null) {
            return Reply.errors("Sign in to see your matches");
        }
        Store st = r.store();
        final Map<Store.User, String> since = new LinkedHashMap<>();
        for (Mark mine : likes) {
            Mark back = mine.from == r.user.id ? like(mine.to, mine.from) : null;
            Store.User other = st.user(mine.to);
            if (back != null && other != null) {
                since.put(other, mine.date.compareTo(back.date) > 0 ? mine.date : back.date);
            }
        }
        List<Store.User> list = new ArrayList<>(since.keySet());
        Collections.sort(list, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                return since.get(b).compareTo(since.get(a));
            }
        });
        return Reply.map("count", list.size(), "users", publicData(st, page(list, r.integer("page", 1), MATCHES_PER_PAGE)));
    }
}
