/*
 * Comma-tokenized autocomplete field whose text is parsed again on each call into TMChip entries.
 * getChips splits on ',' or ';' and reads each segment's Annotation spans for name, number or
 * group id. findChip, removeChip, getNumbers and getNames all work on these parsed entries, so
 * their offsets are only valid until the text changes.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipients field: entries separated by commas, each either picked from the suggestions (text
 * carrying "name"/"number" Annotation spans, see RecipientsAdapter) or typed as a number or
 * address. getNumbers gives the entries' numbers in order.
 */
public class RecipientsEditor extends AppCompatMultiAutoCompleteTextView {

    private IRecipientsEditor mListener;

    public RecipientsEditor(Context context) {
        super(context);
        init();
    }

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipientsEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Suggestions start after a single typed character.
        setThreshold(1);
    }

    public void setListner(IRecipientsEditor listener) {
        mListener = listener;
    }

    public IRecipientsEditor getListener() {
        return mListener;
    }

    /**
     * The number of every entry: its "number" annotation, or the typed text (distribution lists
     * have none).
     */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<>();
        for (TMChip chip : getChips()) {
            if (!TextUtils.isEmpty(chip.getNumber())) {
                numbers.add(chip.getNumber());
            }
        }
        return numbers;
    }

    /**
     * The display name of every entry, in order.
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (TMChip chip : getChips()) {
            names.add(chip.getName());
        }
        return names;
    }

    /**
     * The entry whose text contains the given offset, or null.
     */
    public TMChip findChip(int offset) {
        for (TMChip chip : getChips()) {
            if (offset >= chip.getStart() && offset < chip.getEnd()) {
                return chip;
            }
        }
        return null;
    }

    /**
     * Deletes the entry's text (with its separator) and its annotations.
     */
    public void removeChip(TMChip chip) {
        if (chip == null) {
            return;
        }
        Editable text = getText();
        // The end is clamped because a chip computed earlier may reach past text that has since
        // become shorter.
        int end = Math.min(chip.getEnd(), text.length());
        for (Annotation a : text.getSpans(chip.getStart(), end, Annotation.class)) {
            // Only annotations lying wholly inside the chip are removed, so a neighbouring entry's
            // spans stay.
            if (text.getSpanStart(a) >= chip.getStart() && text.getSpanEnd(a) <= end) {
                text.removeSpan(a);
            }
        }
        text.delete(chip.getStart(), end);
    }

    /**
     * Each chip's end covers its separator and the spaces after it, so findChip matches on the
     * comma too and removeChip deletes it: for "Ann, 555", the chips are [0,5) "Ann" and [5,8)
     * "555".
     */
    private List<TMChip> getChips() {
        List<TMChip> chips = new ArrayList<>();
        Editable text = getText();
        int length = text.length();
        int start = 0;
        while (start < length) {
            int end = start;
            while (end < length && text.charAt(end) != ',' && text.charAt(end) != ';') {
                end++;
            }
            // At the end of the text there is no separator to skip, so next stays at the text's
            // length.
            int next = end < length ? end + 1 : end;
            while (next < length && text.charAt(next) == ' ') {
                next++;
            }
            String token = text.subSequence(start, end).toString().trim();
            // Empty segments such as ",," or trailing spaces produce no chip but still move start
            // forward.
            if (!token.isEmpty()) {
                String name = annotation(text, start, end, "name");
                String number = annotation(text, start, end, "number");
                // An entry with a globalGroupId annotation keeps a null number, so getNumbers
                // leaves it out.
                if (number == null && annotation(text, start, end, "globalGroupId") == null) {
                    number = token; // typed by hand
                }
                // Without a name annotation, the trimmed typed text is used as the name.
                chips.add(new TMChip(start, next, name != null ? name : token, number));
            }
            start = next;
        }
        return chips;
    }

    private static String annotation(Spanned text, int start, int end, String key) {
        // Spans overlapping the range are returned, and the first one with a matching key wins.
        for (Annotation a : text.getSpans(start, end, Annotation.class)) {
            if (key.equals(a.getKey())) {
                return a.getValue();
            }
        }
        return null;
    }
}
