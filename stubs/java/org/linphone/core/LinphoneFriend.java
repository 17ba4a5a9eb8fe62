// Stand-in for liblinphone's LinphoneFriend: a contact at a SIP address whose presence starts Offline.
package org.linphone.core;

public class LinphoneFriend {
	private final PresenceModel presenceModel = new PresenceModel();
	private final LinphoneAddress address;

	public LinphoneFriend(LinphoneAddress address) {
		this.address = address;
	}

	public LinphoneAddress getAddress() {
		return address;
	}

	public PresenceModel getPresenceModel() {
		return presenceModel;
	}
}
