// Stand-in for Google Maps Android API: BitmapDescriptor, a marker icon shown as a drawable resource or a plain coloured dot.
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class BitmapDescriptor {
	private final int resourceId;
	private final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	public void applyTo(View view) {
		if (resourceId != 0) {
			view.setBackgroundResource(resourceId);
			return;
		}
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.HSVToColor(new float[] { hue, 1, 1 }));
		view.setBackground(dot);
	}
}
