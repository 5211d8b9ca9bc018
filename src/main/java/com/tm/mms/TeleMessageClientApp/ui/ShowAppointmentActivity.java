/*
 * Shows the properties of a received calendar appointment and lets the user import it into a
 * device calendar. onCreate reads the property list and the raw event text from the intent extras,
 * puts the first SUMMARY value in the heading and binds the list to AppointmentAdapter. The import
 * button lists the calendars, and the chosen id goes to saveAppointment. That method wraps the
 * text in a VCALENDAR envelope, parses it with ical4j and inserts it, or first asks to overwrite
 * when an event with the same title and start exists. Outcomes go to _toastHandler, and
 * _finishHandler closes the activity two seconds later.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.vcal.GoogleCalendar;
import com.tm.mms.TeleMessageClientApp.data.vcal.Reminder;
import com.tm.mms.TeleMessageClientApp.data.vcal.VCalAppointment;
import com.tm.mms.TeleMessageClientApp.data.vcal.VEventWrapper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.component.VEvent;

public class ShowAppointmentActivity extends ActivityBase
{
	/**
	 * Intent extra keys. VCAL_DATA carries the event text without the BEGIN/END:VCALENDAR lines,
	 * which saveAppointment adds itself.
	 */
	public final static String VCAL_LIST = "vcal_list";
	public final static String VCAL_DATA = "vcal_data";
	
	private AppointmentAdapter _adapter;
	private ArrayList<VCalAppointment> _propertyList;
	/**
	 * Raw event text that saveAppointment parses at import time. The list in _propertyList is only
	 * used for display.
	 */
	private String _data;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.show_contact);
	    
	    QuickContactBadge _badge = (QuickContactBadge) findViewById(R.id.avatar);
	    _badge.setVisibility(View.GONE);
	    
	    ListView _list = (ListView) findViewById(R.id.ContactInfoList);
	    
	    @SuppressWarnings("unchecked")
		ArrayList<VCalAppointment> list = (ArrayList<VCalAppointment>)getIntent().getExtras().get(VCAL_LIST);
	    _propertyList = list;
	    
	    _data = (String)getIntent().getExtras().get(VCAL_DATA);
	    
	    // Only the first SUMMARY entry names the heading. With none, the heading keeps the text
	    // set by the layout.
	    for( int i = 0; i < _propertyList.size(); ++i )
	    {
	    	if( _propertyList.get(i).getType().equals("SUMMARY") )
	    	{
	    		String name = _propertyList.get(i).getValue();
	    		((TextView)findViewById( R.id.NameTextView )).setText(name);
	    		break;
	    	}
	    }
	    
	    _adapter = new AppointmentAdapter( this, android.R.layout.simple_list_item_1, _propertyList );
	    
	    _list.setAdapter(_adapter);
	    
	    Button importBtn = (Button)findViewById(R.id.ImportButton);
	    importBtn.setOnClickListener( new View.OnClickListener()
	    {
			@Override
			public void onClick(View arg0)
			{
				findCalendars();
			}
	    });
	}
    
    /**
     * Saves the appointment into the given calendar.
     * Returns 1 when inserted, 2 when an overwrite prompt was shown, 0 on failure.
     */
    private int saveAppointment( final int calId )
    {
    	StringBuilder builder = new StringBuilder();
    	
    	// ical4j needs a complete calendar, so the event text is wrapped before parsing. An
    	// example is "BEGIN:VCALENDAR\r\n" + "BEGIN:VEVENT...END:VEVENT\r\n" + "END:VCALENDAR".
    	builder.append("BEGIN:VCALENDAR\r\n");
    	builder.append(_data);
    	builder.append("END:VCALENDAR");
    	
    	CalendarBuilder calBuilder = new CalendarBuilder();
    	
    	try
    	{
    		net.fortuna.ical4j.model.Calendar cal = calBuilder.build( new StringReader(builder.toString()) );
    		// The first component is taken to be the event. If it is not a VEvent, or parsing
    		// fails, the catch below makes the method return 0.
    		VEvent event = (VEvent) cal.getComponents().get(0);
    		final ContentValues values = VEventWrapper.resolve(event, calId);
    		
    		// An event already counts as present when it has the same title and the same dtstart.
    		if( contains( values ) )
    		{
    			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    			
    			dialog.setTitle("Event already exists");
    			dialog.setMessage("Would you like to overwirte the event?");
    			
				dialog.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						try
						{
							// Existing matches and their reminders are removed before the insert,
							// so the event is replaced rather than duplicated.
							deleteAppointment( values );
							
							SqliteWrapper.insert(getApplicationContext(), getContentResolver(), VEventWrapper.getContentURI(), values);
							
							Message msg = new Message();
							msg.obj = getString( R.string.import_successfully );
							
							_toastHandler.sendMessage(msg);
							// The delay lets the toast appear before the activity closes.
							_finishHandler.sendEmptyMessageDelayed(0, 2000);
						}
						catch(Exception ex)
						{
							Message msg = new Message();
							msg.obj = getString( R.string.import_failed );
							
							_toastHandler.sendMessage(msg);
							_finishHandler.sendEmptyMessageDelayed(0, 2000);
						}
					}
				});
				
				dialog.setNegativeButton(R.string.no, null);

				IdleTimeManager.getInstance().setDialogCallback( dialog.show() );
				
				// The result is reported later from the dialog's yes button, so the caller's
				// onClick must not toast for result 2.
				return 2;
    		}
    		
    		SqliteWrapper.insert(getApplicationContext(), getContentResolver(), VEventWrapper.getContentURI(), values);
    		
    		return 1;
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
		}
    	
    	return 0;
    }
    
    private boolean contains( ContentValues values )
    {
    	// Returns true when at least one stored event matches. The cursor is closed in all cases.
    	Cursor cursor = getFromContentValues( values );
    	
    	try
    	{
	    	int count = cursor.getCount();
	    	
	    	return (count > 0);
    	}
    	finally
    	{
    		cursor.close();
    	}
    }
    
    private Cursor getFromContentValues( ContentValues values )
    {
    	// Matching uses the exact strings that VEventWrapper.resolve put under "title" and
    	// "dtstart". contains and deleteAppointment both depend on these two keys.
    	String where = "title = ? AND dtstart = ?";
    	String[] whereArgs = {values.getAsString("title"), values.getAsString("dtstart")};
    	
    	// Only the row id is needed, for counting matches and building delete URIs.
    	String[] projections = { "_id" };

     	Cursor cursor = SqliteWrapper.query( getApplicationContext(), getContentResolver(), VEventWrapper.getContentURI(), projections, where, whereArgs, null);

     	return cursor;
    }
    
    private void findCalendars()
    {
    	Cursor cur = null;
    	ContentResolver cr = getContentResolver();
    	Uri uri = GoogleCalendar.getContentURI();
    	
    	cur = SqliteWrapper.query( getApplicationContext(), cr, uri, null, null, null, null );
    	
    	try
    	{
	    	if( cur != null )
	    	{
	    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    		
	    		if( cur.getCount() > 0 )
	    		{
			    	// The two arrays are parallel, so position i holds the display name and the id
			    	// of the same calendar. If the cursor yields fewer rows than its count, the
			    	// remaining slots stay null.
			    	final String[] arr = new String[cur.getCount()];
			    	final String[] idArr = new String[cur.getCount()];
			    	
			    	for( int i = 0; i < arr.length; ++i )
			    	{
			    		if( cur.moveToNext() )
			    		{
				    		String name = cur.getString( cur.getColumnIndex( "displayName" ) );
				    		String calId = cur.getString( cur.getColumnIndex( "_id" ) );
				    		
				    		arr[i] = name;
				    		idArr[i] = calId;
			    		}
			    		else
			    		{
			    			break;
			    		}
			    	}
			    	
		    		dialog.setTitle(R.string.choose_calendar_dialog_title);
		    		dialog.setItems(arr, new DialogInterface.OnClickListener()
		    		{
						@Override
						public void onClick(DialogInterface arg0,int arg1)
						{
							// arg1 is the index of the tapped item, so idArr gives the id of the
							// calendar the user picked.
							int calId = Integer.parseInt(idArr[arg1]);
							
							int result = saveAppointment( calId );
				    		
				    		// Result 1 means inserted and result 0 means failed. Result 2 is
				    		// skipped here because the overwrite dialog handles its own reporting.
				    		if( result == 1 )
				    		{
				    			Message msg = new Message();
				    			msg.obj = getString( R.string.import_successfully );
				    			
				    			_toastHandler.sendMessage(msg);
								_finishHandler.sendEmptyMessageDelayed(0, 2000);
				    		}
				    		else if( result == 0 )
				    		{
				    			Message msg = new Message();
				    			msg.obj = getString( R.string.import_failed );
				    			
				    			_toastHandler.sendMessage(msg);
								_finishHandler.sendEmptyMessageDelayed(0, 2000);
				    		}
						}
		    		});
	    		}
	    		else
	    		{
	    			// With no calendars, the dialog only shows a message and a button that closes
	    			// it.
	    			dialog.setMessage( R.string.no_calenders );
	    			dialog.setPositiveButton( R.string.yes, null);
	    		}

    			// Both branches share this call, so the chooser and the no-calendar message are
    			// both shown and registered with IdleTimeManager.
    			IdleTimeManager.getInstance().setDialogCallback( dialog.show() );
	    	}
    	}
		finally
		{
			if( cur != null )
				cur.close();
		}
    }
    
    private void deleteAppointment( ContentValues values )
    {
    	Cursor cursor = getFromContentValues( values );
    	
    	try
    	{
    		// Every event matching the title and start is deleted, not only the first one.
    		while( cursor != null && cursor.moveToNext() )
    		{
    			String eventId = cursor.getString(cursor.getColumnIndex("_id"));
    				
    			SqliteWrapper.delete( getApplicationContext(), getContentResolver(), Uri.withAppendedPath(VEventWrapper.getContentURI(), eventId), null, null );
    			
    			/**
    			 * Here we need to make sure all reminders are deleted as well
    			 */
    			SqliteWrapper.delete( getApplicationContext(), getContentResolver(), Reminder.getContentURI(), " event_id = ?", new String[] { eventId } );
    		}
    	}
    	finally
    	{
    		if( cursor != null )
    			cursor.close();
    	}
    }
	
	/**
	 * Any message closes the activity. Callers post an empty message with a delay.
	 */
	private Handler _finishHandler = new Handler() 
    {
		public void handleMessage( Message msg ) 
    	{
    		finish();
    	}
    };
    
    private Handler _toastHandler = new Handler() 
    {
		public void handleMessage( Message msg ) 
    	{
			// Senders must put a String in obj, or this cast fails.
			String text = (String)msg.obj;
			
			CommonUtils.makeToast( ShowAppointmentActivity.this, text, Toast.LENGTH_SHORT );
    	}
    };
	
    /**
     * Renders each VCalAppointment as a row of title and value, reusing the contact list item
     * layout.
     */
    private class AppointmentAdapter extends ArrayAdapter<VCalAppointment> 
    {
        public AppointmentAdapter(Context context, int textViewResourceId, List<VCalAppointment> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // A recycled row is reused, so every field set below must be set on every call to
            // clear values from the previous item.
            View v = convertView;
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.show_contact_list_item, parent, false);
            }

            TextView title = (TextView)v.findViewById(R.id.TitleTextVie);
            TextView data = (TextView)v.findViewById(R.id.DataTextView);
            TextView type = (TextView)v.findViewById(R.id.TypeTextView);
            
            // The type column is hidden, so each row shows only the property title and its value.
            type.setVisibility(View.GONE);
            
            VCalAppointment app = getItem(position);
            
            title.setText(app.getTitle());
            data.setVisibility(View.VISIBLE);
            data.setText(app.getValue());
            
            return v;
        }
    }

	@Override
	public void handleActionBar() throws Exception
	{
		// Hides the action bar for this screen.
		getSupportActionBar().hide();
	}
}
