/*
 * Holds a chat's url, transport and pending_messages values and flattens them into an Android
 * Parcel, so the object can be passed between components and rebuilt through CREATOR.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

public class Chat implements Parcelable {

    public String url;
    public String transport;
    public int pending_messages;

    public Chat() {}


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.transport);
        dest.writeInt(this.pending_messages);
    }


    /**
     * Reads back in the exact order writeToParcel writes: two strings, then one int. Changing the
     * order on one side alone misaligns every field.
     */
    protected Chat(Parcel in) {
        this.url = in.readString();
        this.transport = in.readString();
        this.pending_messages = in.readInt();
    }


    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            return new Chat( source );
        }


        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
