/*
 * Holds one network's name, signal, channel and encryption flag and lets it pass between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor, which CREATOR
 * calls, must handle the fields in the same order: name, signal, channel, then encrypted.
 */
package com.calrivik.loggerlink;

import android.os.Parcel;
import android.os.Parcelable;

public class SSIDValue implements Parcelable {
    /**
     * Required by the Parcelable contract; unparceling goes through the private constructor below.
     */
    public static final Parcelable.Creator<SSIDValue> CREATOR = new Parcelable.Creator<SSIDValue>() {

        public SSIDValue createFromParcel(Parcel parcel) {
            return new SSIDValue(parcel);
        }

        public SSIDValue[] newArray(int size) {
            return new SSIDValue[size];
        }
    };
    private int channel;
    private boolean encrypted;
    private String networkName;
    private int signal;

    public int describeContents() {
        return 0;
    }

    public SSIDValue(String networkName, int signal, int channel, boolean encrypted) {
        this.networkName = networkName;
        this.signal = signal;
        this.channel = channel;
        this.encrypted = encrypted;
    }

    public String get_networkName() {
        return this.networkName;
    }

    public void set_networkName(String networkName) {
        this.networkName = networkName;
    }

    public int get_signal() {
        return this.signal;
    }

    public void set_signal(int signal) {
        this.signal = signal;
    }

    public int get_channel() {
        return this.channel;
    }

    public void set_channel(int channel) {
        this.channel = channel;
    }

    public boolean get_encrypted() {
        return this.encrypted;
    }

    public void set_encrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    private SSIDValue(Parcel parcel) {
        this.networkName = parcel.readString();
        this.signal = parcel.readInt();
        this.channel = parcel.readInt();
        // Reads back the int written for the flag: 1 is true and any other value is false.
        this.encrypted = parcel.readInt() == 1;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.networkName);
        parcel.writeInt(this.signal);
        parcel.writeInt(this.channel);
        // The flag is written as an int, 1 for true and 0 for false, which the Parcel constructor
        // turns back into a boolean.
        if (this.encrypted) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
    }
}
