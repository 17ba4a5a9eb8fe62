// Stand-in for liblinphone's LinphoneCore (the device's SIP engine): one SIP account that counts as registered when it
// has user, password and domain; calls placed through it are kept with their address and name (no network, no audio),
// and reported connected from the engine's loop (the looper of the thread that made the core).
package org.linphone.core;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {

	public interface LinphoneCoreListener {
		void registrationState(LinphoneCore lc, boolean registered);

		void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
	}

	private final LinphoneCoreListener listener;
	private final Handler loop = new Handler();
	private String domain;
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final List<LinphoneCallLog> callLogs = new ArrayList<LinphoneCallLog>();
	private final List<LinphoneFriend> friends = new ArrayList<LinphoneFriend>();

	public LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
	}

	/** Registers the account; an account missing its user, password or domain is not registered. */
	public void register(String user, String password, String domain) {
		boolean complete = user.length() > 0 && password.length() > 0 && domain.length() > 0;
		this.domain = complete ? domain : null;
		listener.registrationState(this, complete);
	}

	public void clearProxyConfigs() {
		domain = null;
		listener.registrationState(this, false);
	}

	/** A number becomes number@domain of the registered account; null without an account or number. */
	public LinphoneAddress interpretUrl(String url) {
		if (domain == null || url.length() == 0) {
			return null;
		}
		return new LinphoneAddress(url, domain);
	}

	public LinphoneCall invite(LinphoneAddress to) {
		final LinphoneCall call = new LinphoneCall(to);
		calls.add(call);
		callLogs.add(new LinphoneCallLog(to));
		loop.post(new Runnable() {
			@Override
			public void run() {
				if (calls.contains(call)) {
					listener.callState(LinphoneCore.this, call, LinphoneCall.State.Connected, "Connected");
				}
			}
		});
		return call;
	}

	/**
	 * No end of call reaches the listener here; liblinphone reports each call as it ends.
	 */
	public void terminateAllCalls() {
		calls.clear();
	}

	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[calls.size()]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	/** Every call placed, oldest first. */
	public LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[callLogs.size()]);
	}

	public void addFriend(LinphoneFriend friend) {
		friends.add(friend);
	}

	public LinphoneFriend[] getFriendList() {
		return friends.toArray(new LinphoneFriend[friends.size()]);
	}
}
