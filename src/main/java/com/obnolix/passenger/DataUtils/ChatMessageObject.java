package com.obnolix.passenger.DataUtils;

/**
 * One chat line. A null time marks a title row. The id is kept but never read back.
 */
public class ChatMessageObject {
    String body, time, id;
    boolean isPassenger;

    public ChatMessageObject(String body, String time, String id, boolean isPassenger) {
        this.body = body;
        this.time = time;
        this.id = id;
        this.isPassenger = isPassenger;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }

    public boolean isPassenger() {
        return isPassenger;
    }
}
