/*
 * Turns one enterprise number into a list row for the multiple-enterprise-numbers screen, reusing
 * a recycled row when one is given and writing the number into its text view.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.MultipleEnterpriseNumbersActivity;

public class EnterpriseNumberListItem implements MultipleEnterpriseNumbersActivity.Item {

    private final String mEnterpriseNumber;

    public EnterpriseNumberListItem(String enterpriseNumber) {
        mEnterpriseNumber = enterpriseNumber;
    }

    /**
     * The ordinal of LIST_ITEM lets the list tell these rows apart from header rows when it
     * recycles views.
     */
    @Override
    public int getViewType() {
        return MultipleEnterpriseNumbersActivity.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // A new row is inflated with no parent only when nothing is recycled; a reused row keeps
        // its layout and only its text is replaced.
        if (convertView == null) {
            view = (View)inflater.inflate(R.layout.enterprise_numbers_list_item, null);
        } else {
            view = convertView;
        }

        TextView enterpriseNumber = (TextView)view.findViewById(R.id.enterprise_number);
        enterpriseNumber.setText(mEnterpriseNumber);

        return view;
    }

}
