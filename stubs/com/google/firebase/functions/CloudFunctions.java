// Stand-in internal, NOT a Firebase API: the server side of the app's callable functions, run in
// process on the Firestore stand-in's data. Server-only fields live in the event document
// "events/event{N}" (the app never reads it): guestPassword, adminPassword, eventTitle, profileState,
// paid, type (event|invitation|filter), download, purchases, coins, checkedIn, regenerations, plus
// coinCredit (coins redeemed and not yet spent) and owner (uid that created the event). Nothing is paid
// here: whatever needs a verified store purchase is refused; paid items can only be had with coins
// redeemed just before.
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirestoreBackend;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * call routes by name. login and loginAdmin find an event by password and bind the signed-in uid
 * to it through custom claims. purchaseProfile creates a new event together with its menu, colours
 * and guest-settings documents. Every other known name goes through eventFunction. eventFunction
 * accepts either a Map carrying eventNumber or a string "number;:;argument", requires claims for
 * that event with userId 2, and writes the event's changes in one merged set at the end. Most
 * outcomes come back as an "error" or "profileState" entry in the returned map. Missing sign-in
 * outside login, wrong claims, unknown names, unknown purchaseIds and unpaid grants throw
 * FirebaseFunctionsException instead. All shared state lives in FirestoreBackend documents and
 * FirebaseAuth claims, so purchaseProfile or loginAdmin must succeed before any event function is
 * accepted.
 */
final class CloudFunctions {
    private static final String SEPARATOR = ";:;";
    private static final List<String> EVENT_FUNCTIONS = Arrays.asList("getPasswords", "regenerateGuestPassword",
            "openProfile", "closeProfile", "saveEventTitle", "getPurchases", "addFeature", "addSection",
            "redeemCoins", "getCoins", "dailyCheckIn");
    private static final List<String> CATALOG = Arrays.asList("administration", "purchase/settings/list",
            "purchase/settings/backgrounds", "purchase/settings/invitations", "purchase/settings/snapchat",
            "purchase/settings/packages");
    private static final SecureRandom random = new SecureRandom();

    private CloudFunctions() {
    }

    static HashMap<String, Object> call(String name, Object data) throws FirebaseFunctionsException {
        if (name.equals("login") || name.equals("loginAdmin")) {
            return login(String.valueOf(data), name.equals("loginAdmin"));
        }
        if (name.equals("purchaseProfile")) {
            return purchaseProfile(map(data));
        }
        if (EVENT_FUNCTIONS.contains(name)) {
            return eventFunction(name, data);
        }
        throw new FirebaseFunctionsException("Function " + name + " not found", Code.NOT_FOUND, null);
    }

