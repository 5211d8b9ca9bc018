/*
 * Shows a name-only list of merged contacts that it loads from the app's content provider for
 * TM_MERGE_CONTACTS_CONTENT_URI. getFirstQuery builds the loader from the listener's search
 * string, the current _state and the company exclude ids. onLoadFinished hands a result for loader
 * id 11 to the list and toggles the empty-list view. The nested adapter hides the number view and
 * turns each row into a parameter object. It treats a row as local when local_raw_id is greater
 * than 0 and as a server row otherwise. getRawId chooses the id column in a similar way, based on
 * the contact_type column.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactManager;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

public class AllContactsNameFragment extends AllContactsFragment
{


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Installs the name-only adapter defined below in place of any adapter the parent set up,
		// after super.onCreate has run.
		mAdapter = new MyContactsNameAdapter(getActivity());
	}

	@Override
	protected CursorLoader getFirstQuery()
	{
		String searchString = mOnContactSelectedListener.getSearchString();

		// A null exclude list becomes an empty string, so the second selection argument is never
		// null.
		String excludeIds = mOnContactSelectedListener.getCompanyExculdeIds() != null ? mOnContactSelectedListener.getCompanyExculdeIds() : "";


		// The search string goes in as the selection, and _state plus the exclude ids go in as its
		// two arguments. The projection and sort order are left null, so the provider's defaults
		// apply.
		CursorLoader loader = new CursorLoader(getActivity(), TMAppContentProvider.TM_MERGE_CONTACTS_CONTENT_URI, null,
		                                       searchString, new String[] { String.valueOf(_state) , excludeIds }, null);

		return loader;
	}

	@Override
	public String getName(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("first_name"));
	}

	

	@Override
	public boolean shouldShowSelectedIcon()
	{
		return false;	
	}

	public class MyContactsNameAdapter extends MyContactsAdapter
	{
		public MyContactsNameAdapter(Context context)
		{
			super(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			initializeView(context, cursor, view, true);
		}

		@Override
		protected void hideMobile(ViewHolder holder)
		{
			holder.contactNumber.setVisibility(View.GONE);
		}

		@Override
		public CursorParms fillCursorParms(final Cursor cursor)
		{
			// Maps one cursor row to display parameters. Local rows take their id, number and
			// avatar from local columns. Server rows take server_id and put data in either the
			// number or the mail field.
			MyCursorParms cursorParms = new MyCursorParms();

			cursorParms.photoUri = null;
			long localRawId;
			int columnIndex = cursor.getColumnIndex("local_raw_id");
			
			// If the local_raw_id column is missing, getColumnIndex gives -1 and the id is taken
			// as 0, so the row is handled as a server row.
			localRawId = columnIndex > -1 ? cursor.getLong(columnIndex) : 0;
			
			cursorParms.isLoacl = localRawId > 0;

			if(!cursorParms.isLoacl)
			{
				cursorParms.id = cursor.getLong(cursor.getColumnIndex("server_id"));
				cursorParms.name = cursor.getString(cursor.getColumnIndex("first_name"));
				// positive server ids carry a phone number, negative ones an e-mail address
				if(cursorParms.id > 0)
				{
					cursorParms.number = cursor.getString(cursor.getColumnIndex("data"));
					cursorParms.mail = null;
				}
				else
				{
					cursorParms.mail = cursor.getString(cursor.getColumnIndex("data"));
					cursorParms.number = null;
					// An e-mail row's id is flipped to positive, so a server_id of -42 is stored
					// as 42.
					cursorParms.id *= -1;
				}
				
				cursorParms.photoUri = null;
				cursorParms.hasTmApp = cursor.getInt(cursor.getColumnIndex("ip_capabilty"));
				
			}
			else
			{
				cursorParms.id = cursor.getLong(cursor.getColumnIndex("local_raw_id"));
				cursorParms.name = cursor.getString(cursor.getColumnIndex("first_name"));
				cursorParms.number = cursor.getString(cursor.getColumnIndex("data"));
				// Local rows get an empty mail string rather than null, so the fallback below
				// leaves an empty number as "".
				cursorParms.mail = "";
				cursorParms.photoUri = cursor.getString(cursor.getColumnIndex("avatar"));
				
			}
			
			// If the number is empty, mail is used in its place. A server e-mail row therefore
			// shows its address as the number.
			if(TextUtils.isEmpty(cursorParms.number))cursorParms.number = cursorParms.mail;
			
			Log.d("AllContactsNameFragment" , "fillCursorParms222 : id= " + cursorParms.id + "  name = " + cursorParms.name);
			// This runs after both branches, so local rows also get hasTmApp from ip_capabilty.
			cursorParms.hasTmApp = (int)cursor.getLong(cursor.getColumnIndex("ip_capabilty"));
			
			return cursorParms;
		}

		@Override
		public Contact getContact(String key)
		{
			Contact contact = Contact.getContactWithAvatarControl(key, true);

			return contact;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// The number view is hidden as soon as the view is built, and hideMobile hides it
			// again through the holder.
			View view = super.newView(context, cursor, parent);

			View numberView = view.findViewById(R.id.contact_number);

			numberView.setVisibility(View.GONE);

			return view;
		}

		@Override
		protected String getNameFromDatabase(Cursor cursor)
		{
			return cursor.getString(cursor.getColumnIndex("first_name"));
		}

		@Override
		public boolean needInviteSort()
		{
			return true;
		}

		public class MyCursorParms extends CursorParms
		{
			/**
			 * Set only in fillCursorParms: true when local_raw_id is greater than 0.
			 */
			public Boolean isLoacl;

			public MyCursorParms()
			{
				super();
			}
		}
	}

	@Override
	protected long getRawId(Cursor cursor)
	{
		// contact_type is passed to MergeContactManager to decide locality. Local rows prefer
		// local_data_id when that column exists and fall back to local_raw_id; server rows use
		// server_id.
		boolean isLocal = MergeContactManager.getInstance().isLoacl((int) cursor.getLong(cursor.getColumnIndex("contact_type")));

		Log.d("AllContactsNameFragment" , "isLocal = " + isLocal);
		
		if(isLocal)
		{
			if(cursor.getColumnIndex("local_data_id") > -1)
			{
				Log.d("AllContactsFragment", "LOCAL_RAWDB_ID");
				return cursor.getLong(cursor.getColumnIndex("local_data_id"));
			}
			else
			{
				Log.d("AllContactsFragment", "local_data_id");
				return cursor.getLong(cursor.getColumnIndex("local_raw_id"));
			}
		}
		else
		{
			return cursor.getLong(cursor.getColumnIndex("server_id"));
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor result)
	{
		// Saved for every loader id, before the switch decides whether to display the result.
		data1 = result;
		switch(loader.getId())
		{
		// Only loader id 11 updates the list. Results from other ids are only saved in data1, and
		// then the selection is reset.
		case 11:
			swapCursor(result);
			saveSearch();
			// A null or empty result shows the no_contacts view and sets mShowNoContacts to true.
			// Any row at all hides the view.
			if(result != null && result.getCount() > 0)
			{
				View noContacts = getView().findViewById(R.id.no_contacts);
				noContacts.setVisibility(View.GONE);
				mShowNoContacts = false;
			}
			else
			{
				View noContacts = getView().findViewById(R.id.no_contacts);
				noContacts.setVisibility(View.VISIBLE);
				mShowNoContacts = true;
			}
			
			hideProgressBar();

			_loadFinished = true;
			handleFinishLoad();
			break;
		}
		// Runs for every loader id, not just 11.
		resetListSelection();
	}

	@Override
	protected CursorLoader getSecondQuery()
	{
		return getMyCompanyUniqueCursorLoader();
	}

}
