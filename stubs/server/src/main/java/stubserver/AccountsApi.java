package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Endpoints of the accounts area: sign up, confirm, log in, log out, email and password, and the
 * countries, regions and cities the location selector lists. Seeded from seed-accounts.json:
 * "confirmation" (whether a new member must confirm a code sent by email), "cities_per_page" and
 * "registration_fields" (the step-2 fields, grouped as users/registration_form_fields sends them).
 */
public class AccountsApi {

    static final int PASSWORD_MIN_LENGTH = 5;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /**
     * Whether a new member must confirm the code sent by email before logging in (a test may turn
     * it on; a reset restores the seed's value).
     */
    public static boolean confirmation;
    static int citiesPerPage;
    /** The step-2 field groups: field name -> field as FieldFabric reads it. */
    static List<Map<String, Map<String, Object>>> registrationFields;

    static void register(StubServer s) {
        JsonObject seed = Store.seed("accounts");
        confirmation = seed.has("confirmation") && seed.get("confirmation").getAsBoolean();
        citiesPerPage = seed.has("cities_per_page") ? seed.get("cities_per_page").getAsInt() : 20;
        registrationFields = seed.has("registration_fields")
                ? Store.SEED_GSON.<List<Map<String, Map<String, Object>>>>fromJson(seed.get("registration_fields"),
                        new TypeToken<List<Map<String, Map<String, Object>>>>() {}.getType())
                : new ArrayList<Map<String, Map<String, Object>>>();

        s.route("users/registration_form_fields", AccountsApi::formFields);
        s.route("users/registration", AccountsApi::registration);
        s.route("users/confirm", AccountsApi::confirm);
        s.route("users/logout", AccountsApi::logout);
        s.route("mobile/deleteFcmRegistrationToken", AccountsApi::deleteFcmToken);
        s.route("users/settings", AccountsApi::settings);
        s.route("countries/get_countries", AccountsApi::countries);
        s.route("countries/get_regions", AccountsApi::regions);
        s.route("countries/get_cities", AccountsApi::cities);
    }

    /** The step-2 fields, empty, at the top level under form_fields_data. */
    static Object formFields(Request r) {
        return Reply.map("form_fields_data", registrationFields);
    }

    /**
     * A new member from step 1 and the step-2 fields. With confirmation on, the member stays
     * unconfirmed and data.confirm_code is the code "emailed" (the stub has no mail, so it answers
     * the code too); otherwise it is empty and the app logs in with get_token.
     */
    static Object registration(Request r) {
        Store st = r.store();
        String nickname = r.str("nickname", "").trim();
        String email = r.str("email", "").trim();
        String password = r.str("password", "");
        List<String> errors = new ArrayList<>();
        if (nickname.isEmpty()) {
            errors.add("Please enter a nickname");
        }
        errors.addAll(emailErrors(st, email, null));
        errors.addAll(passwordErrors(password, r.str("repassword", "")));
        String birthDate = r.str("birth_date", "");
        int age = age(birthDate);
        if (age < 0) {
            errors.add("Please enter a valid birth date");
        } else if (age < ageLimit(st, "min", 18) || age > ageLimit(st, "max", 80)) {
            errors.add("Your age must be between " + ageLimit(st, "min", 18) + " and " + ageLimit(st, "max", 80));
        }
        String userType = r.str("user_type", "");
        if (st.userTypeName(userType).equals(userType)) {
            errors.add("Please choose who you are");
        }
        if (!errors.isEmpty()) {
            return Reply.errors(errors.toArray(new String[0]));
        }

        Store.User u = new Store.User();
        u.nickname = nickname;
        u.email = email;
        u.password = password;
        u.userType = userType;
        u.lookingUserType = r.str("looking_user_type", "");
        u.birthDate = birthDate;
        u.ageMin = r.integer("age_min", u.ageMin);
        u.ageMax = r.integer("age_max", u.ageMax);
        Store.Country country = st.country(r.str("id_country", ""));
        if (country != null) {
            u.idCountry = country.code;
            Store.Region region = st.region(r.integer("id_region", 0));
            if (region != null && country.regions.contains(region)) {
                u.idRegion = region.id;
                Store.City city = st.city(r.integer("id_city", 0));
                if (city != null && region.cities.contains(city)) {
                    u.idCity = city.id;
                    u.lat = city.lat;
                    u.lon = city.lon;
                }
            }
        }
        for (Map<String, Map<String, Object>> group : registrationFields) {
            for (Map<String, Object> field : group.values()) {
                String name = String.valueOf(field.get("field_name"));
                if (r.has(name)) {
                    u.extra.put(name, r.str(name, ""));
                }
            }
        }
        u.confirmed = !confirmation;
        u.confirmCode = confirmation ? String.format(Locale.US, "%06d", new Random().nextInt(1000000)) : "";
        st.addUser(u);

        Map<String, Object> reply = Reply.data(Reply.map("id", String.valueOf(u.id), "confirm_code", u.confirmCode));
        reply.put("messages", new ArrayList<>(Arrays.asList(confirmation
                ? "We have sent a confirmation code to " + email : "Welcome, " + nickname + "!")));
        return reply;
    }

