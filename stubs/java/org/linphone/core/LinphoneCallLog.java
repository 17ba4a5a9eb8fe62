// Stand-in for liblinphone's LinphoneCallLog: the history entry of a placed call.
package org.linphone.core;

public class LinphoneCallLog {
	private final LinphoneAddress to;

	LinphoneCallLog(LinphoneAddress to) {
		this.to = to;
	}

	public LinphoneAddress getTo() {
		return to;
	}
}
