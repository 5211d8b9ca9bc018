/*
 * Holds one parsed vCard record: its type name and its properties.
 */
package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.util.ArrayList;

/**
 * One vCard object (BEGIN:VCARD ... END:VCARD) and its properties in file order.
 */
public class VNode {
    public String VName;
    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