    /** The emailed code confirms its member, and the token sending it becomes that member's. */
    static Object confirm(Request r) {
        String code = r.str("code", "").trim();
        for (Store.User u : r.store().users()) {
            if (!u.confirmed && !code.isEmpty() && code.equals(u.confirmCode)) {
                u.confirmed = true;
                u.confirmCode = "";
                u.online = true;
                r.session.userId = u.id;
                return Reply.messages("Your account is confirmed");
            }
        }
        return Reply.errors("Wrong confirmation code");
    }

    /** Ends the member's session: the token becomes a guest's. */
    static Object logout(Request r) {
        if (r.user != null) {
            r.user.online = false;
        }
        r.session.userId = 0;
        return Reply.messages("You have logged out");
    }

    /** Forgets the push registration kept for a member. */
    static Object deleteFcmToken(Request r) {
        Store.User u = r.store().user(r.integer("user_id", 0));
        if (u == null) {
            return Reply.errors("No such user");
        }
        u.extra.remove("fcm_registration_token");
        return Reply.data(Reply.map());
    }

    /** The member's email (contact_save) or password (password_save). */
    static Object settings(Request r) {
        Store.User u = r.user;
        if (u == null) {
            return Reply.errors("Please log in");
        }
        if (r.bool("contact_save")) {
            String email = r.str("email", "").trim();
            List<String> errors = emailErrors(r.store(), email, u);
            if (!errors.isEmpty()) {
                return Reply.errors(errors.toArray(new String[0]));
            }
            u.email = email;
            return Reply.messages("Your email has been changed");
        }
        if (r.bool("password_save")) {
            List<String> errors = passwordErrors(r.str("password", ""), r.str("repassword", ""));
            if (!errors.isEmpty()) {
                return Reply.errors(errors.toArray(new String[0]));
            }
            u.password = r.str("password", "");
            return Reply.messages("Your password has been changed");
        }
        return Reply.errors("Nothing to save");
    }

    static Object countries(Request r) {
        List<Object> items = new ArrayList<>();
        for (Store.Country c : r.store().countries()) {
            items.add(Reply.map("code", c.code, "name", c.name));
        }
        return Reply.data(Reply.map("countries", Reply.map("count", items.size(), "items", items)));
    }

    static Object regions(Request r) {
        List<Object> items = new ArrayList<>();
        Store.Country c = r.store().country(r.str("country_code", ""));
        if (c != null) {
            for (Store.Region region : c.regions) {
                items.add(Reply.map("id", String.valueOf(region.id), "name", region.name, "country_code", c.code));
            }
        }
        return Reply.data(Reply.map("regions", Reply.map("count", items.size(), "items", items)));
    }

    /** One page (from 1) of a region's cities; count is the region's total. */
    static Object cities(Request r) {
        Store st = r.store();
        Store.Region region = st.region(r.integer("region_id", 0));
        List<Store.City> all = region == null ? new ArrayList<Store.City>() : region.cities;
        int page = Math.max(1, r.integer("page", 1));
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * citiesPerPage; i < Math.min(all.size(), page * citiesPerPage); i++) {
            Store.City city = all.get(i);
            items.add(Reply.map("id", String.valueOf(city.id), "name", city.name,
                    "id_region", String.valueOf(region.id), "latitude", city.lat, "longitude", city.lon));
        }
        return Reply.data(Reply.map("count", all.size(), "cities", Reply.map("items", items)));
    }

    // ---- rules ----

    /** A valid email no other member has. */
    static List<String> emailErrors(Store st, String email, Store.User self) {
        List<String> errors = new ArrayList<>();
        Store.User owner = st.userByEmail(email);
        if (!EMAIL.matcher(email).matches()) {
            errors.add("Please enter a valid email address");
        } else if (owner != null && owner != self) {
            errors.add("This email is already in use");
        }
        return errors;
    }

    static List<String> passwordErrors(String password, String repassword) {
        List<String> errors = new ArrayList<>();
        if (password.length() < PASSWORD_MIN_LENGTH) {
            errors.add("The password must be at least " + PASSWORD_MIN_LENGTH + " characters long");
        } else if (!password.equals(repassword)) {
            errors.add("The passwords do not match");
        }
        return errors;
    }

    /** Full years since a yyyy-MM-dd date, -1 when it is not one. */
    static int age(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            Date birth = format.parse(date);
            if (!format.format(birth).equals(date)) {
                return -1;
            }
            Store.User probe = new Store.User();
            probe.birthDate = date;
            return probe.age();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** The site's age bound (properties age.min / age.max, as mobile/init sends them). */
    static int ageLimit(Store st, String key, int def) {
        Object age = st.properties().get("age");
        if (age instanceof Map) {
            return Request.toInt(String.valueOf(((Map<?, ?>) age).get(key)), def);
        }
        return def;
    }
}
