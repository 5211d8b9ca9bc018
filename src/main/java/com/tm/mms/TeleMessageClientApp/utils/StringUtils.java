/*
 * Unpacks CDMA 7-bit text into a Java string by moving a bit cursor through the byte array, seven
 * bits per character, and mapping each code to a printable character.
 */
package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Text decoding helpers for SMS user data.
 */
public class StringUtils {

    /**
     * Decodes CDMA 7-bit ASCII user data: characters packed as 7-bit values, most significant
     * bit first, after offset header bytes. numFields counts the septets of the whole user data,
     * header included, so the septets the header fills are left out. Printable ASCII is kept, LF
     * and CR are kept, anything else becomes a space. Stops early if the data runs out.
     */
    public static String decode7bitAscii(byte[] data, int offset, int numFields) {
        // Rounds the header's bit length up to whole septets: offset 2 gives (16 + 6) / 7 = 3
        // septets, so the text starts at bit 21.
        int headerSeptets = (offset * 8 + 6) / 7;
        int chars = numFields - headerSeptets;
        int bit = headerSeptets * 7;
        int totalBits = data.length * 8;
        StringBuilder sb = new StringBuilder(Math.max(chars, 0));
        // The bit + 7 <= totalBits test stops before a partial septet, so a short array yields
        // fewer characters than numFields asks for, and a negative chars yields an empty string.
        for (int i = 0; i < chars && bit + 7 <= totalBits; i++, bit += 7) {
            int code = 0;
            for (int b = 0; b < 7; b++) {
                int pos = bit + b;
                code = (code << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
            }
            if (code >= 0x20 && code <= 0x7e) {
                sb.append((char) code);
            } else if (code == 0x0a) {
                sb.append('\n');
            } else if (code == 0x0d) {
                sb.append('\r');
            } else {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
