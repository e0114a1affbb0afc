package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringEscapeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the contact area: messages, friends, kisses, gifts, blacklist, files and
 * support tickets, with the state they change, the start/backend requests that poll it and the
 * indicator counts drawn from it. Seeded from resources/stubserver/seed-contact.json. Messages,
 * kiss and gift comments arrive Java-escaped; one layer of that is undone when they are stored, as
 * the app's displays expect.
 */
class ContactApi {

    /** Rows per page of the paged lists (friends, requests, blacklist, kisses, gifts). */
    static final int PER_PAGE = 5;

    static class Message {
        int id;
        int from;
        int to;
        String text;
        String date;
        boolean read;
        boolean notified;
    }

    /** A friend request (accepted false) or a friendship (accepted true), from one member to another. */
    static class Link {
        int id;
        int from;
        int to;
        String comment = "";
        boolean accepted;
        String dateAdd;
        String dateUpdate;
        /** The receiver was told of the request. */
        boolean requestNotified;
        /** The sender was told the request was accepted. */
        boolean acceptNotified;
    }

    static class KissType {
        int id;
        String image;
        String color;
    }

    static class Kiss {
        int id;
        int kiss;
        int from;
        int to;
        String message = "";
        String date;
        boolean viewed;
    }

    static class GiftType {
        int id;
        /** In cents, as text: "500" is 5.00. */
        String price;
        String currency;
        String color;
    }

    static class Gift {
        int id;
        int gift;
        int from;
        int to;
        String comment = "";
        boolean isPrivate;
        /** pending, approved or declined */
        String status = "pending";
        String date;
    }

    static class Block {
        int owner;
        int user;
        String date;
    }

    static class Upload {
        int id;
        int from;
        int to;
        String fileName;
        String contentType;
        byte[] bytes;
        String date;
        boolean viewed;
    }

    static class TicketMessage {
        int user;
        String message;
        boolean admin;
        String date;
    }

    static List<Message> messages;
    static List<Link> links;
    static List<KissType> kissTypes;
    static List<Kiss> kisses;
    static List<GiftType> giftTypes;
    static List<Gift> gifts;
    static List<Block> blacklist;
    static List<Upload> uploads;
    static List<TicketMessage> tickets;
    static List<String> fileFormats;
    static int nextId;

    static void register(StubServer s) {
        load(s.store());

        s.route("im/get_contact_list", member(ContactApi::contactList));
        s.route("im/get_messages", member(ContactApi::getMessages));
        s.route("im/post_message", member(ContactApi::postMessage));
        s.backend("im", ContactApi::newMessagesOfChat);
        s.backend("check_new_messages", ContactApi::checkNewMessages);

        s.route("friendlist/friendlist_count", member(r -> Reply.data(friends(r.user.id).size())));
        s.route("friendlist/friends_requests_count", member(r -> Reply.data(requestsTo(r.user.id).size())));
        s.route("friendlist/friends_requests", member(ContactApi::friendRequests));
        s.route("friendlist/index", member(ContactApi::friendlist));
        s.route("friendlist/request", member(ContactApi::request));
        s.route("friendlist/accept", member(ContactApi::accept));
        s.route("friendlist/decline", member(ContactApi::decline));
        s.route("friendlist/remove", member(ContactApi::remove));
        s.route("friendlist/get_statuses", member(ContactApi::statuses));
        s.backend("friend_requests", ContactApi::requestNotifications);
        s.backend("friend_responses", ContactApi::acceptNotifications);

        s.route("kisses/index", member(ContactApi::kissesList));
        s.route("kisses/getKisses", member(ContactApi::kissTypes));
        s.route("kisses/setKisses", member(ContactApi::sendKiss));
        s.open("uploads/kisses-file", ContactApi::kissImage);

        s.route("virtual_gifts/getUserGifts", member(ContactApi::userGifts));
        s.route("virtual_gifts/getGifts", member(ContactApi::giftTypes));
        s.route("virtual_gifts/sendGiftPayment", member(ContactApi::sendGift));
        s.route("virtual_gifts/userGiftStatus", member(ContactApi::giftStatus));
        s.open("uploads/gifts", ContactApi::giftImage);

        s.route("blacklist/index", member(ContactApi::blacklistIndex));
        s.route("blacklist/add", member(ContactApi::blacklistAdd));
        s.route("blacklist/remove", member(ContactApi::blacklistRemove));

        s.route("file_uploads/getConfig", member(r -> Reply.data(Reply.map("file_formats", new ArrayList<>(fileFormats)))));
        s.route("file_uploads/upload", member(ContactApi::upload));
        s.route("file_uploads/getUploads", member(ContactApi::uploadsList));
        s.open("file_uploads/file", ContactApi::uploadedFile);

        s.route("tickets/get_messages", member(ContactApi::ticketMessages));
        s.route("tickets/send_messages", member(ContactApi::sendTicket));

        Store st = s.store();
        st.indicator("new_messages", id -> unread(id, 0));
        st.indicator("new_friends", id -> requestsTo(id).size());
        st.indicator("new_kisses", id -> {
            int n = 0;
            for (Kiss k : kisses) {
                n += k.to == id && !k.viewed ? 1 : 0;
            }
            return n;
        });
        st.indicator("new_gifts", id -> {
            int n = 0;
            for (Gift g : gifts) {
                n += g.to == id && g.status.equals("pending") ? 1 : 0;
            }
            return n;
        });
        st.indicator("new_files", id -> {
            int n = 0;
            for (Upload u : uploads) {
                n += u.to == id && !u.viewed ? 1 : 0;
            }
            return n;
        });
    }

