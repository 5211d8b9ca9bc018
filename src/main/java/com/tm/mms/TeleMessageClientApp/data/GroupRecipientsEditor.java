/*
 * Pairs a phone number with a group name in a mutable holder. close sets both fields to null,
 * after which the getters return null.
 */
package com.tm.mms.TeleMessageClientApp.data;

public class GroupRecipientsEditor {

	private String _number;
	private String _groupName;

	public GroupRecipientsEditor(String number, String name) {
		_number = number;
		_groupName = name;
	}

	public void setNumber(String number) {
		this._number = number;
	}

	public String getNumber() {
		return this._number;
	}

	public void setGroupName(String name) {
		this._groupName = name;
	}

	public String getGroupName() {
		return _groupName;
	}

	public void close() {
		_number = null;
		_groupName = null;
	}
}
