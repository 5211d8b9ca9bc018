package com.tm.mms.TeleMessageClientApp.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a group. The member and admin lists and the image array are stored as given, not
 * copied, so later changes made by the caller show through.
 */
public class NewGroupObj {
	// Group Properties
	private long _groupId;
	private String _groupName;

	private ArrayList<GroupMember> _groupMembers;
	private long time;
	private List<GroupMember> _admins;
	private GroupMember _owner;
	private byte[] image;
	/**
	 * -1 means not set. The constructor never assigns updateTime or imageId, so they stay -1 until
	 * their setters are called.
	 */
	private long updateTime = -1;
	private long imageId = -1;

	/**
	 * @param groupId
	 * @param groupName
	 * @param image
	 * @param groupMembers
	 * @param owner
	 * @param admins
	 * @param time
	 */
	public NewGroupObj(long groupId, String groupName, byte[] image,
			ArrayList<GroupMember> groupMembers, GroupMember owner,
			List<GroupMember> admins, long time) {
		setGroupId(groupId);
		setGroupName(groupName);
		setImage(image);
		setGroupMembers(groupMembers);
		setAdmins(admins);
		setOwner(owner);
		setTime(time);
	}

	/**
	 * @return the groupId
	 */
	public long getGroupId() {
		return _groupId;
	}

	/**
	 * @param groupId
	 *            the groupId to set
	 */
	public void setGroupId(long groupId) {
		this._groupId = groupId;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return _groupName;
	}

	/**
	 * @param groupName
	 *            the groupName to set
	 */
	public void setGroupName(String groupName) {
		this._groupName = groupName;
	}

	/**
	 * @return the groupMembers
	 */
	public ArrayList<GroupMember> getGroupMembers() {
		return _groupMembers;
	}

	/**
	 * @param groupMembers
	 *            the groupMembers to set
	 */
	public void setGroupMembers(ArrayList<GroupMember> groupMembers) {
		this._groupMembers = groupMembers;
	}

	public long getTime() {
		return this.time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * @return the owner
	 */
	public GroupMember getOwner() {
		return _owner;
	}

	/**
	 * @param owner
	 *            the owner to set
	 */
	public void setOwner(GroupMember owner) {
		this._owner = owner;
	}

	/**
	 * @return the admins
	 */
	public List<GroupMember> getAdmins() {
		return _admins;
	}

	/**
	 * @param admins
	 *            the admins to set
	 */
	public void setAdmins(List<GroupMember> admins) {
		this._admins = admins;
	}

	/**
	 * @return the image
	 */
	public byte[] getImage() {
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}

	public long getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getImageId() {
		return imageId;
	}

	public void setImageId(long imageId) {
		this.imageId = imageId;
	}
}
