package stubs;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers that the app talks to, run in process by the tests and the launcher, all in memory
 * (stubs/hosts points their names at 127.0.0.1):
 * - Melon, chat.example:80: accounts and tokens (get_user_token, create_user, update_gcm_id_with_namespace) and the
 *   /chatsocket websocket, which signs a connection in by its melon token, relays direct messages (kept for an
 *   addressee who is away) with a receipt to the sender, and room messages to the room's other members;
 * - the Simple API, api.example:8081: profiles, places, search and paging by offset, favorites both ways,
 *   notifications made by events, feedback and last seen, for the same users;
 * - images.example:443 (https): the photos uploaded through profile_photo_update.
 */
public class StubServers {

    public static class User {
        public String username, password, email, melonToken, simpleToken;
        public String bio = "", gender = "", lookingForMale = "0", lookingForFemale = "0", place = "",
                lookingForAgeStart = "", lookingForAgeEnd = "", birthDate = "", gcmRegId = "", melonGcmRegId = "";
        public Date lastSeen;
        public byte[] photo;
        public final Set<String> favorites = new LinkedHashSet<>();
        public final List<JSONObject> notifications = new ArrayList<>();
        public final List<JSONObject> pendingMessages = new ArrayList<>();
    }

    public static final int PAGE = 10;
    public static final String[][] PLACES = {{"1", "Lagos"}, {"2", "Abuja"}, {"3", "Kano"}, {"4", "Ibadan"}, {"5", "Enugu"}};
    static final String IMAGES = "/apps/simple_nigeria/images/profile/";

    public static final Map<String, User> users = new LinkedHashMap<>();
    public static final List<String> feedback = new ArrayList<>();
    public static final Map<WebSocket, String> signedIn = new ConcurrentHashMap<>();
    public static final Map<String, Map<WebSocket, String>> rooms = new ConcurrentHashMap<>();
    private static boolean started = false;

    interface Api {
        Object answer(Map<String, String> form, User me) throws Exception;
    }

