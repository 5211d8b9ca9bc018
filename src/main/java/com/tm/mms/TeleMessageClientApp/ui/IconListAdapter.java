/*
 * Array adapter that shows a title and an icon for each IconListItem. Every row is inflated from
 * one layout and reused through convertView when the list view supplies one.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;

import java.util.List;

public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconListItem> {

	/**
	 * Same layout id given to the ArrayAdapter constructor and used for inflation in getView.
	 */
	private static final int mResource = R.layout.icon_list_item;
	protected LayoutInflater mInflater;

	/**
	 * Immutable pair of a row title and a drawable resource id for its icon.
	 */
	public static class IconListItem {
		private final String mTitle;
		private final int mResource;

		public IconListItem(String title, int resource) {
			mResource = resource;
			mTitle = title;
		}

		public String getTitle() {
			return mTitle;
		}

		public int getResource() {
			return mResource;
		}
	}

	public IconListAdapter(Context context, List<IconListItem> objects) {
		super(context, mResource, objects);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		// Inflates only when no recycled row is given; the false flag leaves attaching the row to
		// the list view.
		if (convertView == null) {
			view = mInflater.inflate(mResource, parent, false);
		} else {
			view = convertView;
		}

		final TextView text1 = (TextView) view.findViewById(R.id.text1);
		text1.setText(getItem(position).getTitle());
		
		final ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageResource(getItem(position).getResource());
		// The title doubles as the content description, so screen readers announce the same text
		// the row shows.
		view.setContentDescription(getItem(position).getTitle());

		return view;
	}
}
