/*
 * Holds one recipient and its delivery status text for the report list.
 */
package com.tm.mms.TeleMessageClientApp.ui;

public class DeliveryReportItem {
    public String recipient;
    public String status;

    public DeliveryReportItem(String recipient, String status){
        this.recipient = recipient;
        this.status = status;
    }
}
