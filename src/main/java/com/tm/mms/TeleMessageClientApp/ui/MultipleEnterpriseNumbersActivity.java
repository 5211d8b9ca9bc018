/*
 * Builds a read-only ListView of enterprise numbers grouped by country. onCreate sorts the
 * EnterpriseNumber entries and flattens them into one Item list, adding a Header row for each
 * country followed by one row for each of its numbers. ItemAdapter then lets each Item inflate its
 * own row, using the view type to pick a recycled view of the same kind.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.EnterpriseNumber;
import com.tm.mms.TeleMessageClientApp.utils.EnterpriseNumberListItem;
import com.tm.mms.TeleMessageClientApp.utils.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account's enterprise numbers, one section per country ("International" first), opened from
 * the personal details row in settings.
 */
public class MultipleEnterpriseNumbersActivity extends ActivityBase {

    /** One row of the list: a country header or a number. */
    public interface Item {
        /**
         * The value must be a RowType ordinal below getViewTypeCount(), or the ListView cannot
         * recycle rows correctly.
         */
        int getViewType();

        View getView(LayoutInflater inflater, View convertView);
    }

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Item> items = new ArrayList<>();
        // A null result leaves the list empty rather than closing the screen.
        ArrayList<EnterpriseNumber> numbers = CommonUtils.getEnterpriseNumbers(this);
        if (numbers != null) {
            // The sort uses EnterpriseNumber's own ordering, which sets the order of the sections.
            Collections.sort(numbers);
            for (EnterpriseNumber country : numbers) {
                items.add(new Header(country.getCountryName()));
                for (String number : country.getEnterpriseNumbers()) {
                    items.add(new EnterpriseNumberListItem(number));
                }
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ItemAdapter(this, items));
        setContentView(list);
    }

    @Override
    public void handleActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_enterprise_numbers);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private static class ItemAdapter extends ArrayAdapter<Item> {
        private final LayoutInflater mInflater;

        ItemAdapter(Context context, List<Item> items) {
            // The resource id is 0 because getView is overridden and the adapter never inflates a
            // default row.
            super(context, 0, items);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // There are two view types, one for headers and one for numbers, so a row is only
            // handed a convertView of its own kind.
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is clickable or selectable; the list is for display only.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The convertView is passed through so each Item can reuse a recycled row of its type.
            return getItem(position).getView(mInflater, convertView);
        }
    }
}
