/*
 * Holds one contact phone number with its type label, an integer id and a selection flag. The flag
 * starts out false and is changed by the list check boxes. It implements Serializable, so
 * instances can go through Java serialization, for example as Bundle extras.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import java.io.Serializable;

public class PhoneNumberDetails implements Serializable{
    
    private String _contactPhoneNumber;
    private String _contactPhoneNumberType;
    private boolean _isSelected;
    
    /**
     * The id is set only here and has no setter, so it stays fixed for the object's life.
     */
    public PhoneNumberDetails(String contactPhoneNumber, String contactPhoneNumberType, int id)
    {
        super();
        this.setContactPhoneNumber(contactPhoneNumber); 
        this.setContactPhoneNumberType(contactPhoneNumberType);
        _isSelected = false;
        _id = id;
    }
    
    public void setContactPhoneNumber(String contactPhoneNumber)
    {
        this._contactPhoneNumber = contactPhoneNumber;
    }
    
    public String getContactPhoneNumber()
    {
        return _contactPhoneNumber;
    }
    
    public void setContactPhoneNumberType(String contactPhoneNumberType)
    {
        this._contactPhoneNumberType = contactPhoneNumberType;
    }
    
    public String getContactPhoneNumberType()
    {
        return _contactPhoneNumberType;        
    }
    
    public void setIsSelected(boolean isSelected)
    {
        this._isSelected = isSelected;
    }
    
    public boolean getIsSelected()
    {
        return _isSelected;        
    }
    
    public int getId()
    {
        return _id;
    }
    
    private int _id;
}
