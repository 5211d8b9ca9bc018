/*
 * Supplies delivery-report rows to a list view, filling each row from one DeliveryReportItem's
 * recipient and status.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tm.mms.TeleMessageClientApp.R;

import java.util.List;

public class DeliveryReportAdapter extends ArrayAdapter<DeliveryReportItem> {
    static final String LOG_TAG = "DeliveryReportAdapter";


    public DeliveryReportAdapter(Context context, List<DeliveryReportItem> items) {
        super(context, R.layout.delivery_report_list_item, R.id.recipient, items);
    }


    /**
     * convertView is reused only when it is a DeliveryReportListItem; a recycled view of any other
     * type is returned unbound and keeps its old content. New rows are inflated from
     * delivery_report_list_item, whose root must be a DeliveryReportListItem or the cast fails.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        DeliveryReportItem item = getItem(position);
        DeliveryReportListItem listItem;
        if (convertView == null) {
            listItem = (DeliveryReportListItem)
                    LayoutInflater.from(getContext())
                            .inflate(R.layout.delivery_report_list_item, parent, false);
        } else if (convertView instanceof DeliveryReportListItem) {
            listItem = (DeliveryReportListItem) convertView;
        } else {
            return convertView;
        }

        listItem.bind(item.recipient, item.status);
        return listItem;
    }
}
