/*
 * Wraps a Colorable as a bus event that can also cross an Android Parcel, passing every color
 * conversion to the wrapped value. The scan type is a flag int: a public scan-type bit, optionally
 * ORed with a private bit marking a reading from a physical device. writeToParcel stores the scan
 * type, a presence byte, the wrapped object's class name and its JSON, and the private parcel
 * constructor reads them back in that order. didClearColorInput reports a null colorable.
 */
package com.welnemex.application.chroma.datamodel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.v2.Colorable;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.color.ColorConverter;

public class ColorInputEvent implements Parcelable, IEvent, Colorable {
    public static final int SCAN_TYPE_COLOR = 1;
    public static final int SCAN_TYPE_REFERENCE = 1 << 1;
    /**
     * Bit 3 sits above both scan-type bits (1 and 2), so ORing it in keeps the scan type
     * recoverable; a physical reference scan stores 2 | 8 = 10.
     */
    private static final byte IS_PHYSICAL_DEVICE = (byte) (1 << 3);

    private Colorable colorable = null;

    private final int scanType;

    public ColorInputEvent() {
        // Both constructors without a scan type store -1, whose bits are all set, so
        // isPhysicalScanOrigin returns true and getColorType returns -1 & ~8 = -9 for them.
        scanType = -1;
    }

    public ColorInputEvent(Colorable c) {
        this.colorable = c;
        scanType = -1;
    }

    public ColorInputEvent(ChromaReading c, int scanType, boolean isPhysical) {
        this.colorable = c;
        if (isPhysical) {
            this.scanType = scanType | IS_PHYSICAL_DEVICE;
        } else {
            this.scanType = scanType;
        }
    }

    public boolean isPhysicalScanOrigin() {
        return (scanType & IS_PHYSICAL_DEVICE) == IS_PHYSICAL_DEVICE;
    }

    public boolean didClearColorInput() {
        return colorable == null;
    }

    /**
     * Clears the physical-device bit, so a stored 10 yields 2, SCAN_TYPE_REFERENCE.
     */
    public int getColorType() {
        return scanType & ~IS_PHYSICAL_DEVICE;
    }


    /**
     * These delegating methods require a non-null colorable; on an event built with no Colorable
     * they throw NullPointerException.
     */
    @Override
    public ColorConverter.Lab toLab() {
        return colorable.toLab();
    }

    @Override
    public int toColor() {
        return colorable.toColor();
    }

    @Override
    public String toHexCode() {
        return colorable.toHexCode();
    }

    @Override
    public String toVariableHexCode() {
        return colorable.toVariableHexCode();
    }

    public static final Parcelable.Creator<ColorInputEvent> CREATOR
        = new Parcelable.Creator<ColorInputEvent>() {
        @Override
        public ColorInputEvent createFromParcel(Parcel source) {
            return new ColorInputEvent(source);
        }

        @Override
        public ColorInputEvent[] newArray(int size) {
            return new ColorInputEvent[size];
        }
    };

    private ColorInputEvent(Parcel in) {
        scanType = in.readInt();
        // a flag written by writeToParcel tells whether a colorable follows
        if (in.readByte() != 0) {
            try {
                // The class name is resolved by reflection and used as the JSON target type; an
                // unknown class or a result that is not a Colorable is caught and leaves colorable
                // null.
                Class<?> cls = Class.forName(in.readString());
                colorable = (Colorable) JsonConverter.deserialize(in.readString(), cls);
            } catch (Exception e) {
                e.printStackTrace();
                colorable = null;
            }
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(scanType);
        // The presence byte lets the reader skip both strings when colorable is null.
        dest.writeByte((byte) (colorable != null ? 1 : 0));
        if (colorable != null) {
            dest.writeString(colorable.getClass().getName());
            dest.writeString(JsonConverter.serialize(colorable, "{}"));
        }
    }

    public void save(Palette palette) {
        // ChromaReading uses its own PaletteItem.create overload; any other Colorable uses the
        // general one, and both save through async().
        if (colorable instanceof ChromaReading) {
            PaletteItem.create(palette, (ChromaReading) colorable).async().save();
        } else {
            PaletteItem.create(palette, colorable).async().save();
        }
    }

    public Colorable getColorable() {
        return colorable;
    }
}
