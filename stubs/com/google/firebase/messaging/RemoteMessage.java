/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, written for this project from how its
 * code calls it: one push, its sender and its data, Parcelable so that it travels in an Intent.
 */
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage implements Parcelable {

    private final String from;
    private final Map<String, String> data;

    /**
     * Firebase builds a RemoteMessage from a Bundle or its Builder, whereas this constructor takes
     * the sender and data directly.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel source) {
            String from = source.readString();
            Map<String, String> data = new LinkedHashMap<>();
            for (int i = source.readInt(); i > 0; i--) {
                data.put(source.readString(), source.readString());
            }
            return new RemoteMessage(from, data);
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
