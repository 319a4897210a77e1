/*
 * Thirteen text fields of one enterprise directory user, all starting empty so getters give empty
 * strings until set. BroadWorksObjectConversion.toDataObjects reads ten of them into a
 * BWContactDataObject, turning a null email into an empty string and passing the others on
 * unchanged.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One user of the enterprise directory.
 */
public class DirectoryDetails implements Cloneable {
	private String userId = "";
	private String firstName = "";
	private String lastName = "";
	private String groupId = "";
	private String number = "";
	private String extension = "";
	private String impId = "";
	/**
	 * bridgeId, roomId and zip are not read by toDataObjects.
	 */
	private String bridgeId = "";
	private String roomId = "";
	/**
	 * The one field toDataObjects guards against null.
	 */
	private String email = "";
	private String zip = "";
	private String location = "";
	private String mobileNumber = "";

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	@Override
	public DirectoryDetails clone() {
		try {
			// A field copy: every field is an immutable String.
			DirectoryDetails copy = (DirectoryDetails) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
