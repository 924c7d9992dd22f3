/*
 * Holds one column value from a logger table together with its display settings: the formatted
 * text, the units, user overrides for name and units, the precision and the selection flag. It can
 * be built from a ValueBase, from a "*"-separated settings string or from a FieldSettings object.
 * UpdateValue classifies the data type and setValue formats the value, which getFormattedValue
 * then pairs with the chosen units. settingsToString uses the same five-part layout as the
 * dialog's getFieldValues, so the two can exchange settings.
 */
package com.calrivik.loggerlink;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.pakbus.ValueBase;

import java.util.Locale;

public class FieldValue implements Parcelable {
    private String name;
    /**
     * Cached hashCode of name, recomputed wherever name is assigned.
     */
    private int namehash;
    private boolean selected;
    private String myValue;
    private String units;
    private String parentTable;
    /**
     * Stays -1 until a ValueBase supplies a type code.
     */
    private byte dataType;
    private boolean isBool;
    private boolean isFloat;
    private boolean readOnly;
    private boolean showUnits;
    private String newName;
    private String newUnits;
    /**
     * -1 means default formatting and -2 marks a non-float field; other values are passed to
     * ValueBase.format as they are.
     */
    private int precision;

    public FieldValue(String table_name, String column_name, ValueBase v) {
        parentTable = table_name;
        name = column_name;
        namehash = column_name.hashCode();
        selected = false;
        myValue = "";
        units = "";
        dataType = -1;
        isBool = false;
        isFloat = false;
        readOnly = true;
        showUnits = true;
        newName = "";
        newUnits = "";
        precision = -1;
        // Defaults are set first so UpdateValue can overwrite them from v, or keep most of them
        // when v is null.
        UpdateValue(v);
    }

    public FieldValue(String settings) {
        // Only the parts parsed from the string are set and selected is cleared; other fields keep
        // Java defaults, null for strings and 0 or false otherwise.
        RestoreSettings(settings);
    }

    public FieldValue(FieldSettings parcelableSettings) {
        RestoreParcelableSettings(parcelableSettings);
    }

    public void RestoreSettings(String settings) {
        // Unlike the dialog's parser, this one accepts a short string: "Temp*Air" sets name and
        // newName and leaves units, newUnits and precision untouched. A non-numeric precision
        // falls back to -1.
        String[] s = settings.split("[*]");
        name = s[0];
        namehash = name.hashCode();
        selected = false;

        if (s.length > 1) {
            newName = s[1];
        }
        if (s.length > 2) {
            units = s[2];
        }
        if (s.length > 3) {
            newUnits = s[3];
        }
        if (s.length > 4) {
            try {
                precision = Integer.parseInt(s[4]);
            } catch (NumberFormatException e) {
                precision = -1;
            }
        }
    }

    /**
     * FieldSettings carries no name or units overrides, so both are reset to empty, and the type
     * information stays unknown until UpdateValue runs.
     */
    public void RestoreParcelableSettings(FieldSettings parcelableSettings) {
        name = parcelableSettings.name;
        namehash = name.hashCode();
        selected = parcelableSettings.selected;
        myValue = "";
        units = parcelableSettings.units;
        precision = parcelableSettings.precision;
        dataType = -1;
        isBool = false;
        isFloat = false;
        readOnly = true;
        showUnits = true;
        newName = "";
        newUnits = "";
    }

    public void UpdateValue(ValueBase v) {
        if (v != null) {
            // The name comes from the value itself and replaces the column name passed to the
            // constructor.
            name = v.format_name();
            namehash = name.hashCode();
            units = v.get_units();
            dataType = v.get_data_type();
            readOnly = v.get_column_def().read_only;
            // Type codes 10, 27 and 28 are shown as true or false, and only the six codes on the
            // next line accept a precision.
            isBool = (dataType == 10 || dataType == 27 || dataType == 28);
            isFloat = (dataType == 7 || dataType == 8 || dataType == 9 ||
                    dataType == 24 || dataType == 18 || dataType == 25);
            // A float field keeps its current precision; every other type is forced to -2, which
            // hides the dialog's precision selector.
            if (!isFloat) {
                precision = -2;
            }
            setValue(v);
        } else {
            // A null value leaves name, readOnly, precision and myValue as they were.
            units = "";
            isBool = false;
            isFloat = false;
            dataType = -1;
        }
    }

