/*
 * Pairs an ordered list of IPMultimediaUri items with a start index into it, and parcels both. The
 * list is written first and the index after it, and the Parcel constructor reads them back in that
 * order.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MultimediaShow implements Parcelable
{
	private List<IPMultimediaUri> list;
	private int startIndex = 0;

	public MultimediaShow(List<IPMultimediaUri> list, int startIndex)
	{
		this.list = list;
		// startIndex is stored as given, with no range check against the list.
		this.startIndex = startIndex;
	}

	/**
	 * readTypedList fills a new ArrayList through IPMultimediaUri.CREATOR, so the restored list is
	 * a non-null ArrayList whatever List type was written.
	 */
	protected MultimediaShow(Parcel in) {
		list = new ArrayList<IPMultimediaUri>();
		in.readTypedList(list, IPMultimediaUri.CREATOR);
		startIndex = in.readInt();
	}

	public static final Creator<MultimediaShow> CREATOR = new Creator<MultimediaShow>() {
		@Override
		public MultimediaShow createFromParcel(Parcel in) {
			return new MultimediaShow(in);
		}

		@Override
		public MultimediaShow[] newArray(int size) {
			return new MultimediaShow[size];
		}
	};

	public List<IPMultimediaUri> getList()
	{
		return this.list;
	}

	public int getStartIndex()
	{
		return this.startIndex;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(this.list);
		dest.writeInt(this.startIndex);
	}
}
