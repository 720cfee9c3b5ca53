/*
 * Parcelable creator for Data that rebuilds each instance through Data's package constructor and
 * allocates typed arrays.
 */
package com.norbelia.android.player.service.analyzer;

import android.os.Parcel;
import android.os.Parcelable;

final class DataCreator implements Parcelable.Creator<Data>
{
	@Override
	public final Data createFromParcel(Parcel src)
	{
		return new Data(src, (byte) 0);
	}

	@Override
	public final Data[] newArray(int size)
	{
		return new Data[size];
	}
}
