/*
 * Runs a message search screen and provides static helpers that gather matching conversation
 * thread ids into a caller's HashSet. onCreate first checks activation through BillingManager.
 * When the app is not active, it hides the progress layout and shows a dialog whose button
 * finishes the activity, and no query starts. Otherwise it trims the query extra, sets up the list
 * and starts an asynchronous query whose completion hides the progress layout. The helpers match
 * text against MMS bodies and senders, cursor rows, conversation recipients, and group or
 * broadcast names; several can fill the same set, and the set drops duplicate ids. TextViewSnippet
 * shows a window of text around a match with each occurrence in bold.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ListActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class SearchActivity extends ListActivityBase {
	private AsyncQueryHandler mMessagesQueryHandler;
	public static final Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms");
	private ArrayList<Long> _threads = new ArrayList<Long>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search_activity);

    	BillingManager billingManager = new BillingManager(this);
		if (!billingManager.isApplicationActivated()) {
			findViewById(R.id.ProgressBarLayout).setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.no_search_before_active_title);
			builder.setMessage(R.string.no_search_before_active_msg);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SearchActivity.this.finish();
				}
			});
			Dialog dialog = builder.show();
			IdleTimeManager.getInstance().setDialogCallback(dialog);
			
			// Returning here leaves mMessagesQueryHandler null, and the activity stays up only
			// until the dialog's button finishes it.
			return;
		}    	
        
		String searchString = getIntent().getStringExtra("query");
		// A missing extra stays null; otherwise surrounding whitespace is dropped, so "  hi "
		// searches for "hi".
		searchString = searchString != null ? searchString.trim() : searchString;
		// The anonymous query handler below can only capture a final local, hence the copy of the
		// trimmed query.
		final String myFuckingFinalString = searchString;

        ListView lv = getListView();
        lv.setSelector(android.R.drawable.list_selector_background);
        lv.setItemsCanFocus(true);
        lv.setFocusable(true);
        lv.setClickable(true);

        setTitle("");
        
		// AsyncQueryHandler delivers onQueryComplete on the thread that created the handler, here
		// the UI thread, so the callback may touch views; it is also synchronized on the handler
		// instance.
		mMessagesQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) 
            {
            	setResultList(myFuckingFinalString);
            	findViewById(R.id.ProgressBarLayout).setVisibility(View.GONE);
            }
        };
        // The SMS provider URI is passed through UriChooser.getUri before use, and the query runs
        // with token 0 and no cookie, projection, selection or sort order.
        android.net.Uri uri = UriChooser.getUri(Telephony.Sms.CONTENT_URI);

        mMessagesQueryHandler.startQuery(0, null, uri, null, null, null, null);   
    }
    

    /**
     * Scans every MMS row and adds its thread id to threads when the text body or the sender
     * matches subString, ignoring case. subString must be non-null because it is lowercased at
     * once. Rows whose id CommonUtils.isOffsetID accepts take a short path. All other rows resolve
     * their sender from the addr table and their body from the part table.
     */
    public static void fetchThreadsContainingStringFromMMS(Context context, String subString, HashSet<Long> threads) {
               subString = subString.toLowerCase(); // ignore case

               Uri mmsUri = Telephony.Mms.CONTENT_URI;

               CommonUtils.appendIPParameter(mmsUri);
        Cursor cursor =
                 SqliteWrapper.query(context, context.getContentResolver(),
                         mmsUri, null, null, null, null);

               // The try wraps the whole loop, so any exception stops the scan. Ids added so far
               // stay in threads, and the outer cursor is still closed.
               try {
                 while ((cursor != null) && cursor.moveToNext()) {
                       long msgId = cursor.getLong(cursor.getColumnIndex(Telephony.BaseMmsColumns._ID));
                       long threadId = cursor.getLong(cursor.getColumnIndex(Telephony.BaseMmsColumns.THREAD_ID));

            // For offset ids the contact key comes from the ct_t column and the body from the part
            // whose CID is <text_0>.
            if (CommonUtils.isOffsetID(msgId))
                {
                    String SubjectEncodedString = cursor.getString(cursor.getColumnIndex("ct_t"));
                    Contact contact = null;
    
                    if (!TextUtils.isEmpty(SubjectEncodedString)) {
                             contact = Contact.get(SubjectEncodedString, false);
                    }

                      Uri uri = Uri.parse("content://mms/" + msgId + "/part");
                      Cursor partContent = SqliteWrapper.query(context,
                                  context.getContentResolver(),
                                  CommonUtils.appendIPParameter(uri), new String[]{Telephony.Mms.Part.TEXT}, Telephony.Mms.Part.CID + "='<text_0>'", null, null);
                      
                      String content = null;
                      // Only the first part row returned is used as content.
                      if(partContent.moveToNext())
                        {
                            content = partContent.getString(partContent.getColumnIndex(Telephony.Mms.Part.TEXT));
                        }
                        
                        if(partContent != null)
                        {
                            partContent.close();
                            partContent = null;
                        }

                        // For offset ids the contact's number is matched as well as its name; the
                        // later path matches only the name.
                        if ((content != null && content.toLowerCase().contains(subString)) ||
                                (contact != null && contact.getName().toLowerCase().
                                        contains(subString)) || 
                             (contact != null && contact.getNumber().toLowerCase().
                                        contains(subString))) {
                             threads.add(threadId);
                             }

                        // continue skips the addr and part lookups below, which serve only the
                        // non-offset ids.
                        continue;
                }
    
                     String msgId1 = String.valueOf(msgId);
                    String address = null;
        String[] projection = new String[] {Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.CONTACT_ID, Telephony.Mms.Addr.CHARSET, Telephony.Mms.Addr.TYPE};
                Uri.Builder builder = Uri.parse("content://mms").buildUpon();
                
                builder.appendPath(msgId1).appendPath("addr");
                Uri temp = builder.build();
                // 137 is the FROM address type, 151 the TO address type
                Cursor addrCursor = SqliteWrapper.query(context,
                              context.getContentResolver(), temp,
                               projection, Telephony.Mms.Addr.TYPE + "=137",
                                null, null);
                try {
                  if ((addrCursor != null) && addrCursor.moveToFirst()) {
                      address = addrCursor.getString(0);
                      // When the FROM address equals the literal insert-address-token, the first
                      // TO address (type 151) is used instead.
                      if (address.contentEquals("insert-address-token"))
                      {
                           Cursor addrCursorForInsert = SqliteWrapper.query(context,
                            context.getContentResolver(), temp, null,
                            Telephony.Mms.Addr.TYPE + "=151",
                            null, null);
                      if (addrCursorForInsert != null) 
                           {
                              try {
                                 if (addrCursorForInsert.moveToNext())
                                        {
                                    address = addrCursorForInsert.getString(addrCursorForInsert.getColumnIndex(Telephony.Mms.Addr.ADDRESS));
                               }
                             } finally {
                                    addrCursorForInsert.close();
                                  }
                             }
                        }
                   }
                  
        String selection = Telephony.Mms.Part.MSG_ID + "=" + msgId;
        Uri uri = Uri.parse("content://mms/part");
                    Cursor partContent = SqliteWrapper.query(context,
                               context.getContentResolver(),
                              uri, null, selection, null, null);
                // use the first text/plain part as the body
                  try {
                    String body = null;

                      if ((partContent != null) && partContent.moveToFirst()) {
                        do {
                                String id = partContent.getString(partContent.getColumnIndex(Telephony.Mms.Part._ID));
                                String type = partContent.getString(partContent.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
                                // Only the first text/plain part is read, and break ends the part
                                // scan once it is found, even if its text turns out null.
                                if ("text/plain".equals(type)) {
                                      String data = partContent.getString(partContent.getColumnIndex(Telephony.Mms.Part._DATA));
                                      // A part with _data set is read as a stream through
                                      // getMmsText; otherwise the inline text column is used.
                                      if (data != null) {
                                            body = getMmsText(context, Uri.withAppendedPath(uri, id), id);
                                       } else {
                                            body = partContent.getString(partContent.getColumnIndex(Telephony.Mms.Part.TEXT));
                                         }
                               break;
                                }
                      } while (partContent.moveToNext());
                }
                      
                    Contact contact = null;

                      // A null or empty sender address leaves contact null, so only the body can
                      // match.
                      if (!TextUtils.isEmpty(address)) {
                            contact = Contact.get(address, false);
                      }

                           if ((body != null && body.toLowerCase().contains(subString)) ||
                                      (contact != null && contact.getName().toLowerCase().
                                          contains(subString))) {
                                    threads.add(threadId);
                            }
                      } finally {
                                if (partContent != null) {
                                  partContent.close();
                            }
                      }
                      
            } finally {
                    // The addr cursor is closed only after the part lookup, because the whole part
                    // step sits inside its try.
                    if (addrCursor != null) {
                              addrCursor.close();
                     }
                    }
             }
                        
        } catch (Exception e) {
              e.printStackTrace(); 
        } finally {
                  if (cursor != null)
              cursor.close();
                    }
        }

   /**
    * Reads a part's text through a stream that UriChooser first maps and then deciphers. It
    * decodes the text as UTF-8 and joins the lines without separators, so "a\nb" comes back as
    * "ab". An IOException is printed, and whatever text was read before it is returned.
    */
   private static String getMmsText(Context context, Uri uri, String id) {

             Uri partURI = UriChooser.getMmsUri(uri);
               InputStream is = null;
               StringBuilder sb = new StringBuilder();
               try {
                     is = context.getContentResolver().openInputStream(partURI);
                     InputStream decipheredIs = UriChooser.getDecipheredInStream(is, partURI);
                       if (is != null) {
                            InputStreamReader isr = new InputStreamReader(decipheredIs, "UTF-8"); 
          BufferedReader reader = new BufferedReader(isr);
                     String temp = reader.readLine();
                        while (temp != null) {
                               sb.append(temp);
                              temp = reader.readLine();
                        }
                   }
          } catch (IOException e) {
                   e.printStackTrace();
          }
                   finally {
                   if (is != null) {
                    try {
                       is.close();
                    } catch (IOException e) {}
                  }
                }
               return sb.toString();
  }

	/**
	 * Adds the THREAD_ID of each remaining row of cursor to retSet. It starts from the cursor's
	 * current position, and the caller keeps the cursor and closes it. For ids that
	 * CommonUtils.isOffsetID accepts, rows with tm_msg_type 73 and rows that isMsgTypeWebRtcCall
	 * flags are left out; other ids are added with no check. substring must be non-null.
	 */
	public static void fetchThreadsContainingStringFromCursor(Cursor cursor, String substring, HashSet<Long> retSet) {
		substring = substring.toLowerCase(); // ignore case
		
		if (cursor != null ) {
			if (cursor.getCount() > 0)
			{
				while (cursor.moveToNext()) {
					// The try sits inside the loop, so a failing row is printed and skipped and
					// the scan goes on with the next row.
					try {
						Long threadID = cursor.getLong(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.THREAD_ID));
                                   
                                if (CommonUtils.isOffsetID(threadID))
                                {
            if ((cursor.getInt(cursor.getColumnIndex("tm_msg_type")) != 73) && !CommonUtils.isMsgTypeWebRtcCall(cursor))
                     {
                 retSet.add(threadID);
                   }
                continue;
                     }
            retSet.add(threadID);
      } catch (Exception e)
						{
							e.printStackTrace();
						}
				}
			}
		}	
	}
	
	/**
	 * Adds the thread ids of the conversations that have a recipient whose name
	 * contains the substring or who is in the given contact list.
	 */
	public static synchronized void fetchThreadsContaining(String substring, 
            ConcurrentHashMap<Long, ConversationHeader> RefreshThreadList, 
            HashSet<Long> tempThreadSet, 
            ContactList ContactList) 
	{
		// Nothing is added when the map or the set is null or substring is empty. ContactList may
		// be null, and then only names are matched.
		if(RefreshThreadList == null || TextUtils.isEmpty(substring) || tempThreadSet == null)
			return;
		
		int rf = RefreshThreadList.size();
		// elements() on a ConcurrentHashMap is weakly consistent, so headers added or removed
		// during the walk may or may not be seen, and no ConcurrentModificationException is
		// thrown.
		Enumeration<ConversationHeader> tempES = RefreshThreadList.elements();
		ConversationHeader conHeader  = null;
		Conversation conv = null;
		ContactList tempList = null;
		while(tempES.hasMoreElements())
		{
			conHeader = tempES.nextElement();
			conv = conHeader.getConversation();
			tempList= conv.getRecipients();

			// Doubled single quotes are collapsed, so o''brien becomes o'brien; after the first
			// pass the check finds nothing left to replace.
			if(substring.contains("''"))
			{
			    substring = substring.replace("''", "'");
			}

			for(Contact contact: tempList)
			{
				// A recipient matches when its lowercased name contains substring or when it is a
				// member of ContactList.
				if(contact.getName().toLowerCase().contains(substring) || (ContactList != null && ContactList.contains(contact)))
				{
					// Both the local and the server thread id are added when positive, so the
					// conversation is found under either id; ids of 0 or below are skipped.
					if(conv.getLocalThreadId() > 0)
						tempThreadSet.add(conv.getLocalThreadId());

					if(conv.getThreadId() > 0)
						tempThreadSet.add(conv.getThreadId());
					// One matching recipient is enough, so the rest of this conversation's
					// recipients are skipped.
					break;
				}
			}
		}
	}

        /**
         * Adds the thread ids of groups and broadcasts whose names match substring at the start of
         * the name or at the start of a word in it. Groups give their ids from the groups table's
         * thread_id column, and broadcasts from the broadcast_name rows of the threads URI.
         * substring is lowercased and its doubled single quotes are collapsed first.
         */
        public static synchronized void fetchThreadsContainingGroupBroadcastName(Context context, String substring, HashSet<Long> retSet)
        {
                substring = substring.toLowerCase(); //ignore case
                if (substring.contains("''"))
                {
                        substring = substring.replace("''", "'");
                }
                Uri uri = TMAppContentProvider.TM_GROUPS_CONTENT_URI;
      
                // match at the start of the name or at the start of any word in it
               String whereClause = 
		"group_name" + " LIKE ?" +
		" OR " +
		"group_name" + " LIKE ?";
                // For "al" the patterns are al% and % al%, so "Alpha team" matches the first and
                // "Team Alpha" the second; the values are bound as arguments, not pasted into the
                // clause.
                String[] whereArgs = new String[] { substring + "%", "% " + substring + "%" };

                Cursor cursor =
                        SqliteWrapper.query(context, context.getContentResolver(),
                        	uri, null, whereClause, whereArgs, null);
                if (cursor != null)
                {
                        while ((cursor != null) && cursor.moveToNext())
                        {
                                Long threadID = cursor.getLong(cursor.getColumnIndex("thread_id"));
                                retSet.add(threadID);
                        }

                        cursor.close();
                }

                uri = Conversation.sAllThreadsUri; 	
                // The same whereArgs serve the broadcast_name query, sent to the threads URI with
                // the IP parameter appended.
                uri = CommonUtils.appendIPParameter(uri);

                whereClause =
                                "broadcast_name"
                                + " LIKE ?"
                                + " OR "
                                + "broadcast_name"
                                + " LIKE ?";

                cursor =
                        SqliteWrapper.query(context, context.getContentResolver(),
                                uri,
                                null,
                                whereClause,
                                whereArgs,
                                null);
                if (cursor != null)
                {
                        while ((cursor != null) && cursor.moveToNext())
                        {
                                // Here thread ids come from the threads _ID column, not from a
                                // thread_id column.
                                Long threadID = cursor.getLong(cursor.getColumnIndex(Telephony.Threads._ID));
                                retSet.add(threadID);
                        }
                        cursor.close();
                }
        }
        
	private void fetchCmasMessages(String substring)
	{
    }
	
	/**
	 * TextView that shows part of mFullText around the first case-insensitive match of
	 * mTargetString, with an ellipsis on each side where text was cut and every occurrence in the
	 * shown part in bold. The snippet is rebuilt on each layout pass, so setText(String, String)
	 * must be called before the view is laid out.
	 */
	public static class TextViewSnippet extends TextView {
        private static String sEllipsis = "\u2026";
        /**
         * Style applied by each highlight StyleSpan.
         */
        private static int sTypefaceHighlight = Typeface.BOLD;

        private String mFullText;
        private String mTargetString;

        public TextViewSnippet(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TextViewSnippet(Context context) {
            super(context);
        }

        public TextViewSnippet(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Expects mTargetString to occur in mFullText, since its match position is used as a
         * substring index.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
        {
            String text;
            String fullTextLower = mFullText.toLowerCase();
            String targetStringLower = mTargetString.toLowerCase();
            int matchPos = fullTextLower.indexOf(targetStringLower);
            int targetStringLen = targetStringLower.length();
            int fullTextLen = fullTextLower.length();

            TextPaint paint = getPaint();
            float targetStringWidth = paint.measureText(mTargetString);
            float availableWidth = getWidth();
            // When the target alone is wider than the view, only the matched text is shown, in its
            // original case.
            if (targetStringWidth > availableWidth) {
                text = mFullText.substring(matchPos, matchPos + targetStringLen);
            } else {
                // Leave room for an ellipsis on each side.
                float widthLeft = availableWidth - paint.measureText(sEllipsis) * 2;
                text = null;
                
                // Expand on both sides until we run out of space.
                int lastStart = -1, lastEnd = -1;
                // Each step widens the window by one character on each side. For "hello world" and
                // "lo", i=0 gives "lo", i=1 gives "llo " and i=2 gives "ello w", each measured
                // against widthLeft.
                for (int i = 0; ; i++) {
                    // Start a little to the left of the match position
                    int newStart = Math.max(0, matchPos - i);
                    int newEnd = Math.min(fullTextLen, matchPos + targetStringLen + i);

                    // If we stopped moving, then that's it.
                    if (newStart == lastStart && newEnd == lastEnd) {
                        break;
                    }
                    lastStart = newStart;
                    lastEnd = newEnd;

                    // Try out the new width
                    String currentText = mFullText.substring(newStart, newEnd);
                    float w = paint.measureText(currentText);
                    // The first window that is too wide ends the loop, and text keeps the last one
                    // that fit.
                    if (w > widthLeft) {
                        break;
                    }
                    // An ellipsis is added only on a side where the window did not reach the end
                    // of the full text.
                    text = String.format("%s%s%s", 
                                         (newStart == 0) ? "" : sEllipsis, 
                                         currentText,    
                                         (newEnd == fullTextLen) ? "" : sEllipsis);
                }
            }

            int pos1 = 0;
            String textLower = text.toLowerCase();
            SpannableString spanText = new SpannableString(text);
            // Each search starts after the previous match, so matches never overlap: in "lolol"
            // with target "lol" only position 0 is bolded.
            while (true) {
                int pos2 = textLower.indexOf(targetStringLower, pos1);
                if (pos2 == -1) {
                    break;
                }
                StyleSpan span = new StyleSpan(sTypefaceHighlight);
                spanText.setSpan(span, pos2, pos2+targetStringLen, 0);
                pos1 = pos2+targetStringLen;
            }

            setText(spanText);

            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * A null fullText becomes "", and requestLayout makes the next layout pass rebuild the
         * snippet from the new pair.
         */
        public void setText(String fullText, String targetString) {
            mFullText = (fullText == null) ? "" : fullText;
            mTargetString = targetString;

            requestLayout();
        }
    }
   
	private void setResultList(String myEdit)
	{
	}
}
