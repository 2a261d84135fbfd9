package com.obnolix.passenger.DataUtils;

/**
 * One offer of a partner. prizeExtra is the unit shown after the prize; OfferFragment passes the
 * toman_str text when the reply has none. active is not used.
 */
public class OfferObject {
    String id, title, comment, prize, logo, prizeExtra, url;

    public OfferObject(String id, String active, String title, String comment, String prize, String logo,
                       String prizeExtra, String url) {
        this.id = id;
        this.title = title;
        this.comment = comment;
        this.prize = prize;
        this.logo = logo;
        this.prizeExtra = prizeExtra;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public String getPrize() {
        return prize;
    }

    public String getPrizeExtra() {
        return prizeExtra;
    }

    // Image URL.
    public String getLogo() {
        return logo;
    }

    public String getUrl() {
        return url;
    }
}
