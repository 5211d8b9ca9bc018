package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This simple implements IconListAdapter to present a
 * list of text positions: top and bottom.
 */
public class LayoutSelectorAdapter extends IconListAdapter {

    public LayoutSelectorAdapter(Context context) {
        super(context, getData(context));
    }

    /**
     * getData will return a list of IconListItem containing the choices for
     * text position: top and bottom.
     */
    protected static List<IconListItem> getData(Context context) {
        // Order is fixed: position 0 is top text, position 1 is bottom text.
        List<IconListItem> data = new ArrayList<IconListItem>(2);
        addItem(data, context.getString(R.string.select_top_text),
                R.drawable.ic_mms_text_top);
        addItem(data, context.getString(R.string.select_bottom_text),
                R.drawable.ic_mms_text_bottom);
        return data;
    }

    protected static void addItem(
            List<IconListItem> data, String title, int resource) {
        data.add(new IconListItem(title, resource));
    }
}
