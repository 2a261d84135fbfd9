/*
 * A plain holder for one saved path: the constructor sets all six fields once and each getter
 * returns one of them as stored.
 */
package com.obnolix.passenger.DataUtils;

/**
 * One saved path, as the favourites store holds it. src and dst are "lat,lng".
 */
public class Choosed_transit {
    long id;
    String src, dst, src_title, dst_title, title;

    /**
     * The five text arguments are all Strings, so passing titles where coordinates belong still
     * compiles; both coordinates come first, then both point titles, then the title.
     */
    public Choosed_transit(long id, String src, String dst, String src_title, String dst_title, String title) {
        this.id = id;
        this.src = src;
        this.dst = dst;
        this.src_title = src_title;
        this.dst_title = dst_title;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSrc() {
        return src;
    }

    public String getDst() {
        return dst;
    }

    public String getSrc_title() {
        return src_title;
    }

    public String getDst_title() {
        return dst_title;
    }
}
