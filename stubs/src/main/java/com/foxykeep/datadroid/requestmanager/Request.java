// Stand-in for the DataDroid library's Request (com.foxykeep.datadroid), which no package registry
// serves: a request type with its string values, parcelable so screens can keep their pending list.
package com.foxykeep.datadroid.requestmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request: its type and the values sent with it. Two requests are equal when type and values
 * are, so a copy restored from a Parcel still finds the original in a list.
 */
public final class Request implements Parcelable {

	private final int mRequestType;

	private final LinkedHashMap<String, String> mValues = new LinkedHashMap<String, String>();

	public Request(int requestType) {
		mRequestType = requestType;
	}

	public int getRequestType() {
		return mRequestType;
	}

	/**
	 * A null value is kept as null and is not sent.
	 */
	public Request put(String key, String value) {
		mValues.put(key, value);
		return this;
	}

	/**
	 * The values in the order they were put.
	 */
	public Map<String, String> getValues() {
		return mValues;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Request)) {
			return false;
		}
		Request other = (Request) o;
		return mRequestType == other.mRequestType && mValues.equals(other.mValues);
	}

	@Override
	public int hashCode() {
		return 31 * mRequestType + mValues.hashCode();
	}

	@Override
	public String toString() {
		return "Request " + mRequestType + " " + mValues.keySet();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRequestType);
		dest.writeInt(mValues.size());
		for (Map.Entry<String, String> entry : mValues.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
		@Override
		public Request createFromParcel(Parcel in) {
			Request request = new Request(in.readInt());
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				request.put(in.readString(), in.readString());
			}
			return request;
		}

		@Override
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};
}
