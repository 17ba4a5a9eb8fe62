package org.linphone;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;

/**
 * A phone contact or app user: id and name from the phone's contacts, the number it is reached on,
 * and the addresses of its profile thumbnail and photo. It travels in Intents.
 */
public class Contact implements Serializable {
	/**
	 * Kept fixed so a Contact put into an Intent reads back after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String phoneNumber;
	private String thumbURL;
	private String photoUrl;
	private boolean selected;

	/**
	 * Leaves every field null and selected false. The setters fill it in.
	 */
	public Contact() {
	}

	/**
	 * The phone number and image addresses stay null until set.
	 */
	public Contact(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public Contact(String id, String name, Uri photoUri, Bitmap photo) {
		this(id, name);
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getThumbURL() {
		return thumbURL;
	}

	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
