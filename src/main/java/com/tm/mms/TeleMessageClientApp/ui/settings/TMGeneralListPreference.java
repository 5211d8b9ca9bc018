/*
 * A settings list preference that shows its choices in a custom dialog. Each row has a text label
 * and a check image. Tapping a row writes that row's entry text, not its entry value, straight to
 * PrefManager under the preference key and then closes the dialog. getValue reads the same stored
 * string back, with "default" as the fallback. Each row is marked as chosen when its entry text
 * equals the stored string, ignoring case. The dialog is handed to IdleTimeManager each time it
 * opens.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

import java.util.ArrayList;

public class TMGeneralListPreference extends ListPreference{
	


	/**
	 * Copied from the preference in onPrepareDialogBuilder, and read by the adapter for its row
	 * count and labels.
	 */
	CharSequence[] entries;
	CharSequence[] entryValues;
	CustomListPreferenceAdapter customListPreferenceAdapter = null;
	Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Holds the check image of every row inflated for the first time, which CustomHolder adds. The
	 * row click handler walks this list.
	 */
	ArrayList<View> chooseList ;
	Preference def;
	@Override
	public void showDialog(Bundle state) 
	{
		// The dialog exists only after super.showDialog returns, so it is passed to
		// IdleTimeManager after that call.
		super.showDialog(state);
		IdleTimeManager.getInstance().setDialogCallback(this.getDialog());
	}
	/**
	 * This constructor sets no context, inflater or row list. Those are set only by the attribute
	 * constructor below.
	 */
	public TMGeneralListPreference(Context context) 
	{
	    super(context);
	}
	
	public TMGeneralListPreference(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
	    mContext = context;
	    mInflater = LayoutInflater.from(context);
	    chooseList = new ArrayList<View>();
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		entries = getEntries();
		entryValues = getEntryValues();
	
		// The adapter indexes entries by row position, so both arrays must be present and the same
		// length. The check rejects the dialog otherwise.
		if (entries == null || entryValues == null || entries.length != entryValues.length ) 
		{
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		customListPreferenceAdapter = new CustomListPreferenceAdapter(mContext);
		// The builder's item listener does nothing, because each row view handles its own clicks
		// in getView.
		builder.setAdapter(customListPreferenceAdapter, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{


			}
		});
		// Removing both buttons means that a row tap is the only way to choose, and it saves and
		// dismisses at once.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
	}
	 /**
	  * Styles one row as chosen or not chosen. A chosen row gets the tm_contact text color and a
	  * visible check image. Otherwise the text is black and the check is invisible but keeps its
	  * space.
	  */
	 private void setView(View view,boolean selected){
		 int color ;
		 int visibility ;
		 if (selected){
			 color = mContext.getResources().getColor(R.color.tm_contact);
			 visibility = View.VISIBLE;
		 }else{
			 color = mContext.getResources().getColor(android.R.color.black);
			visibility = View.INVISIBLE;
		 }
		 TextView text = (TextView) view.findViewById(R.id.text);
		 text.setTextColor(color);
		 ImageView table = (ImageView)view.findViewById(R.id.selected);
		 table.setVisibility(visibility);
	}
	private class CustomListPreferenceAdapter extends BaseAdapter 
	{
		public CustomListPreferenceAdapter(Context context) 
		{
	    }

		public int getCount() 
		{
			return entries.length;
		}

	    /**
	     * Returns the position itself rather than the entry. The item id is that same position.
	     */
	    public Object getItem(int position) 
		{
			return position;
		}

	    public long getItemId(int position) 
		{
		    return position;
	    }

	    public View getView(final int position, View convertView, ViewGroup parent) 
		{
		    // The click listener is set only when a row is first inflated; a recycled convertView
		    // gets its text, tag and selection bound again for this position.
		    if (null == convertView) 
		    {
				convertView = mInflater.inflate(R.layout.general_list_pref, parent, false);
				convertView.setTag(new CustomHolder(convertView, position));
		
				convertView.setClickable(true);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The check image's tag holds the row's entry text, set in CustomHolder or
						// in the recycled branch below, so that text is what gets saved.
						ImageView selectedV =  (ImageView)v.findViewById(R.id.selected);
						String selected = (String) selectedV.getTag();
						PrefManager.setStringPref(mContext, getKey(), selected);
						for (View view :  chooseList){
							String tag = (String) view.getTag();
							
							if(!tag.equalsIgnoreCase(selected))
							{
								setView(v,false);
							}else{
								setView(v,true);
							}
						}
						// Refreshing rebinds the rows from the newly stored string just before the
						// dialog closes.
						customListPreferenceAdapter.notifyDataSetChanged();
						getDialog().dismiss();
						
					}
				});
		    }
		    else
		    {
				TextView text = (TextView) convertView.findViewById(R.id.text);
				text.setText(entries[position]);
				ImageView check = (ImageView) convertView.findViewById(R.id.selected);
				check.setTag((String)entries[position]);
				// Uses the same "default" fallback as getValue. When nothing is stored, no row
				// matches unless an entry's text is "default", ignoring case.
				String selected = PrefManager.getStringPref(mContext, getKey(), "default");
				setView(convertView, selected.equalsIgnoreCase((String)entries[position]));
		    }
		        
		return convertView;
	    }
	    
	    /**
	     * Binds a newly inflated row once: it sets the label and tags the check with the entry
	     * text. It also registers the check in chooseList and marks the row if it matches the
	     * stored value.
	     */
	    class CustomHolder 
	    {
	    	private TextView text = null;
			private ImageView check = null;

		    CustomHolder(View row, int position) 
		    {
				text = (TextView) row.findViewById(R.id.text);
				text.setText(entries[position]);
		
				check = (ImageView) row.findViewById(R.id.selected);
				check.setTag((String)entries[position]);
				String selected = PrefManager.getStringPref(mContext, getKey(), "default");
				chooseList.add(check);
				setView(row, selected.equalsIgnoreCase((String)entries[position]));
		    }
	    }
	}
	
	 /**
	  * Reads the value from PrefManager under this key instead of ListPreference's own storage,
	  * which matches what the row click writes.
	  */
	 @Override
	 public String getValue()
	 {
		 return PrefManager.getStringPref(mContext, getKey(), "default");
	 }
}
