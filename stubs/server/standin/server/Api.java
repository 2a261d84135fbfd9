// Stand-in for the app's backend: what each endpoint of ConstantsURL and the map host answers, on the server's own state.
package standin.server;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Api {

    static final int PAGE = 10;
    static final int SIGNUP_GIFT = 5000;
    /** Store SKUs and the credit (toman) each one buys. */
    static final Map<String, Integer> SKUS = Map.of(
            "com.obnolix.passenger_50000", 5000,
            "com.obnolix.passenger_100000", 10000,
            "com.obnolix.passenger_200000", 20000);

    /** Unknown tel + password: answered with HTTP 401. */
    static final class Unauthorized extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private Api() {
    }

    private static State st() {
        return TaxiServer.state;
    }

    private static Gazetteer map() {
        return TaxiServer.gazetteer;
    }

    static Map<String, Object> ok(String msg) {
        return Json.obj("status", "ok", "msg", msg);
    }

    static Map<String, Object> error(String msg) {
        return Json.obj("status", "error", "msg", msg);
    }

    // Start-up and account -----------------------------------------------------------------------

    static Object checkVersion(Req r) {
        State s = st();
        int version = r.getInt("version", 0);
        int mode = version < s.minimumVersion ? 2 : version < s.latestVersion ? 1 : 0;
        String description = mode == 2
                ? "Version " + s.latestVersion + " is required to go on. Please update the app."
                : mode == 1 ? "Version " + s.latestVersion + " is available. Update now?"
                : "You have the latest version.";
        return Json.obj("status", "ok", "updatemode", mode,
                "splash_url", TaxiServer.baseUrl + "/splash.html",
                "search_url", TaxiServer.baseUrl + "/searching.html",
                "bazaar_market", s.market ? "1" : "0",
                "description", description,
                "market", TaxiServer.baseUrl + "/download.html");
    }

    static Object getCode(Req r) {
        String tel = r.get("tel").replaceAll("\\s", "");
        if (!tel.matches("09\\d{9}")) {
            return error("Enter your mobile number as 09 and nine digits, e.g. 09121234567");
        }
        String code = String.format(java.util.Locale.ROOT, "%05d", State.RANDOM.nextInt(100000));
        st().codes.put(tel, code);
        System.out.println("[sms] to " + tel + ": your login code is " + code);
        r.passenger = st().passengers.get(tel);
        return Json.obj("status", "ok", "msg", "A login code was sent to " + tel, "tel", tel);
    }

    static Object login(Req r) throws Unauthorized {
        State s = st();
        String tel = r.get("tel");
        State.Passenger p = s.passengers.get(tel);
        String secret = r.get("secret");
        if (!secret.isEmpty()) {
            String code = s.codes.get(tel);
            if (code == null || !code.equals(secret)) {
                return error("The code is not right");
            }
            if (p == null) {
                return Json.obj("status", "ok", "action", "register");
            }
            s.codes.remove(tel);
        } else if (p == null || !p.pass.equals(r.get("password"))) {
            throw new Unauthorized();
        }
        r.passenger = p;
        if (r.has("device_id")) {
            p.deviceId = r.get("device_id");
        }
        if (r.has("token")) {
            p.token = r.get("token");
        }
        return loginReply(p);
    }

    private static Map<String, Object> loginReply(State.Passenger p) {
        State.Trip last = p.lastTransit == 0 ? null : st().trip(p, p.lastTransit);
        State.Taxi driver = last == null ? null : last.taxi;
        return Json.obj("status", "ok", "tel", p.tel, "pass", p.pass,
                "fname", p.fname, "lname", p.lname, "email", p.email, "avatar", "",
                "gender", p.gender, "hash", p.hash, "id", String.valueOf(p.id), "credit", p.credit,
                "e_config", new Json.Raw(p.eConfig), "style", p.style,
                "last_transit", String.valueOf(p.lastTransit),
                "last_driver_name", driver == null ? "" : driver.fname + " " + driver.lname,
                "last_driver_avatar", "",
                "extra_info_link", p.extraInfoLink, "extra_info", p.extraInfo,
                "map_index", p.mapIndex, "push_item", p.pushItem);
    }

    static Object add(Req r) {
        State s = st();
        String tel = r.get("tel");
        String code = s.codes.get(tel);
        if (code == null || !code.equals(r.get("verify_code"))) {
            return error("The code is not right. Ask for a new one.");
        }
        if (s.passengers.containsKey(tel)) {
            return error("This number already has an account");
        }
        String fname = r.get("f_name");
        String lname = r.get("l_name");
        if (fname.isEmpty() || lname.isEmpty()) {
            return error("Enter your first and last name");
        }
        String email = r.get("email");
        if (!validEmail(email)) {
            return error("The e-mail address is not valid");
        }
        State.Passenger referrer = null;
        if (!r.get("ref").isEmpty()) {
            referrer = s.byHash(r.get("ref"));
            if (referrer == null) {
                return error("Unknown invite code " + r.get("ref"));
            }
        }
        State.Passenger p = new State.Passenger();
        p.id = s.newPassengerId();
        p.tel = tel;
        p.pass = State.token(16);
        p.fname = fname;
        p.lname = lname;
        p.email = email;
        do {
            p.hash = "R" + State.randomText(5, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        } while (s.byHash(p.hash) != null);
        p.ref = referrer == null ? "" : referrer.hash;
        p.credit = SIGNUP_GIFT;
        s.passengers.put(tel, p);
        s.codes.remove(tel);
        s.addTurnover(p, SIGNUP_GIFT, 8, "0");
        s.addInbox(p, "Welcome, " + fname + "! Your account is ready, with " + SIGNUP_GIFT + " toman of credit on us.");
        r.passenger = p;
        System.out.println("[account] new passenger " + p.id + " " + tel + " (" + fname + " " + lname + ")");
        return Json.obj("status", "ok", "tel", tel, "pass", p.pass, "msg", "Welcome, " + fname + "!");
    }

    private static boolean validEmail(String email) {
        return email.isEmpty() || email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static Object bugReport(Req r) {
        State.BugReport report = new State.BugReport();
        report.tel = r.get("tel");
        report.appName = r.get("app_name");
        report.appVersion = r.get("app_version");
        report.pkg = r.get("pkg");
        report.body = r.get("body");
        report.createdAt = State.now();
        st().bugReports.add(report);
        String firstLine = report.body.split("\n", 2)[0];
        System.out.println("[bug] #" + st().bugReports.size() + " from " + (report.tel.isEmpty() ? "?" : report.tel)
                + " " + report.appName + " " + report.appVersion + ": " + firstLine);
        return ok("Thank you, the report was received");
    }

    // Map host ----------------------------------------------------------------------------------

    static Object geocode(Req r) {
        double[] point = Gazetteer.parse(r.get("latlng"));
        if (point == null) {
            return Json.obj("status", "error", "index", -1, "title", "", "msg", "No position was given");
        }
        if (!Gazetteer.inService(point)) {
            return Json.obj("status", "ok", "index", -1, "title", "Outside the service area");
        }
        Gazetteer.Place place = map().nearest(point);
        return Json.obj("status", "ok", "index", place.index, "title", place.name);
    }

    static Object placeSearch(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Gazetteer.Place place : map().search(r.get("q"), Gazetteer.parse(r.get("location")))) {
            rows.add(Json.obj("title", place.name, "subtitle", place.area, "latlng", place.latlng()));
        }
        return rows;
    }

    // Ordering ----------------------------------------------------------------------------------

    static Object tripPrice(Req r) {
        double[] src = Gazetteer.parse(r.get("latlng1"));
        double[] dst = Gazetteer.parse(r.get("latlng2"));
        boolean hourly = r.getInt("in_order", 0) == 1;
        if (src == null) {
            return priceError("Choose where the trip starts");
        }
        if (!Gazetteer.inService(src)) {
            return priceError("Sorry, the starting point is outside our service area");
        }
        if (dst == null && !hourly) {
            return priceError("Choose a destination");
        }
        List<double[]> points = new ArrayList<>();
        points.add(src);
        points.add(dst == null ? src : dst);
        double[] second = hourly ? null : Gazetteer.parse(r.get("latlng3"));
        if (second != null) {
            points.add(second);
        }
        boolean reserved = parseTime(r.get("target_time")) != null;
        Pricing.Quote q = Pricing.quote(points, !hourly && r.getInt("returned", 0) == 1, hourly,
                r.getInt("pause", 0), reserved, r.get("discount_code"));
        return Json.obj("status", "ok",
                "general", q.general, "p_general", q.pGeneral,
                "ladies", q.ladies, "p_ladies", q.pLadies,
                "gold", q.gold, "p_gold", q.pGold,
                "discount_status", q.discountStatus, "discount_msg", q.discountMsg);
    }

    private static Map<String, Object> priceError(String msg) {
        return Json.obj("status", "error", "msg", msg,
                "general", 0, "p_general", 0, "ladies", 0, "p_ladies", 0, "gold", 0, "p_gold", 0,
                "discount_status", "1", "discount_msg", "");
    }

    private static LocalDateTime parseTime(String text) {
        try {
            return LocalDateTime.parse(text.trim(), State.TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Fills a new trip or booking from the order form; the error text, or null when it is fine. */
    private static String fillRoute(State.Route route, Req r, boolean reserved) {
        double[] src = Gazetteer.parse(r.get("src"));
        double[] dst = Gazetteer.parse(r.get("dst"));
        if (src == null) {
            return "Choose where the trip starts";
        }
        if (!Gazetteer.inService(src)) {
            return "Sorry, the starting point is outside our service area";
        }
        if (dst == null) {
            return "Choose a destination";
        }
        int service = r.getInt("service_status", 1);
        if (service < 1 || service > 3) {
            return "Choose a service class";
        }
        route.serviceStatus = service;
        route.src = r.get("src").replace(" ", "");
        route.dst = r.get("dst").replace(" ", "");
        route.srcTitle = r.get("src_title").isEmpty() ? map().title(src) : r.get("src_title");
        route.dstTitle = r.get("dst_title").isEmpty() ? map().title(dst) : r.get("dst_title");
        route.inOrder = r.getInt("in_order", 0) == 1 ? 1 : 0;
        route.pauseMinutes = Math.max(0, r.getInt("pause_minutes", 0));
        if (route.inOrder == 0) {
            route.returned = r.getInt("returned", 0) == 1 ? 1 : 0;
            double[] second = Gazetteer.parse(r.get("two_dst"));
            if (second != null) {
                route.twoDst = r.get("two_dst").replace(" ", "");
                route.twoDstTitle = r.get("two_dst_title").isEmpty() ? map().title(second) : r.get("two_dst_title");
            }
        }
        route.discountCode = Pricing.knownCode(r.get("discount_code")) ? r.get("discount_code") : "";
        route.evenOdd = r.getInt("even_and_odd_range", 0);
        route.traffic = r.getInt("traffic_range", 0);
        route.driverCode = r.get("driver_code");
        reprice(route, reserved);
        return null;
    }

    static void reprice(State.Route route, boolean reserved) {
        List<double[]> points = new ArrayList<>();
        points.add(Gazetteer.parse(route.src));
        points.add(Gazetteer.parse(route.dst));
        double[] second = Gazetteer.parse(route.twoDst);
        if (second != null && route.inOrder == 0) {
            points.add(second);
        }
        Pricing.Quote q = Pricing.quote(points, route.returned == 1, route.inOrder == 1, route.pauseMinutes,
                reserved, route.discountCode);
        route.price = q.price(route.serviceStatus);
        route.pPrice = q.payable(route.serviceStatus);
    }

    static Object callNewTaxi(Req r) {
        State s = st();
        State.Trip open = s.openTrip(r.passenger);
        if (open != null) {
            return Json.obj("err_msg", "", "status", "duplicate", "id", open.id, "msg", "You already have a trip");
        }
        if (r.passenger.credit < 0) {
            String debt = "Your account is " + (-r.passenger.credit) + " toman in debt. Please top up before a new trip.";
            return Json.obj("err_msg", debt, "status", "error", "msg", debt);
        }
        State.Trip trip = new State.Trip();
        String problem = fillRoute(trip, r, false);
        if (problem != null) {
            return Json.obj("err_msg", problem, "status", "error", "msg", problem);
        }
        trip.id = s.newTripId();
        trip.passenger = r.passenger;
        trip.startTime = State.now();
        s.trips.add(trip);
        System.out.println("[trip] " + trip.id + " for " + r.passenger.tel + ": " + trip.srcTitle + " -> "
                + trip.dstTitle + ", class " + trip.serviceStatus + ", " + trip.pPrice + " toman");
        return Json.obj("err_msg", "", "status", "ok", "id", trip.id, "msg", "Looking for a taxi");
    }

    static Object addBooking(Req r) {
        State s = st();
        LocalDateTime start = parseTime(r.get("start_time"));
        if (start == null) {
            return error("Choose when the taxi should come");
        }
        if (!start.isAfter(LocalDateTime.now())) {
            return error("The reservation time has already passed");
        }
        State.Booking booking = new State.Booking();
        String problem = fillRoute(booking, r, true);
        if (problem != null) {
            return error(problem);
        }
        booking.id = s.newBookingId();
        booking.passenger = r.passenger;
        booking.startTime = start.format(State.TIME);
        s.bookings.add(booking);
        System.out.println("[booking] " + booking.id + " for " + r.passenger.tel + " at " + booking.startTime);
        return ok("Your taxi is reserved for " + booking.startTime.substring(0, 16));
    }

    static Object resend(Req r) {
        State.Trip trip = st().openTrip(r.passenger);
        if (trip != null && trip.status == 0) {
            return ok("Still looking for a taxi");
        }
        return error("This trip is no longer looking for a taxi");
    }

    static Object cancel(Req r) {
        State.Trip trip = st().openTrip(r.passenger);
        if (trip == null) {
            return Json.obj("status", "error", "err_msg", "", "msg", "You have no trip to cancel");
        }
        if (trip.status == 2) {
            return Json.obj("status", "error", "err_msg", "", "msg", "You are already on board: the trip can no longer be cancelled");
        }
        trip.status = 4;
        trip.repealer = "P";
        trip.cancelReason = r.get("reason");
        trip.endTime = State.now();
        System.out.println("[trip] " + trip.id + " cancelled by the passenger (" + trip.cancelReason + ")");
        return Json.obj("status", "ok", "err_msg", "", "msg", "Your trip was cancelled");
    }

    static Object taxisList(Req r) {
        State s = st();
        double[] at = Gazetteer.parse(r.get("location"));
        State.Trip trip = s.openTrip(r.passenger);
        List<State.Taxi> shown = new ArrayList<>();
        if (trip != null && trip.taxi != null) {
            shown.add(trip.taxi);
        } else {
            for (State.Taxi taxi : s.taxis) {
                if (!s.busy(taxi) && (at == null || Gazetteer.km(at, taxi.point()) <= 10)) {
                    shown.add(taxi);
                }
            }
            if (at != null) {
                shown.sort(Comparator.comparingDouble(taxi -> Gazetteer.km(at, taxi.point())));
            }
        }
        List<Object> rows = new ArrayList<>();
        for (State.Taxi taxi : shown.subList(0, Math.min(shown.size(), 10))) {
            rows.add(Json.obj("id", String.valueOf(taxi.id), "coord", taxi.lat + "," + taxi.lng,
                    "bearing", String.valueOf(taxi.bearing), "car_mode", "0",
                    "status", s.busy(taxi) ? "1" : "0", "service_type", String.valueOf(taxi.serviceType)));
        }
        return rows;
    }

    // During the trip ---------------------------------------------------------------------------

    /** The trip keys of contract 1; with no trip, the same keys around an error. */
    static Map<String, Object> tripJson(State.Trip trip, State.Passenger p, String errorMsg) {
        if (trip == null) {
            trip = new State.Trip();
        }
        State.Taxi x = trip.taxi;
        Map<String, Object> json = Json.obj(
                "status", errorMsg == null ? String.valueOf(trip.status) : "error",
                "credit", p.credit, "receive_alarm", trip.receiveAlarm, "repealer", trip.repealer,
                "id", trip.id, "trip_id", trip.id,
                "src", trip.src, "dst", trip.dst, "two_dst", trip.twoDst,
                "src_title", trip.srcTitle, "dst_title", trip.dstTitle, "two_dst_title", trip.twoDstTitle,
                "service_status", trip.serviceStatus, "service_type", String.valueOf(trip.serviceStatus), "car_mode", 0,
                "price", trip.price, "p_price", trip.pPrice, "payment_mode", trip.paymentMode,
                "pause_minutes", trip.pauseMinutes, "returned", trip.returned, "in_order", trip.inOrder,
                "start_time", trip.startTime,
                "driver_id", x == null ? 0 : x.id,
                "fname", x == null ? "" : x.fname, "lname", x == null ? "" : x.lname,
                "driver_name", x == null ? "" : x.fname + " " + x.lname,
                "avatar", "", "pelak", x == null ? "" : x.plate,
                "tel", x == null ? "" : x.phone, "driver_tel", x == null ? "" : x.phone,
                "car_name", x == null ? "" : x.carName,
                "rate", x == null ? "0" : x.rate(), "avg_rate", x == null ? "0" : x.rate());
        if (errorMsg != null) {
            json.put("msg", errorMsg);
        }
        return json;
    }

    static Object getActive(Req r) {
        State.Trip trip = st().openTrip(r.passenger);
        return trip == null ? new ArrayList<>() : tripJson(trip, r.passenger, null);
    }

    static Object driverInfo(Req r) {
        State s = st();
        State.Trip trip = s.openTrip(r.passenger);
        if (trip == null) {
            trip = s.lastTrip(r.passenger);
        }
        return tripJson(trip, r.passenger, trip == null ? "You have no trip" : null);
    }

    static Object tripInfo(Req r) {
        State.Trip trip = st().trip(r.passenger, r.getInt("trip_id", 0));
        return tripJson(trip, r.passenger, trip == null ? "Unknown trip" : null);
    }

    static Object updatePayment(Req r) {
        State.Passenger p = r.passenger;
        State.Trip trip = st().openTrip(p);
        if (trip == null) {
            return Json.obj("status", "error", "payment_mode", "2", "difference", 0, "msg", "You have no trip in progress");
        }
        if (!r.get("mode").equals("1")) {
            trip.paymentMode = "2";
            return Json.obj("status", "ok", "payment_mode", "2", "difference", 0, "msg", "You will pay the driver in cash");
        }
        if (p.credit >= trip.pPrice) {
            trip.paymentMode = "1";
            return Json.obj("status", "ok", "payment_mode", "1", "difference", 0,
                    "msg", "The fare of " + trip.pPrice + " toman will be paid from your credit");
        }
        trip.paymentMode = "2";
        int difference = trip.pPrice - p.credit;
        return Json.obj("status", "error", "payment_mode", "2", "difference", difference,
                "msg", "Your credit is " + difference + " toman short of the fare");
    }

    private static Map<String, Object> editReply(State.Trip trip, String status, String msg) {
        if (trip == null) {
            trip = new State.Trip();
        }
        return Json.obj("status", status, "returned", trip.returned, "p_price", trip.pPrice, "price", trip.price,
                "payment_mode", trip.paymentMode, "pause_minutes", trip.pauseMinutes, "msg", msg);
    }

    static Object editReturned(Req r) {
        State.Trip trip = st().openTrip(r.passenger);
        if (trip == null) {
            return editReply(null, "error", "You have no trip in progress");
        }
        if (trip.inOrder == 1) {
            return editReply(trip, "error", "An hourly trip has no way back");
        }
        trip.returned = r.getInt("returned", 1) == 0 ? 0 : 1;
        reprice(trip, false);
        return editReply(trip, "ok", (trip.returned == 1 ? "The way back was added" : "The way back was removed")
                + ": the fare is now " + trip.pPrice + " toman");
    }

    static Object editPause(Req r) {
        State.Trip trip = st().openTrip(r.passenger);
        if (trip == null) {
            return editReply(null, "error", "You have no trip in progress");
        }
        int minutes = r.getInt("pause_minutes", -1);
        if (minutes < 0) {
            return editReply(trip, "error", "Choose how many minutes");
        }
        if (trip.inOrder == 1) {
            if (minutes < Pricing.HOURLY_MINIMUM_MINUTES) {
                return editReply(trip, "error", "An hourly trip lasts at least " + Pricing.HOURLY_MINIMUM_MINUTES + " minutes");
            }
            trip.pauseMinutes = minutes;
        } else {
            trip.pauseMinutes += minutes;
        }
        reprice(trip, false);
        return editReply(trip, "ok", (trip.inOrder == 1 ? "The trip now lasts " : "The waiting time is now ")
                + trip.pauseMinutes + " minutes: the fare is " + trip.pPrice + " toman");
    }

    static Object editDestination(Req r) {
        State.Trip trip = st().openTrip(r.passenger);
        if (trip == null) {
            return error("You have no trip in progress");
        }
        double[] point = Gazetteer.parse(r.get("new_destination"));
        if (point == null) {
            return error("Choose the new destination on the map");
        }
        if (!Gazetteer.inService(point)) {
            return error("The new destination is outside our service area");
        }
        String title = map().title(point);
        if (r.getInt("dst_type", 1) == 2) {
            trip.twoDst = r.get("new_destination").replace(" ", "");
            trip.twoDstTitle = title;
        } else {
            trip.dst = r.get("new_destination").replace(" ", "");
            trip.dstTitle = title;
        }
        reprice(trip, false);
        TaxiServer.pushTrip(trip, "Destination changed", "The destination is now " + title + ": the fare is " + trip.pPrice + " toman");
        return ok("The destination was changed to " + title);
    }

    static Map<String, Object> chatJson(State.Chat chat) {
        return Json.obj("id", String.valueOf(chat.id), "msg", chat.msg, "created_at", chat.createdAt,
                "sender_passenger_is", chat.fromPassenger);
    }

    /** The passenger's booking named by trip_id, or null. */
    private static State.Booking ownBooking(Req r, String field) {
        State.Booking booking = st().booking(r.getInt(field, 0));
        return booking != null && booking.passenger == r.passenger && !booking.cancelled ? booking : null;
    }

    static Object chatGet(Req r) {
        List<State.Chat> chat;
        if (r.get("is_booking").equals("1")) {
            State.Booking booking = ownBooking(r, "trip_id");
            if (booking == null) {
                return error("Unknown reservation");
            }
            chat = booking.chat;
        } else {
            State.Trip trip = st().openTrip(r.passenger);
            chat = trip == null ? new ArrayList<>() : trip.chat;
        }
        List<Object> rows = new ArrayList<>();
        for (State.Chat c : chat) {
            rows.add(chatJson(c));
        }
        return rows;
    }

    static Object chatPost(Req r) {
        String msg = r.get("msg");
        if (msg.isEmpty()) {
            return error("Write a message first");
        }
        State.Route route;
        if (r.get("is_booking").equals("1")) {
            route = ownBooking(r, "trip_id");
            if (route == null) {
                return error("Unknown reservation");
            }
            if (route.taxi == null) {
                return error("No driver has taken this reservation yet");
            }
        } else {
            route = st().openTrip(r.passenger);
            if (route == null || route.taxi == null) {
                return error("There is no driver to write to yet");
            }
        }
        State.Chat chat = new State.Chat();
        chat.id = st().newId();
        chat.msg = msg;
        chat.createdAt = State.now();
        chat.fromPassenger = 1;
        route.chat.add(chat);
        System.out.println("[chat] " + r.passenger.tel + " -> driver " + route.taxi.id + ": " + msg);
        return ok("Sent");
    }

    static Object share(Req r) {
        State.Trip trip = st().openTrip(r.passenger);
        if (trip == null) {
            return error("You have no trip to share");
        }
        if (trip.shareToken.isEmpty()) {
            trip.shareToken = State.token(10);
        }
        return Json.obj("status", "ok", "url", TaxiServer.baseUrl + "/t/" + trip.shareToken, "msg", "");
    }

    static Object giveRate(Req r) {
        State.Passenger p = r.passenger;
        State.Trip trip = st().trip(p, r.getInt("trip_id", 0));
        if (trip == null) {
            return error("Unknown trip");
        }
        if (p.lastTransit == trip.id) {
            p.lastTransit = 0;
        }
        if (trip.status != 3) {
            return error("Only a finished trip can be rated");
        }
        if (trip.rate >= 0) {
            return error("You have already rated this trip");
        }
        trip.rate = Math.max(0, Math.min(5, r.getInt("rate", 5)));
        trip.comment = r.get("comment");
        trip.taxi.rateSum += trip.rate;
        trip.taxi.rateCount++;
        System.out.println("[trip] " + trip.id + " rated " + trip.rate + " (" + trip.comment + ")");
        return ok("Thank you for rating your trip");
    }

    // Lists and other screens -------------------------------------------------------------------

    static Map<String, Object> bookingJson(State.Booking b) {
        State.Taxi x = b.taxi;
        int fromDriver = 0;
        for (State.Chat c : b.chat) {
            if (c.fromPassenger == 0) {
                fromDriver++;
            }
        }
        return Json.obj("id", b.id, "src", b.src, "dst", b.dst, "two_dst", b.twoDst,
                "src_title", b.srcTitle, "dst_title", b.dstTitle, "two_dst_title", b.twoDstTitle,
                "price", String.valueOf(b.price), "p_price", String.valueOf(b.pPrice),
                "driver_id", x == null ? 0 : x.id, "car_mode", 0, "status", b.status,
                "returned", b.returned, "start_time", b.startTime, "avatar", "",
                "pause_minutes", b.pauseMinutes, "repealer", b.repealer,
                "driver_name", x == null ? "" : x.fname + " " + x.lname, "driver_tel", x == null ? "" : x.phone,
                "car_name", x == null ? "" : x.carName, "pelak", x == null ? "" : x.plate,
                "in_order", b.inOrder, "rate", x == null ? "" : x.rate(), "msg_count", fromDriver,
                "service_status", b.serviceStatus);
    }

    static Object bookingsList(Req r) {
        List<State.Booking> own = new ArrayList<>();
        for (State.Booking b : st().bookings) {
            if (b.passenger == r.passenger && !b.cancelled) {
                own.add(b);
            }
        }
        own.sort(Comparator.comparing((State.Booking b) -> b.startTime));
        List<Object> rows = new ArrayList<>();
        for (State.Booking b : own) {
            rows.add(bookingJson(b));
        }
        return rows;
    }

    static Object bookingsCancel(Req r) {
        State.Booking booking = ownBooking(r, "item_id");
        if (booking == null) {
            return error("Unknown reservation");
        }
        booking.cancelled = true;
        booking.repealer = "P";
        System.out.println("[booking] " + booking.id + " cancelled by the passenger");
        return ok("Your reservation was cancelled");
    }

    /** Rows newer first, PAGE at a time, below last_id when it is sent. */
    private static <T> List<T> page(List<T> newestFirst, Req r, java.util.function.ToIntFunction<T> id) {
        int lastId = r.getInt("last_id", 0);
        List<T> out = new ArrayList<>();
        for (T row : newestFirst) {
            if ((lastId <= 0 || id.applyAsInt(row) < lastId) && out.size() < PAGE) {
                out.add(row);
            }
        }
        return out;
    }

    static Object tripsList(Req r) {
        List<State.Trip> history = new ArrayList<>();
        for (State.Trip t : st().trips) {
            if (t.passenger == r.passenger && !t.open()) {
                history.add(0, t);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (State.Trip t : page(history, r, t -> t.id)) {
            State.Taxi x = t.taxi;
            rows.add(Json.obj("id", String.valueOf(t.id),
                    "src_title", t.srcTitle, "dst_title", t.dstTitle, "two_dst_title", t.twoDstTitle,
                    "price", String.valueOf(t.price), "p_price", String.valueOf(t.pPrice),
                    "returned", t.returned, "pause_minutes", t.pauseMinutes, "in_order", t.inOrder,
                    "end_time", t.endTime.isEmpty() ? t.startTime : t.endTime, "start_time", t.startTime,
                    "status", t.status,
                    "lname", x == null ? "" : x.lname, "fname", x == null ? "" : x.fname,
                    "service_status", t.serviceStatus, "payment_mode", Integer.parseInt(t.paymentMode),
                    "car_name", x == null ? "" : x.carName, "avg_rate", x == null ? "0" : x.rate(),
                    "snap_shot", "", "avatar", "",
                    "off", String.valueOf(t.price - t.pPrice), "msg_count", String.valueOf(t.report.size())));
        }
        return Json.obj("count", history.size(), "list", rows);
    }

    static Object getReport(Req r) {
        State.Trip trip = st().trip(r.passenger, r.getInt("trip_id", 0));
        if (trip == null) {
            return error("Unknown trip");
        }
        List<Object> rows = new ArrayList<>();
        for (State.Report m : trip.report) {
            rows.add(Json.obj("id", String.valueOf(m.id), "subject", trip.subject, "sections", trip.sections,
                    "msg", m.msg, "created_at", m.createdAt, "operator_id", m.operatorId));
        }
        return rows;
    }

    static Object report(Req r) {
        State.Trip trip = st().trip(r.passenger, r.getInt("trip_id", 0));
        if (trip == null) {
            return error("Unknown trip");
        }
        if (r.get("msg").isEmpty()) {
            return error("Write your message first");
        }
        if (trip.report.isEmpty()) {
            trip.subject = r.get("subject");
            trip.sections = r.get("sections");
        }
        State.Report m = new State.Report();
        m.id = st().newId();
        m.msg = r.get("msg");
        m.createdAt = State.now();
        trip.report.add(m);
        System.out.println("[support] trip " + trip.id + " (" + trip.subject + "): " + m.msg);
        return ok("Your message was sent to support");
    }

    static Object pathsList(Req r) {
        List<Object> rows = new ArrayList<>();
        for (State.FavPath f : st().paths) {
            if (f.passenger == r.passenger) {
                rows.add(Json.obj("id", f.id, "src", f.src, "dst", f.dst, "two_dst", f.twoDst,
                        "src_title", f.srcTitle, "dst_title", f.dstTitle, "title", f.title));
            }
        }
        return rows;
    }

    static Object pathAdd(Req r) {
        double[] src = Gazetteer.parse(r.get("src"));
        double[] dst = Gazetteer.parse(r.get("dst"));
        if (src == null || dst == null) {
            return error("Choose both ends of the path");
        }
        if (r.get("title").isEmpty()) {
            return error("Give the path a name");
        }
        State.FavPath f = new State.FavPath();
        f.id = st().newId();
        f.passenger = r.passenger;
        f.src = r.get("src").replace(" ", "");
        f.dst = r.get("dst").replace(" ", "");
        f.twoDst = "";
        f.srcTitle = r.get("src_title").isEmpty() ? map().title(src) : r.get("src_title");
        f.dstTitle = r.get("dst_title").isEmpty() ? map().title(dst) : r.get("dst_title");
        f.title = r.get("title");
        st().paths.add(f);
        return Json.obj("status", "ok", "id", f.id, "msg", "The path " + f.title + " was saved");
    }

    static Object placesList(Req r) {
        List<Object> rows = new ArrayList<>();
        for (State.FavPlace f : st().places) {
            if (f.passenger == r.passenger) {
                rows.add(Json.obj("id", f.id, "title", f.title, "address", f.address, "latlng", f.latlng));
            }
        }
        return rows;
    }

    static Object placeAdd(Req r) {
        double[] point = Gazetteer.parse(r.get("location"));
        if (point == null) {
            return error("Choose the place on the map");
        }
        if (r.get("title").isEmpty()) {
            return error("Give the place a name");
        }
        State.FavPlace f = new State.FavPlace();
        f.id = st().newId();
        f.passenger = r.passenger;
        f.title = r.get("title");
        f.address = r.get("address").isEmpty() ? map().title(point) : r.get("address");
        f.latlng = r.get("location").replace(" ", "");
        st().places.add(f);
        return Json.obj("status", "ok", "id", f.id, "msg", "The place " + f.title + " was saved");
    }

    static Object pathDelete(Req r) {
        int id = r.getInt("item_id", 0);
        for (Iterator<State.FavPath> it = st().paths.iterator(); it.hasNext(); ) {
            State.FavPath f = it.next();
            if (f.passenger == r.passenger && f.id == id) {
                it.remove();
                return ok("The path was deleted");
            }
        }
        return error("Unknown path");
    }

    static Object placeDelete(Req r) {
        int id = r.getInt("item_id", 0);
        for (Iterator<State.FavPlace> it = st().places.iterator(); it.hasNext(); ) {
            State.FavPlace f = it.next();
            if (f.passenger == r.passenger && f.id == id) {
                it.remove();
                return ok("The place was deleted");
            }
        }
        return error("Unknown place");
    }

    static Object profileEdit(Req r) {
        return editProfile(r.passenger, r.get("f_name"), r.get("l_name"), r.get("email"), r.get("gender"));
    }

    /** The older twin: fields fname, lname, email, gen. */
    static Object oldEditProfile(Req r) {
        return editProfile(r.passenger, r.get("fname"), r.get("lname"), r.get("email"), r.get("gen"));
    }

    private static Object editProfile(State.Passenger p, String fname, String lname, String email, String gender) {
        if (fname.isEmpty() || lname.isEmpty()) {
            return error("Enter your first and last name");
        }
        if (!validEmail(email)) {
            return error("The e-mail address is not valid");
        }
        p.fname = fname;
        p.lname = lname;
        p.email = email;
        p.gender = gender.equals("1") ? 1 : 0;
        return ok("Your profile was saved");
    }

    static Object settingsGet(Req r) {
        State.Passenger p = r.passenger;
        return Json.obj("status", "ok", "news", p.news, "rte", p.rte, "rts", p.rts);
    }

    static Object settingsSet(Req r) {
        State.Passenger p = r.passenger;
        boolean changed = false;
        if (r.has("news")) {
            if (r.get("news").equals("1") && p.email.isEmpty()) {
                return error("The newsletter goes by e-mail: add your e-mail address to your profile first");
            }
            p.news = r.get("news").equals("1") ? 1 : 0;
            changed = true;
        }
        if (r.has("rte")) {
            p.rte = r.get("rte").equals("1") ? 1 : 0;
            changed = true;
        }
        if (r.has("rts")) {
            p.rts = r.get("rts").equals("1") ? 1 : 0;
            changed = true;
        }
        return changed ? ok("Your settings were saved") : error("Nothing to change");
    }

    /** The older one-URL API: POST /api/passenger/ with an action field. */
    static Object oneUrl(Req r) {
        switch (r.get("action")) {
            case "getbookinglist":
                return bookingsList(r);
            case "getsettings":
                return settingsGet(r);
            case "setsettings":
                return settingsSet(r);
            default:
                return error("Unknown action " + r.get("action"));
        }
    }

    static Object messagesList(Req r) {
        List<State.Inbox> own = new ArrayList<>();
        for (State.Inbox m : st().inbox) {
            if (m.passenger == r.passenger) {
                own.add(0, m);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (State.Inbox m : page(own, r, m -> m.id)) {
            rows.add(Json.obj("id", String.valueOf(m.id), "driver_id", "0", "passenger_id", String.valueOf(r.passenger.id),
                    "operator_id", "1", "body", m.body, "in_out", "1", "created_at", m.createdAt, "updated_at", m.createdAt));
        }
        return rows;
    }

    static Object refInfo(Req r) {
        State s = st();
        List<State.Passenger> invited = new ArrayList<>();
        for (State.Passenger q : s.passengers.values()) {
            if (q.ref.equals(r.passenger.hash)) {
                invited.add(0, q);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (State.Passenger q : page(invited, r, q -> q.id)) {
            State.Trip last = null;
            long paid = 0;
            for (State.Trip t : s.trips) {
                if (t.passenger == q && t.status == 3) {
                    last = t;
                    paid += t.pPrice;
                }
            }
            rows.add(Json.obj("id", String.valueOf(q.id), "cnt", String.valueOf(invited.size()),
                    "name", q.fname + " " + q.lname, "passenger_is", 1,
                    "all_commission", String.valueOf(Math.round(paid * Pricing.INVITE_COMMISSION)),
                    "price_last_transit", last == null ? "0" : String.valueOf(last.pPrice),
                    "date_last_transit", last == null ? "" : last.endTime.substring(0, 10)));
        }
        return rows;
    }

    static Object partyContract(Req r) {
        List<Object> rows = new ArrayList<>();
        for (State.Offer o : st().offers) {
            rows.add(Json.obj("id", o.id, "active", o.active, "title", o.title, "comment", o.comment,
                    "prize", o.prize, "prizeExtra", o.prizeExtra, "logo", "",
                    "url", TaxiServer.baseUrl + "/offer/" + o.id));
        }
        return rows;
    }

    static Object newReward(Req r) {
        State s = st();
        State.Offer offer = null;
        for (State.Offer o : s.offers) {
            if (o.id.equals(r.get("party_id"))) {
                offer = o;
            }
        }
        if (offer == null) {
            return error("Unknown offer");
        }
        if (!offer.active.equals("1")) {
            return error("This offer has ended");
        }
        String mobile = r.get("mobile").replaceAll("\\s", "");
        if (!mobile.matches("09\\d{9}")) {
            return error("Enter the mobile number as 09 and nine digits");
        }
        for (State.Claim c : s.claims) {
            if (c.passenger == r.passenger && c.offer == offer && c.confirm != 2) {
                return error("You have already asked for this prize");
            }
        }
        State.Claim claim = new State.Claim();
        claim.id = s.newId();
        claim.passenger = r.passenger;
        claim.offer = offer;
        claim.mobile = mobile;
        claim.createdAt = State.now();
        claim.updatedAt = claim.createdAt;
        s.claims.add(claim);
        return ok("Your request for " + offer.title + " was sent; the prize goes to " + mobile);
    }

    static Object rewardsList(Req r) {
        List<Object> rows = new ArrayList<>();
        for (State.Claim c : st().claims) {
            if (c.passenger == r.passenger) {
                rows.add(0, Json.obj("confirm", c.confirm, "created_at", c.createdAt, "updated_at", c.updatedAt,
                        "tel", c.mobile, "party_title", c.offer.title, "prize", c.offer.prize));
            }
        }
        return rows;
    }

    static Object turnover(Req r) {
        List<State.Turnover> own = new ArrayList<>();
        for (State.Turnover t : st().turnover) {
            if (t.passenger == r.passenger) {
                own.add(0, t);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (State.Turnover t : page(own, r, t -> t.id)) {
            rows.add(Json.obj("id", t.id, "created_at", t.createdAt, "tracking_code", t.trackingCode,
                    "amount", String.valueOf(t.amount), "payment_mode", t.paymentMode));
        }
        return rows;
    }

    static Object marketPayload(Req r) {
        String sku = r.get("sku");
        if (!SKUS.containsKey(sku)) {
            return error("Unknown product " + sku);
        }
        State.Payload payload = new State.Payload();
        payload.token = State.token(24);
        payload.passenger = r.passenger;
        payload.sku = sku;
        st().payloads.put(payload.token, payload);
        return Json.obj("status", "ok", "payload", payload.token, "msg", "");
    }

    static Object increaseCredit(Req r) {
        State.Payload payload = st().payloads.get(r.get("payload"));
        if (payload == null || payload.passenger != r.passenger || !payload.sku.equals(r.get("sku"))) {
            return error("Unknown purchase");
        }
        if (payload.used) {
            return error("This purchase was already credited");
        }
        if (r.get("token").isEmpty()) {
            return error("The store's purchase token is missing");
        }
        payload.used = true;
        int amount = SKUS.get(payload.sku);
        r.passenger.credit += amount;
        st().addTurnover(r.passenger, amount, 1, r.get("token"));
        System.out.println("[credit] " + r.passenger.tel + " +" + amount + " = " + r.passenger.credit);
        return Json.obj("status", "ok", "credit", r.passenger.credit,
                "msg", amount + " toman was added: your credit is " + r.passenger.credit + " toman");
    }
}
