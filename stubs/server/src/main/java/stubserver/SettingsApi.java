package stubserver;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the settings area: the language switch, the push registration id and
 * signing in with a social account (users_connections). The social connections (service gid and
 * the account's id there, to a member) are seeded from seed-settings.json.
 */
class SettingsApi {

    /** The services a member can connect, as the app names them. */
    static final List<String> SERVICES = Arrays.asList("facebook", "google", "vkontakte");

    /** A member's account at a sign-in service. */
    static class Connection {
        String serviceGid;
        String serviceUserId;
        int userId;
        String accessToken = "";
        String accessTokenSecret = "";
        String dateEnd = "";
    }

    static List<Connection> connections;

    static void register(StubServer s) {
        connections = new ArrayList<>();
        List<Connection> seeded = Store.SEED_GSON.fromJson(Store.seed("settings").get("connections"),
                new TypeToken<List<Connection>>() {}.getType());
        if (seeded != null) {
            connections.addAll(seeded);
        }
        s.route("mobile/change_lang", SettingsApi::changeLang);
        s.route("mobile/setFcmRegistrationToken", SettingsApi::setFcmToken);
        s.route("users_connections/oauth_login", SettingsApi::oauthLogin);
        s.route("users_connections/oauth_register", SettingsApi::oauthRegister);
    }

    /** The session (and the member) switches to that language; the reply is init's, in it. */
    static Object changeLang(Request r) {
        int langId = r.integer("lang_id", 0);
        boolean known = false;
        for (Map<String, String> l : r.store().languages()) {
            known |= String.valueOf(langId).equals(l.get("id"));
        }
        if (!known) {
            return Reply.errors("Unknown language");
        }
        if (r.user != null) {
            r.user.extra.put("lang_id", langId);
        }
        return Reply.data(CoreApi.initData(r, langId));
    }

    /** Keeps the member's push registration id. */
    static Object setFcmToken(Request r) {
        String id = r.str("registration_id", "").trim();
        if (r.user == null) {
            return Reply.errors("Please log in");
        }
        if (id.isEmpty()) {
            return Reply.errors("No registration id");
        }
        r.user.extra.put("fcm_registration_token", id);
        return Reply.data(Reply.map("registration_id", id));
    }

    static synchronized Connection connection(String serviceGid, String serviceUserId) {
        for (Connection c : connections) {
            if (c.serviceGid.equals(serviceGid) && c.serviceUserId.equals(serviceUserId)) {
                return c;
            }
        }
        return null;
    }

    /** A token of the member connected to that service account; connection_not_found otherwise. */
    static Object oauthLogin(Request r) {
        String gid = r.str("service_gid", "");
        String serviceUserId = r.str("service_user_id", "").trim();
        if (!SERVICES.contains(gid)) {
            return Reply.errors("Unknown service");
        }
        if (serviceUserId.isEmpty()) {
            return Reply.errors("No service user id");
        }
        Connection c = connection(gid, serviceUserId);
        Store.User u = c == null ? null : r.store().user(c.userId);
        if (u == null) {
            return Reply.errors("connection_not_found");
        }
        u.online = true;
        return Reply.data(Reply.map("token", r.store().newToken(u)));
    }

    /** Creates the member and its connection to the service account, and logs it in. */
    @SuppressWarnings("unchecked")
    static Object oauthRegister(Request r) {
        Store st = r.store();
        String gid = r.str("service_gid", "");
        String serviceUserId = r.str("service_user_id", "").trim();
        String nickname = r.str("nickname", "").trim();
        String email = r.str("service_user_email", "").trim();
        String userType = r.str("user_type", "");
        String birthDate = r.str("birth_date", "");
        if (!SERVICES.contains(gid)) {
            return Reply.errors("Unknown service");
        }
        if (serviceUserId.isEmpty()) {
            return Reply.errors("No service user id");
        }
        if (connection(gid, serviceUserId) != null) {
            return Reply.errors("This account is already connected");
        }
        List<String> errors = new ArrayList<>();
        if (nickname.isEmpty()) {
            errors.add("Nickname is required");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("Invalid email");
        } else if (st.userByEmail(email) != null) {
            errors.add("This email is already registered");
        }
        Object types = st.properties().get("userTypes");
        Object options = types instanceof Map ? ((Map<String, Object>) types).get("option") : null;
        if (!(options instanceof Map) || !((Map<String, Object>) options).containsKey(userType)) {
            errors.add("Invalid user type");
        }
        Store.User u = new Store.User();
        u.birthDate = birthDate;
        int age = u.age();
        Map<String, Object> ages = (Map<String, Object>) st.properties().get("age");
        int min = Request.toInt(String.valueOf(ages.get("min")), 18);
        int max = Request.toInt(String.valueOf(ages.get("max")), 80);
        if (!validDate(birthDate) || age < min || age > max) {
            errors.add("Invalid birth date");
        }
        String country = r.str("country_code", "");
        if (!country.isEmpty() && st.country(country) == null) {
            errors.add("Invalid country");
        }
        if (!errors.isEmpty()) {
            return Reply.errors(errors.toArray(new String[0]));
        }
        u.nickname = nickname;
        u.email = email;
        u.fname = r.str("service_user_fname", "");
        u.sname = r.str("service_user_sname", "");
        u.userType = userType;
        u.password = r.str("password", "");
        u.idCountry = country;
        u.idRegion = r.integer("region_id", 0);
        u.idCity = r.integer("city_id", 0);
        u.confirmed = true;
        u.online = true;
        st.addUser(u);
        Connection c = new Connection();
        c.serviceGid = gid;
        c.serviceUserId = serviceUserId;
        c.userId = u.id;
        c.accessToken = r.str("access_token", "");
        c.accessTokenSecret = r.str("access_token_secret", "");
        c.dateEnd = r.str("date_end", "");
        synchronized (SettingsApi.class) {
            connections.add(c);
        }
        Map<String, Object> reply = Reply.data(Reply.map("token", st.newToken(u)));
        reply.put("messages", new ArrayList<>(Arrays.asList("You are registered")));
        return reply;
    }

    private static boolean validDate(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try {
            f.parse(date);
            return date.length() == 10;
        } catch (ParseException e) {
            return false;
        }
    }
}
