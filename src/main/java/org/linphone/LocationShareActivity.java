/*
 * Lets the user choose a location on a Google map and returns a picture of that map to the
 * activity that started it. onCreate reads the "to" and "from" extras, builds a file name, places
 * a first marker from GPSTrackerServiceUtils and subscribes to location updates, which keep
 * redrawing the marker. Tapping the map moves the marker to the tapped point, copies its
 * coordinates into the static ConnectMEPlus fields and stops the updates. The send button first
 * builds the snapshot callback in captureMapScreen and then asks the map for a snapshot. The
 * callback writes a JPEG, puts the bitmap as a string and the file name into the result intent,
 * and finishes.
 */
package org.linphone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.utils.ChatUtils;
import com.app.connectme.utils.GPSTrackerServiceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LocationShareActivity extends FragmentActivity implements
        LocationListener {
    GoogleMap googleMap;
    /**
     * Shared by drawMarker and the map-click handler, which both mutate this one instance before
     * adding it, so every setting must be set again on each use.
     */
    MarkerOptions markerOptions;
    /**
     * Taken from the "to" and "from" extras; both stay null when the intent has no extras and are
     * passed on as is to ChatUtils.getFileName.
     */
    String userto, userfrom;
    public Button button_send;
    TextView address;
    /**
     * Assigned only in captureMapScreen, so it is null until the send button has been pressed.
     */
    GoogleMap.SnapshotReadyCallback callback;
    Bitmap bitmap;
    GPSTrackerServiceUtils gpsTrackerServiceUtils;
    View rootView;
    LinearLayout maplayout;
    LinearLayout mapviewlayout;
    /**
     * Both are computed again in onSnapshotReady, so the values set in onCreate are replaced
     * before any file is written.
     */
    String fileName, filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this returns false, isGooglePlayServicesAvailable has already shown Google's error
        // dialog, and finish is requested.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }
        // The directory must exist before onSnapshotReady opens a FileOutputStream inside it.
        File locationDirectory = new File(ChatUtils.FILENAME_LOCATION);
        if (!locationDirectory.exists()) {
            locationDirectory.mkdirs();

        }

        setContentView(R.layout.location_share);
        Calendar c = Calendar.getInstance();
        int seconds = c.get(Calendar.SECOND);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userto = extras.getString("to");
            userfrom = extras.getString("from");
        }
        Log.e("", "userto" + userto + "userfrom" + userfrom);
        fileName = ChatUtils.getFileName("image", userfrom, userto);
        // No separator is inserted, so the path lands inside the directory only if
        // FILENAME_LOCATION ends with one.
        filePath = ChatUtils.FILENAME_LOCATION + fileName;

        googleMap = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        googleMap.setMyLocationEnabled(true);
        markerOptions = new MarkerOptions();
        maplayout = (LinearLayout) findViewById(R.id.maplayout);
        mapviewlayout = (LinearLayout) findViewById(R.id.mapviewlayout);
        button_send = (Button) findViewById(R.id.button_send);
        address = (TextView) findViewById(R.id.address);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        Location location = null;
        // With enabledOnly true and an empty Criteria, this returns any enabled provider, or null
        // when none is enabled.
        String provider = locationManager.getBestProvider(criteria, true);
        // A SecurityException here means location permission is missing, an IllegalArgumentException
        // that no provider is on. The map still opens, just without an initial fix.
        try {
            location = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
        }

        if (location != null) {
            // A cached fix gives an immediate marker; with no fix this step is skipped.
            onLocationChanged(location);
        }
        gpsTrackerServiceUtils = new GPSTrackerServiceUtils(
                LocationShareActivity.this, LocationShareActivity.this);
        try {
            // Minimum interval 20000 ms and minimum distance 0, so a new fix can arrive every 20
            // seconds whether or not the device moved.
            locationManager.requestLocationUpdates(provider, 20000, 0,
                    this);
        } catch (SecurityException | IllegalArgumentException e) {
        }
        // drawMarker ignores its argument and reads the tracker's coordinates, so it must run
        // after gpsTrackerServiceUtils is created; its clear() also removes the marker drawn from
        // the cached fix.
        drawMarker(location);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                // Clearing first keeps exactly one marker on the map.
                googleMap.clear();
                markerOptions.position(point);
                markerOptions.title("Position");
                markerOptions
                        .snippet("Latitude:" + point.latitude + ","
                                + "Longitude:" + point.longitude)
                        .icon(BitmapDescriptorFactory.defaultMarker(210))
                        .title("Location");
                googleMap.addMarker(markerOptions);
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                // The jump to zoom 12 follows the animation request, so the view ends centred on
                // the point at that zoom.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point,
                        12));
                // These static fields carry the chosen point out of this activity; isLocation
                // marks that a location was picked.
                ConnectMEPlus.latitude = point.latitude;
                ConnectMEPlus.longitude = point.longitude;
                ConnectMEPlus.isLocation = true;
                // getAddressFromCoordinates already writes "street,city,country" into the view;
                // this call then replaces that text with the returned city alone.
                address.setText(getAddressFromCoordinates(point.latitude,
                        point.longitude));
                // Updates stop here, so the tapped point stays marked.
                locationManager.removeUpdates(LocationShareActivity.this);

            }
        });

        button_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConnectMEPlus.isLocation = true;
                rootView = getWindow().getDecorView().getRootView();
                // captureMapScreen must run before snapshot, because it assigns the callback that
                // snapshot is handed; the bitmap then arrives later in onSnapshotReady.
                captureMapScreen();
                googleMap.snapshot(callback);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void drawMarker(Location location) {
        // Removing the markers from the google map
        googleMap.clear();

        // Creating a LatLng Object to store Coordinates
        LatLng latLng = new LatLng(gpsTrackerServiceUtils.getLatitude(),
                gpsTrackerServiceUtils.getLongitude());

        // Adding Marker on the Google Map
        markerOptions.position(latLng);
        markerOptions.title("Position");
        markerOptions
                .snippet("Latitude:" + latLng.latitude + ","
                        + "Longitude:" + latLng.longitude)
                .icon(BitmapDescriptorFactory.defaultMarker(210))
                .title("Location");
        googleMap.addMarker(markerOptions);
        // Creating CameraUpdate object for position
        CameraUpdate updatePosition = CameraUpdateFactory.newLatLng(latLng);

        // Updating the camera position to the tracked latitude and longitude
        googleMap.animateCamera(updatePosition);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        // Unlike onLocationChanged, this also records the point in the static coordinates, so the
        // initial marker counts as a chosen location.
        ConnectMEPlus.latitude = latLng.latitude;
        ConnectMEPlus.longitude = latLng.longitude;
        // The returned city is discarded; the call is made for its side effect on the address
        // view.
        getAddressFromCoordinates(latLng.latitude, latLng.longitude);

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update clears the map; none arrives once the user has tapped a point.
        googleMap.clear();

        // Creating a LatLng Object to store Coordinates
        LatLng latLng = new LatLng(location.getLatitude(),
                location.getLongitude());

        // A new MarkerOptions is built here, so the shared markerOptions field is left untouched,
        // and ConnectMEPlus coordinates are not updated by location fixes.
        googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .snippet("Lat:" + location.getLatitude()
                        + "Lng:" + location.getLongitude())
                .icon(BitmapDescriptorFactory.defaultMarker(210))
                .title("Location"));
        getAddressFromCoordinates(latLng.latitude, latLng.longitude);

    }

    /**
     * The three provider callbacks are required by LocationListener and do nothing.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // Request code 0 is passed to the dialog; the result is not handled in this class.
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    /**
     * Asks the Geocoder for at most one Address and reads its first three address lines. It writes
     * "street,city,country" into the address view and returns only the city. With no results the
     * view shows ",," and "" is returned. On IOException the view is left unchanged and "" is
     * returned.
     */
    public String getAddressFromCoordinates(double lat, double longi) {
        String city = "";
        List<Address> addresses;
        Geocoder geocoder;
        geocoder = new Geocoder(LocationShareActivity.this, Locale.getDefault());
        String street = "";
        try {
            String country = "";
            addresses = geocoder.getFromLocation(lat, longi, 1);
            if (!addresses.isEmpty()) {
                street = addresses.get(0).getAddressLine(0);
                city = addresses.get(0).getAddressLine(1);
                country = addresses.get(0).getAddressLine(2);
                // The placeholder text goes into city only when all three lines are empty, so it
                // shows up both in the view and in the returned value.
                if (street.equals("") == true && city.equals("") == true
                        && country.equals("") == true) {
                    city = "Unable to fetch address";
                }
            }
            address.setText(street + "," + city + "," + country);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return city;

    }

    /**
     * Fills newWidth×newHeight completely by scaling with the larger factor and centring; overflow
     * is cropped. Example: a 400×200 source to 100×100 gives xScale 0.25, yScale 0.5, scale 0.5, a
     * 200×100 image, left -50 and top 0, so 50 px are cut from each side. Height comes before
     * width in the parameters.
     */
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width,
        // respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source
        // bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top
                + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our
        // new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight,
                source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    public void captureMapScreen() {
        // Only builds the callback; the snapshot itself is requested by the caller.
        callback = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                try {
                    Log.e("", "snapshot " + snapshot);
                    bitmap = snapshot;
                    fileName = ChatUtils.getFileName("image", userfrom, userto);
                    filePath = ChatUtils.FILENAME_LOCATION + fileName;

                    int imageHeight = bitmap.getHeight();
                    int imageWidth = bitmap.getWidth();
                    Log.e("yy9", " location before " + imageHeight
                            + " imageWidth " + imageWidth);

                    FileOutputStream out = new FileOutputStream(filePath);
                    // Quality 1 on the 0–100 JPEG scale, the strongest compression.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 1, out);

                    int newimageHeight = bitmap.getHeight();
                    int newimageWidth = bitmap.getWidth();
                    Log.e("yy9", " location " + newimageHeight + " imageWidth "
                            + newimageWidth);

                    // The caller receives the bitmap as a string under "uri" and the written
                    // file's name under "filename".
                    String strBitmap = ChatUtils.BitMapToString(bitmap);
                    Log.e("bitmap", "bitmap 2 " + bitmap);
                    Intent intent = new Intent();
                    intent.putExtra("uri", strBitmap);
                    intent.putExtra("filename", fileName);

                    setResult(Activity.RESULT_OK, intent);

                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Hands back the current bitmap field from the background step, then shrinks it with
     * ChatUtils.getResizedBitmap(result, 200) before converting it to a string. It sets the same
     * two result extras as onSnapshotReady and finishes.
     */
    private class AsyncLoadMap extends AsyncTask<String, Void, Bitmap> {
        List<Address> addresses;
        String response = "";
        Geocoder coder;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.e("bitmap", "bitmap 2 " + bitmap);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 1, bytes);
            String strBitmap = ChatUtils.BitMapToString(ChatUtils.getResizedBitmap(result, 200));
            Log.e("bitmap", "bitmap 2 " + bitmap);
            Intent intent = new Intent();
            intent.putExtra("uri", strBitmap);
            intent.putExtra("filename", fileName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }

}
