/*
 * Orders participants by name without regard to case, by comparing the lowercased names.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import com.tm.mms.TeleMessageClientApp.data.IParticipant;

import java.util.Comparator;

public class ContactComperator implements Comparator<IParticipant> 
{

	 @Override
	 public int compare(IParticipant p1, IParticipant p2)
	 {
		 String name1 = p1.getParticipantName().toLowerCase();
		 String name2 = p2.getParticipantName().toLowerCase();
		 return name1.compareTo(name2);
	 }

}
