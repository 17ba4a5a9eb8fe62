/*
 * A ProgressDialog built from a context, with the platform dialog's behaviour unchanged.
 */
package com.app.connectme.customui;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}
}
