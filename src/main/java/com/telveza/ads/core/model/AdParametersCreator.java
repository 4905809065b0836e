/*
 * Parcelable.Creator for AdParameters, reading through its package-private Parcel constructor and
 * allocating typed arrays.
 */
package com.telveza.ads.core.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AdParametersCreator implements Parcelable.Creator<AdParameters> {
	@Override
	public final AdParameters createFromParcel(final Parcel source) {
		return new AdParameters(source);
	}

	@Override
	public final AdParameters[] newArray(final int size) {
		return new AdParameters[size];
	}
}
