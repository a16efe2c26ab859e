package id.telepon.android;

/**
 * What a lookup knows about a phone number. isFound tells whether the directory knew it at all.
 */
public class CallerIDResult {

	private String phoneNumber;
	private String name;
	private String location;
	private String address;
	private String description;
	private String picture;
	private String profileId;
	private boolean found;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A picture URL from the server, or a local file path for a device contact.
	 */
	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public boolean isFound() {
		return found;
	}

	public void setFound(boolean found) {
		this.found = found;
	}

	@Override
	public String toString() {
		return "CallerIDResult[" + phoneNumber + ", " + name + ", " + location + ", found=" + found + "]";
	}
}