    /** The seeded state, anew. */
    private static void load(Store st) {
        JsonObject seed = Store.seed("contact");
        messages = list(seed, "messages", new TypeToken<List<Message>>() {});
        links = list(seed, "links", new TypeToken<List<Link>>() {});
        kissTypes = list(seed, "kiss_types", new TypeToken<List<KissType>>() {});
        kisses = list(seed, "kisses", new TypeToken<List<Kiss>>() {});
        giftTypes = list(seed, "gift_types", new TypeToken<List<GiftType>>() {});
        gifts = list(seed, "gifts", new TypeToken<List<Gift>>() {});
        blacklist = list(seed, "blacklist", new TypeToken<List<Block>>() {});
        uploads = list(seed, "uploads", new TypeToken<List<Upload>>() {});
        tickets = list(seed, "tickets", new TypeToken<List<TicketMessage>>() {});
        fileFormats = list(seed, "file_formats", new TypeToken<List<String>>() {});
        nextId = 1000;
        syncBlacklist(st);
        for (Upload u : uploads) {
            // A seeded file is a small placeholder of its kind.
            if (u.bytes == null) {
                u.bytes = u.contentType.startsWith("image/") ? Png.solid(100, 100, 0x4DB6AC) : new byte[64];
            }
        }
    }

    private static <T> List<T> list(JsonObject seed, String key, TypeToken<List<T>> type) {
        List<T> l = seed.has(key) ? Store.SEED_GSON.<List<T>>fromJson(seed.get(key), type.getType()) : null;
        return l == null ? new ArrayList<T>() : l;
    }

    // ---- shared ----

    /** Routes of the member's own data: a guest gets an error. */
    private static Handler member(Handler h) {
        return r -> r.user == null ? Reply.errors("Please sign in") : h.handle(r);
    }

