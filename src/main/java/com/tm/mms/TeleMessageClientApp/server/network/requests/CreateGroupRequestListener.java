/*
 * Listener for a group-creation request that drives the caller's ICreateGroup screen and removes
 * its progress dialog on either outcome. On success it expects a list whose first NewGroupObj
 * holds the created members and whose second holds the members that failed. It builds the local
 * ConversationGroup from the created members and records its group and thread ids. It then either
 * finishes the task at once or first shows a dialog naming the failed contacts, and that dialog's
 * button or the back key finishes the task.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupRequestListener
  implements ITMRequest
{
  private ICreateGroup activity;
  private Context context;
  private long groupId;
  private long threadId;
  private String textMessage;

  public CreateGroupRequestListener(Context context, ICreateGroup activity)
  {
    this.activity = activity;
    this.context = context;
  }

  public CreateGroupRequestListener(Context context, ICreateGroup activity, String textMessage)
  {
    this(context, activity);
    this.textMessage = textMessage;
  }

  /**
   * Does nothing for a null or empty list. Names are joined with ", " only between entries, so [A,
   * B, C] becomes "A, B, C" inside the localized "unable to add ... to the group" text.
   */
  private void showFailedCreateContactsDialog(ArrayList<String> names, final Conversation conversation)
  {
    if ((names == null) || (names.size() <= 0))
      return;
    StringBuilder namesBuilder = new StringBuilder();
    for (int i = 0; i < names.size(); i++)
    {
      namesBuilder.append(names.get(i));
      if (i < -1 + names.size())
        namesBuilder.append(", ");
    }
    String message = context.getResources().getString(R.string.we_were_unable_to_add) + " " + namesBuilder.toString() + " " + context.getResources().getString(R.string.to_the_group);
    String title = context.getResources().getString(R.string.failed_add_contacts);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context).setTitle(title);
    dialogBuilder = dialogBuilder.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setNeutralButton(this.context.getResources().getString(R.string.chat_with_group), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        CreateGroupRequestListener.this.activity.finishTask((ConversationGroup)conversation);
      }
    });
    // The key listener returns true for every key, so all keys are consumed and only a back-key
    // release dismisses the dialog and finishes the task.
    dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
        // back key
        if ((keyCode == 4) && (event.getAction() == KeyEvent.ACTION_UP))
        {
          dialog.dismiss();
          CreateGroupRequestListener.this.activity.finishTask((ConversationGroup)conversation);
        }
        return true;
      }
    }).show();
  }

  public void displayProgress(String message, String progress) {
    this.activity.displayProgressDialog(message, progress);
  }

  public long getGroupId() {
    return this.groupId;
  }

  public long getThreadId() {
    return this.threadId;
  }

  /**
   * Only hides the progress dialog; the no-data message appears just when neither Wi-Fi nor mobile
   * data is connected, and the activity is not told to finish.
   */
  public void onFailure(TMRequest request, Object result)
  {
    this.activity.removeProgressDialog();
    if (!CommonUtils.isWifiOr3GConnection(this.context))
      CommonUtils.noDataErrorMsg(this.context);
  }

  @SuppressWarnings("unchecked")
  public void onSuccess(TMRequest request, Object result) {
	    this.activity.removeProgressDialog();
	    List results = (List)CommonUtils.uncheckedCast(result);
	    NewGroupObj createdGroup = (NewGroupObj)results.get(0);
	    ArrayList<String> memberNumbers = new ArrayList<String>();
	    for (int i = 0; i < createdGroup.getGroupMembers().size(); i++)
	    	memberNumbers.add(((GroupMember)createdGroup.getGroupMembers().get(i)).getMemberDescriptor());
	    // Looks up contacts for the created members' descriptors and builds the conversation group
	    // with the server's group id; groupId and threadId are read back from that group, so the
	    // getters reflect the local record.
	    ContactList contacts = ContactList.getByNumbers(memberNumbers, false);
	    ConversationGroup group = ConversationGroup.get(this.context, contacts, createdGroup.getGroupId());
	    this.groupId = group.getGroupId();
	    this.threadId = group.getThreadId();
	
	    NewGroupObj failedGroup = (NewGroupObj)results.get(1);
	    ArrayList<String> failedNames = new ArrayList<String>();
	    for (int j = 0; j < failedGroup.getGroupMembers().size(); j++)
	    {
	      String descriptor = ((GroupMember)failedGroup.getGroupMembers().get(j)).getMemberDescriptor();
	      // Each failed descriptor is resolved to a Contact so the dialog shows names rather than
	      // raw descriptors.
	      Contact contact = Contact.get(descriptor, true);
	      failedNames.add(contact.getName());
	    }
	    if (failedNames.size() > 0)
	    {
	      showFailedCreateContactsDialog(failedNames, group);
	    }
	    else
	    {
	      this.activity.finishTask(group);
	    }
  }
}
