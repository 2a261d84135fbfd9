// Stand-in for the app's backend: trip prices for the three service classes and the discount codes.
package standin.server;

import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Pricing {

    static final int BASE = 5000;
    static final int PER_KM = 1500;
    /** The way back of a round trip costs this share of the way out's rate. */
    static final double RETURN_SHARE = 0.7;
    static final int PER_PAUSE_MINUTE = 300;
    static final int HOURLY_PER_MINUTE = 400;
    static final int HOURLY_MINIMUM_MINUTES = 90;
    static final int RESERVATION_FEE = 3000;
    static final double LADIES = 1.1;
    static final double GOLD = 1.5;
    /** The inviter's commission: this share of the fares an invited passenger paid for finished trips. */
    static final double INVITE_COMMISSION = 0.05;

    /** Known discount codes: a share off (percent) and a cap, or a fixed amount off. */
    static final Map<String, int[]> CODES = Map.of(
            "OFF20", new int[]{20, 20000, 0},
            "WELCOME", new int[]{0, 0, 5000},
            "FREE100", new int[]{100, Integer.MAX_VALUE, 0});

    /** Prices of one route: base and payable per class (1 general, 2 ladies, 3 gold). */
    static final class Quote {
        int general;
        int ladies;
        int gold;
        int pGeneral;
        int pLadies;
        int pGold;
        /** "1" accepted (or no code), "0" unknown. */
        String discountStatus = "1";
        String discountMsg = "";

        int price(int serviceStatus) {
            return serviceStatus == 2 ? ladies : serviceStatus == 3 ? gold : general;
        }

        int payable(int serviceStatus) {
            return serviceStatus == 2 ? pLadies : serviceStatus == 3 ? pGold : pGeneral;
        }
    }

    private Pricing() {
    }

    /**
     * @param points source, destination, then the second destination when there is one
     * @param pauseMinutes waiting minutes, or the booked duration of an hourly trip
     */
    static Quote quote(List<double[]> points, boolean returned, boolean hourly, int pauseMinutes,
                       boolean reserved, String discountCode) {
        double fare = BASE;
        if (hourly) {
            fare += Math.max(pauseMinutes, HOURLY_MINIMUM_MINUTES) * HOURLY_PER_MINUTE;
        } else {
            double km = 0;
            for (int i = 1; i < points.size(); i++) {
                km += Gazetteer.km(points.get(i - 1), points.get(i));
            }
            fare += km * PER_KM;
            if (returned) {
                fare += Gazetteer.km(points.get(points.size() - 1), points.get(0)) * PER_KM * RETURN_SHARE;
            }
            fare += Math.max(pauseMinutes, 0) * PER_PAUSE_MINUTE;
        }
        if (reserved) {
            fare += RESERVATION_FEE;
        }
        Quote quote = new Quote();
        quote.general = round(fare);
        quote.ladies = round(fare * LADIES);
        quote.gold = round(fare * GOLD);
        int[] discount = null;
        String code = discountCode == null ? "" : discountCode.trim().toUpperCase(Locale.ROOT);
        if (!code.isEmpty()) {
            discount = CODES.get(code);
            if (discount == null) {
                quote.discountStatus = "0";
                quote.discountMsg = "Unknown discount code " + discountCode.trim();
            } else {
                quote.discountMsg = "Discount code " + code + " applied";
            }
        }
        quote.pGeneral = payable(quote.general, discount);
        quote.pLadies = payable(quote.ladies, discount);
        quote.pGold = payable(quote.gold, discount);
        return quote;
    }

    static boolean knownCode(String discountCode) {
        return discountCode != null && CODES.containsKey(discountCode.trim().toUpperCase(Locale.ROOT));
    }

    private static int payable(int price, int[] discount) {
        if (discount == null) {
            return price;
        }
        int off = Math.min(price * discount[0] / 100, discount[1]) + discount[2];
        return Math.max(0, round(price - off));
    }

    /** To the nearest 500 toman. */
    static int round(double toman) {
        return (int) Math.round(toman / 500.0) * 500;
    }
}
