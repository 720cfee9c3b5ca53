/*
 * Holds one named analyzer node as string entries in a single Bundle, and passes between
 * components as a Parcelable by writing that Bundle alone. setValue accepts either a String, which
 * replaces the value, or another Data, which is appended to a list stored under the same key so
 * nodes can nest; both paths also set the type, status, source and level tags. Null or wrong-typed
 * input raises a checked Exception through sneakyThrow without a throws clause. DataCreator
 * rebuilds instances from a parcel.
 */
package com.norbelia.android.player.service.analyzer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Data implements Parcelable {
	public Data() {
		this.bundle = new Bundle();
	}

	/**
	 * A null name is rejected, while the optional setters such as setValueType silently ignore
	 * null.
	 */
	public final void setName(String name) {
		if (name == null)
			throw sneakyThrow(new Exception("Value is null!"));

		this.bundle.putString("analyzer.node.name", name);
	}

	public final String getName() {
		return (String) this.bundle.get("analyzer.node.name");
	}

	public final void setValue(Object value) {
		if (value == null)
			throw sneakyThrow(new Exception("Value is null!"));

		if ((value instanceof String)) {
			this.bundle.putString("analyzer.node.value", (String) value);

			setValueType("ValueTypeString");
			setStatus("OK");
			setInputSource("A");
			setConfirmationLevel("TCC");
		} else if ((value instanceof Data)) {
			// A child must already carry a value, so an empty node cannot be nested.
			if (((Data) value).getValue() == null)
				throw sneakyThrow(new Exception("Data Object has no value!"));
			Data obj = (Data) value;

			setValueType("ValueTypeData");
			setStatus("OK");
			setInputSource("A");
			setConfirmationLevel("TCC");

			// Repeated child calls grow one list, so two calls give two elements; if the current
			// value is a String, the instanceof test fails and a fresh list replaces it, so
			// setValue("x") then setValue(child) leaves only [child].
			Object valType = this.bundle.get("analyzer.node.value");
			ArrayList list = null;
			if ((valType instanceof ArrayList)) {
				list = (ArrayList) valType;
			}
			if (list == null) {
				list = new ArrayList();
			}
			list.add(obj);
			this.bundle.putParcelableArrayList("analyzer.node.value", list);
		} else {
			throw sneakyThrow(new Exception("Value type is incorrect!"));
		}
	}

	/**
	 * Returns a String, an ArrayList of Data, or null if no value was ever set.
	 */
	public final Object getValue() {
		Object val = this.bundle.get("analyzer.node.value");
		return val;
	}

	public final void setValueType(String valueType) {
		if (valueType != null)
			this.bundle.putString("analyzer.node.value.type", valueType);
	}

	public final void setValueMetric(String valueMetric) {
		if (valueMetric != null)
			this.bundle.putString("analyzer.node.value.metric", valueMetric);
	}

	public final void setInputSource(String inputSource) {
		if (inputSource != null)
			this.bundle.putString("analyzer.node.input.source", inputSource);
	}

	public final void setConfirmationLevel(String confirmationLevel) {
		if (confirmationLevel != null)
			this.bundle.putString("analyzer.node.confirmation.level",
					confirmationLevel);
	}

	public final void setStatus(String status) {
		if (status == null)
			throw sneakyThrow(new Exception("Value is null!"));

		this.bundle.putString("analyzer.node.status", status);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(this.bundle);
	}

	private Data(Parcel src) {
		// The class loader is set so that Data objects nested in the value list can be resolved
		// when the Bundle's contents are read.
		this.bundle = src.readBundle();
		this.bundle.setClassLoader(getClass().getClassLoader());
	}

	/**
	 * Package-level entry point for DataCreator; the marker is ignored and only separates this
	 * signature from the private constructor.
	 */
	Data(Parcel src, byte marker) {
		this(src);
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final Parcelable.Creator<Data> CREATOR = new DataCreator();
	private Bundle bundle;
}
