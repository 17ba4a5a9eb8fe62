// Stand-in for liblinphone's PresenceModel: holds a friend's current presence activity.
package org.linphone.core;

public class PresenceModel {
	private PresenceActivity activity = new PresenceActivity(PresenceActivityType.Offline);

	public PresenceActivity getActivity() {
		return activity;
	}

	/** Sets the activity, as a presence notification from the friend would; 0 on success. */
	public int setActivity(PresenceActivityType activity, String description) {
		this.activity = new PresenceActivity(activity);
		return 0;
	}
}
