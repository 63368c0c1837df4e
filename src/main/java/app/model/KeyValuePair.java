/*
 * Holds an immutable pair of strings and writes it to an Android Parcel as a SafeParcel object,
 * which CREATOR rebuilds on the reading side.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A key-value pair of strings.
 */
public final class KeyValuePair extends AbstractSafeParcelable {
    public static final Parcelable.Creator<KeyValuePair> CREATOR = new KeyValuePairCreator();

    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // finishObjectHeader uses this position to record the object's length once both fields are
        // written, and readers match the fields by the ids 1 and 2.
        int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, key, false);
        SafeParcelWriter.writeString(dest, 2, value, false);
        SafeParcelWriter.finishObjectHeader(dest, headerPosition);
    }


}
