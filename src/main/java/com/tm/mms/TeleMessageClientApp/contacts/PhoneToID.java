/*
 * Holds one phone cache entry, made of a phone data row id, its raw contact id and the formatted
 * number; PhoneIDCache reads the package fields directly.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

public class PhoneToID {
    long _id;
    long raw;
    String number;

    public long get_id() {
        return _id;
    }

    public long getRaw() {
        return raw;
    }

    public String getNumber() {
        return number;
    }

    public PhoneToID(long _id, long raw, String number) {
        this._id = _id;
        this.raw = raw;
        this.number = number;
    }
}
