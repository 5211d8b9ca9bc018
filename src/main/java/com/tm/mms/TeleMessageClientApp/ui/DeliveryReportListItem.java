/*
 * Row view for one delivery report entry. After inflation it finds its recipient, status and icon
 * views. bind then shows the contact name looked up for the given recipient and the given status
 * text.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;

public class DeliveryReportListItem extends LinearLayout {
    private TextView mRecipientView;
    private TextView mStatusView;
    private ImageView mIconView;
    

    DeliveryReportListItem(Context context) {
        super(context);
    }

    /**
     * The child views are only looked up here, so bind must run only on an instance inflated from
     * a layout; otherwise the fields are null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mRecipientView = (TextView) findViewById(R.id.recipient);
        mStatusView = (TextView) findViewById(R.id.status);
        mIconView = (ImageView) findViewById(R.id.icon);
    }

    /**
     * This is the constructor that layout inflation uses.
     */
    public DeliveryReportListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public final void bind(String name, String number) {
        mRecipientView.setText(Contact.get(name, false).getName());
        mStatusView.setText(number);
        Context context = getContext();
        String stringStatusReceived = context.getString(R.string.status_received);
        String stringStatusFailed = context.getString(R.string.status_failed);
        String stringStatusPending = context.getString(R.string.status_pending);
        String stringStatusRejected = context.getString(R.string.status_rejected);

        if (number.compareTo(stringStatusReceived) != 0 && number.compareTo(stringStatusFailed) != 0
                && number.compareTo(stringStatusPending) != 0) {
            number.compareTo(stringStatusRejected);
        }
    }
}
