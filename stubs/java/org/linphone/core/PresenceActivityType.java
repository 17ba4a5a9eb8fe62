// Stand-in for liblinphone's PresenceActivityType: the presence states the app shows.
package org.linphone.core;

public enum PresenceActivityType {
	Online, Busy, Away, Offline
}
