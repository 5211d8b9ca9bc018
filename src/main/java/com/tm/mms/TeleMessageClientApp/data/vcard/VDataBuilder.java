/*
 * Collects vCard parser events into a list of VNode records, each holding PropertyNode entries.
 * The parser must call startRecord, then for each property startProperty, the group, name,
 * parameter and value calls, and endProperty, then endRecord. The property calls write to
 * mCurrentProperty, so they fail if startProperty did not come first.
 */
package com.tm.mms.TeleMessageClientApp.data.vcard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds VNode/PropertyNode objects from the parser's events.
 */
public class VDataBuilder implements VBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();
    private VNode mCurrentNode;
    private PropertyNode mCurrentProperty;
    private String mCurrentParamType;

    @Override
    public void start() {
    }

    @Override
    public void end() {
    }

    @Override
    public void startRecord(String type) {
        // The node joins vNodeList at once, so a record whose end never arrives is still in the
        // list.
        mCurrentNode = new VNode();
        mCurrentNode.VName = type;
        vNodeList.add(mCurrentNode);
    }

    @Override
    public void endRecord() {
        mCurrentNode = null;
    }

    @Override
    public void startProperty() {
        mCurrentProperty = new PropertyNode();
        mCurrentParamType = null;
    }

    @Override
    public void endProperty() {
        // A property ended outside a record is dropped.
        if (mCurrentNode != null && mCurrentProperty != null) {
            mCurrentNode.propList.add(mCurrentProperty);
        }
        mCurrentProperty = null;
    }

    @Override
    public void propertyGroup(String group) {
        mCurrentProperty.propGroup = group;
    }

    @Override
    public void propertyName(String name) {
        mCurrentProperty.propName = name;
    }

    @Override
    public void propertyParamType(String type) {
        // Upper-cased with a fixed locale so "type" and "TYPE" are treated alike; startProperty
        // resets it to null.
        mCurrentParamType = type == null ? null : type.toUpperCase(Locale.US);
    }

    @Override
    public void propertyParamValue(String value) {
        // A value with no parameter name, or one under TYPE, is a type value such as HOME and goes
        // into the TYPE list.
        if (mCurrentParamType == null || "TYPE".equals(mCurrentParamType)) {
            mCurrentProperty.paramMap_TYPE.add(value);
        } else {
            mCurrentProperty.paramMap.put(mCurrentParamType, value);
        }
    }

    @Override
    public void propertyValues(List<String> values) {
        mCurrentProperty.propValue_vector.addAll(values);
        // Values are kept one by one and also joined, so ["Doe", "John"] gives propValue
        // "Doe;John".
        mCurrentProperty.propValue = TextUtils.join(";", values);
    }
}
