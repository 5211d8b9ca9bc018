/*
 * List header row for the multiple-enterprise-numbers screen that shows a country name, replacing
 * the "International" name with a localized string.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.MultipleEnterpriseNumbersActivity;

public class Header implements MultipleEnterpriseNumbersActivity.Item {

    private String mName;
    public static final String ALL_COUNTRIES = "International";

    public Header(String name) {
        mName = name;
    }

    @Override
    public int getViewType() {
        return MultipleEnterpriseNumbersActivity.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = (View)inflater.inflate(R.layout.header, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView)view.findViewById(R.id.separator);
        // The match ignores case, and mName is overwritten with the localized text, so later calls
        // on this header show the localized name directly.
        if (mName.equalsIgnoreCase(ALL_COUNTRIES)) {
            mName = view.getContext().getString(R.string.international);
        }
        text.setText(mName);

        return view;
    }

}
