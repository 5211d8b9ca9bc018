/*
 * Adapts the compose screen for inviting coworkers. Both header-binding hooks show a fixed invite
 * title, and the contact-info, header-change and window-title hooks do nothing. The add-contacts
 * button opens the contact picker and excludes numbers already entered. Drafts are discarded
 * rather than saved, and the activity finishes right after the base send runs.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.contacts.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.List;

public class InviteComposeActivity extends ComposeMessageActivity{

	/**
	 * Ignores the participants and the count; group and single-contact binding both end in the
	 * same invite header.
	 */
	@Override
	protected void bindGroupHeader(List<String> participants, int totalUniqueGroupMemebersAndByMe){
		bindInviteHeader();
	}	

	@Override
	protected void bindToContactHeaderWidget(List<String> telephones, List<String> contactsNames, List<Long> contactsIDs, List<String> fileNames, long deliveryID){

		Log.d("Mms/compose", "binding bindToContactHeaderWidget");
		// Hides the recipients group view, when it exists, before the invite header replaces the
		// contact header.
		if(mAllContactsForNewMessage != null){
			setViewVisibility(mAllContactsForNewMessage.group, View.GONE);	
		}

		bindInviteHeader();
	}
	
	/**
	 * Picks the action-bar custom layout by orientation, sets its title to the invite string and
	 * hides the circle image and the arrow/avatar layout; setDisplayShowCustomEnabled makes the
	 * custom view appear.
	 */
	private void bindInviteHeader() {

		if (CommonUtils.isPortraitMode(this)) {
			getSupportActionBar().setCustomView(R.layout.compose_actionbar_layout_portrait);
		} else {
			getSupportActionBar().setCustomView(R.layout.compose_actionbar_layout_landscape);
		}

		
	    getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
       
        String name = getString(R.string.invite_cowokers);

        //clean up the actionbar (view) controls
        TextView contactNameTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_contact_name);
        contactNameTextView.setText(name);
        
		ImageView circle = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_circle);
		circle.setVisibility(View.INVISIBLE);

        
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
        ((RelativeLayout) getSupportActionBar().getCustomView().findViewById(R.id.arrow_avatar_layout)).setVisibility(View.GONE);
	}

	/**
	 * This override and the next two are empty, so the base behaviour of these hooks does not run
	 * for an invite.
	 */
	@Override
	protected void initializeContactInfo(){
	}

	@Override
	public void onContactHeadrChange(boolean itemDeleted) {
	}

	@Override
	protected void updateWindowTitle() {
	}

	@Override
	protected void initRecipientsEditor() {
		super.initRecipientsEditor();

		// Replaces the adapter after the base setup, so the base initialization must run first.
		mRecipientsEditor.setAdapter(new RecipientsAdapter(this, 102, false));

		_addContactsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				_openedAddContactsActivity = true;
				// force hiding the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard from the message editor and, if it is shown, from the
				// recipients editor, since either may hold focus.
				imm.hideSoftInputFromWindow(mTextEditor.getWindowToken(), 0);

				if (mRecipientsEditor != null && mRecipientsEditor.isShown()) {
					imm.hideSoftInputFromWindow(mRecipientsEditor.getWindowToken(), 0);
				}

				Intent intent = new Intent(InviteComposeActivity.this, AddContactsActivity.class);
				intent.putExtra("state", 5);
				// Passes the numbers already in the editor so the picker can leave them out; the
				// result returns under request code 18.
				List<String> numbers = mRecipientsEditor.getNumbers();
				intent.putExtra("numbersToExclude", (String[]) numbers.toArray(new String[numbers.size()]));
				startActivityForResult(intent, 18);
			}
		});

	}
	
	/**
	 * Builds an explicit ACTION_VIEW intent aimed at this class.
	 */
	public static Intent createIntent(Context context, long threadId){
    	
    	Log.d("Mms/compose", "createIntent(Context context, long threadId)");
    	
    	Intent i = new Intent(Intent.ACTION_VIEW);


        ComponentName componentName =
                new ComponentName(context,
                        InviteComposeActivity.class);
        i.setComponent(componentName);

        return i;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean res = super.onPrepareOptionsMenu(menu);

		// Hides force_menu after the base class has prepared the menu.
		menu.findItem(R.id.force_menu).setVisible(false);

		return res;
	}
	
	@Override
	protected void saveDraft() {
		// No draft save, nothing is saved to db.
		mWorkingMessage.discard();
	}
	
	/**
	 * Runs the exit action, ignoring any failure.
	 */
	@Override
	protected void exitComposeMessageActivity(Runnable exit) {
		try{
			exit.run();
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void sendMessage(boolean bSendNow){
		// The base send runs first, then the activity finishes, so the invite screen closes after
		// sending.
		super.sendMessage(bSendNow);
		finish();
	}
}
