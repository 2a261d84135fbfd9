// Stand-in for the app's backend: the HTTP server (API, map host, pages) and its control surface.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small working replacement for the passenger app's backend: keeps its state in memory, answers
 * the API of ConstantsURL (multipart POSTs), the map host's geocoding2.php and places_api.php, and
 * pushes trip events through RabbitMQ. What a driver's app, the SMS gateway or an operator would
 * do is done through the static control methods below, or over HTTPS as /control/&lt;name&gt;.
 */
public final class TaxiServer {

    static final String DATA_DIR = "stubs/server";
    static final String HOST = "https://taxi-service.example";

    /** Every request and every control call runs under this lock. */
    static final Object LOCK = new Object();

    static Gazetteer gazetteer;
    static State state;
    static String baseUrl = HOST;
    static final Pusher pusher = new Pusher();

    private interface Endpoint {
        Object call(Req r) throws Exception;
    }

    private static final Map<String, Endpoint> OPEN = new HashMap<>();
    private static final Map<String, Endpoint> AUTHENTICATED = new HashMap<>();

    static {
        OPEN.put("/api/checkVersion", Api::checkVersion);
        OPEN.put("/api/bugReport", Api::bugReport);
        OPEN.put("/api/passenger/login/getCode", Api::getCode);
        OPEN.put("/api/passenger/login", Api::login);
        OPEN.put("/api/passenger/add", Api::add);
        OPEN.put("/includes/geocoding2.php", Api::geocode);
        OPEN.put("/places_api.php", Api::placeSearch);

        AUTHENTICATED.put("/api/tripPrice", Api::tripPrice);
        AUTHENTICATED.put("/api/passenger", Api::oneUrl);
        AUTHENTICATED.put("/api/passenger/editProfile", Api::oldEditProfile);
        AUTHENTICATED.put("/api/passenger/trips/getActive", Api::getActive);
        AUTHENTICATED.put("/api/passenger/get/driverInfo", Api::driverInfo);
        AUTHENTICATED.put("/api/passenger/trips/info", Api::tripInfo);
        AUTHENTICATED.put("/api/passenger/trips/callNewTaxi", Api::callNewTaxi);
        AUTHENTICATED.put("/api/passenger/bookings/add", Api::addBooking);
        AUTHENTICATED.put("/api/passenger/bookings/list", Api::bookingsList);
        AUTHENTICATED.put("/api/passenger/bookings/cancel", Api::bookingsCancel);
        AUTHENTICATED.put("/api/passenger/trips/resend", Api::resend);
        AUTHENTICATED.put("/api/passenger/trips/cancel", Api::cancel);
        AUTHENTICATED.put("/api/passenger/get/taxisList", Api::taxisList);
        AUTHENTICATED.put("/api/passenger/trips/updatePayment", Api::updatePayment);
        AUTHENTICATED.put("/api/passenger/trips/edit/returned", Api::editReturned);
        AUTHENTICATED.put("/api/passenger/trips/edit/pause", Api::editPause);
        AUTHENTICATED.put("/api/passenger/trips/edit/destination", Api::editDestination);
        AUTHENTICATED.put("/api/passenger/chat/get", Api::chatGet);
        AUTHENTICATED.put("/api/passenger/chat/post", Api::chatPost);
        AUTHENTICATED.put("/api/passenger/trips/share", Api::share);
        AUTHENTICATED.put("/api/passenger/trips/giveRate", Api::giveRate);
        AUTHENTICATED.put("/api/passenger/trips/list", Api::tripsList);
        AUTHENTICATED.put("/api/passenger/trips/getReport", Api::getReport);
        AUTHENTICATED.put("/api/passenger/trips/report", Api::report);
        AUTHENTICATED.put("/api/passenger/favorites/path/list", Api::pathsList);
        AUTHENTICATED.put("/api/passenger/favorites/path/add", Api::pathAdd);
        AUTHENTICATED.put("/api/passenger/favorites/path/delete", Api::pathDelete);
        AUTHENTICATED.put("/api/passenger/favorites/places/list", Api::placesList);
        AUTHENTICATED.put("/api/passenger/favorites/places/add", Api::placeAdd);
        AUTHENTICATED.put("/api/passenger/favorites/places/delete", Api::placeDelete);
        AUTHENTICATED.put("/api/passenger/profile/edit", Api::profileEdit);
        AUTHENTICATED.put("/api/passenger/settings/get", Api::settingsGet);
        AUTHENTICATED.put("/api/passenger/settings/set", Api::settingsSet);
        AUTHENTICATED.put("/api/passenger/get/messagesList", Api::messagesList);
        AUTHENTICATED.put("/api/passenger/get/refInfo", Api::refInfo);
        AUTHENTICATED.put("/api/passenger/get/partyContract", Api::partyContract);
        AUTHENTICATED.put("/api/passenger/get/newReward", Api::newReward);
        AUTHENTICATED.put("/api/passenger/get/rewardsList", Api::rewardsList);
        AUTHENTICATED.put("/api/passenger/get/turnover", Api::turnover);
        AUTHENTICATED.put("/api/passenger/market/payload", Api::marketPayload);
        AUTHENTICATED.put("/api/passenger/market/increaseCredit", Api::increaseCredit);
    }

