package org.linphone;

import android.net.Uri;

import java.util.List;

/**
 * A contact from the phone's address book: its display name, its photo (null when it has none) and
 * its phone numbers.
 */
public class LinphoneContact {
	private String fullName;
	private Uri photoUri;
	private List<String> numbers;

	public LinphoneContact(String fullName, Uri photoUri, List<String> numbers) {
		this.fullName = fullName;
		this.photoUri = photoUri;
		// The list is stored as given, and FavoriteListFragment passes an unmodifiable one, so
		// nothing may add to numbers.
		this.numbers = numbers;
	}

	public String getFullName() {
		return fullName;
	}

	public boolean hasPhoto() {
		return photoUri != null;
	}

	public Uri getPhotoUri() {
		return photoUri;
	}

	public List<String> getNumbers() {
		return numbers;
	}
}
