/*
 * Rebuilds a NamedCount from a SafeParcel-format Parcel: the header gives the object's end, the
 * field headers are read until that position, and field 1 is read as a string and field 2 as an
 * int.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads a NamedCount back: field 1 is the name, field 2 the count. */
public final class NamedCountCreator implements Parcelable.Creator<NamedCount> {

    @Override
    public NamedCount createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        // A missing count field leaves 0 and a missing name leaves null; a repeated id keeps its
        // last value, and unknown ids are skipped by their length.
        int count = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    count = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Fails if reading did not stop exactly at the end position from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new NamedCount(name, count);
    }

    @Override
    public NamedCount[] newArray(int size) {
        return new NamedCount[size];
    }
}
