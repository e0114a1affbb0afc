package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Endpoints of the profiles area: a member's profile and its sections, saving my
 * profile and avatar, editing the avatar, activation in search, the photo gallery with likes,
 * and spam reports. Profile field values are kept per member in User.extra under "profile";
 * gallery photos, likes and reports here. Seeded from seed-profiles.json.
 */
class ProfilesApi {

    /** A photo of a member's gallery. */
    static class Photo {
        int id;
        int userId;
        String image;
        String fname = "";
        String description = "";
        int permissions = 4;
        String dateAdd;
        Set<Integer> likes = new LinkedHashSet<>();
    }

    /** Section definitions: {id, gid, name, fields: [{gid, field_name, field_type, name, options}]}. */
    static List<Map<String, Object>> sections;
    static List<Photo> photos;
    static int nextPhotoId;
    /** Reason id to its name. */
    static Map<String, String> reasons;
    /** "type_gid/object_id" to the members who reported it. */
    static Map<String, Set<Integer>> reports;
    static boolean activateAvailable;

    static void register(StubServer s) {
        load(s.store());
        s.route("users/view", ProfilesApi::view);
        s.route("users/profile", ProfilesApi::profile);
        s.route("users/save", ProfilesApi::save);
        s.route("users/load_avatar", ProfilesApi::loadAvatar);
        s.route("users/photoRotate", ProfilesApi::rotateAvatar);
        s.route("users/recropAvatar", ProfilesApi::recropAvatar);
        s.route("users/checkAvailableUserActivation", ProfilesApi::checkActivation);
        s.route("users/available_user_activate_in_search", ProfilesApi::activationAvailable);
        s.route("users/isActiveService", ProfilesApi::activate);
        s.route("media/get_list", ProfilesApi::gallery);
        s.route("media/save_image", ProfilesApi::savePhoto);
        s.route("media/getPhoto", ProfilesApi::getPhoto);
        s.route("media/rotate", ProfilesApi::rotatePhoto);
        s.route("media/recrop", ProfilesApi::recropPhoto);
        s.route("media/delete_media", ProfilesApi::deletePhoto);
        s.route("likes/like", ProfilesApi::like);
        s.route("spam/get_reasons", ProfilesApi::spamReasons);
        s.route("spam/mark_as_spam", ProfilesApi::markAsSpam);
    }

    @SuppressWarnings("unchecked")
    private static void load(Store st) {
        JsonObject seed = Store.seed("profiles");
        Gson gson = new Gson();
        sections = seed.has("sections")
                ? (List<Map<String, Object>>) gson.fromJson(seed.get("sections"), new TypeToken<List<Map<String, Object>>>() {}.getType())
                : new ArrayList<Map<String, Object>>();
        reasons = seed.has("spam_reasons")
                ? (Map<String, String>) gson.fromJson(seed.get("spam_reasons"), new TypeToken<LinkedHashMap<String, String>>() {}.getType())
                : new LinkedHashMap<String, String>();
        activateAvailable = !seed.has("activate_in_search_available") || seed.get("activate_in_search_available").getAsBoolean();
        reports = new LinkedHashMap<>();
        photos = new ArrayList<>();
        nextPhotoId = 1;

        if (seed.has("values")) {
            Map<String, Map<String, Object>> values = gson.fromJson(seed.get("values"), new TypeToken<LinkedHashMap<String, LinkedHashMap<String, Object>>>() {}.getType());
            for (Map.Entry<String, Map<String, Object>> e : values.entrySet()) {
                Store.User u = st.user(Integer.parseInt(e.getKey()));
                if (u != null) {
                    profile(u).putAll(e.getValue());
                }
            }
        }
        if (seed.has("gallery")) {
            Map<String, List<Map<String, Object>>> gallery = gson.fromJson(seed.get("gallery"), new TypeToken<LinkedHashMap<String, List<Map<String, Object>>>>() {}.getType());
            for (Map.Entry<String, List<Map<String, Object>>> e : gallery.entrySet()) {
                for (Map<String, Object> item : e.getValue()) {
                    Photo p = new Photo();
                    p.id = nextPhotoId++;
                    p.userId = Integer.parseInt(e.getKey());
                    p.image = st.addImage(Integer.parseInt(String.valueOf(item.get("color")), 16));
                    p.fname = String.valueOf(item.get("fname"));
                    p.description = String.valueOf(item.get("description"));
                    p.dateAdd = String.valueOf(item.get("date_add"));
                    for (Object liker : (List<Object>) item.get("likes")) {
                        p.likes.add(((Number) liker).intValue());
                    }
                    photos.add(p);
                }
            }
        }
    }

