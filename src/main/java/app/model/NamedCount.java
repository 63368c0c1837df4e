/*
 * Holds an immutable name and count, exposes both through getters, and writes them to an Android
 * Parcel as a SafeParcel object that CREATOR reads back.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NamedCount extends AbstractSafeParcelable {
    public static final Parcelable.Creator<NamedCount> CREATOR = new NamedCountCreator();

    private final int count;
    private final String name;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }


    public final int getCount() {
        return this.count;
    }

    public final String getName() {
        return this.name;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The name goes under field id 1 and the count under id 2, the reverse of the
        // constructor's argument order, and finishObjectHeader fills in the length at
        // headerPosition.
        int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, name, false);
        SafeParcelWriter.writeInt(dest, 2, count);
        SafeParcelWriter.finishObjectHeader(dest, headerPosition);
    }


}