    /** True when owner has put user on the blacklist. */
    static synchronized boolean blocked(int owner, int user) {
        for (Block b : blacklist) {
            if (b.owner == owner && b.user == user) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps each member's blacklist also in User.extra "blacklist" (the ids), where the profile
     * (users/view) reads it.
     */
    private static void syncBlacklist(Store st) {
        for (Store.User u : st.users()) {
            List<Integer> ids = new ArrayList<>();
            for (Block b : blacklist) {
                if (b.owner == u.id) {
                    ids.add(b.user);
                }
            }
            u.extra.put("blacklist", ids);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * PER_PAGE);
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PER_PAGE)));
    }

    /** The other member of a request naming id_dest_user, or an error reply. */
    private static Object destination(Request r) {
        Store.User other = r.store().user(r.integer("id_dest_user", 0));
        if (other == null || other.id == r.user.id) {
            return Reply.errors("No such member");
        }
        return other;
    }

    private static Map<String, Object> logo(Store st, Store.User u, String size) {
        return Reply.map(size, st.imageUrl(u.logo.isEmpty() ? "default" : u.logo, size));
    }

    // ---- im ----

    private static Map<String, Object> imStatus() {
        return Reply.map("im_on", "1", "im_service_access", "true");
    }

    /** Messages from contact to id not yet read; every contact when contact is 0. */
    private static int unread(int id, int contact) {
        int n = 0;
        for (Message m : messages) {
            if (m.to == id && !m.read && (contact == 0 || m.from == contact)) {
                n++;
            }
        }
        return n;
    }

    /** The messages between two members, newest first. */
    private static List<Message> chat(int a, int b) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) {
            if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) {
                out.add(m);
            }
        }
        Collections.sort(out, (x, y) -> y.id - x.id);
        return out;
    }

    /**
     * A message as the chat reads it; date_add_format is the time alone for today's messages, the
     * day and time otherwise.
     */
    private static Map<String, Object> message(Message m, int viewer) {
        String formatted;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(m.date);
            boolean today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date)
                    .equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
            formatted = new SimpleDateFormat(today ? "HH:mm:ss" : "dd MMM yyyy, HH:mm", Locale.US).format(date);
        } catch (java.text.ParseException e) {
            formatted = m.date;
        }
        return Reply.map("id", String.valueOf(m.id), "dir", m.from == viewer ? "o" : "i", "text", m.text,
                "date_add", m.date, "date_add_format", formatted,
                "is_notified", m.notified ? "1" : "0", "is_read", m.read ? "1" : "0");
    }

    /** The member's contacts (everyone they exchanged messages with), latest first. */
    private static List<Map<String, Object>> contacts(Store st, int id) {
        Map<Integer, Message> last = new LinkedHashMap<>();
        for (Message m : messages) {
            if (m.from == id || m.to == id) {
                int other = m.from == id ? m.to : m.from;
                Message l = last.get(other);
                if (l == null || m.id > l.id) {
                    last.put(other, m);
                }
            }
        }
        List<Message> ordered = new ArrayList<>(last.values());
        Collections.sort(ordered, (x, y) -> y.date.equals(x.date) ? y.id - x.id : y.date.compareTo(x.date));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Message m : ordered) {
            Store.User other = st.user(m.from == id ? m.to : m.from);
            if (other != null) {
                Map<String, Object> c = Reply.map("id_user", String.valueOf(id), "id_contact", String.valueOf(other.id),
                        "site_status", other.online ? "1" : "0", "count_new", String.valueOf(unread(id, other.id)),
                        "date_update", m.date);
                c.put("last", m);
                c.put("user", other);
                out.add(c);
            }
        }
        return out;
    }

    static synchronized Object contactList(Request r) {
        Store st = r.store();
        List<Object> list = new ArrayList<>();
        Map<String, Object> previews = new LinkedHashMap<>();
        for (Map<String, Object> c : contacts(st, r.user.id)) {
            Store.User other = (Store.User) c.remove("user");
            Message last = (Message) c.remove("last");
            c.put("contact_user", st.publicData(other));
            list.add(c);
            previews.put(String.valueOf(other.id), Reply.map("text", last.text, "dir", last.from == r.user.id ? "o" : "i"));
        }
        Map<String, Object> data = Reply.map("im_status", imStatus(), "list", list);
        if (r.bool("with_messages")) {
            data.put("im_messages", previews);
        }
        return Reply.data(data);
    }

    /** The chat with id_contact, newest first; the contact's messages count as read. */
    static synchronized Object getMessages(Request r) {
        Store.User other = r.store().user(r.integer("id_contact", 0));
        if (other == null) {
            return Reply.errors("No such member");
        }
        List<Object> msg = new ArrayList<>();
        for (Message m : chat(r.user.id, other.id)) {
            msg.add(message(m, r.user.id));
            if (m.to == r.user.id) {
                m.read = true;
            }
        }
        return Reply.data(Reply.map("im_status", imStatus(), "msg", msg));
    }

    /** Sends text to id_contact; answers the messages of the chat newer than max_id. */
    static synchronized Object postMessage(Request r) {
        Store.User other = r.store().user(r.integer("id_contact", 0));
        String text = StringEscapeUtils.unescapeJava(r.str("text", "")).trim();
        List<String> errors = new ArrayList<>();
        if (other == null || other.id == r.user.id) {
            errors.add("No such member");
        } else if (blocked(other.id, r.user.id)) {
            errors.add("This member does not accept your messages");
        } else if (text.isEmpty()) {
            errors.add("Please type a message");
        }
        if (!errors.isEmpty()) {
            return Reply.data(Reply.map("errors", errors));
        }
        Message m = new Message();
        m.id = nextId++;
        m.from = r.user.id;
        m.to = other.id;
        m.text = text;
        m.date = now();
        messages.add(m);
        int maxId = r.integer("max_id", 0);
        List<Object> msg = new ArrayList<>();
        for (Message x : chat(r.user.id, other.id)) {
            if (x.id > maxId) {
                msg.add(message(x, r.user.id));
            }
        }
        return Reply.data(Reply.map("im_status", imStatus(), "messages", Reply.map("msg", msg)));
    }

    /** start/backend "im": the open chat's messages after from_id, newest first, now read. */
    static synchronized Object newMessagesOfChat(Request r, Map<String, Object> params) {
        List<Object> out = new ArrayList<>();
        if (r.user != null) {
            int contact = Request.toInt(String.valueOf(params.get("contact_id")), 0);
            int fromId = Request.toInt(String.valueOf(params.get("from_id")), 0);
            for (Message m : chat(r.user.id, contact)) {
                if (m.id > fromId) {
                    out.add(message(m, r.user.id));
                    if (m.to == r.user.id) {
                        m.read = true;
                    }
                }
            }
        }
        return Reply.map("im_status", imStatus(), "messages", out);
    }

    /**
     * start/backend "check_new_messages": the contacts with unread messages the member was not
     * told of yet, which now count as told.
     */
    static synchronized Object checkNewMessages(Request r, Map<String, Object> params) {
        if (r.user == null) {
            return new LinkedHashMap<String, Object>();
        }
        Store st = r.store();
        List<Message> untold = new ArrayList<>();
        for (Message m : messages) {
            if (m.to == r.user.id && !m.read && !m.notified) {
                untold.add(m);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : contacts(st, r.user.id)) {
            Store.User other = (Store.User) c.remove("user");
            c.remove("last");
            boolean news = false;
            for (Message m : untold) {
                news |= m.from == other.id;
            }
            if (news) {
                c.put("contact_user", Reply.map("id", other.id, "output_name", other.outputName(), "age", other.age(),
                        "location", st.location(other), "link", st.baseUrl() + "users/view/" + other.id));
                list.add(c);
            }
        }
        for (Message m : untold) {
            m.notified = true;
        }
        return Reply.map("count_new", untold.size(), "contacts", list);
    }

    // ---- friendlist ----

    private static List<Link> friends(int id) {
        List<Link> out = new ArrayList<>();
        for (Link l : links) {
            if (l.accepted && (l.from == id || l.to == id)) {
                out.add(l);
            }
        }
        return out;
    }

    private static List<Link> requestsTo(int id) {
        List<Link> out = new ArrayList<>();
        for (Link l : links) {
            if (!l.accepted && l.to == id) {
                out.add(l);
            }
        }
        return out;
    }

    private static Link link(int a, int b) {
        for (Link l : links) {
            if ((l.from == a && l.to == b) || (l.from == b && l.to == a)) {
                return l;
            }
        }
        return null;
    }

    private static Map<String, Object> linkRow(Store st, Link l, int viewer) {
        Store.User other = st.user(l.from == viewer ? l.to : l.from);
        return Reply.map("user", st.publicData(other), "id", String.valueOf(l.id), "date_add", l.dateAdd,
                "date_update", l.dateUpdate, "comment", l.comment, "status", l.accepted ? "1" : "0",
                "notified", l.requestNotified ? "1" : "0");
    }

    static synchronized Object friendRequests(Request r) {
        List<Object> out = new ArrayList<>();
        for (Link l : page(requestsTo(r.user.id), r.integer("page", 1))) {
            out.add(linkRow(r.store(), l, r.user.id));
        }
        return Reply.data(out);
    }

    static synchronized Object friendlist(Request r) {
        List<Object> out = new ArrayList<>();
        for (Link l : page(friends(r.user.id), r.integer("page", 1))) {
            out.add(linkRow(r.store(), l, r.user.id));
        }
        return Reply.data(out);
    }

    static synchronized Object request(Request r) {
        Object dest = destination(r);
        if (!(dest instanceof Store.User)) {
            return dest;
        }
        Store.User other = (Store.User) dest;
        Link l = link(r.user.id, other.id);
        if (l != null) {
            return Reply.errors(l.accepted ? "You are already friends" : "A friend request is already waiting");
        }
        if (blocked(other.id, r.user.id)) {
            return Reply.errors("This member does not accept your requests");
        }
        l = new Link();
        l.id = nextId++;
        l.from = r.user.id;
        l.to = other.id;
        l.comment = r.str("comment", "");
        l.dateAdd = now();
        l.dateUpdate = l.dateAdd;
        links.add(l);
        return Reply.map("success", list("Friend request sent"));
    }

    /** The request id_dest_user sent to the member, or null. */
    private static Link requestFrom(int from, int to) {
        Link l = link(from, to);
        return l != null && !l.accepted && l.from == from ? l : null;
    }

    static synchronized Object accept(Request r) {
        Link l = requestFrom(r.integer("id_dest_user", 0), r.user.id);
        if (l == null) {
            return Reply.errors("No friend request from this member");
        }
        l.accepted = true;
        l.dateUpdate = now();
        return Reply.map("success", list("Friend request accepted"));
    }

    static synchronized Object decline(Request r) {
        Link l = requestFrom(r.integer("id_dest_user", 0), r.user.id);
        if (l == null) {
            return Reply.errors("No friend request from this member");
        }
        links.remove(l);
        return Reply.map("success", list("Friend request declined"));
    }

    /** Ends friendships, or withdraws the member's own requests, with every id_dest_user given. */
    static synchronized Object remove(Request r) {
        int removed = 0;
        for (String id : r.strings("id_dest_user")) {
            Link l = link(r.user.id, Request.toInt(id, 0));
            if (l != null && (l.accepted || l.from == r.user.id)) {
                links.remove(l);
                removed++;
            }
        }
        if (removed == 0) {
            return Reply.errors("Nothing to remove");
        }
        return Reply.map("success", list("Removed from friends"));
    }

    static synchronized Object statuses(Request r) {
        Object dest = destination(r);
        if (!(dest instanceof Store.User)) {
            return dest;
        }
        Link l = link(r.user.id, ((Store.User) dest).id);
        boolean none = l == null;
        boolean mine = l != null && !l.accepted && l.from == r.user.id;
        boolean theirs = l != null && !l.accepted && l.to == r.user.id;
        boolean friends = l != null && l.accepted;
        Map<String, Object> buttons = Reply.map(
                "request", Reply.map("allow", none && !blocked(((Store.User) dest).id, r.user.id)),
                "accept", Reply.map("allow", theirs),
                "decline", Reply.map("allow", theirs),
                "remove_friendlist", Reply.map("allow", friends),
                "remove_request", Reply.map("allow", mine));
        return Reply.data(Reply.map("allowed_btns", buttons));
    }

    private static Map<String, Object> notification(Store st, Link l, Store.User other, String title) {
        return Reply.map("id", String.valueOf(l.id), "title", title, "text", title, "notified", "0",
                "comment", l.comment, "user_id", String.valueOf(other.id), "user_name", other.outputName(),
                "user_icon", st.imageUrl(other.logo.isEmpty() ? "default" : other.logo, "small"),
                "user_link", st.baseUrl() + "users/view/" + other.id);
    }

    /** start/backend "friend_requests": requests the member was not told of yet. */
    static synchronized Object requestNotifications(Request r, Map<String, Object> params) {
        List<Object> out = new ArrayList<>();
        if (r.user != null) {
            for (Link l : requestsTo(r.user.id)) {
                if (!l.requestNotified) {
                    Store.User from = r.store().user(l.from);
                    out.add(notification(r.store(), l, from, from.outputName() + " wants to be your friend"));
                    l.requestNotified = true;
                }
            }
        }
        return Reply.map("friends", out);
    }

    /** start/backend "friend_responses": the member's requests accepted since last told. */
    static synchronized Object acceptNotifications(Request r, Map<String, Object> params) {
        List<Object> out = new ArrayList<>();
        if (r.user != null) {
            for (Link l : links) {
                if (l.accepted && l.from == r.user.id && !l.acceptNotified) {
                    Store.User to = r.store().user(l.to);
                    out.add(notification(r.store(), l, to, to.outputName() + " accepted your friend request"));
                    l.acceptNotified = true;
                }
            }
        }
        return Reply.map("friends", out);
    }

    // ---- kisses ----

    private static KissType kissType(int id) {
        for (KissType k : kissTypes) {
            if (k.id == id) {
                return k;
            }
        }
        return null;
    }

    /** kisses/index/<inbox|outbox>/<page>: count as text; listing the inbox marks its kisses seen. */
    static synchronized Object kissesList(Request r) {
        Store st = r.store();
        boolean inbox = !"outbox".equals(r.seg(0));
        List<Kiss> all = new ArrayList<>();
        for (int i = kisses.size() - 1; i >= 0; i--) {
            Kiss k = kisses.get(i);
            if (inbox ? k.to == r.user.id : k.from == r.user.id) {
                all.add(k);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Kiss k : page(all, r.segInt(1, 1))) {
            Store.User other = st.user(inbox ? k.from : k.to);
            KissType type = kissType(k.kiss);
            Map<String, Object> row = Reply.map("id", String.valueOf(k.id), "image", type == null ? "" : type.image,
                    "mark", k.viewed || !inbox ? "1" : "0", "name", other.outputName(),
                    inbox ? "user_from" : "user_to", String.valueOf(other.id),
                    "user_logo", logo(st, other, "small"), "date_created", k.date, "message", k.message,
                    "images", Reply.map("file_url", kissUrl(st, type)));
            list.add(row);
            if (inbox) {
                k.viewed = true;
            }
        }
        return Reply.map("info", new ArrayList<>(), "data", Reply.map("count", String.valueOf(all.size()), "list", list));
    }

    private static String kissUrl(Store st, KissType type) {
        return st.baseUrl() + "uploads/kisses-file/kisses-" + (type == null ? "" : type.image);
    }

    /** kisses/getKisses/<user>: the kisses one may send that member. */
    static synchronized Object kissTypes(Request r) {
        Store.User other = r.store().user(r.segInt(0, 0));
        if (other == null || other.id == r.user.id) {
            return Reply.errors("No such member");
        }
        List<Object> list = new ArrayList<>();
        for (KissType k : kissTypes) {
            list.add(Reply.map("id", String.valueOf(k.id), "image", k.image));
        }
        return Reply.data(Reply.map("kisses", list));
    }

    static synchronized Object sendKiss(Request r) {
        Store.User other = r.store().user(r.integer("object_id", 0));
        KissType type = kissType(r.integer("kiss", 0));
        if (other == null || other.id == r.user.id || type == null) {
            return Reply.errors("Please choose a kiss and a member");
        }
        if (blocked(other.id, r.user.id)) {
            return Reply.errors("This member does not accept your kisses");
        }
        Kiss k = new Kiss();
        k.id = nextId++;
        k.kiss = type.id;
        k.from = r.user.id;
        k.to = other.id;
        k.message = StringEscapeUtils.unescapeJava(r.str("message", ""));
        k.date = now();
        kisses.add(k);
        return Reply.map("message", "Your kiss has been sent to " + other.outputName());
    }

    /** GET uploads/kisses-file/kisses-<image>: the kiss picture. */
    static synchronized Object kissImage(Request r) {
        String name = r.seg(0) == null ? "" : r.seg(0).replaceFirst("^kisses-", "");
        for (KissType k : kissTypes) {
            if (k.image.equals(name)) {
                return Reply.bytes("image/png", Png.solid(64, 64, Integer.parseInt(k.color, 16)));
            }
        }
        return Reply.status(404, Reply.errors("No image"));
    }

    // ---- virtual gifts ----

    private static GiftType giftType(int id) {
        for (GiftType g : giftTypes) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    private static String giftUrl(Store st, GiftType g) {
        return st.baseUrl() + "uploads/gifts/" + g.id + ".png";
    }

    /** virtual_gifts/getUserGifts/<page>: the gifts the member received, newest first. */
    static synchronized Object userGifts(Request r) {
        Store st = r.store();
        List<Gift> all = new ArrayList<>();
        for (int i = gifts.size() - 1; i >= 0; i--) {
            if (gifts.get(i).to == r.user.id) {
                all.add(gifts.get(i));
            }
        }
        List<Object> list = new ArrayList<>();
        for (Gift g : page(all, r.segInt(0, 1))) {
            Store.User from = st.user(g.from);
            GiftType type = giftType(g.gift);
            list.add(Reply.map("id", String.valueOf(g.id), "img_thumb", giftUrl(st, type),
                    "sender", Reply.map("logo", logo(st, from, "small").get("small"), "name", from.outputName()),
                    "receipt_date", g.date, "comment", g.comment, "status", g.status,
                    "fk_sender_id", String.valueOf(from.id)));
        }
        return Reply.map("info", new ArrayList<>(), "data", Reply.map("count", all.size(), "gifts", list));
    }

    /** virtual_gifts/getGifts/<user>: the gifts one may send that member. */
    static synchronized Object giftTypes(Request r) {
        Store.User other = r.store().user(r.segInt(0, 0));
        if (other == null || other.id == r.user.id) {
            return Reply.errors("No such member");
        }
        List<Object> list = new ArrayList<>();
        for (GiftType g : giftTypes) {
            list.add(Reply.map("id", String.valueOf(g.id), "mediafile", Reply.map("file_url", giftUrl(r.store(), g)),
                    "price", g.price, "fk_currency_gid", g.currency));
        }
        return Reply.data(Reply.map("gifts", list));
    }

    /** virtual_gifts/sendGiftPayment/<user>/<gift>: paid from the sender's account. */
    static synchronized Object sendGift(Request r) {
        Store.User other = r.store().user(r.segInt(0, 0));
        GiftType type = giftType(r.segInt(1, 0));
        if (other == null || other.id == r.user.id || type == null) {
            return Reply.map("message", "Please choose a gift and a member");
        }
        if (blocked(other.id, r.user.id)) {
            return Reply.map("message", "This member does not accept your gifts");
        }
        double price = Integer.parseInt(type.price) / 100.0;
        if (r.user.account < price) {
            return Reply.map("message", "Not enough money on your account");
        }
        r.user.account -= price;
        Gift g = new Gift();
        g.id = nextId++;
        g.gift = type.id;
        g.from = r.user.id;
        g.to = other.id;
        g.comment = StringEscapeUtils.unescapeJava(r.str("comment", ""));
        g.isPrivate = r.bool("is_private");
        g.date = now();
        gifts.add(g);
        return Reply.map("message", "Your gift has been sent to " + other.outputName());
    }

    /** virtual_gifts/userGiftStatus/<id>/<approved|decline>: the receiver answers a pending gift. */
    static synchronized Object giftStatus(Request r) {
        int id = r.segInt(0, 0);
        String status = r.seg(1);
        for (Gift g : gifts) {
            if (g.id == id && g.to == r.user.id) {
                if (!g.status.equals("pending")) {
                    return Reply.map("message", "This gift has already been answered");
                }
                if ("approved".equals(status)) {
                    g.status = "approved";
                    return Reply.map("message", "Gift accepted");
                }
                if ("decline".equals(status)) {
                    g.status = "declined";
                    return Reply.map("message", "Gift declined");
                }
                return Reply.map("message", "Unknown status");
            }
        }
        return Reply.map("message", "No such gift");
    }

    /** GET uploads/gifts/<id>.png: the gift picture. */
    static synchronized Object giftImage(Request r) {
        GiftType g = giftType(Request.toInt(r.seg(0) == null ? "" : r.seg(0).replace(".png", ""), 0));
        if (g == null) {
            return Reply.status(404, Reply.errors("No image"));
        }
        return Reply.bytes("image/png", Png.solid(100, 100, Integer.parseInt(g.color, 16)));
    }

    // ---- blacklist ----

    static synchronized Object blacklistIndex(Request r) {
        List<Block> all = new ArrayList<>();
        for (Block b : blacklist) {
            if (b.owner == r.user.id) {
                all.add(b);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Block b : page(all, r.integer("page", 1))) {
            list.add(Reply.map("user", r.store().publicData(r.store().user(b.user)), "date_add", b.date));
        }
        return Reply.data(Reply.map("count", all.size(), "list", list));
    }

    /** blacklist/add {id_dest_user}: the profile's block action. */
    static synchronized Object blacklistAdd(Request r) {
        Object dest = destination(r);
        if (!(dest instanceof Store.User)) {
            return dest;
        }
        Store.User other = (Store.User) dest;
        if (blocked(r.user.id, other.id)) {
            return Reply.errors(other.outputName() + " is already on your blacklist");
        }
        Block b = new Block();
        b.owner = r.user.id;
        b.user = other.id;
        b.date = now();
        blacklist.add(b);
        syncBlacklist(r.store());
        return Reply.map("success", list(other.outputName() + " is on your blacklist"), "messages",
                other.outputName() + " is on your blacklist");
    }

    /** blacklist/remove {id_dest_user[]}: answers the top-level messages text. */
    static synchronized Object blacklistRemove(Request r) {
        List<String> ids = r.strings("id_dest_user");
        int removed = 0;
        for (int i = blacklist.size() - 1; i >= 0; i--) {
            Block b = blacklist.get(i);
            if (b.owner == r.user.id && ids.contains(String.valueOf(b.user))) {
                blacklist.remove(i);
                removed++;
            }
        }
        syncBlacklist(r.store());
        if (removed == 0) {
            return Reply.errors("Nothing to remove");
        }
        return Reply.map("messages", removed == 1 ? "Removed from your blacklist" : removed + " members removed from your blacklist");
    }

    // ---- files ----

    private static String extension(String name) {
        int i = name.lastIndexOf('.');
        return i <= 0 ? "" : name.substring(i + 1).toLowerCase(Locale.US);
    }

    /** file_uploads/upload {user_id, file}: answers data.message. */
    static synchronized Object upload(Request r) {
        Store.User other = r.store().user(r.integer("user_id", 0));
        Request.UploadedFile file = r.file("file");
        if (other == null || other.id == r.user.id) {
            return Reply.data(Reply.map("message", "No such member"));
        }
        if (file == null || file.bytes.length == 0) {
            return Reply.data(Reply.map("message", "Please choose a file"));
        }
        if (!fileFormats.contains(extension(file.filename))) {
            return Reply.data(Reply.map("message", "Files of this type can't be sent"));
        }
        if (blocked(other.id, r.user.id)) {
            return Reply.data(Reply.map("message", "This member does not accept your files"));
        }
        Upload u = new Upload();
        u.id = nextId++;
        u.from = r.user.id;
        u.to = other.id;
        u.fileName = file.filename;
        u.contentType = file.contentType == null ? "application/octet-stream" : file.contentType;
        u.bytes = file.bytes;
        u.date = now();
        uploads.add(u);
        return Reply.data(Reply.map("message", "The file has been sent to " + other.outputName()));
    }

    /** file_uploads/getUploads {outgoing}: received (or sent) files, newest first; received ones count as seen. */
    static synchronized Object uploadsList(Request r) {
        Store st = r.store();
        boolean outgoing = r.bool("outgoing");
        List<Object> out = new ArrayList<>();
        for (int i = uploads.size() - 1; i >= 0; i--) {
            Upload u = uploads.get(i);
            if (outgoing ? u.from != r.user.id : u.to != r.user.id) {
                continue;
            }
            Store.User other = st.user(outgoing ? u.to : u.from);
            out.add(Reply.map("id", String.valueOf(u.id), "user_id", String.valueOf(u.to), "sender_id", String.valueOf(u.from),
                    "file_url", st.baseUrl() + "file_uploads/file/" + u.id + "/" + u.fileName,
                    "user_logo", Reply.map("thumbs", logo(st, other, "middle")), "timestamp", u.date,
                    "file_name", u.fileName, "name", other.outputName()));
            if (!outgoing) {
                u.viewed = true;
            }
        }
        return Reply.data(out);
    }

    /** GET file_uploads/file/<id>/<name>: the file itself. */
    static synchronized Object uploadedFile(Request r) {
        int id = r.segInt(0, 0);
        for (Upload u : uploads) {
            if (u.id == id) {
                return Reply.bytes(u.contentType, u.bytes);
            }
        }
        return Reply.status(404, Reply.errors("No such file"));
    }

    // ---- tickets ----

    /** tickets/get_messages: the member's thread with support, newest first. */
    static synchronized Object ticketMessages(Request r) {
        List<Object> out = new ArrayList<>();
        for (int i = tickets.size() - 1; i >= 0; i--) {
            TicketMessage t = tickets.get(i);
            if (t.user == r.user.id) {
                out.add(Reply.map("message", t.message, "date_created", t.date, "is_admin_sender", t.admin ? "1" : "0"));
            }
        }
        return Reply.data(out);
    }

    /** tickets/send_messages {message}: an error is the top-level errors text. */
    static synchronized Object sendTicket(Request r) {
        String text = r.str("message", "").trim();
        if (text.isEmpty()) {
            return Reply.map("errors", "Please type a message");
        }
        TicketMessage t = new TicketMessage();
        t.user = r.user.id;
        t.message = text;
        t.date = now();
        tickets.add(t);
        return Reply.map("success", list("Your message has been sent"));
    }

    private static List<String> list(String... texts) {
        List<String> l = new ArrayList<>();
        Collections.addAll(l, texts);
        return l;
    }
}
