package com.calrivik.loggerlink;

import android.os.Parcel;
import android.os.Parcelable;

public class SSIDValue implements Parcelable {
    public static final Parcelable.Creator<SSIDValue> CREATOR = new Parcelable.Creator<SSIDValue>() {

        public SSIDValue createFromParcel(Parcel parcel) {
            return new SSIDValue(parcel);
        }

        public SSIDValue[] newArray(int i) {
            return new SSIDValue[i];
        }
    };
    private int channel;
    private boolean encrypted;
    private String networkName;
    private int signal;

    public int describeContents() {
        return 0;
    }

    public SSIDValue(String str, int i, int i2, boolean z) {
        this.networkName = str;
        this.signal = i;
        this.channel = i2;
        this.encrypted = z;
    }

    public String get_networkName() {
        return this.networkName;
    }

    public void set_networkName(String str) {
        this.networkName = str;
    }

    public int get_signal() {
        return this.signal;
    }

    public void set_signal(int i) {
        this.signal = i;
    }

    public int get_channel() {
        return this.channel;
    }

    public void set_channel(int i) {
        this.channel = i;
    }

    public boolean get_encrypted() {
        return this.encrypted;
    }

    public void set_encrypted(boolean z) {
        this.encrypted = z;
    }

    private SSIDValue(Parcel parcel) {
        this.networkName = parcel.readString();
        this.signal = parcel.readInt();
        this.channel = parcel.readInt();
        int readInt = parcel.readInt();
        boolean z = true;
        if (readInt != 1) {
            z = false;
        }
        this.encrypted = z;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.networkName);
        parcel.writeInt(this.signal);
        parcel.writeInt(this.channel);
        if (this.encrypted) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
    }
}
