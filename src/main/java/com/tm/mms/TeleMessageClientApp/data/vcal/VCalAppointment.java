/*
 * Holds one calendar entry as three mutable strings, a type, a title and a value, and is
 * Serializable so Java object streams can write it.
 */
package com.tm.mms.TeleMessageClientApp.data.vcal;

import java.io.Serializable;

public class VCalAppointment implements Serializable {

	private String _type;
	private String _title;
	private String _value;
	
	/**
	 * Stores the arguments as given with no checks, so any of them may be null.
	 */
	public VCalAppointment(String type, String title, String value){
		this._type = type;
		this._title = title;
		this._value = value;
	}
	
	public void setType(String type){
		_type = type;
	}
	
	public String getType(){
		return _type;
	}

	public void setTitle(String title){
		_title = title;
	}
	
	public String getTitle(){
		return _title;
	}
	
	public void setValue(String value){
		_value = value;
	}

	public String getValue(){
		return _value;
	}
	
}
