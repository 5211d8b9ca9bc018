/*
 * Immutable value pairing a recipient's character range in the editor text with its name and
 * number. All four fields are set once in the constructor and only read through getters.
 */
package com.tm.mms.TeleMessageClientApp.ui;

/**
 * One recipient in a RecipientsEditor: its text range (start inclusive, end exclusive, including
 * the ", " that follows it) and the name and number it stands for.
 */
public class TMChip {

    private final int mStart;
    private final int mEnd;
    private final String mName;
    private final String mNumber;

    public TMChip(int start, int end, String name, String number) {
        mStart = start;
        mEnd = end;
        mName = name;
        mNumber = number;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }
}
