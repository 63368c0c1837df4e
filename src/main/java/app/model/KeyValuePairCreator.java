/*
 * Rebuilds a KeyValuePair from a SafeParcel-format Parcel. The object header gives the end
 * position, each field header is then read in turn until that position is reached, and the two
 * strings are collected before the constructor runs.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads a KeyValuePair back: field 1 is the key, field 2 the value. */
public final class KeyValuePairCreator implements Parcelable.Creator<KeyValuePair> {

    @Override
    public KeyValuePair createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field absent from the parcel leaves key or value null. If an id appears twice, the
        // later read wins, and any id other than 1 or 2 is skipped over by its length.
        String key = null;
        String value = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    key = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    value = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Fails if the fields did not end exactly at the position the object header announced.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new KeyValuePair(key, value);
    }

    @Override
    public KeyValuePair[] newArray(int size) {
        return new KeyValuePair[size];
    }
}
