/*
 * Holds a key, a type and a value string plus two boolean flags, isImage and isFullName, each
 * changed only through its own setter.
 */
package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.io.Serializable;

public class VCardContact implements Serializable {

    /**
     * There is no constructor, so all three strings stay null until their setters run.
     */
    private String _key;
    private String _type;
    private String _value;
    /**
     * Both flags start false and stay false unless setImage or setFullName is called with true.
     */
    private boolean _isImage = false;
    private boolean _isFullName = false;

    public void setKey(String key){
        _key = key;
    }

    public String getKey(){
        return _key;
    }

    public void setType(String type){
        _type = type;
    }

    public String getType(){
        return _type;
    }

    public void setValue(String value){
        _value = value;
    }

    public String getValue(){
        return _value;
    }

    public void setImage(boolean isImage){
        _isImage = isImage;
    }

    public boolean isImage(){
        return _isImage;
    }

    public void setFullName(boolean isFullName){
        _isFullName = isFullName;
    }

    public boolean isFullName(){
        return _isFullName;
    }

}
