/*
 * List of long ids whose typed lookup searches MMS ids as negated values: ("mms", 7) checks -7,
 * while any other type checks 7.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import java.util.ArrayList;

public class IdsArrayList extends ArrayList<Long> {
    public boolean contains(String type,  long id) {
        if (type.equals("mms")) {
            return contains(-id);
        } else {
            return contains(id);
        }
    }
}