    private static TaxiServer running;

    private TaxiServer() {
    }

    /** Starts the one in-process server on port 443; a second call returns the running one. */
    public static synchronized TaxiServer start() {
        return start(443);
    }

    private static synchronized TaxiServer start(int port) {
        if (running != null) {
            return running;
        }
        synchronized (LOCK) {
            load();
            baseUrl = port == 443 ? HOST : HOST + ":" + port;
        }
        HttpsServer http;
        try {
            http = HttpsServer.create(new InetSocketAddress(port), 50);
            http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in server: cannot listen on port " + port, e);
        }
        http.createContext("/", TaxiServer::handle);
        http.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        running = new TaxiServer();
        System.out.println("[server] listening on port " + port + " (" + gazetteer.places.size() + " places, "
                + state.taxis.size() + " taxis, " + state.offers.size() + " offers; pushes go to the broker at localhost:5672)");
        return running;
    }

    public static void main(String[] args) {
        int port = Integer.getInteger("server.port", 443);
        System.out.println("[server] stand-in backend of the passenger app, data from " + Path.of(DATA_DIR).toAbsolutePath());
        start(port);
        System.out.println("[server] API " + baseUrl + "/api/..., map host /includes/geocoding2.php and /places_api.php,"
                + " pages /searching.html /splash.html /download.html /t/<token> /offer/<id>, control /control/<name>");
    }

