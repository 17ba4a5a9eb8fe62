// Stand-in for Google Maps Android API: Marker, a copy of the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private String title;
	private final String snippet;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}
}
