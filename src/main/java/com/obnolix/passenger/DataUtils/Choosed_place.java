package com.obnolix.passenger.DataUtils;

/**
 * One saved place, as the favourites store holds it. latlng is "lat,lng".
 */
public class Choosed_place {
    long id;
    String title, address, latlng;

    public Choosed_place(long id, String title, String address, String latlng) {
        this.id = id;
        this.title = title;
        this.address = address;
        this.latlng = latlng;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getLatlng() {
        return latlng;
    }
}
