/*
 * Holds one device entry: a country, a data string, optional first and last names and a server id
 * that stays -1 until set. Devices pass through an angle-bracket text form; toString writes only
 * country and data, while convertToDevice also reads up to two name fields after them.
 * convertEnterpriseNumber expands EnterpriseNumber records into one device per number.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.utils.EnterpriseNumber;

import java.util.ArrayList;
import java.util.List;

public class ENDevice {
    /**
     * Names default to empty and are replaced only by non-empty values, both in the constructor
     * and in setName.
     */
    String firstName = "";
    String lastName = "";
    String country;
    String data;
    long serverId = -1l;

    public ENDevice() {
    }

    public ENDevice(String country, String data) {
        this.country = country;
        this.data = data;
    }
    public ENDevice(String country, String data, String firstName, String lastName) {
        this.country = country;
        this.data = data;
        if(!TextUtils.isEmpty(firstName))
            this.firstName = firstName;
        if(!TextUtils.isEmpty(lastName))
            this.lastName = lastName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setName(String firstName, String lastName) {
        if(!TextUtils.isEmpty(firstName))
            this.firstName = firstName;
        if(!TextUtils.isEmpty(lastName))
            this.lastName = lastName;
    }

    public String getFirstName() {
        return (TextUtils.isEmpty(firstName)?"":firstName).trim();
    }

    public String getLastName() {
        return (TextUtils.isEmpty(lastName)?"":lastName).trim();
    }

    public String getName() {
        // Joins with a space and then trims, so an empty first name with last name "X" gives "X"
        // rather than " X".
        String name = "";
        if(!TextUtils.isEmpty(firstName))
            name = firstName;
        if(!TextUtils.isEmpty(lastName))
            name += " "+lastName;
        return name.trim();
    }

    @Override
    public String toString() {
        return "<" + getCountry() + "," + getData() + ">";
    }

    static public ENDevice convertToDevice(String devString) {
        ENDevice ret = null;
        // Returns null unless the text is non-empty and wrapped in < and >. Every < and > is
        // stripped, not just the outer pair, and fields split on commas; "<A,B,C>" gives country
        // A, data B and first name C, leaving the last name empty.
        if(!TextUtils.isEmpty(devString) && devString.startsWith("<") && devString.endsWith(">")){
            devString = devString.replace("<", "");
            devString = devString.replace(">", "");
            String[] fields = devString.split(",");
            ret = new ENDevice(fields[0],fields[1]);
            if(fields.length > 2)
                ret.setName(fields[2], fields.length > 3 ? fields[3] : "");
        }
        return ret;
    }
    static public List<ENDevice> convertEnterpriseNumber(ArrayList<EnterpriseNumber> list){
            List<ENDevice> ret = new ArrayList<ENDevice>();
        if(list!=null) {
            for (EnterpriseNumber en : list) {
                // Each number of a record becomes its own device tagged with the record's country
                // name; a null list gives an empty result.
                for (String num : en.getEnterpriseNumbers()) {
                    ret.add(new ENDevice(en.getCountryName(), num));
                }
            }
        }
        return ret;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }
}
