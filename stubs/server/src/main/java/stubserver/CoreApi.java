package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the app's start: tokens, mobile/init, the background polling of
 * start/backend, the new and featured members, and the photos.
 */
class CoreApi {

    /** How many members users/new_registered lists. */
    static final int NEW_REGISTERED_COUNT = 12;

    static void register(final StubServer s) {
        s.open("get_token", CoreApi::getToken);
        s.route("mobile/init", CoreApi::init);
        s.route("start/backend", r -> backend(s, r));
        s.backend("indicators", CoreApi::indicators);
        s.backend("user", CoreApi::account);
        s.route("users/new_registered", CoreApi::newRegistered);
        s.route("users/featured", CoreApi::featured);
        s.open("img", CoreApi::image);
    }

    /**
     * No credentials: a guest token. A right email and password: a token of that member. A wrong
     * one: an error; an unconfirmed member: an error with need_confirm.
     */
    static Object getToken(Request r) {
        Store st = r.store();
        String email = r.str("email", "");
        String password = r.str("password", "");
        if (email.isEmpty() && password.isEmpty()) {
            return Reply.data(Reply.map("token", st.newToken(null)));
        }
        Store.User u = st.userByEmail(email);
        if (u == null || !u.password.equals(password)) {
            return Reply.errors("Wrong email or password");
        }
        if (!u.confirmed) {
            Map<String, Object> reply = Reply.errors("Please confirm your email address first");
            reply.put("need_confirm", 1);
            return reply;
        }
        u.online = true;
        return Reply.data(Reply.map("token", st.newToken(u)));
    }

    /** mobile/init and mobile/init/<language id>. */
    static Object init(Request r) {
        int langId = r.segInt(0, r.session.langId);
        return Reply.data(initData(r, langId));
    }

    /**
     * What mobile/init answers under data, in a language (0 or an unknown id: the default one),
     * which becomes the session's language: l, language, languages, properties, modules and the
     * token's userData (false for a guest, which clears what the app kept).
     */
    static Map<String, Object> initData(Request r, int langId) {
        Store st = r.store();
        Map<String, String> language = st.language(langId);
        r.session.langId = Integer.parseInt(language.get("id"));
        Map<String, Object> languages = new LinkedHashMap<>();
        for (Map<String, String> l : st.languages()) {
            languages.put(l.get("id"), new LinkedHashMap<>(l));
        }
        Map<String, Object> modules = new LinkedHashMap<>();
        for (String module : st.modules()) {
            modules.put(module, Reply.map("module_gid", module));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("l", st.pages(language.get("code")));
        data.put("language", new LinkedHashMap<>(language));
        data.put("languages", languages);
        data.put("properties", st.properties());
        data.put("modules", modules);
        data.put("userData", r.user == null ? (Object) false : st.userData(r.user));
        return data;
    }

    /** start/backend: each named request in data answered under its name. */
    @SuppressWarnings("unchecked")
    static Object backend(StubServer s, Request r) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : r.map("data").entrySet()) {
            StubServer.Backend b = s.backendFor(e.getKey());
            if (b != null) {
                Map<String, Object> params = e.getValue() instanceof Map
                        ? (Map<String, Object>) e.getValue() : new LinkedHashMap<String, Object>();
                out.put(e.getKey(), b.handle(r, params));
            }
        }
        return Reply.data(out);
    }

    /** The counts asked for: new_messages is answered as newMessages, and so on. */
    static Object indicators(Request r, Map<String, Object> params) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String name : Request.asStrings(params.get("indicators"))) {
            out.put(camel(name), r.user == null ? 0 : r.store().indicatorValue(name, r.user.id));
        }
        return out;
    }

    /** get_account: the member's balance (nothing for a guest). */
    static Object account(Request r, Map<String, Object> params) {
        if (r.user == null) {
            return new LinkedHashMap<String, Object>();
        }
        return Reply.map("getAccount", Reply.map("account", r.user.account));
    }

    /** The newest confirmed members with a photo. */
    static Object newRegistered(Request r) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : r.store().users()) {
            if (u.confirmed && !u.logo.isEmpty()) {
                list.add(u);
            }
        }
        Collections.sort(list, (a, b) -> b.dateCreated.compareTo(a.dateCreated));
        return users(r.store(), list.subList(0, Math.min(NEW_REGISTERED_COUNT, list.size())));
    }

    /** The confirmed members marked featured. */
    static Object featured(Request r) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : r.store().users()) {
            if (u.confirmed && u.featured) {
                list.add(u);
            }
        }
        return users(r.store(), list);
    }

    private static Map<String, Object> users(Store st, List<Store.User> list) {
        List<Object> users = new ArrayList<>();
        for (Store.User u : list) {
            users.add(st.publicData(u));
        }
        return Reply.map("users", users);
    }

    /** GET img/<image>/<size>.png (or img/<image>.png, the big size). */
    static Object image(Request r) {
        String name = r.seg(0);
        String size = r.path.size() > 1 ? r.seg(1) : "big";
        if (name == null) {
            return Reply.status(404, Reply.errors("No image"));
        }
        if (name.endsWith(".png")) {
            name = name.substring(0, name.length() - 4);
        }
        if (size.endsWith(".png")) {
            size = size.substring(0, size.length() - 4);
        }
        Object[] image = r.store().image(name, size);
        if (image == null) {
            return Reply.status(404, Reply.errors("No image " + name));
        }
        return Reply.bytes((String) image[1], (byte[]) image[0]);
    }

    /** new_messages -> newMessages */
    static String camel(String name) {
        StringBuilder sb = new StringBuilder();
        boolean up = false;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                up = true;
            } else {
                sb.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return sb.toString();
    }
}
