package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.linphone.LinphoneManager;

/**
 * The field holding the address to call, with the name the call is shown under.
 */
public class AddressText extends EditText implements LinphoneManager.AddressType {
	/**
	 * Null until setDisplayedName is called. It is kept apart from the field's text, which holds
	 * the address.
	 */
	private String displayedName;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}

	public String getDisplayedName() {
		return displayedName;
	}
}
