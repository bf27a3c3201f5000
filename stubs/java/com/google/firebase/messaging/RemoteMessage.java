// Stand-in for Firebase Cloud Messaging (firebase-messaging, not served by a public registry): a
// message read from the Bundle it arrives in ("gcm.notification.*" keys make the notification
// payload, keys without a "google."/"gcm." prefix the data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("google.to");
    }

    public long getSentTime() {
        Object sent = bundle.get("google.sent_time");
        // A sent time that is not a number throws NumberFormatException here, where Firebase
        // returns 0.
        return sent instanceof Long ? (Long) sent : sent != null ? Long.parseLong(sent.toString()) : 0L;
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public Notification getNotification() {
        return bundle.getString(NOTIFICATION + "title") != null || bundle.getString(NOTIFICATION + "body") != null
                ? new Notification(bundle) : null;
    }

    public static final class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() { return bundle.getString(NOTIFICATION + "title"); }
        public String getBody() { return bundle.getString(NOTIFICATION + "body"); }
        public String getClickAction() { return bundle.getString(NOTIFICATION + "click_action"); }
        public String getColor() { return bundle.getString(NOTIFICATION + "color"); }
        public String getIcon() { return bundle.getString(NOTIFICATION + "icon"); }

        public Long getEventTime() {
            String time = bundle.getString(NOTIFICATION + "event_time");
            return time != null ? Long.valueOf(time) : null;
        }
    }
}
