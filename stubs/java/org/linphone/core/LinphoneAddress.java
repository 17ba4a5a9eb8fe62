// Stand-in for liblinphone's LinphoneAddress: a SIP address user@domain with a display name.
package org.linphone.core;

public class LinphoneAddress {
	private final String userName;
	private final String domain;
	private String displayName;

	public LinphoneAddress(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}
}
