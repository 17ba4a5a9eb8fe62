// Stand-in for liblinphone's PresenceModel: holds a friend's current presence activity.
package org.linphone.core;

public class PresenceModel {
	private PresenceActivity activity = new PresenceActivity(PresenceActivityType.Offline);

	public PresenceActivity getActivity() {
		return activity;
	}
}
