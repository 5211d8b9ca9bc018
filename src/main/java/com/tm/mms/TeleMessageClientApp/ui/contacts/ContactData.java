/*
 * Holds one chosen contact: name, number, row id, group id, type code and thread id. It can be
 * passed between components as Parcelable or Serializable. The parcel constructor and
 * writeToParcel must keep the same field order. Constructors without a group id set it to -1,
 * which makes isFromGroup false.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ContactData   implements Serializable, Parcelable
{
	/**
	 * Type codes stored in _contactType. The group constructor that takes no type uses
	 * DEVICE_ONLY.
	 */
	public static int DEVICE_ONLY = 1;
	public static int DEVICE_SYNCED_CONTACT = 2;
	public static int SERVER_CONTACT = 3;
	public static int GLOBAL_GROUP_CONTACT = 4;
	public static int SERVER_TM_CONTACT = 5;

	private String _name;
	private String _number;
	private long _id;
	private long _groupId;
	private int _contactType;
	/**
	 * -1 means no thread. The two group-id constructors leave this default in place.
	 */
	private long _threadId = -1;

	public long getGroupId()
	{
		return _groupId;
	}
	
	
	/**
	 * Reads the fields in the same order writeToParcel writes them: name, number, id, groupId,
	 * type, threadId. Changing one side alone would shift every later field.
	 */
	private ContactData(Parcel p)
	{
		_name = p.readString();
		_number = p.readString();
		_id = p.readLong();
		_groupId = p.readLong();
		_contactType = p.readInt();
		_threadId = p.readLong();

	}


	public ContactData(String name, String number, long rowId, int type)
	{
		super();
		this._name = name;
		this._number = number;
		this._id = rowId;
		this._groupId = -1;
		this._contactType = type;
		this._threadId = -1;

	}
	
	public ContactData(String name, String number, long rowId, int type, long threadId)
	{
		super();
		this._name = name;
		this._number = number;
		this._id = rowId;
		this._groupId = -1;
		this._contactType = type;
		this._threadId = threadId;
	}


	public ContactData(String name, String number, long rowId, long groupId)
	{
		super();
		this._name = name;
		this._number = number;
		this._id = rowId;
		this._groupId = groupId;
		this._contactType = DEVICE_ONLY;
	}


	public ContactData(String name, String number, long rowId, long groupId, int type)
	{
		super();
		this._name = name;
		this._number = number;
		this._id = rowId;
		this._groupId = groupId;
		this._contactType = type;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	
	public void setNumber(String number)
	{
		_number = number;
	}


	public void setThreadId(long tid)
	{
		_threadId = tid;
	}


	public int getContactType()
	{
		return _contactType;
	}


	public String getName()
	{
		return _name;
	}


	public String getNumber()
	{
		return _number;
	}
	
	
	public long getThreadId()
	{
		return _threadId;
	}


	public boolean isFromGroup() {
		// Any group id of 0 or more counts as coming from a group; only negative ids, such as the
		// default -1, do not.
		return _groupId >= 0;		
	}


	public long getRowId()
	{
		return _id;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}

		if (getClass() != obj.getClass())
		{
			return false;
		}

		ContactData other = (ContactData) obj;
		
		// Equality ignores type and thread id. A null name or number on this object throws
		// NullPointerException.
		if(_name.equals(other._name) &&
				_number.equals(other._number) &&
					_groupId == other._groupId &&
						_id == other._id)
			return true;
		
		return false;
		
	}


	/**
	 * Contact name with , and ; replaced by spaces.
	 */
	public String getContactNameWithoutComma()
	{
		// For example, "Doe, John;" becomes "Doe  John ".
		return _name.replace(",", " ").replace(";", " ");
	}


	public static final Parcelable.Creator<ContactData> CREATOR = new Parcelable.Creator<ContactData>() {
		@Override
		public ContactData createFromParcel(Parcel p) {
		    return new ContactData(p);
		}

		@Override
		public ContactData[] newArray(int size) {
		    return new ContactData[size];
		}
	    };
	    
	    


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_name);
		dest.writeString(_number);
		dest.writeLong(_id);
		dest.writeLong(_groupId);
		dest.writeInt(_contactType);
		dest.writeLong(_threadId);
		
	}
	
	@Override
	public String toString()
	{
		return "name = " + _name + " number = " + _number + " _id = " + _id + " groupId = " + _groupId + " contactType = " + _contactType + "  threadId=" + _threadId;
	}
	


}
