/*
 * Holds one merged contact row. MergeContactManager's builders and readContact fill it, and
 * bulkInsert writes it; getters expose the package-visible fields outside the package.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import java.util.ArrayList;

public class MergeContactObject {

    String first;
    String last;
    /**
     * Every builder in MergeContactManager stores one entry: the raw phone number, or the email
     * address for email server rows.
     */
    ArrayList<String> data;
    long id;
    long localId = 0;
    long rawId = 0;
    long serverId = 0;
    long groupId = 0;
    boolean duplicate = false;
    boolean has_ip = false;

    /**
     * Defaults to 1, the local contact code.
     */
    int contactType = 1;
    String avatar;
    String formatPhone;

    public String getFirst() {
        return first;
    }

    public ArrayList<String> getData() {
        return data;
    }

    public long getId() {
        return id;
    }

    public long getLocalId() {
        return localId;
    }

    public long getRawId() {
        return rawId;
    }

    public long getServerId() {
        return serverId;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public boolean getIP() {
        return has_ip;
    }


    public int getContactType() {
        return contactType;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFormatPhone() {
        return formatPhone;
    }

}
