/*
 * Fills a grid of chat menu entries, each cell showing one icon and one label. Icons and labels
 * are parallel lists matched by position: the cell count comes from the icon list, so the label
 * list needs at least as many entries. Cells are inflated once and then reused through
 * convertView.
 */
package com.app.connectme.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.connectme.R;

import java.util.ArrayList;
import java.util.List;

public class ChatMenuGridAdapter extends BaseAdapter{
		private Activity activity;
		/**
		 * Drawable resource ids, one per cell.
		 */
		private List<Integer> menuItem;
		private LayoutInflater inflater;
		private ArrayList<String> menuname;
		

		public ChatMenuGridAdapter(Activity activity, List<Integer> menuItem, ArrayList<String> menuname) {
			this.activity = activity;
			this.menuItem = menuItem;
			this.menuname = menuname;

		}

		@Override
		public int getCount() {
			// Only the icon list sets the count; a shorter label list would fail in getView.
			return menuItem.size();
		}

		@Override
		public Object getItem(int location) {
			return menuItem.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The inflater is fetched on first use and kept.
			if (inflater == null)
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled view is reused as is; its icon and text are overwritten below.
			if (convertView == null)

				convertView = inflater.inflate(R.layout.custom_chat_setting_gridview, null);
			
			
			ImageView menuIcon = (ImageView) convertView.findViewById(R.id.menu_icon);
			TextView textviewType = (TextView) convertView.findViewById(R.id.textview_type);
			

			menuIcon.setImageResource(menuItem.get(position));
			textviewType.setText(menuname.get(position));

			return convertView;
		}
	}