    /** login: "dddddddd" (guest); loginAdmin: "dddddddd;:;Event title". Binds the caller's uid to the event. */
    private static HashMap<String, Object> login(String arg, boolean admin) {
        HashMap<String, Object> out = new HashMap<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            out.put("profileState", "user");
            return out;
        }
        String[] parts = arg.split(SEPARATOR, 2);
        String n = findEvent(admin ? "adminPassword" : "guestPassword", parts[0]);
        Map<String, Object> event = n == null ? null : FirestoreBackend.get("events/event" + n);
        if (event == null) {
            out.put("profileState", "wrong");
            return out;
        }
        String title = str(event.get("eventTitle"));
        if (admin && title.isEmpty()) {
            out.put("profileState", "eventTitle null");
            return out;
        }
        if (admin && (parts.length < 2 || !title.equals(parts[1]))) {
            out.put("profileState", "eventTitle wrong");
            return out;
        }
        if (!admin && "closed".equals(str(event.get("profileState")))) {
            out.put("profileState", "closed");
            return out;
        }
        List<Object> download = list(event.get("download"));
        if (!download.contains("design")) {
            download.add(0, "design");
        }
        out.put("eventNumber", n);
        out.put("userId", admin ? 2 : 1);
        out.put("download", download);
        out.put("paid", event.get("paid") == null ? "free" : event.get("paid"));
        if (admin) {
            out.put("eventTitle", title);
        }
        bind(user, n, admin ? 2 : 1);
        return out;
    }

    /** Creates a new event for a free package; the caller becomes its admin. */
    private static HashMap<String, Object> purchaseProfile(Map<String, Object> in) throws FirebaseFunctionsException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new FirebaseFunctionsException("Not signed in", Code.UNAUTHENTICATED, null);
        }
        HashMap<String, Object> out = new HashMap<>();
        List<Object> items = list(in.get("purchase"));
        List<Object> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(str(map(item).get("purchaseId")));
        }
        if (dbl(map(in.get("details")).get("paid")) > 0 || !freePackageCovers(ids)) {
            out.put("error", "purchase"); // a paid package needs a verified store purchase
            return out;
        }
        for (String id : FirestoreBackend.list("events")) {
            Map<String, Object> other = FirestoreBackend.get("events/" + id);
            if (other != null && user.getUid().equals(other.get("owner"))) {
                out.put("error", "free profile already created");
                return out;
            }
        }
        long seconds = System.currentTimeMillis() / 1000;
        while (FirestoreBackend.get("events/eventwed" + seconds) != null) {
            seconds++;
        }
        String n = "wed" + seconds;
        List<Object> download = new ArrayList<Object>(Arrays.asList("design", "images"));
        List<Object> sections = new ArrayList<>();
        for (Object item : items) {
            Map<String, Object> section = map(item);
            addDownload(download, section.get("download"));
            if (Boolean.parseBoolean(str(section.get("isSection")))) {
                sections.add(section);
            }
        }
        Map<String, Object> event = new HashMap<>();
        event.put("guestPassword", newPassword("guestPassword", 0));
        event.put("adminPassword", newPassword("adminPassword", 1));
        event.put("profileState", "opened");
        event.put("paid", "free");
        event.put("type", map(in.get("details")).get("create") == null ? "event" : map(in.get("details")).get("create"));
        event.put("download", download);
        event.put("purchases", ids);
        event.put("coins", 0);
        event.put("regenerations", 0);
        event.put("owner", user.getUid());
        FirestoreBackend.set("events/event" + n, event, false);
        Map<String, Object> menu = new HashMap<>();
        menu.put("position", "standard");
        menu.put("sections", sections);
        FirestoreBackend.set("events/event" + n + "/design/menu", menu, false);
        Map<String, Object> colors = new HashMap<>();
        colors.put("menu", colorMap(0.1, 1));
        colors.put("navbar", colorMap(0, 0.98));
        colors.put("general", colorMap(1, -1));
        FirestoreBackend.set("events/event" + n + "/design/colors", colors, false);
        Map<String, Object> guestSettings = new HashMap<>();
        guestSettings.put("rsvp-guests", 2);
        guestSettings.put("rsvp-notifications", true);
        FirestoreBackend.set("events/event" + n + "/guests/settings", guestSettings, false);
        bind(user, n, 2);
        out.put("eventNumber", n);
        out.put("adminPassword", event.get("adminPassword"));
        out.put("guestPassword", event.get("guestPassword"));
        return out;
    }

    /** The functions that act on one event; only its admin (claims of loginAdmin/purchaseProfile) may call them. */
    private static HashMap<String, Object> eventFunction(String name, Object data) throws FirebaseFunctionsException {
        Map<String, Object> in = data instanceof Map ? map(data) : new HashMap<String, Object>();
        String arg = data instanceof Map ? "" : String.valueOf(data);
        String n = data instanceof Map ? str(in.get("eventNumber")) : arg.split(SEPARATOR, 2)[0];
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new FirebaseFunctionsException("Not signed in", Code.UNAUTHENTICATED, null);
        }
        Map<String, Object> claims = FirebaseAuth.claimsOf(user.getUid());
        if (!n.equals(claims.get("eventNumber")) || !"2".equals(str(claims.get("userId")))) {
            throw new FirebaseFunctionsException("Not an admin of event " + n, Code.PERMISSION_DENIED, null);
        }
        String path = "events/event" + n;
        Map<String, Object> event = FirestoreBackend.get(path);
        HashMap<String, Object> out = new HashMap<>();
        if (event == null) {
            out.put("error", "not found");
            return out;
        }
        Map<String, Object> update = new HashMap<>();
        long coins = num(event.get("coins"));
        switch (name) {
            case "getPasswords":
                out.put("adminPassword", str(event.get("adminPassword")));
                out.put("guestPassword", str(event.get("guestPassword")));
                out.put("profileState", event.get("profileState") == null ? "opened" : str(event.get("profileState")));
                if (!str(event.get("eventTitle")).isEmpty()) {
                    out.put("eventTitle", str(event.get("eventTitle")));
                }
                break;
            case "regenerateGuestPassword":
                if (num(event.get("regenerations")) > 0) {
                    out.put("error", "purchase"); // only the first change is free
                } else {
                    String password = newPassword("guestPassword", 0);
                    update.put("guestPassword", password);
                    update.put("regenerations", num(event.get("regenerations")) + 1);
                    out.put("guestPassword", password);
                }
                break;
            case "openProfile":
            case "closeProfile":
                String state = name.equals("openProfile") ? "opened" : "closed";
                update.put("profileState", state);
                out.put("profileState", state);
                break;
            case "saveEventTitle":
                String title = arg.contains(SEPARATOR) ? arg.substring(arg.indexOf(SEPARATOR) + SEPARATOR.length()) : "";
                if (title.length() < 5 || title.length() > 15) {
                    out.put("error", "length");
                } else {
                    update.put("eventTitle", title);
                    out.put("eventTitle", title);
                }
                break;
            case "getPurchases":
                out.put("download", list(event.get("purchases")));
                out.put("paid", event.get("paid") == null ? "free" : event.get("paid"));
                out.put("coins", (int) coins);
                break;
            case "getCoins":
                out.put("coins", (int) coins);
                if (event.get("checkedIn") != null) {
                    out.put("checkedIn", str(event.get("checkedIn")));
                }
                break;
            case "redeemCoins":
                long cost = Math.round(dbl(in.get("coins")));
                if (cost <= 0 || cost > coins) {
                    out.put("error", cost <= 0 ? "invalid" : "not enough");
                } else {
                    coins -= cost;
                    update.put("coins", coins);
                    update.put("coinCredit", num(event.get("coinCredit")) + cost);
                }
                out.put("coins", (int) coins);
                if (event.get("checkedIn") != null) {
                    out.put("checkedIn", str(event.get("checkedIn")));
                }
                break;
            case "dailyCheckIn":
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                day.setTimeZone(TimeZone.getTimeZone(str(in.get("timezone"))));
                String today = day.format(new Date());
                if (today.equals(str(event.get("checkedIn")))) {
                    out.put("error", "already");
                } else {
                    coins += checkInReward();
                    update.put("coins", coins);
                    update.put("checkedIn", today);
                    out.put("checkedIn", today);
                }
                out.put("coins", (int) coins);
                break;
            default: // addFeature, addSection
                grant(name.equals("addSection"), n, event, in, update);
        }
        if (!update.isEmpty()) {
            FirestoreBackend.set(path, update, true);
        }
        return out;
    }

    /** Adds a purchaseId to the event (and a section to its menu, hidden as number 200). */
    private static void grant(boolean section, String n, Map<String, Object> event, Map<String, Object> in,
                              Map<String, Object> update) throws FirebaseFunctionsException {
        String id = str(in.get("purchaseId"));
        List<Object> purchases = list(event.get("purchases"));
        if (!purchases.contains(id)) {
            Double price = catalogPrice(id);
            if (price == null) {
                throw new FirebaseFunctionsException("Unknown purchaseId " + id, Code.INVALID_ARGUMENT, null);
            }
            if (price > 0) {
                // the catalogue price in coins, counted as redeemCoins counts them (100 coins a unit)
                long cost = Math.round(price * 100);
                long credit = num(event.get("coinCredit"));
                if (credit < cost || dbl(in.get("coinsPrice")) <= 0) {
                    throw new FirebaseFunctionsException("A verified purchase is required", Code.FAILED_PRECONDITION, "purchase");
                }
                update.put("coinCredit", credit - cost);
            }
            purchases.add(id);
            update.put("purchases", purchases);
        }
        List<Object> download = list(event.get("download"));
        if (addDownload(download, in.get("download"))) {
            update.put("download", download);
        }
        if (section) {
            String menuPath = "events/event" + n + "/design/menu";
            Map<String, Object> menu = FirestoreBackend.get(menuPath);
            List<Object> sections = menu == null ? new ArrayList<>() : list(menu.get("sections"));
            for (Object s : sections) {
                if (s instanceof Map && id.equals(str(((Map<?, ?>) s).get("purchaseId")))) {
                    return;
                }
            }
            Map<String, Object> entry = new HashMap<>(in);
            entry.remove("eventNumber");
            entry.remove("coinsPrice");
            entry.put("number", 200);
            sections.add(entry);
            Map<String, Object> menuUpdate = new HashMap<>();
            menuUpdate.put("sections", sections);
            FirestoreBackend.set(menuPath, menuUpdate, true);
        }
    }

    private static void bind(FirebaseUser user, String n, int userId) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("eventNumber", n);
        claims.put("userId", userId);
        FirebaseAuth.setCustomUserClaims(user.getUid(), claims);
    }

    /** Event number whose field equals value, or null. */
    private static String findEvent(String field, String value) {
        if (value.isEmpty()) {
            return null;
        }
        for (String id : FirestoreBackend.list("events")) {
            Map<String, Object> event = FirestoreBackend.get("events/" + id);
            if (id.startsWith("event") && event != null && value.equals(str(event.get(field)))) {
                return id.substring("event".length());
            }
        }
        return null;
    }

    /** 8 unused digits whose last digit has the given parity (guest even, admin odd). */
    private static String newPassword(String field, int parity) {
        String password;
        do {
            password = String.format("%07d", random.nextInt(10000000)) + (2 * random.nextInt(5) + parity);
        } while (findEvent(field, password) != null);
        return password;
    }

    /** True if some free package of purchase/settings/packages holds every one of ids. */
    private static boolean freePackageCovers(List<Object> ids) {
        for (String id : FirestoreBackend.list("purchase/settings/packages")) {
            Map<String, Object> pack = FirestoreBackend.get("purchase/settings/packages/" + id);
            if (pack != null && dbl(pack.get("price")) <= 0 && list(pack.get("sections")).containsAll(ids)) {
                return true;
            }
        }
        return false;
    }

    /** Price of a purchaseId in the store catalogue (0 if it has none), or null if unknown. */
    private static Double catalogPrice(String purchaseId) {
        for (String collection : CATALOG) {
            for (String id : FirestoreBackend.list(collection)) {
                Map<String, Object> doc = FirestoreBackend.get(collection + "/" + id);
                if (doc != null && purchaseId.equals(str(doc.get("purchaseId")))) {
                    return dbl(doc.get("price"));
                }
            }
        }
        return null;
    }

    /** Daily reward from the administration row that carries checkInPrice, else 10. */
    private static long checkInReward() {
        for (String id : FirestoreBackend.list("administration")) {
            Map<String, Object> row = FirestoreBackend.get("administration/" + id);
            if (row != null && row.get("checkInPrice") != null) {
                return num(row.get("checkInPrice"));
            }
        }
        return 10;
    }

    private static boolean addDownload(List<Object> download, Object name) {
        String s = str(name);
        if (s.isEmpty() || s.equals("nothing") || download.contains(s)) {
            return false;
        }
        return download.add(s);
    }

    private static Map<String, Object> colorMap(double text, double background) {
        Map<String, Object> m = new HashMap<>();
        for (String c : Arrays.asList("Red", "Green", "Blue")) {
            m.put("textColor" + c, text);
            if (background >= 0) {
                m.put("backgroundColor" + c, background);
            }
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
    }

    private static List<Object> list(Object o) {
        List<Object> l = new ArrayList<>();
        if (o instanceof List) {
            l.addAll((List<?>) o);
        } else if (o != null) {
            for (String s : o.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    l.add(s.trim());
                }
            }
        }
        return l;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static double dbl(Object o) {
        try {
            return o == null ? 0 : Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long num(Object o) {
        return Math.round(dbl(o));
    }
}
