/*
 * Holds a group member's first name, last name and descriptor string. The one-argument constructor
 * keeps the descriptor as given and sets both names to "". The three-argument constructor turns
 * any null or empty argument into "", so none of its fields start out null. The setters store
 * values without checks.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.text.TextUtils;

public class GroupMember {

	private String firstName;
	private String lastName;
	private String memberDescriptor;

	public GroupMember(String descriptor) {
		firstName = "";
		lastName = "";
		memberDescriptor = descriptor;
	}

	public GroupMember(String firstName, String lastName, String desc) {
		if (!TextUtils.isEmpty(firstName)) {
			setFirstName(firstName);
		} else {
			setFirstName("");
		}

		if (!TextUtils.isEmpty(lastName)) {
			setLastName(lastName);
		} else {
			setLastName("");
		}

		if (!TextUtils.isEmpty(desc)) {
			setMemberDescriptor(desc);
		} else {
			setMemberDescriptor("");
		}
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMemberDescriptor() {
		return memberDescriptor;
	}

	public void setMemberDescriptor(String memberDescriptor) {
		this.memberDescriptor = memberDescriptor;
	}

}
