/*
 * Supplies the rows for an attachment-type picker and maps between picker rows, label strings and
 * numeric attachment commands. The constructor fills the underlying IconListAdapter with the rows
 * from getData, and each row is an AttachmentListItem carrying its command constant.
 * buttonToCommand later reads that command back for a tapped row. getattachmnetType works on its
 * own, turning a localized label string back into one of the same constants.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentTypeSelectorAdapter extends IconListAdapter {
    public static final int MODE_WITH_SLIDESHOW    = 0;
    public static final int MODE_WITHOUT_SLIDESHOW = 1;

    public static final int TAKE_PICTURE = 1;

    public static final int ADD_VIDEO = 2;

    public static final int RECORD_VIDEO = 3;

    public static final int ADD_SOUND = 4;

    public static final int RECORD_SOUND = 5;

    public static final int ADD_SLIDESHOW = 6;

    public static final int ADD_APPLICATION = 7;

    public static final int ADD_APPOINTMENT = 8;

    public static final int ADD_CONTACT = 9;

    public static final int ADD_LOCATION = 10;

    public static final int ADD_IMAGE = 0;

    public static final int ADD_ATTACHMENT = 11;

    public static final int ADD_VCF = 12;

    public static final int ADD_QUICK_TEXT = 13;

    public static final int ADD_SIGNATURE = 14;


    public AttachmentTypeSelectorAdapter(Context context, int mode) {
        super(context, getData(mode, context));
    }

    /**
     * The position must be within the list; the cast holds because addItem only ever inserts
     * AttachmentListItem rows.
     */
    public int buttonToCommand(int whichItem) {
        return ((AttachmentListItem)this.getItem(whichItem)).getCommand();
    }

    /**
     * Builds the rows in display order, record video first and record sound second, so
     * buttonToCommand(0) yields RECORD_VIDEO (3) and buttonToCommand(1) yields RECORD_SOUND (5).
     */
    protected static List<IconListItem> getData(int mode, Context context) {
        List<IconListItem> data = new ArrayList<IconListItem>(8);
            addItem(data,  context.getString(R.string.attach_record_video), R.drawable.ic_launcher_camera_record,
                    RECORD_VIDEO);
        addItem(data,  context.getString(R.string.attach_record_sound), R.drawable.ic_launcher_record_audio,
                RECORD_SOUND);
        return data;
    }

    protected static void addItem(List<IconListItem> data, String title,
            int resource, int command) {
        AttachmentListItem temp = new AttachmentListItem(title, resource, command);
        data.add(temp);
    }
    
    /**
     * Compares s, ignoring case, against nine localized labels in a fixed order and returns the
     * first match, so if two labels were equal the earlier check wins. s must be non-null, and a
     * string that matches no label returns -1. For example, the attach_video label in any letter
     * case returns ADD_VIDEO (2).
     */
    public static int getattachmnetType(Context context,String s){
    	if(s.equalsIgnoreCase(context.getString(R.string.attach_take_photo)))
    			return TAKE_PICTURE;
    	 if(s.equalsIgnoreCase(context.getString (R.string.attach_image)) )
    			return ADD_IMAGE;
    	 if(s.equalsIgnoreCase(context.getString (R.string.attach_video)) )
    		 	return ADD_VIDEO;  
    	 if( s.equalsIgnoreCase(context.getString (R.string.attach_sound)) )
    		 return ADD_SOUND; 
    	 if(s.equalsIgnoreCase(context.getString( R.string.attach_record_sound)) )
    		 return RECORD_SOUND; 
    	 if( s.equalsIgnoreCase(context.getString(R.string.attach_location)) )
    		return ADD_LOCATION; 
    	 if( s.equalsIgnoreCase(context.getString( R.string.attach_record_video)) )
    		  return RECORD_VIDEO;
    	 if( s.equalsIgnoreCase(context.getString(R.string.attach_attachment)) )
			  return ADD_ATTACHMENT;
    	 if( s.equalsIgnoreCase(context.getString(R.string.attach_vcf)) ){
			  return ADD_VCF;
    	 }
    	 
    	 
    	return -1;
    	
    }
    public static class AttachmentListItem extends IconListItem {
        private int mCommand;

        public AttachmentListItem(String title, int resource, int command) {
            super(title, resource);
            mCommand = command;
        }

        public int getCommand() {
            return mCommand;
        }
    }
}