    /** The member's profile field values by field name (texts, or lists of codes). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> profile(Store.User u) {
        Object values = u.extra.get("profile");
        if (!(values instanceof Map)) {
            values = new LinkedHashMap<String, Object>();
            u.extra.put("profile", values);
        }
        return (Map<String, Object>) values;
    }

    // ---- profiles ----

    /** users/view {id}: data.user and data.sections with the member's field values; the viewer becomes a guest. */
    static Object view(Request r) {
        Store st = r.store();
        Store.User u = st.user(r.integer("id", 0));
        if (u == null) {
            return Reply.errors("This member does not exist");
        }
        boolean own = r.user != null && r.user.id == u.id;
        FindingApi.recordView(r.user == null ? 0 : r.user.id, u.id);
        Map<String, Object> user = own ? st.userData(u) : st.publicData(u);
        user.put("you_in_blacklist", blacklisted(u, r.user) ? 1 : 0);
        user.put("is_blocked", blacklisted(r.user, u) ? 1 : 0);
        Map<String, Object> list = new LinkedHashMap<>();
        for (Map<String, Object> section : sections) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", section.get("id"));
            out.put("gid", section.get("gid"));
            out.put("name", section.get("name"));
            out.put("fields", fields(section, u));
            list.put(String.valueOf(section.get("gid")), out);
        }
        return Reply.data(Reply.map("user", user, "sections", list));
    }

    /**
     * Whether owner has put other on the blacklist: the list the contact area keeps in
     * User.extra under "blacklist" (ids), when it keeps one.
     */
    static boolean blacklisted(Store.User owner, Store.User other) {
        if (owner == null || other == null) {
            return false;
        }
        Object list = owner.extra.get("blacklist");
        if (list instanceof Iterable) {
            for (Object id : (Iterable<?>) list) {
                if (String.valueOf(other.id).equals(String.valueOf(id)) || (id instanceof Number && ((Number) id).intValue() == other.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** users/profile {id, section}: data.fields_data of my section. */
    static Object profile(Request r) {
        if (r.user == null) {
            return Reply.errors("Please sign in");
        }
        Map<String, Object> section = section(r.str("section", ""));
        if (section == null) {
            return Reply.errors("No such section");
        }
        return Reply.data(Reply.map("fields_data", fields(section, r.user)));
    }

    static Map<String, Object> section(String gid) {
        for (Map<String, Object> section : sections) {
            if (gid.equals(section.get("gid"))) {
                return section;
            }
        }
        return null;
    }

    /** A section's fields with the member's values, in the shapes the app's FieldFabric reads. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> fields(Map<String, Object> section, Store.User u) {
        Map<String, Object> values = profile(u);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> def : (List<Map<String, Object>>) section.get("fields")) {
            String name = String.valueOf(def.get("field_name"));
            String type = String.valueOf(def.get("field_type"));
            Map<String, String> options = def.containsKey("options") ? (Map<String, String>) def.get("options") : new LinkedHashMap<String, String>();
            Object value = values.get(name);
            Map<String, Object> field = Reply.map("gid", def.get("gid"), "field_name", name, "field_type", type, "name", def.get("name"));
            if (type.equals("select")) {
                String code = value == null ? "0" : String.valueOf(value);
                field.put("value", options.containsKey(code) ? options.get(code) : "");
                field.put("value_int", Integer.parseInt(code));
                field.put("options", Reply.map("option", options));
            } else if (type.equals("multiselect")) {
                Map<String, Object> labels = new LinkedHashMap<>();
                List<Integer> codes = new ArrayList<>();
                for (String code : Request.asStrings(value)) {
                    if (options.containsKey(code)) {
                        labels.put(code, options.get(code));
                        codes.add(Integer.parseInt(code));
                    }
                }
                field.put("value", labels);
                field.put("value_array", codes);
                field.put("options", Reply.map("option", options));
            } else if (type.equals("checkbox")) {
                field.put("value", "1".equals(String.valueOf(value)) ? 1 : 0);
            } else {
                field.put("value", value == null ? "" : String.valueOf(value));
            }
            out.put(name, field);
        }
        return out;
    }

    /**
     * users/save: section "personal" (my data, the avatar upload user_icon, user_icon_delete=1)
     * or another section's fields. Only my own profile.
     */
    @SuppressWarnings("unchecked")
    static Object save(Request r) throws IOException {
        Store.User u = r.user;
        if (u == null) {
            return Reply.errors("Please sign in");
        }
        if (r.has("id") && r.integer("id", 0) != u.id) {
            return Reply.errors("You can only edit your own profile");
        }
        String sectionGid = r.str("section", "personal");
        if (!sectionGid.equals("personal")) {
            Map<String, Object> section = section(sectionGid);
            if (section == null) {
                return Reply.errors("No such section");
            }
            Map<String, Object> values = profile(u);
            for (Map<String, Object> def : (List<Map<String, Object>>) section.get("fields")) {
                String name = String.valueOf(def.get("field_name"));
                String type = String.valueOf(def.get("field_type"));
                if (type.equals("multiselect")) {
                    values.put(name, r.strings(name));
                } else if (type.equals("checkbox")) {
                    values.put(name, r.bool(name) ? "1" : "0");
                } else {
                    values.put(name, r.str(name, type.equals("select") ? "0" : ""));
                }
            }
            return Reply.data(Reply.map("id", String.valueOf(u.id)));
        }

        String nickname = r.str("nickname", u.nickname).trim();
        int ageMin = r.integer("age_min", u.ageMin);
        int ageMax = r.integer("age_max", u.ageMax);
        if (nickname.isEmpty()) {
            return Reply.errors("Please enter a nickname");
        }
        for (Store.User other : r.store().users()) {
            if (other.id != u.id && other.nickname.equalsIgnoreCase(nickname)) {
                return Reply.errors("This nickname is already taken");
            }
        }
        if (ageMin > ageMax) {
            return Reply.errors("The partner's age range is wrong");
        }
        byte[] icon = null;
        Request.UploadedFile file = r.file("user_icon");
        if (file != null) {
            if (readImage(file.bytes) == null) {
                return Reply.errors("The photo could not be read");
            }
            icon = file.bytes;
        }

        u.nickname = nickname;
        u.fname = r.str("fname", u.fname);
        u.sname = r.str("sname", u.sname);
        u.lookingUserType = r.str("looking_user_type", u.lookingUserType);
        u.ageMin = ageMin;
        u.ageMax = ageMax;
        u.idCountry = r.str("id_country", u.idCountry);
        u.idRegion = r.integer("id_region", u.idRegion);
        u.idCity = r.integer("id_city", u.idCity);
        if (r.bool("user_icon_delete")) {
            u.logo = "";
            u.logoModeration = "";
            // Without a photo the profile is no longer shown in search.
            u.activity = false;
        } else if (icon != null) {
            u.logo = r.store().addImage(icon, "image/png");
            u.logoModeration = "";
        }
        return Reply.data(Reply.map("id", String.valueOf(u.id)));
    }

    // ---- avatar ----

    /** users/load_avatar: data.image_url of my photo. */
    static Object loadAvatar(Request r) {
        if (r.user == null || r.user.logo.isEmpty()) {
            return Reply.errors("You have no photo yet");
        }
        return Reply.data(Reply.map("image_url", r.store().imageUrl(r.user.logo, "grand")));
    }

    /** users/photoRotate/<degrees>: my photo turned counter-clockwise by the degrees. */
    static Object rotateAvatar(Request r) throws IOException {
        if (r.user == null || r.user.logo.isEmpty()) {
            return Reply.errors("You have no photo yet");
        }
        byte[] rotated = rotate(imageBytes(r.store(), r.user.logo), r.segInt(0, 0));
        if (rotated == null) {
            return Reply.errors("The photo could not be rotated");
        }
        r.user.logo = r.store().addImage(rotated, "image/png");
        return Reply.data(Reply.map("image_url", r.store().imageUrl(r.user.logo, "grand")));
    }

    /** users/recropAvatar {x1, y1, width, height}: my photo cut to that square. */
    static Object recropAvatar(Request r) throws IOException {
        if (r.user == null || r.user.logo.isEmpty()) {
            return Reply.errors("You have no photo yet");
        }
        byte[] cropped = crop(imageBytes(r.store(), r.user.logo),
                r.integer("x1", -1), r.integer("y1", -1), r.integer("width", 0), r.integer("height", 0));
        if (cropped == null) {
            return Reply.errors("The selected area is outside the photo");
        }
        r.user.logo = r.store().addImage(cropped, "image/png");
        return Reply.data(Reply.map("image_url", r.store().imageUrl(r.user.logo, "grand")));
    }

    // ---- activation in search ----

    /** What still keeps me out of search: a photo that awaits moderation. */
    static Object checkActivation(Request r) {
        List<String> fields = new ArrayList<>();
        if (r.user != null && r.user.logo.isEmpty() && !r.user.logoModeration.isEmpty()) {
            fields.add("user_logo");
        }
        return Reply.data(Reply.map("fields", fields));
    }

    static Object activationAvailable(Request r) {
        return Reply.data(Reply.map("available", activateAvailable ? 1 : 0, "content_buy_block", "false"));
    }

    /** users/isActiveService {gid=user_activate_in_search}: shows me in search. */
    static Object activate(Request r) {
        if (r.user == null) {
            return Reply.errors("Please sign in");
        }
        if (!"user_activate_in_search".equals(r.str("gid"))) {
            return Reply.errors("Unknown service");
        }
        if (!activateAvailable) {
            return Reply.errors("Please buy this service first");
        }
        r.user.activity = true;
        return Reply.data(Reply.map("status", 1));
    }

    // ---- gallery ----

    /** media/get_list {user_id}: the member's photos, newest first. */
    static Object gallery(Request r) {
        int userId = r.integer("user_id", 0);
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos) {
            if (p.userId == userId) {
                list.add(p);
            }
        }
        list.sort((a, b) -> b.dateAdd.compareTo(a.dateAdd));
        List<Object> media = new ArrayList<>();
        for (Photo p : list) {
            media.add(photoData(r, p));
        }
        return Reply.data(Reply.map("media_count", String.valueOf(list.size()), "media", media));
    }

    /** A photo as the app's Media.load reads it. */
    static Map<String, Object> photoData(Request r, Photo p) {
        Store st = r.store();
        Map<String, Object> thumbs = st.thumbs(p.image);
        thumbs.put("hgreat", st.imageUrl(p.image, "great"));
        thumbs.put("vgreat", st.imageUrl(p.image, "great"));
        Set<Integer> reporters = reports.get("media_object/" + p.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(p.id));
        m.put("upload_gid", "gallery_image");
        m.put("fname", p.fname);
        m.put("description", p.description);
        m.put("permissions", String.valueOf(p.permissions));
        m.put("date_add", p.dateAdd);
        m.put("is_adult", "0");
        m.put("is_spam_marked", r.user != null && reporters != null && reporters.contains(r.user.id) ? 1 : 0);
        m.put("likes", Reply.map("id", "media_" + p.id, "count", p.likes.size(),
                "has_mine", r.user != null && p.likes.contains(r.user.id)));
        m.put("media", Reply.map("mediafile", Reply.map("file_url", st.imageUrl(p.image, "grand"), "thumbs", thumbs)));
        return m;
    }

    /** My photo of that id, or null. */
    static Photo ownPhoto(Request r, int id) {
        for (Photo p : photos) {
            if (p.id == id && r.user != null && p.userId == r.user.id) {
                return p;
            }
        }
        return null;
    }

    /** media/save_image[/<id>] {permissions, description, multiUpload}: a new photo or a new image of mine. */
    static Object savePhoto(Request r) throws IOException {
        if (r.user == null) {
            return Reply.errors("Please sign in");
        }
        Request.UploadedFile file = r.file("multiUpload");
        if (file == null || readImage(file.bytes) == null) {
            return Reply.errors("Please choose a photo");
        }
        Photo p;
        if (r.seg(0) != null) {
            p = ownPhoto(r, r.segInt(0, 0));
            if (p == null) {
                return Reply.errors("This photo does not exist");
            }
        } else {
            p = new Photo();
            p.id = nextPhotoId++;
            p.userId = r.user.id;
            p.fname = file.filename;
            p.dateAdd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            photos.add(p);
        }
        p.image = r.store().addImage(file.bytes, file.contentType);
        p.description = r.str("description", p.description);
        p.permissions = r.integer("permissions", p.permissions);
        return Reply.map("success", Collections.singletonList("Photo saved"));
    }

    /** media/getPhoto {id}: one of my photos. */
    static Object getPhoto(Request r) {
        Photo p = ownPhoto(r, r.integer("id", 0));
        if (p == null) {
            return Reply.errors("This photo does not exist");
        }
        return Reply.data(photoData(r, p));
    }

    /** media/rotate/<id>/<degrees>: my photo turned counter-clockwise. */
    static Object rotatePhoto(Request r) throws IOException {
        Photo p = ownPhoto(r, r.segInt(0, 0));
        if (p == null) {
            return Reply.errors("This photo does not exist");
        }
        byte[] rotated = rotate(imageBytes(r.store(), p.image), r.segInt(1, 0));
        if (rotated == null) {
            return Reply.errors("The photo could not be rotated");
        }
        p.image = r.store().addImage(rotated, "image/png");
        return Reply.data(Reply.map("status", 1));
    }

    /** media/recrop {data[x1], data[y1], data[width], data[height], upload_id}. */
    static Object recropPhoto(Request r) throws IOException {
        Photo p = ownPhoto(r, r.integer("upload_id", 0));
        if (p == null) {
            return Reply.errors("This photo does not exist");
        }
        byte[] cropped = crop(imageBytes(r.store(), p.image), r.integer("data[x1]", -1), r.integer("data[y1]", -1),
                r.integer("data[width]", 0), r.integer("data[height]", 0));
        if (cropped == null) {
            return Reply.errors("The selected area is outside the photo");
        }
        p.image = r.store().addImage(cropped, "image/png");
        return Reply.data(Reply.map("status", 1));
    }

    /** media/delete_media {id}: data.status 1 when my photo was deleted. */
    static Object deletePhoto(Request r) {
        Photo p = ownPhoto(r, r.integer("id", 0));
        if (p == null) {
            return Reply.errors("This photo does not exist");
        }
        photos.remove(p);
        return Reply.data(Reply.map("status", 1));
    }

    /** likes/like {like_id, action=like|unlike}. */
    static Object like(Request r) {
        if (r.user == null) {
            return Reply.errors("Please sign in");
        }
        String likeId = r.str("like_id", "");
        for (Photo p : photos) {
            if (likeId.equals("media_" + p.id)) {
                if ("unlike".equals(r.str("action"))) {
                    p.likes.remove(r.user.id);
                } else {
                    p.likes.add(r.user.id);
                }
                return Reply.data(Reply.map("count", p.likes.size()));
            }
        }
        return Reply.errors("Nothing to like");
    }

    // ---- spam ----

    static Object spamReasons(Request r) {
        return Reply.map("reasons", Reply.map("option", reasons));
    }

    /** spam/mark_as_spam {type_gid, object_id, data[id_reason], data[message]}. */
    static Object markAsSpam(Request r) {
        if (r.user == null) {
            return Reply.errors("Please sign in");
        }
        String type = r.str("type_gid", "");
        int objectId = r.integer("object_id", 0);
        boolean exists = false;
        if (type.equals("media_object")) {
            for (Photo p : photos) {
                exists |= p.id == objectId;
            }
        } else if (type.equals("users_object")) {
            exists = r.store().user(objectId) != null;
        }
        if (!exists) {
            return Reply.errors("There is nothing to report");
        }
        if (!reasons.containsKey(r.str("data[id_reason]", ""))) {
            return Reply.errors("Please choose a reason");
        }
        String key = type + "/" + objectId;
        Set<Integer> reporters = reports.get(key);
        if (reporters == null) {
            reporters = new LinkedHashSet<>();
            reports.put(key, reporters);
        }
        if (!reporters.add(r.user.id)) {
            return Reply.errors("You have already reported this");
        }
        Map<String, Object> reply = Reply.data(Reply.map("id", reporters.size()));
        reply.put("messages", "Thank you, the moderators will look into it");
        return reply;
    }

    // ---- images ----

    static byte[] imageBytes(Store st, String image) {
        Object[] found = st.image(image, "grand");
        return found == null ? null : (byte[]) found[0];
    }

    static BufferedImage readImage(byte[] bytes) throws IOException {
        return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
    }

    static byte[] writePng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The image turned counter-clockwise by a multiple of 90 degrees (negative: clockwise). */
    static byte[] rotate(byte[] bytes, int degrees) throws IOException {
        BufferedImage src = readImage(bytes);
        if (src == null || degrees % 90 != 0) {
            return null;
        }
        int quarter = ((-degrees / 90) % 4 + 4) % 4;
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage dst = new BufferedImage(quarter % 2 == 1 ? h : w, quarter % 2 == 1 ? w : h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                if (quarter == 1) {
                    dst.setRGB(h - 1 - y, x, rgb);
                } else if (quarter == 2) {
                    dst.setRGB(w - 1 - x, h - 1 - y, rgb);
                } else if (quarter == 3) {
                    dst.setRGB(y, w - 1 - x, rgb);
                } else {
                    dst.setRGB(x, y, rgb);
                }
            }
        }
        return writePng(dst);
    }

    /** The part of the image at x, y of that size, or null when it is not inside the image. */
    static byte[] crop(byte[] bytes, int x, int y, int width, int height) throws IOException {
        BufferedImage src = readImage(bytes);
        if (src == null || x < 0 || y < 0 || width <= 0 || height <= 0
                || x + width > src.getWidth() || y + height > src.getHeight()) {
            return null;
        }
        BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        dst.getGraphics().drawImage(src.getSubimage(x, y, width, height), 0, 0, null);
        return writePng(dst);
    }
}
