/*
 * Carries a media item's date, sender, content Uri and content type through Android Parcels.
 * CREATOR rebuilds it through the Parcel constructor, and the getters only read the fields.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class IPMultimediaUri implements Parcelable
{
	private long date = 0;
	private String sender = "";
	private Uri uri;
	private String contentType;
	
	public IPMultimediaUri(long date, String sender, Uri uri, String contentType)
	{
		this.date = date;
		this.sender = sender;
		this.uri = uri;
		this.contentType = contentType;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them (long, string, Uri, string);
	 * changing one side without the other misreads the parcel.
	 */
	protected IPMultimediaUri(Parcel in) {
		date = in.readLong();
		sender = in.readString();
		uri = in.readParcelable(Uri.class.getClassLoader());
		contentType = in.readString();
	}

	public static final Creator<IPMultimediaUri> CREATOR = new Creator<IPMultimediaUri>() {
		@Override
		public IPMultimediaUri createFromParcel(Parcel in) {
			return new IPMultimediaUri(in);
		}

		@Override
		public IPMultimediaUri[] newArray(int size) {
			return new IPMultimediaUri[size];
		}
	};

	public long getDate()
	{
		return date;
	}
	
	public String getSender()
	{
		return sender;
	}
	
	public Uri getUri()
	{
		return uri;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.date);
		dest.writeString(this.sender);
		// The Uri is written as a Parcelable with the caller's flags and read back with Uri's
		// class loader.
		dest.writeParcelable(this.uri, flags);
		dest.writeString(this.contentType);
	}
}
