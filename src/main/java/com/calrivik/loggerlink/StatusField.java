/*
 * Holds one named status value for display, with its formatted text, its last numeric reading,
 * array index and read-only flag. Values can be passed between Android components through a
 * Parcel. setStatusValue picks the text format from the value's units and data type code. For byte
 * counts it delegates to formatStatusValue, which scales the number to KB, MB or GB.
 */
package com.calrivik.loggerlink;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.pakbus.ValueBase;

import java.text.DecimalFormat;
import java.util.Locale;

public class StatusField implements Parcelable
{
    public String fieldName;
    public String prettyName;
    public String statusValue;
    public int arraySubscript;
    public float rawValue;
    public boolean isReadOnly;
    /**
     * Appended after the number when the units are degC; the character is the Unicode
     * degree-Celsius sign.
     */
    final String degrees = " \u2103";


    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.fieldName);
        out.writeString(this.prettyName);
        out.writeString(this.statusValue);
        out.writeInt(this.arraySubscript);
        out.writeFloat(this.rawValue);
        if (this.isReadOnly) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
    }

    public static final Parcelable.Creator<StatusField> CREATOR
            = new Parcelable.Creator<StatusField>() {
        public StatusField createFromParcel(Parcel in) {
            return new StatusField(in);
        }

        public StatusField[] newArray(int size) {
            return new StatusField[size];
        }
    };

    private StatusField(Parcel in) {
        this.fieldName = in.readString();
        this.prettyName = in.readString();
        this.statusValue = in.readString();
        this.arraySubscript = in.readInt();
        this.rawValue = in.readFloat();
        // Any non-zero int reads back as true, mirroring the 1/0 written by writeToParcel.
        this.isReadOnly = in.readInt() != 0;
    }

    /**
     * A new field shows "0" and is read-only until setStatusValue is given a value.
     */
    public StatusField(String fieldName, String prettyName) {
        this.fieldName = fieldName;
        this.prettyName = prettyName;
        this.statusValue = "0";
        this.arraySubscript = 0;
        this.rawValue = 0;
        this.isReadOnly = true;
    }

    /**
     * The branches are checked in order: units of bytes first, then volts, then data type codes 14
     * or 23, then everything else. rawValue is updated only in the last branch, and only for type
     * codes other than 10, 11, 17, 27 and 28. In every other case rawValue keeps whatever it held
     * before.
     */
    public void setStatusValue(ValueBase value) {

        byte value_type = value.get_data_type();

        String units = value.get_units();

        // A value named WatchDog is forced read-only whatever its column definition says.
        if (value.get_name().equalsIgnoreCase("WatchDog"))
        {
            isReadOnly = true;
        } else {
            isReadOnly = value.get_column_def().read_only;
        }

        if (units.equalsIgnoreCase("bytes"))
        {
            statusValue = formatStatusValue(value);
        }
        else if (units.equalsIgnoreCase("volts"))
        {
            statusValue = value.format(Locale.getDefault(), 2);
            statusValue += "  V";
        }
        else if ((value_type == 14) || (value_type == 23))
        {
            statusValue = value.format(Locale.getDefault(), 2);
        }
        else
        {
            statusValue = value.format(Locale.getDefault(), 2);

            if (units.equalsIgnoreCase("degC"))
            {
                statusValue += degrees;
            }
            else if (!units.equals("") && !units.equals(" "))
            {
                statusValue += " " + units;
            }

            if ((value_type != 11) && (value_type != 10) && (value_type != 27) && (value_type != 28) && (value_type != 17))
            {
                try
                {
                    rawValue = value.to_float();
                }
                catch (Exception e)
                {
                    // If to_float throws, the reading falls back to 0 and the exception does not
                    // escape.
                    rawValue = 0;
                }
            }
        }
    }

    /**
     * Scales a byte count by powers of 1000, not 1024, and always shows two decimals. For example,
     * 2,500,000 is above 1,000,000, so it becomes 2.5 and is shown as "2.50 MB". The comparisons
     * are strict, so exactly 1,000,000 goes to the KB branch and shows "1000.00 KB". Any non-zero
     * value up to 1,000,000, such as 500, is shown in KB ("0.50 KB"). Zero is shown as "0.00" with
     * no unit.
     */
    public String formatStatusValue(ValueBase value)
    {
        String unitString = "";
        DecimalFormat df = new DecimalFormat("0.00");
        double bytes = value.to_double();

        if (bytes != 0)
        {
            if (bytes > 1000000000)
            {
                bytes /= 1000000000;
                unitString = " GB";
            }
            else if (bytes > 1000000)
            {
                bytes /= 1000000;
                unitString =  " MB";
            }
            else
            {
                bytes /= 1000;
                unitString =  " KB";
            }
        }

        return df.format(bytes) + unitString;
    }

}
