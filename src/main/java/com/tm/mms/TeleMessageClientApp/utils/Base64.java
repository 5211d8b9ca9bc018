/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes that text back. Each group of
 * up to three bytes is packed into a 24-bit integer and split into four 6-bit indexes that getChar
 * maps to characters. decode reverses this with getValue and shortens the output by one byte for
 * each trailing '='.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public class Base64 {

    /**
     * Each 3-byte group becomes one 4-character block; for example, the bytes 77 and 97 encode to
     * TWE=.
     */
    public static String encode(byte[] value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i = i + 3) {
            sb.append(encodeBlock(value, i));
        }
        return sb.toString();
    }

    protected static char[] encodeBlock(byte[] raw, int offset) {
        int block = 0;
        // slack is the number of bytes after offset: 0 or 1 for a short last group, 2 or more for
        // a full one. end caps the loop at three bytes.
        int slack = raw.length - offset - 1;
        int end = slack >= 2 ? 2 : slack;
        for (int i = 0; i <= end; i++) {
            byte b = raw[offset + i];
            // Java bytes are signed, so negative values are moved into 0..255 first; otherwise
            // adding them would subtract from the block.
            int neuter = b < 0 ? b + 256 : b;
            // The first byte fills bits 16 to 23, the second bits 8 to 15, and the third bits 0 to
            // 7; missing bytes leave zeros.
            block += neuter << 8 * (2 - i);
        }
        char[] base64 = new char[4];
        for (int i = 0; i < 4; i++) {
            int sixbit = block >>> 6 * (3 - i) & 0x3F;
            base64[i] = getChar(sixbit);
        }
        // One input byte fills only the first two characters, and two bytes fill the first three;
        // the rest become '='.
        if (slack < 1) {
            base64[2] = '=';
        }
        if (slack < 2) {
            base64[3] = '=';
        }
        return base64;
    }

    public static byte[] decode(String value) {
        int padding = 0;
        // Counts the trailing '=' characters to know how many decoded bytes to drop.
        for (int i = value.length() - 1; value.charAt(i) == '='; i--)
            padding++;
        // Four characters hold three bytes, minus one byte per padding character; for example,
        // TWE= gives 4 × 6 / 8 − 1 = 2 bytes.
        int length = value.length() * 6 / 8 - padding;
        byte[] raw = new byte[length];
        int rawIndex = 0;
        for (int i = 0; i < value.length(); i += 4) {
            // Each step reads four characters, so the input length must be a multiple of four.
            int block = (getValue(value.charAt(i)) << 18) + (getValue(value.charAt(i + 1)) << 12) + (getValue(value.charAt(i + 2)) << 6) + getValue(value.charAt(i + 3));
            for (int j = 0; j < 3; j++) {
                // Skips the padding bytes of the last block, because the shorter array has no room
                // for them.
                if (rawIndex + j >= raw.length) {
                    break;
                }
                raw[rawIndex + j] = (byte) (block >> 8 * (2 - j) & 0xFF);
            }
            rawIndex += 3;
        }
        return raw;
    }

    /**
     * Values 0 to 25 map to A to Z, 26 to 51 to a to z, and 52 to 61 to 0 to 9, followed by '+'
     * and '/'. encodeBlock masks to six bits, so it never gets '?'.
     */
    protected static char getChar(int sixBit) {
        if (sixBit >= 0 && sixBit <= 25) {
            return (char) (65 + sixBit);
        }
        if (sixBit >= 26 && sixBit <= 51) {
            return (char) (97 + (sixBit - 26));
        }
        if (sixBit >= 52 && sixBit <= 61) {
            return (char) (48 + (sixBit - 52));
        }
        if (sixBit == 62) {
            return '+';
        }
        if (sixBit == 63) {
            return '/';
        }
        return '?';
    }

    protected static int getValue(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 65;
        }
        if (c >= 'a' && c <= 'z') {
            return (c - 97) + 26;
        }
        if (c >= '0' && c <= '9') {
            return (c - 48) + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        // '=' counts as zero so padded blocks still decode; any other character returns -1 below.
        if (c == '=') {
            return 0;
        }
        return -1;
    }

}
