/*
 * Builds, once per instance, a map from smiley text to replacement and one regex alternation of
 * every smiley text sorted by length. addSmileySpans scans a message with that pattern, copies the
 * text between matches and substitutes each match. Regex alternation takes the first alternative
 * that fits at a position, so the length order is what lets a longer smiley win. init and
 * getInstance both create the lazy singleton, so init is optional and its context is unused.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces text smileys (":-)", ";)", "<3", ...) in a message with the matching emoji. Longer
 * smileys are matched first, so ":-))" is not read as ":-)" plus ")".
 */
public class SmileyParser {
    private static SmileyParser sInstance;

    /**
     * LinkedHashMap keeps table order; a key repeated in the table would keep its last value.
     */
    private final Map<String, String> mSmileys = new LinkedHashMap<>();
    private final Pattern mPattern;

    private SmileyParser() {
        String[][] table = {
                {":-)", "\uD83D\uDE42"}, {":)", "\uD83D\uDE42"},
                {":-(", "\uD83D\uDE41"}, {":(", "\uD83D\uDE41"},
                {";-)", "\uD83D\uDE09"}, {";)", "\uD83D\uDE09"},
                {":-P", "\uD83D\uDE1B"}, {":P", "\uD83D\uDE1B"},
                {":-D", "\uD83D\uDE00"}, {":D", "\uD83D\uDE00"},
                {"=-O", "\uD83D\uDE2E"}, {":-O", "\uD83D\uDE2E"},
                {":-*", "\uD83D\uDE18"}, {"B-)", "\uD83D\uDE0E"},
                {":-[", "\uD83D\uDE33"}, {":-\\", "\uD83D\uDE15"},
                {":-!", "\uD83D\uDE37"}, {":'(", "\uD83D\uDE22"},
                {":-X", "\uD83E\uDD10"}, {"O:-)", "\uD83D\uDE07"},
                {">:-(", "\uD83D\uDE20"}, {"<3", "\u2764\uFE0F"},
        };
        for (String[] entry : table) {
            mSmileys.put(entry[0], entry[1]);
        }
        String[] keys = mSmileys.keySet().toArray(new String[0]);
        // Sorts by descending length. Example: "O:-)" (4 characters) comes before ":-)" (3), so
        // "O:-)" is replaced whole instead of leaving "O" and replacing ":-)". Arrays.sort on
        // objects is stable, so equal lengths keep table order.
        Arrays.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        StringBuilder regex = new StringBuilder();
        for (String key : keys) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            // Pattern.quote makes regex characters such as ')', '*', '[' and '\' match literally.
            regex.append(Pattern.quote(key));
        }
        mPattern = Pattern.compile(regex.toString());
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new SmileyParser();
        }
    }

    public static synchronized SmileyParser getInstance() {
        if (sInstance == null) {
            sInstance = new SmileyParser();
        }
        return sInstance;
    }

    /** text with every smiley replaced by its emoji. */
    public CharSequence addSmileySpans(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // A null text returns an empty builder, not null.
        if (text == null) {
            return builder;
        }
        Matcher matcher = mPattern.matcher(text);
        int last = 0;
        while (matcher.find()) {
            // Copies the stretch between the previous match's end and this match's start; find
            // resumes after the previous match, so matches never overlap.
            builder.append(text, last, matcher.start());
            // The pattern is built only from the map's keys, so every match is a key and get never
            // returns null here.
            builder.append(mSmileys.get(matcher.group()));
            last = matcher.end();
        }
        // Copies the tail after the last match, or the whole text when nothing matched.
        builder.append(text, last, text.length());
        return builder;
    }
}
