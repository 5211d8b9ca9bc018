/*
 * A mutable bean with plain getters and setters. Every field starts null, and nothing checks or
 * parses the values, so each field holds whatever the caller set.
 */
package com.tm.mms.TeleMessageClientApp.data;

/**
 * One vCard line of a contact: property key (FN, TEL, EMAIL...), its TYPE and its value.
 */
public class VCFContactDetails {
    private String mKey;
    private String mType;
    private String mValue;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
