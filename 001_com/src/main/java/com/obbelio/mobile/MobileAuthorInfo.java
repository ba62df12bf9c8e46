package com.obbelio.mobile;

/**
 * An author of projects, as the mobile pages list it.
 */
public class MobileAuthorInfo {

	private String firstName;
	private String lastName;
	private String userLogin;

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

	public String getUserLogin() {
		return userLogin;
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
}
