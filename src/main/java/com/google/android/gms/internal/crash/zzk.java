/*
 * Carries two strings across a Parcel as fields 2 and 3. The writes sit between two helper calls,
 * and the second call receives the value the first one returned. CREATOR reads instances back.
 */
package com.google.android.gms.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;

import c.f.a.c.c.a;
import c.f.a.c.h.f.h_2;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class zzk extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzk> CREATOR = new h_2();
    public String a_4;
    public String b;

    public zzk(String a_4, String b) {
        this.a_4 = a_4;
        this.b = b;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = a.W(parcel, 20293);
        a.S(parcel, 2, this.a_4, false);
        a.S(parcel, 3, this.b, false);
        a.t0(parcel, headerStart);
    }
}
