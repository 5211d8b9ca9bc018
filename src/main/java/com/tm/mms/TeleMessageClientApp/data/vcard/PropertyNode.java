/*
 * Mutable holder with public fields and no checks; the parser's builder fills them and callers
 * read them directly.
 */
package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One property of a vCard, e.g. TEL;TYPE=CELL:123 gives name "TEL", TYPE {"CELL"}, value "123".
 * Structured values (N, ADR, ORG) keep their fields separated by ';' in propValue.
 */
public class PropertyNode {
    public String propGroup;
    public String propName;
    public String propValue;
    public List<String> propValue_vector = new ArrayList<String>();
    /** TYPE parameters in the order they appear. */
    public Set<String> paramMap_TYPE = new LinkedHashSet<String>();
    /** Other parameters, by upper-case name. */
    public Map<String, String> paramMap = new HashMap<String, String>();

    @Override
    public String toString() {
        // E.g. TEL with TYPE {CELL, VOICE} and value 123 prints "TEL[CELL, VOICE]:123", with the
        // set in insertion order.
        return propName + paramMap_TYPE + ":" + propValue;
    }
}
