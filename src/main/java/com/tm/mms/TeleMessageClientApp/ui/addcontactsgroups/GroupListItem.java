/*
 * Holds one contact group row for the picker: its name, id, selection flag and member count, where
 * the count is set apart from construction.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import java.io.Serializable;

public class GroupListItem implements Serializable {
    private String _name;
    private boolean _isSelected;
    private long _id;
    /**
     * Stays 0 until setGroupSize is called, since neither constructor sets it.
     */
    private int _groupSize;

    public GroupListItem(String name, long id, boolean isSelected) {
        this._name = name;
        this._id = id;
        this._isSelected = isSelected;

    }

    public GroupListItem(String name, long id) {
        this._name = name;
        this._id = id;
        this._isSelected = false;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setSelected(boolean isSelected) {
        this._isSelected = isSelected;
    }

    public boolean isSelected() {
        return this._isSelected;
    }

    public long getId() {
        return this._id;
    }

    public int getGroupSize() {
        return _groupSize;
    }

    public void setGroupSize(int groupSize) {
        this._groupSize = groupSize;
    }
}