    public void setValue(ValueBase v) {
        if (isBool) {
            // Any formatted text other than "0" counts as true.
            if (v.format(Locale.getDefault()).equalsIgnoreCase("0")) {
                myValue = "false";
            } else {
                myValue = "true";
            }
        } else {
            myValue = v.format(Locale.getDefault(), precision);
        }
    }

    public String getFormattedValue() {
        String extraSpace = " "; // Extra space is very useful to prevent the text from being cut off
        // These four type codes never show units.
        if (dataType == 14 || dataType == 23 ||
                dataType == 12 || dataType == 13) {
            return myValue + extraSpace;
        }
        // Because && binds before ||, units are skipped when showUnits is off or when both units
        // and newUnits are empty. Otherwise a non-empty newUnits overrides units, so "12.5" with
        // units "V" and newUnits "" gives "12.5 V ".
        if (units.equalsIgnoreCase("") && newUnits.equalsIgnoreCase("") || !showUnits) {
            return myValue + extraSpace;
        } else if (newUnits.equalsIgnoreCase("")) {
            return myValue + " " + units + extraSpace;
        } else {
            return myValue + " " + newUnits + extraSpace;
        }
    }

    public String settingsToString() {
        // Name "Temp", newName "", units "C", newUnits "F" and precision 2 give "Temp**C*F*2".
        return name + "*" + newName + "*" + units + "*" + newUnits + "*" + precision;
    }

    public FieldSettings getFieldSettings() {
        // Overrides are not carried, which matches RestoreParcelableSettings resetting them.
        return new FieldSettings(this.name, this.units, this.selected, this.precision);
    }

    public String getValue() {
        return myValue;
    }

    public String getName() {
        return name;
    }

    public int getHash() {
        return namehash;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getUnits() {
        return units;
    }

    public String getTable() {
        return parentTable;
    }

    public byte getDataType() {
        return dataType;
    }

    public boolean isBoolean() {
        return isBool;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setShowUnits(boolean showUnits) {
        this.showUnits = showUnits;
    }

    public boolean getShowUnits() {
        return showUnits;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewUnits(String newUnits) {
        this.newUnits = newUnits;
    }

    public String getNewUnits() {
        return newUnits;
    }

    public void setPrecision(int precision) {
        // Float fields are clamped into the range -1 to 7, so 9 becomes 7 and -5 becomes -1; other
        // types always store -2.
        if (isFloat) {
            if (precision <= -1) {
                precision = -1;
            } else if (precision > 7) {
                precision = 7;
            }
            this.precision = precision;
        } else {
            this.precision = -2;
        }
    }

    public int getPrecision() {
        return precision;
    }

    public void setMyValue(String value) {
        this.myValue = value;
    }

    public String getMyValue() {
        return myValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly; namehash is not written and is
        // recomputed from name on read.
        dest.writeString(this.parentTable);
        dest.writeString(this.name);
        dest.writeString(this.myValue);
        dest.writeString(this.units);
        dest.writeByte(this.dataType);
        dest.writeByte(this.isBool ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFloat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.readOnly ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showUnits ? (byte) 1 : (byte) 0);
        dest.writeString(this.newName);
        dest.writeString(this.newUnits);
        dest.writeInt(this.precision);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected FieldValue(Parcel in) {
        this.parentTable = in.readString();
        this.name = in.readString();
        this.namehash = this.name.hashCode();
        this.myValue = in.readString();
        this.units = in.readString();
        this.dataType = in.readByte();
        this.isBool = in.readByte() != 0;
        this.isFloat = in.readByte() != 0;
        this.readOnly = in.readByte() != 0;
        this.showUnits = in.readByte() != 0;
        this.newName = in.readString();
        this.newUnits = in.readString();
        this.precision = in.readInt();
        this.selected = in.readByte() != 0;
    }

    public static final Creator<FieldValue> CREATOR = new Creator<FieldValue>() {
        @Override
        public FieldValue createFromParcel(Parcel source) {
            return new FieldValue(source);
        }

        @Override
        public FieldValue[] newArray(int size) {
            return new FieldValue[size];
        }
    };
}
