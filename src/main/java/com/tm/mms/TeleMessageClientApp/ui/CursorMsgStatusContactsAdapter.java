/*
 * Renders a message's delivery report as a list with six row layouts: title rows for the read,
 * delivered and sent sections, and contact rows. A row is a title when its "title_cursor_index"
 * column holds 0, 1 or 2. Any other row is a contact, sorted by whether its read or delivered
 * timestamp is nonzero. newView inflates one of two layouts and stores its widgets in a ViewHolder
 * kept as the view tag, and bindView fills that holder using counts from the merge cursor, so
 * setMergeCursor must be called before rows are bound. onClick either toggles a contact's expanded
 * state, kept in openCells, or passes the clicked row's type to the listener.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMMsgStatusContactsMergeCursor;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CursorMsgStatusContactsAdapter extends CursorAdapter implements View.OnClickListener{
	private TMMsgStatusContactsMergeCursor mMergeCursor;
	private IAdapterListner mListner;

	/**
	 * Contact numbers of read rows that are currently expanded. It is keyed by number, not
	 * position, so the state follows the contact when a view is recycled. onClick adds a number
	 * only when it is absent, so each number appears at most once.
	 */
	private List<String> openCells=new ArrayList<>();

	protected LayoutInflater mInflater;
	private Context mContext;

	/**
	 * getViewTypeCount returns 6, so every type value here must stay between 0 and 5, or the list
	 * cannot recycle views by type.
	 */
	public static final int CONTACT_VIEW_TYPE_READ=0;
	public static final int CONTACT_VIEW_TYPE_DELIVERED=1;
	public static final int CONTACT_VIEW_TYPE_SENT=2;
	public static final int STATUS_VIEW_TYPE_READ=3;
	public static final int STATUS_VIEW_TYPE_DELIVERED=4;
	public static final int STATUS_VIEW_TYPE_SENT=5;

	public CursorMsgStatusContactsAdapter(Context context, Cursor c, int flags, IAdapterListner listner ) {
		super(context, c, flags);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListner = listner;
	}

	@Override
	public int getViewTypeCount() {
		// Count of different layouts
		return 6;
	}

	@Override
	public int getItemViewType(int position) {
		// Get item at position in data set
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	private int getItemViewType(Cursor cursor)
	{
		// getColumnIndex returns -1 when the column is missing, which falls through to the default
		// branch. A title value outside 0..2 also counts as a contact. For example, a value of 1
		// gives STATUS_VIEW_TYPE_DELIVERED (4).
		int view_type = cursor.getColumnIndex("title_cursor_index");
		if(view_type > -1) {
			view_type = cursor.getInt(cursor.getColumnIndex("title_cursor_index"));
		}
		// Title rows carry the index of their status section; other rows are contacts
		switch (view_type){
			case 0:
				return STATUS_VIEW_TYPE_READ;
			case 1:
				return STATUS_VIEW_TYPE_DELIVERED;
			case 2:
				return STATUS_VIEW_TYPE_SENT;
			default:
				// Read wins over delivered. Read 1000 with delivered 900 gives
				// CONTACT_VIEW_TYPE_READ, and both at 0 gives CONTACT_VIEW_TYPE_SENT.
				long readMillis = cursor.getLong(cursor.getColumnIndex("msg_status_read_date"));
				long deliveredMillis = cursor.getLong(cursor.getColumnIndex("msg_status_delivered_date"));
				if(readMillis > 0){
					return CONTACT_VIEW_TYPE_READ;
				}else if(deliveredMillis > 0){
					return CONTACT_VIEW_TYPE_DELIVERED;
				}
				return CONTACT_VIEW_TYPE_SENT;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View view;
		// The type is computed with the same rule as getItemViewType, so a recycled view passed to
		// bindView always has the matching layout.
		int view_type = getItemViewType(cursor);
		if(view_type == CONTACT_VIEW_TYPE_READ || view_type == CONTACT_VIEW_TYPE_DELIVERED || view_type == CONTACT_VIEW_TYPE_SENT) {
			view = mInflater.inflate(R.layout.msg_status_list_contact_item, null, false);
			holder.contactName =  view.findViewById(R.id.msg_list_contact_name);
			holder.avatar = view.findViewById(R.id.msg_list_contact_avatar);
			holder.avatarInitials = view.findViewById(R.id.msg_list_contact_initials);
			holder.tmIcon = view.findViewById(R.id.conversation_type_icon);
			holder.time = view.findViewById(R.id.msg_list_contact_date);
			holder.completeListLayout = view.findViewById(R.id.complete_list_layout);
			// Both clickable areas share this adapter as their listener. onClick tells them apart
			// by view id and reads the row type from the tag that bindView sets.
			holder.completeListLayout.setOnClickListener(this);
			holder.contactLayout = view.findViewById(R.id.contact_layout);
			holder.contactLayout.setOnClickListener(this);
			holder.readDateLayout = view.findViewById(R.id.read_date_layout);
			holder.deliveredDateLayout = view.findViewById(R.id.delivered_date_layout);

			holder.readDate = view.findViewById(R.id.read_date);
			holder.deliveredDate = view.findViewById(R.id.delivered_date);
			holder.contactListBackground = view.findViewById(R.id.contact_list_background);
			holder.contactName.setGravity(CommonUtils.isRTL()? Gravity.RIGHT :Gravity.LEFT);
			holder.time.setGravity(CommonUtils.isRTL()? Gravity.RIGHT :Gravity.LEFT);
			holder.deliveredDate.setGravity(CommonUtils.isRTL()? Gravity.RIGHT :Gravity.LEFT);
			holder.readDate.setGravity(CommonUtils.isRTL()? Gravity.RIGHT :Gravity.LEFT);
			// Only read contacts start with the date panel visible. For read rows,
			// showReadDetailes sets it again on every bind.
			holder.readDateLayout.setVisibility((view_type == CONTACT_VIEW_TYPE_DELIVERED || view_type == CONTACT_VIEW_TYPE_SENT)? View.GONE :View.VISIBLE);
		}
		else {
			view = mInflater.inflate(R.layout.msg_status_list_status_item, null, false);
			holder.readByCount = view.findViewById(R.id.msg_list_status_num_of_contacts);
			holder.leftCount = view.findViewById(R.id.msg_list_status_num_left);
			holder.status = view.findViewById(R.id.msg_list_status);
			holder.left = view.findViewById(R.id.msg_list_status_left);
			holder.openSentContactsBtn = view.findViewById(R.id.open_sent_contacts_btn);
			holder.statusIcon = view.findViewById(R.id.status_icon);
			holder.contactListBackgroundStatusItem = view.findViewById(R.id.contact_list_background_status_item);
		}

		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int view_type = getItemViewType(cursor);
		ViewHolder holder = (ViewHolder)view.getTag();
		if(view_type == CONTACT_VIEW_TYPE_READ || view_type == CONTACT_VIEW_TYPE_DELIVERED || view_type == CONTACT_VIEW_TYPE_SENT) {

			long readMillis = cursor.getLong(cursor.getColumnIndex("msg_status_read_date"));
			long deliveredMillis = cursor.getLong(cursor.getColumnIndex("msg_status_delivered_date"));

			// The time shows the read date when it is nonzero, otherwise the delivered date. Read
			// 0 with delivered 5000 shows 5000.
			long mili = readMillis == 0 ? deliveredMillis : readMillis;
			String dateOrTime = MessageStatusDetailsActivity.getDisplayDate(context,mili);

			String contactNum = cursor.getString(cursor.getColumnIndex("device_value"));
			holder.contactNum = contactNum;
			String name = Contact.getContactWithAvatarControl(contactNum, false).getParticipantName();
			holder.contactName.setText(name);

			// Initials come from the first two whitespace-separated words. " Ann  Lee " gives
			// "AL", "Ann" gives "A", and an empty name splits to [""], which gives "".
			String[] nameP = name.trim().split("\\s+");
			String firstCharFirstName = nameP[0].isEmpty() ? "" : nameP[0].charAt(0) + "";
			String firstCharLastName = nameP.length > 1 ? String.valueOf(nameP[1].charAt(0)) : "";
			holder.avatarInitials.setText(firstCharFirstName + firstCharLastName);

			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(dateOrTime);


			if(view_type == CONTACT_VIEW_TYPE_READ) {

				// Restores the expanded state from openCells, because this view may last have
				// shown a different contact.
				showReadDetailes(holder,openCells.contains(contactNum));

				// The cast requires the adapter's context to be a MessageStatusDetailsActivity.
				boolean isReadComplete = ((MessageStatusDetailsActivity) mContext).isShowCompleteListReadClicked();
				// The "complete list" row appears only on the row whose position equals
				// getReadCountToShow(), and only while the total read count is over 50 and the
				// full list has not been requested. The background shows on that position either
				// way.
				if(!isReadComplete && mMergeCursor.getTotalReadCount() > 50 && mMergeCursor.getReadCountToShow() == cursor.getPosition()){
					holder.completeListLayout.setVisibility(View.VISIBLE);
					holder.completeListLayout.setClickable(true);
					// The tag carries the row type, which onClick passes to the listener.
					holder.completeListLayout.setTag(view_type);
					holder.contactListBackground.setVisibility(View.VISIBLE);

				}else{
					holder.completeListLayout.setVisibility(View.GONE);
					if(mMergeCursor.getReadCountToShow() == cursor.getPosition()) {
						holder.contactListBackground.setVisibility(View.VISIBLE);
					}else{
						holder.contactListBackground.setVisibility(View.GONE);
					}
				}

				holder.readDate.setText(MessageStatusDetailsActivity.getDisplayDate(context,readMillis));
				// Shows "----" when no delivered timestamp exists.
				holder.deliveredDate.setText(deliveredMillis > 0 ? MessageStatusDetailsActivity.getDisplayDate(context,deliveredMillis) : "----");
			}
			else if(view_type == CONTACT_VIEW_TYPE_DELIVERED) {
				boolean isDeliveredComplete = ((MessageStatusDetailsActivity)mContext).isShowCompleteListDeliveredClicked();
				// Same rule for delivered rows, using position deliveredToShow + readToShow + 1.
				// For example, read 3 and delivered 4 gives position 8.
				if(!isDeliveredComplete && mMergeCursor.getTotalDeliveredCount() > 50 && mMergeCursor.getDeliveredCountToShow() + mMergeCursor.getReadCountToShow() + 1 == cursor.getPosition()){
					holder.completeListLayout.setVisibility(View.VISIBLE);
					holder.completeListLayout.setTag(view_type);
					holder.contactListBackground.setVisibility(View.VISIBLE);
				}else{
					holder.completeListLayout.setVisibility(View.GONE);
					if(mMergeCursor.getDeliveredCountToShow() + mMergeCursor.getReadCountToShow() + 1 == cursor.getPosition()) {
						holder.contactListBackground.setVisibility(View.VISIBLE);
					}else{
						holder.contactListBackground.setVisibility(View.GONE);
					}
					holder.completeListLayout.setVisibility(View.GONE);
				}
			}else {
				// Sent contacts get no footer, no time and no background.
				holder.completeListLayout.setVisibility(View.GONE);
				holder.time.setVisibility(View.GONE);
				holder.contactListBackground.setVisibility(View.GONE);
			}
			// onClick uses this tag so that only read rows expand.
			holder.contactLayout.setTag(view_type);
		}
		else {

			// For title rows, device_value holds the section label text.
			String statusString = cursor.getString(cursor.getColumnIndex("device_value"));


			holder.status.setText(statusString);

			if(view_type == STATUS_VIEW_TYPE_READ || view_type == STATUS_VIEW_TYPE_DELIVERED) {
				holder.leftCount.setVisibility(View.VISIBLE);
				holder.left.setVisibility(View.VISIBLE);

				// The left count is shown with a trailing space.
				int left = cursor.getInt(cursor.getColumnIndex("left_count_column"));
				holder.leftCount.setText(left + " ");

				holder.openSentContactsBtn.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				if(view_type == STATUS_VIEW_TYPE_READ){
					holder.statusIcon.setImageResource(R.drawable.statuses_chatstatusesdelivered_header);
					// The read title gets its background only when there are no read contacts.
					if(mMergeCursor.getTotalReadCount() == 0){
						holder.contactListBackgroundStatusItem.setVisibility(View.VISIBLE);
					}else{
						holder.contactListBackgroundStatusItem.setVisibility(View.GONE);
					}
				}
				else {
					holder.statusIcon.setImageResource(R.drawable.statuses_chatstatusesdelivered_gray_header);
					if(mMergeCursor.getTotalDeliveredCount() == 0){
						holder.contactListBackgroundStatusItem.setVisibility(View.VISIBLE);
					}else{
						holder.contactListBackgroundStatusItem.setVisibility(View.GONE);
					}
				}

			}
			else{
				holder.leftCount.setVisibility(View.GONE);
				holder.left.setVisibility(View.GONE);
				// INVISIBLE keeps the count's space in the layout, unlike GONE.
				holder.readByCount.setVisibility(View.INVISIBLE);
				holder.openSentContactsBtn.setVisibility(View.VISIBLE);
				holder.openSentContactsBtn.setTag(view_type);
				holder.openSentContactsBtn.setOnClickListener(this);
				holder.statusIcon.setImageResource(R.drawable.statuses_chatstatusessent_header);
				holder.contactListBackgroundStatusItem.setVisibility(View.GONE);

				// The sent title gets its background only when no sent contacts are to be shown.
				int count = mMergeCursor.getSentCountToShow();
				if(count == 0){
					holder.contactListBackgroundStatusItem.setVisibility(View.VISIBLE);
				}else{
					holder.contactListBackgroundStatusItem.setVisibility(View.GONE);
				}
			}
		}
	}

	//region Find And Hide Details

	private void showReadDetailes(ViewHolder holder, boolean open){
		// Expanded rows are 85dp tall with both date panels shown and the time hidden. Collapsed
		// rows are 55dp with the panels gone and the time shown. Each call creates new
		// RelativeLayout params, which replaces any rules or margins the layout had before.
		View contactLayout = holder.contactLayout;

		View readDateLayout = contactLayout.findViewById(R.id.read_date_layout);
		View deliveredDateLayout = contactLayout.findViewById(R.id.delivered_date_layout);
		View contactTime = contactLayout.findViewById(R.id.msg_list_contact_date);
		if(open) {

			int otherItemsHeight = CommonUtils.dpToPx(85);
			contactLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, otherItemsHeight));
			readDateLayout.setVisibility(View.VISIBLE);
			deliveredDateLayout.setVisibility(View.VISIBLE);
			contactTime.setVisibility(View.INVISIBLE);
		}else
		{
			int otherItemsHeight = CommonUtils.dpToPx(55);
			contactLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, otherItemsHeight));
			readDateLayout.setVisibility(View.GONE);
			deliveredDateLayout.setVisibility(View.GONE);
			contactTime.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onClick(View v){
		// Every clickable view must hold an Integer tag set by bindView before it is clicked.
		int view_type = (Integer)v.getTag();
		if(v.getId() == R.id.complete_list_layout) {
			mListner.onClick(view_type);
		}
		else if(v.getId() == R.id.contact_layout && view_type == CONTACT_VIEW_TYPE_READ) {

			// The holder comes from the parent's tag, so contact_layout must be a direct child of
			// the RelativeLayout root that newView tagged.
			RelativeLayout rl = (RelativeLayout) (v.getParent());
			ViewHolder holder = (ViewHolder)rl.getTag();

			// A contact not in openCells expands and is added, and the next click collapses it and
			// removes it.
			boolean open = !openCells.contains(holder.contactNum);
			showReadDetailes(holder,open);
			if(open){
				openCells.add(holder.contactNum);
			}else{
				openCells.remove(holder.contactNum);
			}
		}
		else if(v.getId() == R.id.open_sent_contacts_btn){
			// View.findViewById returns the view itself when the id matches, so this is v.
			ImageView openSentContactsBtn = v.findViewById(R.id.open_sent_contacts_btn);

			// The arrow is chosen from the activity's state before the listener runs: an up arrow
			// when sent contacts are hidden, a down arrow when they are shown.
			if(((MessageStatusDetailsActivity)mContext).isShowSentContacts()){
				openSentContactsBtn.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
			}else{
				openSentContactsBtn.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
			}
			mListner.onClick(view_type);
		}
	}

	/**
	 * Receives the row type of a clicked "complete list" footer or sent-section button.
	 */
	public interface IAdapterListner{
		void onClick(int view_type);
	}

	//endregion

	//region Merge Cursor

	public void setMergeCursor(TMMsgStatusContactsMergeCursor cursor){
		// bindView reads this cursor for read and delivered contact rows and for every title row,
		// so it must be set before those rows are bound.
		mMergeCursor = cursor;
	}

	//endregion



	protected class ViewHolder {
		TextView contactName;
		ImageView avatar;
		TextView avatarInitials;
		ImageView tmIcon;
		TextView time;
		TextView readDate;
		TextView deliveredDate;
		TextView readByCount;
		TextView leftCount;
		TextView left;
		TextView status;
		ImageView openSentContactsBtn;
		ImageView statusIcon;

		View contactLayout;
		View completeListLayout;
		View readDateLayout;
		View deliveredDateLayout;
		View contactListBackground;
		View contactListBackgroundStatusItem;
		/**
		 * The number of the bound contact, used as the key into openCells.
		 */
		String contactNum;
	}
}
