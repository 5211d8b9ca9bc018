/*
 * Shows phone numbers as list rows, each with a check box and a "number (type)" label. Every
 * toggle is written back into that row's PhoneNumberDetails item. The adapter keeps the same
 * ArrayList it was given, so the code that built the list can read the choices from the items'
 * selection flags.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

public class PhoneDetailsListAdapter extends ArrayAdapter<PhoneNumberDetails>{
    
    /**
     * The same list instance passed to the ArrayAdapter superclass; getView reads rows from it by
     * position.
     */
    private ArrayList<PhoneNumberDetails> _phonesListItems;

    public PhoneDetailsListAdapter(Context context, int textViewResourceId,
            ArrayList<PhoneNumberDetails> objects) {
        super(context, textViewResourceId, objects);
        this._phonesListItems = objects;
    }
       
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // A fresh row is inflated on every call and convertView is never reused, so no row ever
        // carries another item's check listener.
        LayoutInflater vi = 
            (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.phones_details_list_item, null);
        final PhoneNumberDetails phone = this._phonesListItems.get(position);
        
        if (phone != null) {
          
            CheckBox phoneName = (CheckBox) v.findViewById(R.id.checkBox1);
            TextView phoneType = (TextView) v.findViewById(R.id.textView1);
                    
            if (phoneName != null) {
                phoneName.setChecked(phone.getIsSelected());
                // For example, number 123 with type Mobile is shown as "123 (Mobile)". The check
                // box gets the bare number as its accessibility description.
                phoneType.setText(phone.getContactPhoneNumber() + " (" + phone.getContactPhoneNumberType() + ")");
                phoneName.setContentDescription(phone.getContactPhoneNumber());
                
                if (CommonUtils.IsAndroidVersionBeforICE_CREAM_SANDWICH() == false)
                {
                    phoneType.setTextColor(Color.WHITE);
                }
                
                // The state is set before this listener is attached, so binding the row does not
                // trigger it. After that, each toggle writes straight into the shared item.
                phoneName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.d("PhoneDetailsListAdapter", phone.getContactPhoneNumber() + "is selected " + isChecked);
                        phone.setIsSelected(isChecked);
                    }
                });
            }
        }
        
        return v;        
    }

}
