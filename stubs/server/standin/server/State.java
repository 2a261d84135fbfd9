// Stand-in for the app's backend: everything it keeps in memory (passengers, trips, bookings, ...).
package standin.server;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class State {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Passenger {
        int id;
        String tel;
        String pass;
        String fname = "";
        String lname = "";
        String email = "";
        int gender;
        int credit;
        String hash;
        String ref = "";
        int news = 1;
        int rte;
        int rts = 1;
        String deviceId = "";
        String token = "";
        int mapIndex;
        int style = 1;
        String eConfig = "{}";
        String extraInfo = "";
        String extraInfoLink = "";
        /** "mqtt" (pushes through RabbitMQ) or another service the app then uses by its token. */
        String pushItem = "mqtt";
        int lastTransit;
        /** A notice the next reply object carries (msg_type 0 toast / 1 dialog), or null. */
        Integer noticeType;
        String noticeMsg;
    }

    static final class Taxi {
        int id;
        double lat;
        double lng;
        int bearing;
        int serviceType;
        String fname;
        String lname;
        String plate;
        String carName;
        String phone;
        double rateSum;
        int rateCount;

        double[] point() {
            return new double[]{lat, lng};
        }

        String rate() {
            return String.format(java.util.Locale.ROOT, "%.1f", rateSum / rateCount);
        }
    }

    static final class Chat {
        int id;
        String msg;
        String createdAt;
        /** 0 = the driver wrote it, 1 = the passenger. */
        int fromPassenger;
    }

    /** What a trip and a booking have in common: the route and its price. */
    static class Route {
        int id;
        Passenger passenger;
        String src = "";
        String dst = "";
        String twoDst = "";
        String srcTitle = "";
        String dstTitle = "";
        String twoDstTitle = "";
        int serviceStatus = 1;
        int price;
        int pPrice;
        int pauseMinutes;
        int returned;
        int inOrder;
        String discountCode = "";
        int evenOdd;
        int traffic;
        String driverCode = "";
        String startTime = "";
        String repealer = "";
        Taxi taxi;
        final List<Chat> chat = new ArrayList<>();
    }

    static final class Trip extends Route {
        /** 0 searching, 1 accepted, 2 on board, 3 finished, 4 cancelled. */
        int status;
        String receiveAlarm = "0";
        String paymentMode = "2";
        String endTime = "";
        String cancelReason = "";
        int rate = -1;
        String comment = "";
        String shareToken = "";
        String subject = "";
        String sections = "";
        final List<Report> report = new ArrayList<>();

        boolean open() {
            return status <= 2;
        }
    }

    static final class Booking extends Route {
        /** 0 waiting for a driver, 1 accepted. */
        int status;
        boolean cancelled;
    }

    static final class Report {
        int id;
        String msg;
        String createdAt;
        /** 0 = the passenger wrote it. */
        int operatorId;
    }

    static final class Inbox {
        int id;
        Passenger passenger;
        String body;
        String createdAt;
    }

    static final class Turnover {
        int id;
        Passenger passenger;
        String createdAt;
        String trackingCode;
        int amount;
        int paymentMode;
    }

    static final class FavPath {
        int id;
        Passenger passenger;
        String src;
        String dst;
        String twoDst;
        String srcTitle;
        String dstTitle;
        String title;
    }

    static final class FavPlace {
        int id;
        Passenger passenger;
        String title;
        String address;
        String latlng;
    }

    static final class Offer {
        String id;
        String active;
        String title;
        String comment;
        String prize;
        String prizeExtra;
    }

    static final class Claim {
        int id;
        Passenger passenger;
        Offer offer;
        String mobile;
        int confirm;
        String createdAt;
        String updatedAt;
    }

    static final class Payload {
        String token;
        Passenger passenger;
        String sku;
        boolean used;
    }

    static final class BugReport {
        String tel;
        String appName;
        String appVersion;
        String pkg;
        String body;
        String createdAt;
    }

    static final int DEFAULT_VERSION = 27;

    int latestVersion = DEFAULT_VERSION;
    int minimumVersion = DEFAULT_VERSION;
    /** Whether credit is sold through the store (checkVersion's bazaar_market). */
    boolean market;

    final Map<String, Passenger> passengers = new LinkedHashMap<>();
    /** The last login code sent to each number. */
    final Map<String, String> codes = new LinkedHashMap<>();
    final List<Trip> trips = new ArrayList<>();
    final List<Booking> bookings = new ArrayList<>();
    final List<Taxi> taxis = new ArrayList<>();
    final List<Offer> offers = new ArrayList<>();
    final List<Claim> claims = new ArrayList<>();
    final List<Inbox> inbox = new ArrayList<>();
    final List<Turnover> turnover = new ArrayList<>();
    final List<FavPath> paths = new ArrayList<>();
    final List<FavPlace> places = new ArrayList<>();
    final Map<String, Payload> payloads = new LinkedHashMap<>();
    final List<BugReport> bugReports = new ArrayList<>();

    // Passenger ids name RabbitMQ queues, which outlive this in-memory state on the broker, so a
    // new state does not hand out the ids of an earlier run.
    private static int nextPassengerId = (int) (System.currentTimeMillis() / 1000 % 1000000) * 100;
    private int nextTripId = 1001;
    private int nextBookingId = 501;
    private int nextId = 1;

    State(Path fleetFile, Path offersFile) {
        for (String[] row : Gazetteer.readTsv(fleetFile)) {
            Taxi taxi = new Taxi();
            taxi.id = Integer.parseInt(row[0]);
            taxi.lat = Double.parseDouble(row[1]);
            taxi.lng = Double.parseDouble(row[2]);
            taxi.bearing = Integer.parseInt(row[3]);
            taxi.serviceType = Integer.parseInt(row[4]);
            taxi.fname = row[5];
            taxi.lname = row[6];
            taxi.plate = row[7];
            taxi.carName = row[8];
            // The file's rate counts as ten earlier ratings.
            taxi.rateSum = Double.parseDouble(row[9]) * 10;
            taxi.rateCount = 10;
            taxi.phone = row[10];
            taxis.add(taxi);
        }
        for (String[] row : Gazetteer.readTsv(offersFile)) {
            Offer offer = new Offer();
            offer.id = row[0];
            offer.active = row[1];
            offer.title = row[2];
            offer.comment = row[3];
            offer.prize = row[4];
            offer.prizeExtra = row[5];
            offers.add(offer);
        }
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static String randomText(int length, String alphabet) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    static String token(int length) {
        return randomText(length, "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789");
    }

    int newPassengerId() {
        return nextPassengerId++;
    }

    int newTripId() {
        return nextTripId++;
    }

    int newBookingId() {
        return nextBookingId++;
    }

    /** Ids of rows of every other kind (chat, inbox, turnover, favourites, ...). */
    int newId() {
        return nextId++;
    }

    Passenger byHash(String hash) {
        for (Passenger p : passengers.values()) {
            if (p.hash.equalsIgnoreCase(hash)) {
                return p;
            }
        }
        return null;
    }

    /** The passenger's trip that is searching, accepted or on board, or null. */
    Trip openTrip(Passenger p) {
        for (Trip trip : trips) {
            if (trip.passenger == p && trip.open()) {
                return trip;
            }
        }
        return null;
    }

    /** The passenger's newest trip, or null. */
    Trip lastTrip(Passenger p) {
        Trip last = null;
        for (Trip trip : trips) {
            if (trip.passenger == p) {
                last = trip;
            }
        }
        return last;
    }

    Trip trip(Passenger p, int id) {
        for (Trip trip : trips) {
            if (trip.passenger == p && trip.id == id) {
                return trip;
            }
        }
        return null;
    }

    Booking booking(int id) {
        for (Booking booking : bookings) {
            if (booking.id == id) {
                return booking;
            }
        }
        return null;
    }

    boolean busy(Taxi taxi) {
        for (Trip trip : trips) {
            if (trip.open() && trip.taxi == taxi) {
                return true;
            }
        }
        return false;
    }

    void addInbox(Passenger p, String body) {
        Inbox row = new Inbox();
        row.id = newId();
        row.passenger = p;
        row.body = body;
        row.createdAt = now();
        inbox.add(row);
    }

    void addTurnover(Passenger p, int amount, int paymentMode, String trackingCode) {
        Turnover row = new Turnover();
        row.id = newId();
        row.passenger = p;
        row.createdAt = now();
        row.amount = amount;
        row.paymentMode = paymentMode;
        row.trackingCode = trackingCode;
        turnover.add(row);
    }
}
