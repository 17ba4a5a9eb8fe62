// Stand-in for Google Maps Android API: MapView, a plain FrameLayout holding one GoogleMap (no tiles are drawn).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(this);
	}

	/**
	 * Does nothing in this stub; the real MapView needs this lifecycle call forwarded.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public GoogleMap getMap() {
		return map;
	}
}
