/*
 * Parcelable holder for a field's name, units, selection flag and precision, used to pass saved
 * field settings between Android components. writeToParcel and the Parcel constructor must write
 * and read the four values in the same order: name, selected, units, precision.
 */
package com.calrivik.loggerlink;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object to allow storing the field name, units, selection and precision for restoring user settings
 */

public class FieldSettings implements Parcelable {

    public String name;
    public boolean selected;
    public String units;
    public int precision;

    public FieldSettings(String name, String units, boolean selected, int precision) {
        this.name = name;
        this.selected = selected;
        this.units = units;
        this.precision = precision;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // The boolean travels as a byte, 1 for true, and is read back as true for any nonzero
        // byte.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeString(this.units);
        dest.writeInt(this.precision);
    }

    protected FieldSettings(Parcel in) {
        this.name = in.readString();
        this.selected = in.readByte() != 0;
        this.units = in.readString();
        this.precision = in.readInt();
    }

    public static final Parcelable.Creator<FieldSettings> CREATOR = new Parcelable.Creator<FieldSettings>() {
        @Override
        public FieldSettings createFromParcel(Parcel source) {
            return new FieldSettings(source);
        }

        @Override
        public FieldSettings[] newArray(int size) {
            return new FieldSettings[size];
        }
    };
}
