package org.linphone;

/**
 * The pages LinphoneActivity shows: the menu pages, then the pages opened from them.
 */
public enum FragmentsAvailable {
	/**
	 * Order matters: DIRECTORY and every page above it count as menu pages in
	 * changeCurrentFragment.
	 */
	DIALER,
	CHAT_LIST,
	CONTACTS,
	PROFILE,
	SLIDER_SETTINGS,
	DIRECTORY,
	FAVORITES,
	DIAL_HELPDESK,
	CONFERENCE_DIALER,
	ADD_CONFERENCE,
	HELP,
	PEOPLE_NEAR_ME
}