    /** TLS with the server's own certificate for the app's host names (tls.p12, which the tests trust). */
    private static SSLContext tls() throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(DATA_DIR, "tls.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Loads the data files once (the state also on reset). */
    private static void load() {
        if (gazetteer == null) {
            gazetteer = new Gazetteer(Path.of(DATA_DIR, "places.tsv"));
        }
        if (state == null) {
            state = new State(Path.of(DATA_DIR, "fleet.tsv"), Path.of(DATA_DIR, "offers.tsv"));
        }
    }

    // HTTP ---------------------------------------------------------------------------------------

    private static final class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(int code, Object value) {
            return new Reply(code, "application/json; charset=utf-8", Json.write(value));
        }

        static Reply html(int code, String title, String content) {
            return new Reply(code, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>\n"
                    + "<body><h1>" + esc(title) + "</h1>\n" + content + "\n</body></html>\n");
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Req r = null;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            r = new Req(exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"), body);
            synchronized (LOCK) {
                reply = route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(200, Api.error("Server error: " + e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        String who = r == null || r.get("tel").isEmpty() ? "" : " tel=" + r.get("tel");
        System.out.println("[http] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + who + " -> " + reply.code);
    }

    private static Reply route(Req r) {
        load();
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        if (path.startsWith("/control/")) {
            try {
                return Reply.json(200, control(path.substring("/control/".length()), r));
            } catch (IllegalArgumentException | IllegalStateException e) {
                return Reply.json(200, Api.error(e.getMessage()));
            }
        }
        Reply page = page(path);
        if (page != null) {
            return page;
        }
        Endpoint endpoint = OPEN.get(path);
        if (endpoint == null) {
            endpoint = AUTHENTICATED.get(path);
            if (endpoint == null) {
                return Reply.json(404, Api.error("No such address: " + r.path));
            }
            State.Passenger p = state.passengers.get(r.get("tel"));
            if (p == null || !p.pass.equals(r.get("password"))) {
                return Reply.json(401, Api.error("Unknown tel or password"));
            }
            r.passenger = p;
        }
        Object result;
        try {
            result = endpoint.call(r);
        } catch (Api.Unauthorized e) {
            return Reply.json(401, Api.error("Unknown tel or password"));
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.json(200, Api.error("Server error: " + e));
        }
        if (result instanceof Map && r.passenger != null && r.passenger.noticeType != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> reply = (Map<String, Object>) result;
            reply.put("msg_type", r.passenger.noticeType);
            reply.put("msg", r.passenger.noticeMsg);
            r.passenger.noticeType = null;
            r.passenger.noticeMsg = null;
        }
        return Reply.json(200, result);
    }

    // Pages ---------------------------------------------------------------------------------------

    private static Reply page(String path) {
        switch (path) {
            case "/searching.html":
                return Reply.html(200, "Looking for a taxi", "<p>We are looking for the nearest free taxi for you. Please wait…</p>");
            case "/splash.html":
                return Reply.html(200, "Taxi", "<p>Your taxi, a few taps away.</p>");
            case "/download.html":
                return Reply.html(200, "Update", "<p>The latest version of the app is " + state.latestVersion
                        + "; version " + state.minimumVersion + " or newer is needed.</p>");
            default:
                break;
        }
        if (path.startsWith("/t/")) {
            String token = path.substring(3);
            for (State.Trip trip : state.trips) {
                if (!trip.shareToken.isEmpty() && trip.shareToken.equals(token)) {
                    return sharePage(trip);
                }
            }
            return Reply.html(404, "Trip not found", "<p>This link does not belong to any trip.</p>");
        }
        if (path.startsWith("/offer/")) {
            for (State.Offer offer : state.offers) {
                if (offer.id.equals(path.substring(7))) {
                    return Reply.html(200, offer.title, "<p>" + esc(offer.comment) + "</p><p>Prize: " + esc(offer.prize)
                            + " " + esc(offer.prizeExtra) + (offer.active.equals("1") ? "" : " (ended)") + "</p>");
                }
            }
            return Reply.html(404, "Offer not found", "<p>There is no such offer.</p>");
        }
        return null;
    }

    private static Reply sharePage(State.Trip trip) {
        String[] statusText = {"Looking for a taxi", "The driver is on the way", "On board", "Arrived", "Cancelled"};
        StringBuilder html = new StringBuilder();
        html.append("<p>").append(esc(trip.passenger.fname)).append("'s trip: ").append(statusText[trip.status]).append("</p>\n");
        html.append("<p>From ").append(esc(trip.srcTitle)).append(" to ").append(esc(trip.dstTitle));
        if (!trip.twoDstTitle.isEmpty()) {
            html.append(" and ").append(esc(trip.twoDstTitle));
        }
        html.append("</p>\n");
        if (trip.taxi != null) {
            html.append("<p>Driver ").append(esc(trip.taxi.fname + " " + trip.taxi.lname)).append(", ")
                    .append(esc(trip.taxi.carName)).append(", plate ").append(esc(trip.taxi.plate))
                    .append(", now at ").append(trip.taxi.lat).append(",").append(trip.taxi.lng).append("</p>");
        }
        return Reply.html(200, "Shared trip", html.toString());
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Pushes --------------------------------------------------------------------------------------

    /** One RabbitMQ message with all nine keys to the passenger's queue (<id>_<device_id>). */
    static void push(State.Passenger p, int type, String title, String body, String url, String activityName, Object message) {
        Map<String, Object> json = Json.obj("type", String.valueOf(type), "title", title, "body", body, "url", url,
                "icon", "", "image", "", "notify_id", type == 5 ? "5" : "0", "activityName", activityName,
                "message", message == null ? "" : message);
        if (p.deviceId.isEmpty()) {
            System.out.println("[push] passenger " + p.id + " has not logged in from a device yet, dropped: " + Json.write(json));
            return;
        }
        pusher.publish(p.id + "_" + p.deviceId, json);
    }

    /** A type 2 message: the trip changed, the app asks trips/info. */
    static void pushTrip(State.Trip trip, String title, String body) {
        push(trip.passenger, 2, title, body, "", "Map", null);
    }

    // Control surface -----------------------------------------------------------------------------

    private static State.Passenger passenger(String tel) {
        State.Passenger p = state.passengers.get(tel == null ? "" : tel.trim());
        if (p == null) {
            throw new IllegalArgumentException("No passenger with the number " + tel);
        }
        return p;
    }

    private static State.Trip openTrip(String tel, int... statuses) {
        State.Trip trip = state.openTrip(passenger(tel));
        if (trip == null) {
            throw new IllegalStateException("The passenger " + tel + " has no trip in progress");
        }
        for (int status : statuses) {
            if (trip.status == status) {
                return trip;
            }
        }
        throw new IllegalStateException("Trip " + trip.id + " has status " + trip.status);
    }

    private static State.Booking openBooking(int bookingId) {
        State.Booking booking = state.booking(bookingId);
        if (booking == null || booking.cancelled) {
            throw new IllegalArgumentException("No reservation " + bookingId);
        }
        return booking;
    }

    /** The free taxi the passenger asked for (driver_code), else the nearest free one of the class, else any. */
    private static State.Taxi nearestTaxi(State.Route route, boolean mustBeFree) {
        double[] src = Gazetteer.parse(route.src);
        State.Taxi best = null;
        for (State.Taxi taxi : state.taxis) {
            if (mustBeFree && state.busy(taxi)) {
                continue;
            }
            if (String.valueOf(taxi.id).equals(route.driverCode)) {
                return taxi;
            }
            if (best == null || better(taxi, best, src, route.serviceStatus)) {
                best = taxi;
            }
        }
        if (best == null) {
            throw new IllegalStateException("No free taxi");
        }
        return best;
    }

    private static boolean better(State.Taxi a, State.Taxi b, double[] src, int serviceType) {
        boolean aFits = a.serviceType == serviceType;
        boolean bFits = b.serviceType == serviceType;
        if (aFits != bFits) {
            return aFits;
        }
        return Gazetteer.km(src, a.point()) < Gazetteer.km(src, b.point());
    }

    private static void moveTaxi(State.Taxi taxi, String latlng) {
        double[] to = Gazetteer.parse(latlng);
        if (to != null) {
            taxi.lat = to[0];
            taxi.lng = to[1];
        }
    }

    /** The SMS gateway's view: the last login code sent to the number, or null. */
    public static String lastCode(String tel) {
        synchronized (LOCK) {
            load();
            return state.codes.get(tel == null ? "" : tel.trim());
        }
    }

    /** A driver accepts the passenger's searching trip (the nearest free taxi); returns the trip id. */
    public static int accept(String tel) {
        synchronized (LOCK) {
            load();
            State.Trip trip = openTrip(tel, 0);
            trip.taxi = nearestTaxi(trip, true);
            trip.status = 1;
            System.out.println("[driver] taxi " + trip.taxi.id + " accepted trip " + trip.id);
            pushTrip(trip, "Driver found", trip.taxi.fname + " " + trip.taxi.lname + " is coming: "
                    + trip.taxi.carName + ", " + trip.taxi.plate);
            return trip.id;
        }
    }

    /** The driver is at the source (receive_alarm "1"); returns the trip id. */
    public static int arrive(String tel) {
        synchronized (LOCK) {
            load();
            State.Trip trip = openTrip(tel, 1);
            trip.receiveAlarm = "1";
            moveTaxi(trip.taxi, trip.src);
            System.out.println("[driver] taxi " + trip.taxi.id + " arrived for trip " + trip.id);
            pushTrip(trip, "Your driver is here", trip.taxi.carName + ", " + trip.taxi.plate + " is waiting for you");
            return trip.id;
        }
    }

    /** The passenger is on board (status 2); returns the trip id. */
    public static int board(String tel) {
        synchronized (LOCK) {
            load();
            State.Trip trip = openTrip(tel, 1);
            trip.status = 2;
            moveTaxi(trip.taxi, trip.src);
            System.out.println("[driver] trip " + trip.id + " on its way");
            pushTrip(trip, "Have a good trip", "On the way to " + trip.dstTitle);
            return trip.id;
        }
    }

    /** The trip is over (status 3, to be rated); a credit trip takes p_price from credit. Returns the trip id. */
    public static int finish(String tel) {
        synchronized (LOCK) {
            load();
            State.Trip trip = openTrip(tel, 2);
            State.Passenger p = trip.passenger;
            trip.status = 3;
            trip.endTime = State.now();
            p.lastTransit = trip.id;
            if (trip.paymentMode.equals("1")) {
                p.credit -= trip.pPrice;
            }
            moveTaxi(trip.taxi, trip.returned == 1 ? trip.src : trip.twoDst.isEmpty() ? trip.dst : trip.twoDst);
            state.addInbox(p, "Trip " + trip.id + " from " + trip.srcTitle + " to " + trip.dstTitle + ": "
                    + trip.pPrice + " toman, paid " + (trip.paymentMode.equals("1") ? "from your credit" : "in cash") + ".");
            System.out.println("[driver] trip " + trip.id + " finished, " + trip.pPrice + " toman");
            pushTrip(trip, "You have arrived", "The fare is " + trip.pPrice + " toman. Please rate your trip.");
            return trip.id;
        }
    }

    /** The driver cancels (repealer "D"; "S" while no driver has it yet); returns the trip id. */
    public static int cancel(String tel) {
        synchronized (LOCK) {
            load();
            State.Trip trip = openTrip(tel, 0, 1, 2);
            trip.status = 4;
            trip.repealer = trip.taxi == null ? "S" : "D";
            trip.endTime = State.now();
            System.out.println("[driver] trip " + trip.id + " cancelled (" + trip.repealer + ")");
            pushTrip(trip, "Trip cancelled", trip.taxi == null ? "No taxi could take your trip" : "The driver cancelled your trip");
            return trip.id;
        }
    }

    /** The driver writes to the passenger about the trip (push type 5); returns the trip id. */
    public static int write(String tel, String msg) {
        synchronized (LOCK) {
            load();
            State.Trip trip = openTrip(tel, 1, 2);
            String text = addDriverChat(trip, msg);
            push(trip.passenger, 5, trip.taxi.fname + " " + trip.taxi.lname, text, "", "Map",
                    Json.obj("msg", text, "is_booking", 0, "trip_id", trip.id));
            return trip.id;
        }
    }

    /** Adds the driver's message to the chat; returns its text. */
    private static String addDriverChat(State.Route route, String msg) {
        if (msg == null || msg.trim().isEmpty()) {
            throw new IllegalArgumentException("The message is empty");
        }
        State.Chat chat = new State.Chat();
        chat.id = state.newId();
        chat.msg = msg.trim();
        chat.createdAt = State.now();
        route.chat.add(chat);
        System.out.println("[chat] driver " + route.taxi.id + " -> " + route.passenger.tel + ": " + chat.msg);
        return chat.msg;
    }

    /** A driver takes the reservation (status 1, push type 2). */
    public static void acceptBooking(int bookingId) {
        synchronized (LOCK) {
            load();
            State.Booking booking = openBooking(bookingId);
            if (booking.status != 0) {
                throw new IllegalStateException("Reservation " + bookingId + " already has a driver");
            }
            booking.taxi = nearestTaxi(booking, false);
            booking.status = 1;
            System.out.println("[driver] taxi " + booking.taxi.id + " accepted reservation " + booking.id);
            push(booking.passenger, 2, "Reservation accepted", booking.taxi.fname + " " + booking.taxi.lname
                    + " will come at " + booking.startTime.substring(0, 16), "", "Reserves", null);
        }
    }

    /** The reservation's driver writes to the passenger (push type 5, is_booking 1). */
    public static void writeBooking(int bookingId, String msg) {
        synchronized (LOCK) {
            load();
            State.Booking booking = openBooking(bookingId);
            if (booking.taxi == null) {
                throw new IllegalStateException("Reservation " + bookingId + " has no driver yet");
            }
            String text = addDriverChat(booking, msg);
            push(booking.passenger, 5, booking.taxi.fname + " " + booking.taxi.lname, text, "", "Reserves",
                    Json.obj("msg", text, "is_booking", 1, "trip_id", booking.id));
        }
    }

    /** A raw message (types 0, 1, 6); a type 0 with a body also lands in the passenger's inbox. */
    public static void push(String tel, int type, String title, String body, String url, String activityName) {
        synchronized (LOCK) {
            load();
            State.Passenger p = passenger(tel);
            if (type == 0 && body != null && !body.isEmpty()) {
                state.addInbox(p, body);
            }
            push(p, type, title, body, url, activityName, null);
        }
    }

    /** The next reply object to this passenger carries msg_type (0 toast, 1 dialog) and msg. */
    public static void notice(String tel, int msgType, String msg) {
        synchronized (LOCK) {
            load();
            if (msgType != 0 && msgType != 1) {
                throw new IllegalArgumentException("msg_type is 0 (toast) or 1 (dialog)");
            }
            State.Passenger p = passenger(tel);
            p.noticeType = msgType;
            p.noticeMsg = msg == null ? "" : msg;
        }
    }

    /** The latest and the minimum app version checkVersion compares with. */
    public static void setVersions(int latest, int minimum) {
        synchronized (LOCK) {
            load();
            state.latestVersion = latest;
            state.minimumVersion = minimum;
        }
    }

    /** Whether credit is sold through the store: checkVersion's bazaar_market. */
    public static void setMarket(boolean open) {
        synchronized (LOCK) {
            load();
            state.market = open;
        }
    }

    /** One of map_index, style, extra_info, extra_info_link, e_config (a JSON object), credit, push_item. */
    public static void setPassenger(String tel, String field, String value) {
        synchronized (LOCK) {
            load();
            State.Passenger p = passenger(tel);
            String v = value == null ? "" : value.trim();
            try {
                switch (field) {
                    case "map_index":
                        p.mapIndex = Integer.parseInt(v);
                        break;
                    case "style":
                        p.style = Integer.parseInt(v);
                        break;
                    case "credit":
                        p.credit = Integer.parseInt(v);
                        break;
                    case "extra_info":
                        p.extraInfo = v;
                        break;
                    case "extra_info_link":
                        p.extraInfoLink = v;
                        break;
                    case "push_item":
                        p.pushItem = v;
                        break;
                    case "e_config":
                        if (!v.startsWith("{") || !v.endsWith("}")) {
                            throw new IllegalArgumentException("e_config is a JSON object");
                        }
                        p.eConfig = v;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown field " + field);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(field + " is a number");
            }
        }
    }

    /** Forgets all state: passengers, codes, trips, bookings, ...; the versions and the fleet start over. */
    public static void reset() {
        synchronized (LOCK) {
            state = null;
            load();
            System.out.println("[server] state reset");
        }
    }

    /** /control/&lt;name&gt;?params: thin wrappers over the methods above. */
    private static Object control(String name, Req r) {
        switch (name) {
            case "lastCode": {
                String code = lastCode(r.get("tel"));
                if (code == null) {
                    return Api.error("No code was sent to " + r.get("tel"));
                }
                return Json.obj("status", "ok", "tel", r.get("tel"), "code", code);
            }
            case "accept":
                return tripReply(accept(r.get("tel")), r.get("tel"));
            case "arrive":
                return tripReply(arrive(r.get("tel")), r.get("tel"));
            case "board":
                return tripReply(board(r.get("tel")), r.get("tel"));
            case "finish":
                return tripReply(finish(r.get("tel")), r.get("tel"));
            case "cancel":
                return tripReply(cancel(r.get("tel")), r.get("tel"));
            case "write":
                return tripReply(write(r.get("tel"), r.get("msg")), r.get("tel"));
            case "acceptBooking":
                acceptBooking(r.getInt("id", 0));
                return Json.obj("status", "ok", "booking", Api.bookingJson(state.booking(r.getInt("id", 0))));
            case "writeBooking":
                writeBooking(r.getInt("id", 0), r.get("msg"));
                return Json.obj("status", "ok", "booking", Api.bookingJson(state.booking(r.getInt("id", 0))));
            case "push":
                push(r.get("tel"), r.getInt("type", 0), r.get("title"), r.get("body"), r.get("url"), r.get("activityName"));
                return Api.ok("");
            case "notice":
                notice(r.get("tel"), r.getInt("msg_type", -1), r.get("msg"));
                return Api.ok("");
            case "setVersions":
                setVersions(r.getInt("latest", State.DEFAULT_VERSION), r.getInt("minimum", State.DEFAULT_VERSION));
                return Json.obj("status", "ok", "latest", state.latestVersion, "minimum", state.minimumVersion);
            case "setMarket":
                setMarket(r.get("open").equals("1"));
                return Json.obj("status", "ok", "market", state.market);
            case "setPassenger": {
                if (r.has("field")) {
                    setPassenger(r.get("tel"), r.get("field"), r.fields.get("value"));
                }
                for (String field : List.of("map_index", "style", "extra_info", "extra_info_link", "e_config", "credit", "push_item")) {
                    if (r.has(field)) {
                        setPassenger(r.get("tel"), field, r.fields.get(field));
                    }
                }
                return Api.ok("");
            }
            case "reset":
                reset();
                return Api.ok("");
            default:
                throw new IllegalArgumentException("Unknown control " + name);
        }
    }

    private static Object tripReply(int tripId, String tel) {
        State.Passenger p = passenger(tel);
        return Json.obj("status", "ok", "trip", Api.tripJson(state.trip(p, tripId), p, null));
    }
}
