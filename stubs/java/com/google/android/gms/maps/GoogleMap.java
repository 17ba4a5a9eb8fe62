// Stand-in for Google Maps Android API: GoogleMap without Google's renderer. Markers are plain dots on the MapView
// (tagged with their Marker), laid out in rows from the centre as there is no projection; tapping a dot shows its
// info window (the map view's last child), tapping that window reports the marker, and tapping the empty map reports
// the camera target.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private static final int MAP_COLOR = 0xFFE8E4D8;

	private final MapView view;
	private final FrameLayout infoWindow;
	private final int dotSize;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target = new LatLng(0, 0);
	private Marker shownMarker;
	private OnMapClickListener onMapClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(MapView view) {
		this.view = view;
		dotSize = (int) (16 * view.getResources().getDisplayMetrics().density);
		view.setBackgroundColor(MAP_COLOR);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoWindow.setVisibility(View.GONE);
				if (onMapClickListener != null) {
					// Reports the camera target, not the tapped point that Google Maps would
					// report.
					onMapClickListener.onMapClick(target);
				}
			}
		});
		// The window is one tap target, as on a real map: its own buttons get no touches.
		infoWindow = new FrameLayout(view.getContext()) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				return true;
			}
		};
		infoWindow.setBackgroundColor(Color.WHITE);
		infoWindow.setVisibility(View.GONE);
		infoWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(shownMarker);
				}
			}
		});
		view.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		BitmapDescriptor icon = options.getIcon() != null ? options.getIcon()
				: BitmapDescriptorFactory.defaultMarker(0);
		View dot = new View(view.getContext());
		icon.applyTo(dot);
		dot.setTag(marker);
		dot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoWindow(marker);
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.CENTER);
		params.leftMargin = markers.size() % 6 * 2 * dotSize;
		params.topMargin = markers.size() / 6 * 2 * dotSize;
		// Inserted below the info window, which stays the last child.
		view.addView(dot, view.getChildCount() - 1, params);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	private void showInfoWindow(Marker marker) {
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (window == null && infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			if (marker.getTitle() == null) {
				return;
			}
			TextView text = new TextView(view.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		infoWindow.removeAllViews();
		infoWindow.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		infoWindow.setVisibility(View.VISIBLE);
		shownMarker = marker;
	}

	public void clear() {
		for (Marker marker : markers) {
			view.removeView(view.findViewWithTag(marker));
		}
		markers.clear();
		infoWindow.setVisibility(View.GONE);
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps straight to the target in this stub; Google Maps animates the move.
		moveCamera(update);
	}

	/**
	 * Does nothing in this stub; Google Maps shows the my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// A plain picture of the camera target: the map colour, with a dot in the middle when a marker is set.
	public void snapshot(SnapshotReadyCallback callback) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(MAP_COLOR);
		if (!markers.isEmpty()) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, dotSize / 2f, paint);
		}
		// Called at once in this stub; Google Maps calls back later, once the snapshot is ready.
		callback.onSnapshotReady(bitmap);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}
}
