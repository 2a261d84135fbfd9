package com.obnolix.passenger.DataUtils;

/**
 * One message of the messages list. Only id, body and updated_at are used; updated_at ("Y-M-D
 * time") is split once, when the object is built, with the date in the Persian calendar.
 */
public class MessageObject {
    String id, body, updatedDate, updatedTime;

    public MessageObject(String id, String driverId, String passengerId, String operatorId, String body,
                         String inOut, String createdAt, String updatedAt) {
        this.id = id;
        this.body = body;
        // A stamp without a space leaves date and time empty.
        updatedDate = "";
        updatedTime = "";
        if (updatedAt != null && updatedAt.contains(" ")) {
            String[] dateTime = updatedAt.split(" ");
            String[] date = dateTime[0].split("-");
            ChangeDate changeDate = new ChangeDate();
            changeDate.GregorianToPersian(Integer.valueOf(date[0]), Integer.valueOf(date[1]), Integer.valueOf(date[2]));
            updatedDate = changeDate.toString();
            updatedTime = dateTime[1];
        }
    }

    // Sent as last_id to load the next page.
    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getUpdated_date() {
        return updatedDate;
    }

    public String getUpdated_time() {
        return updatedTime;
    }
}
