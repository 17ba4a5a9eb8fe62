/*
 * Loads every image row from MediaStore into a list of CustomGallery items once, in onCreate, and
 * shows them in a grid through an anonymous adapter. Selection lives on each item's isSeleted
 * flag, which clicks flip and the adapter copies into each checkbox. The OK button collects the
 * paths whose flag is set, in list order, newest first.
 */
package com.app.connectme.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.app.connectme.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * The gallery screen: the device's images, newest first; the user ticks some and the paths of the
 * ticked ones go back to the caller as the String[] extra "all_path".
 */
public class MainActivity extends Activity {

	/**
	 * Shared by the adapter, the click listener and the OK button. It is filled once and never
	 * reordered, so a grid position is also an index into this list.
	 */
	private ArrayList<CustomGallery> images = new ArrayList<CustomGallery>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_pick);

		// Only the file path (column 0) and the display name (column 1) are fetched, in that
		// order, and the getString indexes below rely on it.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		while (cursor.moveToNext()) {
			CustomGallery item = new CustomGallery();
			item.sdcardPath = cursor.getString(0);
			item.fileName = cursor.getString(1);
			images.add(item);
		}
		cursor.close();

		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public Object getItem(int position) {
				return images.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so a reused view keeps its old image and check state until
				// both are set again below. That is why setChecked runs on every call.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
				}
				CustomGallery item = images.get(position);
				// fit() sizes the decode to the ImageView, and centerCrop fills the cell without
				// distortion.
				Picasso.with(MainActivity.this).load(new File(item.sdcardPath)).fit().centerCrop()
						.into((ImageView) convertView.findViewById(R.id.gallery_image));
				((CheckBox) convertView.findViewById(R.id.gallery_check)).setChecked(item.isSeleted);
				return convertView;
			}
		};
		GridView grid = (GridView) findViewById(R.id.gallery_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the item at the clicked position, then notifyDataSetChanged redraws so
				// the checkbox follows the flag.
				images.get(position).isSeleted = !images.get(position).isSeleted;
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.btn_gallery_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> paths = new ArrayList<String>();
				for (CustomGallery item : images) {
					if (item.isSeleted) {
						paths.add(item.sdcardPath);
					}
				}
				// With nothing ticked the result is still RESULT_OK, carrying an empty array.
				setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[paths.size()])));
				finish();
			}
		});
	}
}
