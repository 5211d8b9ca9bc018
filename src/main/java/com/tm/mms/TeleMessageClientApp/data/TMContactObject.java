/*
 * Holds one contact's first and last name, mobile, email, server id, two local ids and an
 * IP-capability flag. ServerContactUtils reads these fields to build contacts-table rows.
 */
package com.tm.mms.TeleMessageClientApp.data;

public class TMContactObject {

    private String _firstName;
    private String _lastName;
    private String _mobile;
    private String _email;
    /**
     * Written to local_raw_id by convertToContentValue, and negated for the email row when a
     * mobile row also exists.
     */
    private long _serverContactId;
    private long _localContactDataId;
    private long _localContactRawId;
    /**
     * Only the six-argument constructor sets this; it decides contact_has_application on the
     * mobile row.
     */
    private boolean ipCapability;


    public boolean hasIpCapability() {
        return ipCapability;
    }


    public long getserverContactId() {
        return _serverContactId;
    }

    public void setserverContactId(long serverContactId) {
        this._serverContactId = serverContactId;
    }

    /**
     * Defaults: empty strings and -1 for all three ids.
     */
    public TMContactObject() {
        set_firstName("");
        set_lastName("");
        set_mobile("");
        set_email("");
        _localContactRawId = -1;
        _localContactDataId = -1;
        _serverContactId = -1;
        ipCapability = false;

    }

    /**
     * Leaves the three ids at 0, not the -1 of the no-argument constructor, and ipCapability
     * false.
     */
    public TMContactObject(String firstName, String lastName, String mobile, String email) {
        set_firstName(firstName);
        set_lastName(lastName);
        set_mobile(mobile);
        set_email(email);
    }

    /**
     * Assigns the fields directly, so both local ids stay 0.
     */
    public TMContactObject(String firstName, String lastName, String mobile, String email, long id, boolean ipCapability) {
        this._firstName = firstName;
        this._lastName = lastName;
        this._mobile = mobile;
        this._email = email;
        this._serverContactId = id;
        this.ipCapability = ipCapability;

    }

    public String get_firstName() {
        return _firstName;
    }

    public void set_firstName(String firstName) {
        this._firstName = firstName;
    }

    public String get_lastName() {
        return _lastName;
    }

    public void set_lastName(String lastName) {
        this._lastName = lastName;
    }

    public String get_mobile() {
        return _mobile;
    }

    public void set_mobile(String mobile) {
        this._mobile = mobile;
    }

    public String get_email() {
        return _email;
    }

    public void set_email(String email) {
        this._email = email;
    }

    public void setLocalContactDataId(long localContactDataId) {
        this._localContactDataId = localContactDataId;
    }

    public long getLocalContactDataId() {
        return _localContactDataId;
    }

    public void setLocalContactRawId(long localContactRawId) {
        this._localContactRawId = localContactRawId;
    }

    public long getLocalContactRawId() {
        return _localContactRawId;
    }
}
