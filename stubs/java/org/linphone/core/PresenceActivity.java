// Stand-in for liblinphone's PresenceActivity: the type of a presence activity.
package org.linphone.core;

public class PresenceActivity {
	private final PresenceActivityType type;

	PresenceActivity(PresenceActivityType type) {
		this.type = type;
	}

	public PresenceActivityType getType() {
		return type;
	}
}
