// Stand-in for liblinphone's LinphoneCall: an active call to a remote address (no media); keeps the DTMF digits sent.
package org.linphone.core;

public class LinphoneCall {
	public enum State {
		Connected
	}

	private final LinphoneAddress remoteAddress;
	private final StringBuilder dtmfs = new StringBuilder();

	LinphoneCall(LinphoneAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void sendDtmfs(String digits) {
		dtmfs.append(digits);
	}

	/** The digits sent on this call so far. */
	public String getSentDtmfs() {
		return dtmfs.toString();
	}
}
