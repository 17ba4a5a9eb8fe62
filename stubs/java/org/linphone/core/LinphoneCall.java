// Stand-in for liblinphone's LinphoneCall: an active call to a remote address (no media).
package org.linphone.core;

public class LinphoneCall {
	private final LinphoneAddress remoteAddress;

	LinphoneCall(LinphoneAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}
}
