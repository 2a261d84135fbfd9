// Stand-in for the app's backend: the map host's places (reverse geocoding, place search, service area).
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Gazetteer {

    static final double CENTER_LAT = 35.70;
    static final double CENTER_LNG = 51.40;
    static final double SERVICE_KM = 30;

    static final class Place {
        int index;
        String name;
        String area;
        double lat;
        double lng;

        String latlng() {
            return lat + "," + lng;
        }
    }

    final List<Place> places = new ArrayList<>();

    Gazetteer(Path file) {
        for (String[] row : readTsv(file)) {
            Place place = new Place();
            place.index = places.size();
            place.name = row[0];
            place.area = row[1];
            place.lat = Double.parseDouble(row[2]);
            place.lng = Double.parseDouble(row[3]);
            places.add(place);
        }
    }

    /** The known place nearest to the point. */
    Place nearest(double[] point) {
        Place best = null;
        for (Place place : places) {
            if (best == null || km(point, place) < km(point, best)) {
                best = place;
            }
        }
        return best;
    }

    /** Places whose name contains the text (any case), nearest to the point first when there is one. */
    List<Place> search(String text, double[] near) {
        List<Place> found = new ArrayList<>();
        String needle = text.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return found;
        }
        for (Place place : places) {
            if (place.name.toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(place);
            }
        }
        if (near != null) {
            found.sort(Comparator.comparingDouble(p -> km(near, p)));
        }
        return found;
    }

    /** The address text for a point inside the service area. */
    String title(double[] point) {
        Place place = nearest(point);
        return place == null ? "" : place.name;
    }

    static boolean inService(double[] point) {
        return point != null && km(point, new double[]{CENTER_LAT, CENTER_LNG}) <= SERVICE_KM;
    }

    /** "lat,lng" to {lat, lng}; null when it is not a usable pair (also for "0,0"). */
    static double[] parse(String latlng) {
        if (latlng == null) {
            return null;
        }
        String[] parts = latlng.trim().split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0)) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double km(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double km(double[] a, Place b) {
        return km(a, new double[]{b.lat, b.lng});
    }

    /** The rows of a tab-separated data file, without blank and '#' lines. */
    static List<String[]> readTsv(Path file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file.toAbsolutePath()
                    + " (the server reads its data files relative to the project root)", e);
        }
        List<String[]> rows = new ArrayList<>();
        for (String line : lines) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }
}