    public static synchronized void start() throws Exception {
        if (started)
            return;
        AsyncHttpServer melon = new AsyncHttpServer();
        api(melon, "/api/1/get_user_token", (form, me) -> {
            User u = users.get(form.get("username"));
            return u != null && u.password.equals(form.get("password"))
                    ? new JSONObject().put("token", u.melonToken) : error("wrong_username_or_password");
        });
        api(melon, "/api/1/create_user", (form, me) -> {
            String username = form.getOrDefault("username", ""), password = form.getOrDefault("password", "");
            if (username.isEmpty() || password.isEmpty())
                return error("missing_username_or_password");
            if (users.containsKey(username))
                return error("username_not_available");
            User u = createUser(username, password);
            u.email = form.get("email");
            return new JSONObject().put("token", u.melonToken);
        });
        api(melon, "/api/1/update_gcm_id_with_namespace", (form, me) -> {
            User u = byToken(form.get("token"), true);
            if (u == null)
                return error("invalid_token");
            u.melonGcmRegId = form.get("gcm_reg_id");
            return success(true);
        });
        melon.websocket("/chatsocket", (webSocket, request) -> {
            webSocket.setStringCallback(s -> chat(webSocket, s));
            webSocket.setClosedCallback(ex -> {
                signedIn.remove(webSocket);
                rooms.values().forEach(members -> members.remove(webSocket));
            });
        });
        melon.listen(80);

        AsyncHttpServer simple = new AsyncHttpServer();
        String p = "/api/1/simple_nigeria/";
        api(simple, p + "melon_signin", (form, me) -> {
            User u = byToken(form.get("melon_token"), true);
            if (u == null)
                return error("invalid_token");
            return new JSONObject().put("token", u.simpleToken);
        });
        api(simple, p + "get_places", (form, me) -> {
            JSONArray places = new JSONArray();
            for (String[] place : PLACES)
                places.put(new JSONObject().put("Code", place[0]).put("Name", place[1]));
            return places;
        });
        api(simple, p + "get_profile_info/(.*)", (form, me) -> {
            User u = users.get(form.get("path"));
            return u == null ? error("no_such_user") : summary(u).put("gender", u.gender);
        });
        api(simple, p + "latest_profiles", (form, me) -> page(form, u -> true));
        api(simple, p + "search_profiles", (form, me) -> page(form, u -> matches(u, form)));
        api(simple, p + "search_profile_with_username", (form, me) -> page(form,
                u -> u.username.toLowerCase(Locale.US).contains(form.getOrDefault("username", "").toLowerCase(Locale.US))));
        api(simple, p + "favorite_list", (form, me) -> page(form, u -> me != null && me.favorites.contains(u.username)));
        api(simple, p + "favorited_me_list", (form, me) -> page(form, u -> me != null && u.favorites.contains(me.username)));
        api(simple, p + "is_favorited", (form, me) -> new JSONObject()
                .put("is_favorited", me != null && me.favorites.contains(form.get("favorited_username"))));
        api(simple, p + "favorite_add", (form, me) -> {
            User favorited = users.get(form.get("favorited_username"));
            if (me == null || favorited == null || favorited == me)
                return success(false);
            if (me.favorites.add(favorited.username))
                favorited.notifications.add(0, new JSONObject().put("text", me.username + " added you to favorites.")
                        .put("click_type", "profile").put("click_value", me.username)
                        .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
            return success(true);
        });
        api(simple, p + "favorite_delete", (form, me) -> success(me != null && me.favorites.remove(form.get("favorited_username"))));
        api(simple, p + "notification_list", (form, me) -> me == null ? error("invalid_token") : new JSONArray(me.notifications));
        api(simple, p + "feedback_add", (form, me) -> {
            String text = form.getOrDefault("text", "");
            if (me == null || text.trim().isEmpty())
                return success(false);
            feedback.add(me.username + ": " + text);
            return success(true);
        });
        api(simple, p + "update_last_seen", (form, me) -> {
            if (me == null)
                return error("invalid_token");
            me.lastSeen = new Date();
            if (form.containsKey("gcm_reg_id"))
                me.gcmRegId = form.get("gcm_reg_id");
            return success(true);
        });
        api(simple, p + "profile_update", (form, me) -> {
            if (me == null)
                return error("invalid_token");
            String birthDate = form.getOrDefault("birth_date", me.birthDate);
            if (!birthDate.isEmpty() && !birthDate.matches("\\d{4}-\\d{2}-\\d{2}"))
                return error("invalid_birth_date");
            me.birthDate = birthDate;
            me.bio = form.getOrDefault("bio", me.bio);
            me.gender = form.getOrDefault("gender", me.gender);
            me.lookingForMale = form.getOrDefault("looking_for_male", me.lookingForMale);
            me.lookingForFemale = form.getOrDefault("looking_for_female", me.lookingForFemale);
            me.place = form.getOrDefault("place", me.place);
            me.lookingForAgeStart = form.getOrDefault("looking_for_age_start", me.lookingForAgeStart);
            me.lookingForAgeEnd = form.getOrDefault("looking_for_age_end", me.lookingForAgeEnd);
            me.gcmRegId = form.getOrDefault("gcm_reg_id", me.gcmRegId);
            return success(true);
        });
        simple.post(p + "profile_photo_update", StubServers::photoUpdate);
        simple.listen(8081);

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider()); // as the app's side, inside Robolectric
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer images = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        images.setHttpsConfigurator(new HttpsConfigurator(tls));
        images.createContext(IMAGES, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(IMAGES.length()).replaceFirst("\\.jpg$", "");
            User u;
            synchronized (StubServers.class) {
                u = users.get(name);
            }
            byte[] photo = u == null ? null : u.photo;
            exchange.sendResponseHeaders(photo == null ? 404 : 200, photo == null ? -1 : photo.length);
            if (photo != null)
                exchange.getResponseBody().write(photo);
            exchange.close();
        });
        images.start();
        started = true;
    }

    public static synchronized User createUser(String username, String password) {
        User u = new User();
        u.username = username;
        u.password = password;
        u.melonToken = UUID.randomUUID().toString();
        u.simpleToken = UUID.randomUUID().toString();
        users.put(username, u);
        return u;
    }

    static User byToken(String token, boolean melon) {
        for (User u : users.values())
            if ((melon ? u.melonToken : u.simpleToken).equals(token))
                return u;
        return null;
    }

    static JSONObject error(String error) throws JSONException {
        return new JSONObject().put("error", error);
    }

    static JSONObject success(boolean success) throws JSONException {
        return new JSONObject().put("success", success);
    }

    // Both methods: Ion posts when it has body parameters, and gets otherwise; a path's group comes as "path".
    static void api(AsyncHttpServer server, String path, Api api) {
        for (String method : new String[]{"GET", "POST"})
            server.addAction(method, path, (request, response) -> {
                Map<String, String> form = new LinkedHashMap<>();
                Object body = request.getBody() == null ? null : request.getBody().get();
                if (body instanceof Multimap)
                    for (String key : ((Multimap) body).keySet())
                        form.put(key, ((Multimap) body).getString(key));
                if (request.getMatcher().groupCount() > 0)
                    form.put("path", request.getMatcher().group(1));
                try {
                    synchronized (StubServers.class) {
                        response.send(api.answer(form, byToken(form.get("token"), false)).toString());
                    }
                } catch (Exception e) {
                    response.code(500).send(e.toString());
                }
            });
    }

    static JSONObject summary(User u) throws JSONException {
        String place = "";
        for (String[] known : PLACES)
            if (known[0].equals(u.place))
                place = known[1];
        return new JSONObject().put("username", u.username).put("bio", u.bio).put("birth_date", u.birthDate)
                .put("place", place).put("photo", u.photo == null ? "" : "https://images.example" + IMAGES + u.username + ".jpg");
    }

    // Newest first, PAGE at a time from "offset".
    static JSONArray page(Map<String, String> form, Predicate<User> filter) throws JSONException {
        List<User> all = new ArrayList<>(users.values());
        JSONArray page = new JSONArray();
        int skip = Integer.parseInt(form.getOrDefault("offset", "0"));
        for (int i = all.size() - 1; i >= 0 && page.length() < PAGE; i--)
            if (filter.test(all.get(i)) && skip-- <= 0)
                page.put(summary(all.get(i)));
        return page;
    }

    static boolean matches(User u, Map<String, String> form) {
        String start = form.get("birth_date_start"), end = form.get("birth_date_end"), age = form.get("looking_for_age");
        return (!form.containsKey("gender") || form.get("gender").equals(u.gender))
                && (!"1".equals(form.get("looking_for_male")) || "1".equals(u.lookingForMale))
                && (!"1".equals(form.get("looking_for_female")) || "1".equals(u.lookingForFemale))
                && (!form.containsKey("place") || form.get("place").equals(u.place))
                && (start == null || (!u.birthDate.isEmpty() && u.birthDate.compareTo(start) >= 0))
                && (end == null || (!u.birthDate.isEmpty() && u.birthDate.compareTo(end) <= 0))
                && (age == null || ((u.lookingForAgeStart.isEmpty() || Integer.parseInt(age) >= Integer.parseInt(u.lookingForAgeStart))
                && (u.lookingForAgeEnd.isEmpty() || Integer.parseInt(age) <= Integer.parseInt(u.lookingForAgeEnd))));
    }

    // A multipart post: the token field, and the picture in the "photo" file part.
    static void photoUpdate(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        body.setMultipartCallback(part -> {
            if (part.isFile())
                body.setDataCallback((emitter, data) -> photo.writeBytes(data.getAllByteArray()));
        });
        request.setEndCallback(ex -> {
            synchronized (StubServers.class) {
                User me = byToken(body.getField("token"), false);
                try {
                    if (me == null)
                        response.send(error("invalid_token"));
                    else if (photo.size() == 0)
                        response.send(error("no_photo"));
                    else {
                        me.photo = photo.toByteArray();
                        response.send(success(true));
                    }
                } catch (JSONException e) {
                    response.code(500).send(e.toString());
                }
            }
        });
    }

    // A connection signs in by its melon token: for direct messages, or, with "room", as a member of that room.
    static synchronized void chat(WebSocket webSocket, String text) {
        try {
            JSONObject jo = new JSONObject(text);
            String type = jo.optString("type"), me = signedIn.get(webSocket);
            if (type.equals("signin")) {
                User u = byToken(jo.optString("token"), true);
                if (u == null) {
                    webSocket.send(error("invalid_token").toString());
                } else if (jo.has("room")) {
                    rooms.computeIfAbsent(jo.getString("room"), room -> new ConcurrentHashMap<>()).put(webSocket, u.username);
                } else {
                    signedIn.put(webSocket, u.username);
                    for (JSONObject message : u.pendingMessages)
                        webSocket.send(message.toString());
                    u.pendingMessages.clear();
                }
            } else if (type.equals("message") && me != null && users.containsKey(jo.optString("to"))) {
                JSONObject message = new JSONObject().put("type", "message").put("from", me)
                        .put("text", jo.getString("text")).put("uuid", jo.getString("uuid"));
                boolean delivered = false;
                for (Map.Entry<WebSocket, String> session : signedIn.entrySet())
                    if (session.getValue().equals(jo.getString("to"))) {
                        session.getKey().send(message.toString());
                        delivered = true;
                    }
                if (!delivered)
                    users.get(jo.getString("to")).pendingMessages.add(message);
                webSocket.send(new JSONObject().put("type", "receipt").put("uuid", jo.getString("uuid")).toString());
            } else if (type.equals("room_message") && rooms.getOrDefault(jo.optString("room"), Map.of()).containsKey(webSocket)) {
                Map<WebSocket, String> members = rooms.get(jo.getString("room"));
                JSONObject message = new JSONObject().put("type", "room_message").put("room", jo.getString("room"))
                        .put("from", members.get(webSocket)).put("text", jo.getString("text"));
                for (WebSocket member : members.keySet())
                    if (member != webSocket)
                        member.send(message.toString());
            } else {
                webSocket.send(error("not_signed_in_or_unknown").toString());
            }
        } catch (JSONException e) {
            webSocket.send("{\"error\":\"bad_message\"}");
        }
    }
}
