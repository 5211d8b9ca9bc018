/*
 * Turns a received SMS intent into a three-slot result. getData takes the first raw PDU from the
 * "pdus" extra, extractDataFromPdu reads its fixed big-endian envelope and cuts out the bearer
 * data, and decode walks that bearer data as a series of subparameters, each an 8-bit id, an 8-bit
 * length in bytes and a body. Each helper reads its own length byte and, when the declared length
 * is large enough, consumes the body so the next id lines up on the shared BitwiseInputStream.
 * Only the callback number, the priority and, for broadcasts, a CMASObject built by decodeUserData
 * and getCMASData are kept. decodeMessageId stores the id and the user-data-header flag in static
 * fields that getCMASData and decodeUserDataPayload read later, so the message id subparameter
 * must come before user data, and values from an earlier PDU stay in place when it is absent.
 * Exceptions caught in the parsing methods are logged and returned as null or false.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Intent;
import android.os.Build;

import com.android.internal.util.BitwiseInputStream;
import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.SmsEnvelope;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASManager;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASObject;
import com.tm.mms.TeleMessageClientApp.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

public class SMSPduDataManager {

	/**
	 * Positions in the Object[] returned by decode, extractDataFromPdu and getData: callback
	 * number string, priority string and CMASObject, in that order.
	 */
	public static final int CALLBACK_INDEX = 0;
	public static final int PRIORITY_INDEX = 1;
	public static final int CMAS_INDEX = 2;
	
	/**
	 * Values of the 5-bit message encoding field read in decodeUserData and at the start of each
	 * CMAS alert text record; decodeUserDataPayload chooses its character decoder from them.
	 */
	public static final int ENCODING_OCTET = 0;
    public static final int ENCODING_IS91_EXTENDED_PROTOCOL = 0x01;
    public static final int ENCODING_7BIT_ASCII = 0x02;
    public static final int ENCODING_IA5 = 0x03;
    public static final int ENCODING_UNICODE_16 = 0x04;
    public static final int ENCODING_LATIN = 0x08;
    public static final int ENCODING_GSM_7BIT_ALPHABET = 0x09;
    public static final int ENCODING_GSM_DCS = 0x0A;

	/**
	 * Values of the 8-bit subparameter id that decode switches on. decode also uses each id as a
	 * bit position in its consumedBits mask, so ids must stay below 32; the largest here, 0x14,
	 * maps to bit 20.
	 */
	private static final byte SUBPARAM_MESSAGE_IDENTIFIER = 0x00;
    private static final byte SUBPARAM_USER_DATA = 0x01;
    private static final byte SUBPARAM_USER_REPONSE_CODE = 0x02;
    private static final byte SUBPARAM_MESSAGE_CENTER_TIME_STAMP = 0x03;
    private static final byte SUBPARAM_VALIDITY_PERIOD_ABSOLUTE = 0x04;
    private static final byte SUBPARAM_VALIDITY_PERIOD_RELATIVE = 0x05;
    private static final byte SUBPARAM_DEFERRED_DELIVERY_TIME_ABSOLUTE = 0x06;
    private static final byte SUBPARAM_DEFERRED_DELIVERY_TIME_RELATIVE = 0x07;
    private static final byte SUBPARAM_PRIORITY_INDICATOR = 0x08;
    private static final byte SUBPARAM_PRIVACY_INDICATOR = 0x09;
    private static final byte SUBPARAM_REPLY_OPTION = 0x0A;
    private static final byte SUBPARAM_NUMBER_OF_MESSAGES = 0x0B;
    private static final byte SUBPARAM_ALERT_ON_MESSAGE_DELIVERY = 0x0C;
    private static final byte SUBPARAM_LANGUAGE_INDICATOR = 0x0D;
    private static final byte SUBPARAM_CALLBACK_NUMBER = 0x0E;
    private static final byte SUBPARAM_MESSAGE_DISPLAY_MODE = 0x0F;

    /**
     * Ids 0x10, 0x12 and 0x13 have no constant and no case, so decode treats them like any other
     * unknown id and gives up on the whole PDU.
     */
    private static final byte SUBPARAM_MESSAGE_DEPOSIT_INDEX = 0x11;
    private static final byte SUBPARAM_MESSAGE_STATUS = 0x14;

	private static String TAG = "SMSPduDataManager";
	
	// Fields set by parsing the message ID subparameter.
	private static int _messageId;
	/**
	 * Read by decodeUserDataPayload to decide whether the first payload byte is a header length to
	 * step over. Like _messageId it is static and only written when a message id body of at least
	 * 24 bits is decoded, so otherwise it keeps the value from an earlier PDU.
	 */
	private static boolean _hasUserDataHeader;

	/**
	 * Value of the 1-bit digit mode flag at the start of a callback number body meaning 8-bit
	 * characters; 0 means 4-bit DTMF digits.
	 */
	private static final int DIGIT_MODE_8BIT_CHAR = 1;

	/**
	 * Dispatches on each id byte while leaving the length byte to the helper. Returns {callback,
	 * priority, cmas}, any of which may be null, or null for the whole call if an unknown id is
	 * met or an exception escapes. The broadcast flag only reaches decodeUserData, which builds a
	 * CMASObject when it is true.
	 */
	private static Object[] decode(byte[] pdu, boolean broadcast) {

        try {
			BitwiseInputStream inStream = new BitwiseInputStream(pdu);
			int consumedBits = 0;		// bit mask of subparameters already decoded
			String callbackNumber = null;
            String priority = null;
			CMASObject cmasObj = null;

			// Ids are whole bytes, so fewer than 8 remaining bits ends the walk.
			while (inStream.available() >= 8) {

				int subparamId = inStream.read(8);
				// Example: the callback number id 0x0E gives 1 << 14 = 0x4000.
				int mask = 1 << subparamId;

				boolean decodeSuccess = false;

				// Skip this parameter if we've already processed it. Processing two
				// of the same param types would indicate an error with the message.
				if ((consumedBits & mask) != 0) {
					continue;
				} else {
					switch (subparamId) {
						case SUBPARAM_MESSAGE_IDENTIFIER:
							decodeSuccess = decodeMessageId(inStream);
							break;
						case SUBPARAM_USER_DATA:
                            // For non-broadcast decoding this is always null. Because the id is
                            // then marked consumed, only the first user data subparameter is
                            // decoded.
                            cmasObj = decodeUserData(inStream, broadcast);
							decodeSuccess = true;
							break;
						case SUBPARAM_USER_REPONSE_CODE:
							decodeSuccess = decodeUserResponseCode(inStream);
							break;
						case SUBPARAM_MESSAGE_CENTER_TIME_STAMP:
							decodeSuccess = decodeMsgCenterTimeStamp(inStream);
							break;
						case SUBPARAM_VALIDITY_PERIOD_ABSOLUTE:
							decodeSuccess = decodeValidityAbs(inStream);
							break;
						case SUBPARAM_VALIDITY_PERIOD_RELATIVE:
							decodeSuccess = decodeValidityRel(inStream);
							break;
						case SUBPARAM_DEFERRED_DELIVERY_TIME_ABSOLUTE:
							decodeSuccess = decodeDeferredDeliveryAbs(inStream);
							break;
						case SUBPARAM_DEFERRED_DELIVERY_TIME_RELATIVE:
							decodeSuccess = decodeDeferredDeliveryRel(inStream);
							break;
						case SUBPARAM_PRIORITY_INDICATOR:
                            // decodeSuccess is forced true here, as for user data and the callback
                            // number, so even a null result marks the id consumed and a later copy
                            // of it is not decoded.
                            priority = decodePriorityIndicator(inStream);
							decodeSuccess = true;
							break;
						case SUBPARAM_PRIVACY_INDICATOR:
							decodeSuccess = decodePrivacyIndicator(inStream);
							break;
						case SUBPARAM_REPLY_OPTION:
							decodeSuccess = decodeReplyOption(inStream);
							break;
						case SUBPARAM_NUMBER_OF_MESSAGES:
							decodeSuccess = decodeMsgCount(inStream);
							break;
						case SUBPARAM_ALERT_ON_MESSAGE_DELIVERY:
							decodeSuccess = decodeMsgDeliveryAlert(inStream);
							break;
						case SUBPARAM_LANGUAGE_INDICATOR:
							decodeSuccess = decodeLanguageIndicator(inStream);
							break;
						case SUBPARAM_CALLBACK_NUMBER:

                            // The manufacturer test selects decodeSamsungCallbackNumber, which
                            // assumes 8-bit characters first and falls back to
                            // decodeCallbackNumber when the declared length is too short for them.
                            if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                                callbackNumber = decodeSamsungCallbackNumber(inStream);
                            }
							else {
                                callbackNumber = decodeCallbackNumber(inStream);
                            }
                            decodeSuccess = true;
							break;
						case SUBPARAM_MESSAGE_DISPLAY_MODE:
							decodeSuccess = decodeDisplayMode(inStream);
							break;
						case SUBPARAM_MESSAGE_DEPOSIT_INDEX:
							decodeSuccess = decodeDepositIndex(inStream);
							break;
						case SUBPARAM_MESSAGE_STATUS:
							decodeSuccess = decodeMsgStatus(inStream);
							break;
						default:
                            // An id without a case has no helper to consume its body, so decoding
                            // stops here and the caller gets null rather than a partial result.
                            Log.w(TAG, "Encountered an unhandled case in decode, last subparamId is " + subparamId + ", returning null");
                            return null;
					}
				}
				if (decodeSuccess) {
					// If we've successfully decoded this subparam, mark it as used.
					consumedBits |= mask;
				}
			}

            // Slot order matches CALLBACK_INDEX, PRIORITY_INDEX and CMAS_INDEX.
            return new Object[]{callbackNumber, priority, cmasObj};

        } catch (BitwiseInputStream.AccessException e) {
            Log.e(TAG, "BitwiseInputStream.AccessException exception in decode: " + e.getMessage() + ", returning null");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception in decode: " + e.getMessage() + ", returning null");
            return null;
        }
    }

    /**
     * Reads the "pdus" extra as an array of byte arrays and parses only the first one; further
     * PDUs are copied into pdus but not decoded. The extra must hold at least one element, since
     * pdus[0] is indexed without a length check.
     */
    public static Object[] getData(Intent intent) {
        Object[] pduObjs = (Object[]) intent.getSerializableExtra("pdus");

        byte[][] pduBytes = new byte[pduObjs.length][];

        for (int i = 0; i < pduObjs.length; i++) {
            pduBytes[i] = (byte[]) pduObjs[i];
        }

        byte[][] pdus = new byte[pduBytes.length][];

        int msgNum = 0;
        for (byte[] byteData : pduBytes) {
            pdus[msgNum++] = byteData;
        }

        return extractDataFromPdu(pdus[0]);
    }

    /**
     * DataInputStream reads each int as 4 bytes big-endian. The envelope holds message type,
     * teleservice and service category, four skipped address bytes, a signed length byte with that
     * many address bytes, a bearer reply int, three single bytes, then a bearer data length and
     * the bearer data. With an empty address and no bearer data it is 4+4+4+4+1+4+3+4 = 28 bytes.
     * Message type 1 is decoded as a broadcast, and its CMASObject is tagged with the service
     * category.
     */
    public static Object[] extractDataFromPdu(byte[] pdu) {

        ByteArrayInputStream bIn = new ByteArrayInputStream(pdu);
        DataInputStream dIn = new DataInputStream(bIn);

        SmsEnvelope sms = new SmsEnvelope();

        try {
            sms.messageType = dIn.readInt();
            sms.teleService = dIn.readInt();
            sms.serviceCategory = dIn.readInt();
            dIn.readByte(); // Skip address digit mod
            dIn.readByte(); // Skip address numbering plan
            dIn.readByte(); // Skip address number mode
            dIn.readByte(); // Skip address number type

            // length is a signed byte, so a value above 0x7F yields a negative array size; the
            // allocation then throws and the catch below returns null. The address bytes are read
            // only to move past them.
            byte length = dIn.readByte();
            byte[] address = new byte[length];
            dIn.read(address, 0, length);

            sms.bearerReply = dIn.readInt();
            sms.replySeqNo  = dIn.readByte();
            sms.errorClass = dIn.readByte();
            sms.causeCode = dIn.readByte();

            int pduLength = dIn.readInt();
            // Rejects a bearer data length that is negative or larger than what is left, for
            // example a declared 200 with 150 bytes remaining, before it becomes an array size.
            if (pduLength < 0 || pduLength > dIn.available()) {
                throw new IOException("Bearer data length " + pduLength + " exceeds the remaining PDU data");
            }
            sms.bearerData = new byte[pduLength];
            dIn.read(sms.bearerData, 0, pduLength);

            dIn.close();

        } catch (OutOfMemoryError e) {
            // Caught separately because OutOfMemoryError is an Error, not an Exception, so the
            // next catch would not see it.
            Log.e(TAG, "Exception in extractDataFromPdu: " + e.getMessage() + ", returning null", e);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception in extractDataFromPdu: " + e.getMessage() + ", returning null", e);
            e.printStackTrace();
            return null;
        }
        // Type 1 is the only value treated as broadcast; every other type decodes with broadcast
        // false, which leaves the CMAS slot null.
        if (sms.messageType == 1) {
	        // CMAS incoming message.
            Object[] decodeData = decode(sms.bearerData, true);
			if (decodeData != null && decodeData[2] != null) {
				CMASObject cmasObj = ((CMASObject) decodeData[2]);
				// decodeData[2] is the CMAS_INDEX slot. Class type and name come from the
				// envelope's service category and are set after decode, so they replace the event
				// code that getCMASData may have passed to setClassType.
				String className = CMASManager.getClassNameByType(sms.serviceCategory, TeleMessageAppBase.getTeleMessageAppContext());
				cmasObj.setClassType(sms.serviceCategory);
				cmasObj.setClassName(className);
			}
			// Returned even when decodeData is null or holds no CMASObject, so callers must check
			// both.
			return decodeData;
        }
        else {
            return decode(sms.bearerData, false);
        }
    }

	/**
	 * Reads the callback number in the 8-bit character layout whatever the mode bit says: after
	 * the length byte come the mode bit, seven skipped bits and an 8-bit digit count, 16 bits in
	 * all. Example: a 6-byte body gives 48 - 16 = 32 bits, enough for 4 one-byte characters with
	 * no extra bits. When the count needs more bits than remain, the stream moves back 24 bits
	 * (the length byte plus those 16), so decodeCallbackNumber starts again at the length byte.
	 */
	private static String decodeSamsungCallbackNumber(BitwiseInputStream inStream) {

        try {
            int lengthInBits;
            lengthInBits = inStream.read(8) * 8;

            // Read the parameter digits or characters
            boolean digitMode = (inStream.read(1) == DIGIT_MODE_8BIT_CHAR);
            inStream.read(3); // Skip 3 bits
            inStream.read(4); // Skip 4 bits

            int numberOfDigits = inStream.read(8);
            lengthInBits -= 16;
            int remainingBitLength = numberOfDigits * 8;
            int extraBits = lengthInBits - remainingBitLength;

            if (lengthInBits < remainingBitLength)
            {
                // The declared length is too short for 8 bit digits: roll back to the
                // parameter length and decode it the standard way.
                inStream.skip(-24);
                return decodeCallbackNumber(inStream);
            }
            else
            {
                byte[] byteData = inStream.readByteArray(remainingBitLength);
                inStream.skip(extraBits);

                String str = new String(byteData, 0, byteData.length, "US-ASCII");
                // The only caller reaches this method under the same manufacturer test, so this
                // condition holds there and the bytes come back as US-ASCII even when the mode bit
                // was 0.
                if (digitMode || Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                    return new String(byteData, 0, byteData.length, "US-ASCII");
                } else {
                    return decodeDtmfSmsAddress(byteData, numberOfDigits);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeCallbackNumber: " + e.getMessage() + ", returning null");
            return null;
        }
    }

    /**
     * Decode the call back number from the appropriate paramater
     */
    private static String decodeCallbackNumber(BitwiseInputStream inStream) {

        // In 8-bit mode, the mode bit and seven skipped bits precede the count (padding 8) and
        // each character is a byte. In DTMF mode, only the mode bit precedes it (padding 1) and
        // each digit is 4 bits. DTMF example: a 4-byte body is 32 bits; minus 1 + 8 that leaves
        // 23, and 5 digits need 20, so 3 extra bits are skipped after the digits. A count too
        // large for the length returns null.
        try {

            int lengthInBits;
            lengthInBits = inStream.read(8) * 8;
            byte padding;
            int bitsPerDigit;

            // Read the parameter digits or characters
            boolean digitMode = (inStream.read(1) == DIGIT_MODE_8BIT_CHAR);

            if (digitMode) {
                inStream.read(3); // Skip 3 bits
                inStream.read(4); // Skip 4 bits
                padding = 8;
                bitsPerDigit = 8;
            } else {
                padding = 1;
                bitsPerDigit = 4;
            }

            int numberOfDigits = inStream.read(8);
            // Subtracts the header after the length byte and the 8-bit count, leaving the digit
            // bits plus any trailing fill.
            lengthInBits -= (padding + 8);
            int remainingBitLength = numberOfDigits * bitsPerDigit;
            int extraBits = lengthInBits - remainingBitLength;

            if (lengthInBits < remainingBitLength) {
                return null;
            } else {
                byte[] byteData = inStream.readByteArray(remainingBitLength);
                // Skipping the leftover bits puts the stream on the next subparameter id.
                inStream.skip(extraBits);

                String str = new String(byteData, 0, byteData.length, "US-ASCII");
                if (digitMode) {
                    return new String(byteData, 0, byteData.length, "US-ASCII");
                } else {
                    // decodeDtmfSmsAddress reads two digits per byte, high nibble first.
                    return decodeDtmfSmsAddress(byteData, numberOfDigits);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeCallbackNumber: " + e.getMessage() + ", returning null");
            return null;
        }
    }

    /**
     * Parse a DTMF encoded address
     */
    private static String decodeDtmfSmsAddress(byte[] rawBytes, int numFields) {

        // The capacity is numFields because each field yields exactly one character.
        StringBuffer builder = new StringBuffer(numFields);
        for (int i = 0; i < numFields; i++) {
            // Even i takes the high nibble (shift 4) of byte i/2 and odd i the low nibble (shift
            // 0); the & 0x0F also removes the sign bits of negative bytes. Example: byte 0x1A with
            // numFields 2 gives fields 1 and 10, so "10"; byte 0xC1 gives 12 then 1, so "#1".
            int fieldValue = (rawBytes[i / 2] >>> (4 - 4 * (i % 2))) & 0x0F;

            // Values 1 to 9 are the digits themselves, 10 stands for 0,
            // 11 for * and 12 for #. Any other value makes the whole
            // address invalid and null is returned.
            if (fieldValue > 0 && fieldValue < 10) {

                // This is the actual digit that was pressed, add it to the phone number.
                builder.append(Integer.toString(fieldValue, 10));

            } else if (fieldValue == 10) {

                // 0 was pressed.
                builder.append('0');

            } else if (fieldValue == 11) {

                // * was pressed
                builder.append('*');

            } else if (fieldValue == 12) {

                // # was pressed
                builder.append('#');

            } else {

                // Invalid DTMF digit.
                return null;
            }
        }
        return builder.toString();
    }

    /*
	 * Parse the user data subparameter
	 */
    private static CMASObject decodeUserData(BitwiseInputStream inStream, boolean broadcast) {

        // After the length byte come a 5-bit encoding, an extra 8-bit field for two of the
        // encodings, and an 8-bit field count. padding plus 8 is subtracted, so lengthInBits
        // becomes the bits still to read. Example: a 10-byte body in octet encoding leaves 80 - 13
        // = 67 bits. Only a broadcast produces a result; otherwise the bits are read, dropped and
        // null is returned.
        try {
            int lengthInBits;
            lengthInBits = inStream.read(8) * 8;
            byte padding = 5;

            int messageEncoding = inStream.read(5);

            if (messageEncoding == ENCODING_IS91_EXTENDED_PROTOCOL || messageEncoding == ENCODING_GSM_DCS) {
                // These encodings carry an extra 8 bit message type field
                padding = 13;
                inStream.read(8);
            }

            int payloadLength = inStream.read(8);
            lengthInBits -= (padding + 8);

            // A negative remainder means the declared length cannot even hold the header fields.
            if (lengthInBits < 0) {
                return null;
            } else {

                if (broadcast) {
                    // getCMASData reads only the bits of this user data, so decode continues with
                    // the subparameters that follow it.
                    return getCMASData(new BitwiseInputStream(inStream.readByteArray(lengthInBits)), payloadLength);

                } else {
                    // Consumed so that decode's loop lands on the next subparameter id.
                    inStream.readByteArray(lengthInBits);
                }

                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeUserData: " + e.getMessage() + ", returning null");
            return null;
        }
    }

    /*
	 * Parse the message id subparameter
	 */
    private static boolean decodeMessageId(BitwiseInputStream inStream) {

        // Needs 24 bits: a skipped 4-bit field, a 16-bit id built high byte first, the 1-bit
        // header flag and 3 skipped bits. Example: after the 4-bit field, bytes 0x12 and 0x34 give
        // _messageId 0x1234 = 4660. A shorter body has its whole length skipped and returns false,
        // so decode leaves the id unmarked and the static fields keep their earlier values.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 24) {

                lengthInBits -= 24;
                inStream.read(4);
                _messageId = (inStream.read(8) << 8);
                _messageId |= inStream.read(8);
                _hasUserDataHeader = (inStream.read(1) == 1);
                inStream.skip(3);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeMessageId: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Parse the CMAS records of a broadcast user data payload
	 */
    private static CMASObject getCMASData(BitwiseInputStream inStream, int payloadLength) {

        // Works on a stream holding only the user data bits, so it cannot run into the next
        // subparameter. After one skipped byte it loops over records, each a type byte then a
        // length byte in bytes. Type 0 is alert text, type 1 holds category, response, severity,
        // urgency and certainty codes, and type 2 holds an event code and an expiry time. A later
        // record of the same type calls the same setters again. Any exception yields null for the
        // whole object.
        try {

            CMASObject cmasObj = new CMASObject();

            int dataTypeInt = 0;
            int dataTypeLength = 0;
            String alertText = "";

            inStream.read(8); // skip message encoding

            while (inStream.available() >= 8) {

                dataTypeInt = inStream.read(8);

                // A type other than 0, 1 or 2 consumes only its type byte, so the loop tries the
                // following byte as a type.
                if (dataTypeInt == 0 && inStream.available() >= 8) {

                    dataTypeLength = inStream.read(8) * 8;

                    // A record whose length is zero or exceeds what is left is passed over after
                    // its length byte, and the loop reads the next byte as a type.
                    if (dataTypeLength <= 0 || inStream.available() < dataTypeLength) {
                        continue;
                    } else {
                        int messageEncodingType = inStream.read(5);
                        // The 5-bit encoding counts toward the declared length, so it is
                        // subtracted before the text bits are read.
                        dataTypeLength -= 5;

                        byte[] bytes = inStream.readByteArray(dataTypeLength);
                        // The number of characters comes from the record length and the bits per
                        // character of its encoding.
                        int bitsPerChar = (messageEncodingType == ENCODING_UNICODE_16) ? 16
                                : (messageEncodingType == ENCODING_7BIT_ASCII || messageEncodingType == ENCODING_IA5
                                        || messageEncodingType == ENCODING_GSM_7BIT_ALPHABET) ? 7 : 8;
                        // Example: a 9-byte record is 72 bits, and after the 5-bit encoding 67
                        // remain. That is 8 characters for Latin or octet, 9 for the 7-bit
                        // encodings and 4 for UTF-16, with any leftover bits ignored.
                        alertText = decodeUserDataPayload(bytes, messageEncodingType, dataTypeLength / bitsPerChar);

                        cmasObj.setAlertText(alertText);
                        System.out.println(alertText != null ? alertText : "");
                    }
                } else if (dataTypeInt == 1 && inStream.available() >= 8) {

                    dataTypeLength = inStream.read(8) * 8;

                    // 28 bits is the sum of the five fields read below (8 + 8 + 4 + 4 + 4). Since
                    // lengths are whole bytes, the smallest record accepted is 4 bytes.
                    if (dataTypeLength < 28 || inStream.available() < dataTypeLength) {
                        continue;
                    } else {
                        int typeServiceCategoryType = inStream.read(8);
                        dataTypeLength -= 8;

                        // CMASManager maps each raw code to text using the app context, and only
                        // the text reaches the CMASObject.
                        String serviceCategoryStr = CMASManager.getCategoreyByType(typeServiceCategoryType, TeleMessageAppBase.getTeleMessageAppContext());
                        cmasObj.setServiceCategory(serviceCategoryStr);

                        String responseTypeStr = CMASManager.getResponseByType(inStream.read(8), TeleMessageAppBase.getTeleMessageAppContext());
                        cmasObj.setResponseType(responseTypeStr);

                        String severityTypeStr = CMASManager.getSeverityByType(inStream.read(4), TeleMessageAppBase.getTeleMessageAppContext());
                        cmasObj.setSeverity(severityTypeStr);

                        String urgencyTypeStr = CMASManager.getUrgencyByType(inStream.read(4), TeleMessageAppBase.getTeleMessageAppContext());
                        cmasObj.setUrgency(urgencyTypeStr);

                        int certainlyCode = inStream.read(4);
                        String certainlyStr = CMASManager.getCertaintyByType(certainlyCode, TeleMessageAppBase.getTeleMessageAppContext());
                        // Together with the 8 bits taken off earlier, this removes all 28 bits
                        // read; for example, a 4-byte record leaves 32 - 28 = 4 bits to skip.
                        dataTypeLength = dataTypeLength - 8 - 4 - 4 - 4;

                        cmasObj.setCertinty(certainlyStr);

                        if (dataTypeLength > 0) {
                            inStream.skip(dataTypeLength);  // skip any remaining bits of the record
                        }
                    }
                } else if (dataTypeInt == 2 && inStream.available() >= 8) {

                    dataTypeLength = inStream.read(8) * 8;

                    // 80 bits covers the 16 text bits, the event code, six date and time bytes and
                    // the final byte read below: 16 + 8 + 48 + 8.
                    if (dataTypeLength < 80 || inStream.available() < dataTypeLength) {
                        continue;
                    } else {

                        byte[] bytes = inStream.readByteArray(16);

                        String expirationDate;

                        int messageEncodingType = 2;
                        // The two bytes are decoded with encoding 2 (7-bit ASCII), and the
                        // returned string is not kept.
                        decodeUserDataPayload(bytes, messageEncodingType, bytes.length);

                        // Event code
                        int eventCodeInt = inStream.read(8);
                        // extractDataFromPdu calls setClassType again with the service category
                        // after decode returns.
                        cmasObj.setClassType(eventCodeInt);

                        //Validity Date
                        int year = inStream.read(8);
                        int month = inStream.read(8);
                        int day = inStream.read(8);
                        int hour = inStream.read(8);
                        int minute = inStream.read(8);
                        int second = inStream.read(8);

                        // The year byte is an offset from 2000 and the month byte is 1-based,
                        // while GregorianCalendar months start at 0. The calendar is lenient by
                        // default, so out-of-range values roll over instead of failing, and the
                        // time is taken in the default time zone.
                        GregorianCalendar calendar = new GregorianCalendar(year + 2000, month - 1, day, hour, minute, second);
                        long expirationTS = calendar.getTimeInMillis();
                        expirationDate = calendar.getTime().toLocaleString();

                        cmasObj.setExpirationTS(expirationTS);
                        cmasObj.setExpirationDate(expirationDate);

                        int reassemble = inStream.read(8);
                        System.out.println(reassemble);
                    }
                }
            }
            // Takes the id left by decodeMessageId, which belongs to this PDU only if the message
            // id subparameter came before user data.
            cmasObj.setCmasMessageId(_messageId);
            return cmasObj;
        } catch (Exception e) {
            Log.e(TAG, "Exception in getCMASData: " + e.getMessage());
            return null;
        }
    }

    /*
	 * User Response
	 */
    private static boolean decodeUserResponseCode(BitwiseInputStream inStream) {

        // Like the fixed-size helpers below, it consumes its fields only when the declared length
        // holds them, then skips the remaining bits. If the body is too short, the whole declared
        // length is skipped and false is returned, so decode leaves the id unmarked. Here the
        // field is one byte, read and dropped.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                inStream.read(8);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeUserResponseCode: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Reply option
	 */
    private static boolean decodeReplyOption(BitwiseInputStream inStream) {

        // Needs one byte: four 1-bit flags that are read and not kept, then 4 padding bits.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                // Read and ignore the four reply flags
                inStream.read(1);
                inStream.read(1);
                inStream.read(1);
                inStream.read(1);
                inStream.skip(4);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeReplyOption: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Number of messages service message count
	 */
    private static boolean decodeMsgCount(BitwiseInputStream inStream) {

        // One byte holding the count as two BCD digits; cdmaBcdByteToInt turns e.g. 0x25 into 25,
        // but the value is not stored.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {
                lengthInBits -= 8;

                byte count = (byte) inStream.read(8);
                cdmaBcdByteToInt(count);
                decodeSuccess = true;

            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeMsgCount: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Message status
	 */
    private static boolean decodeMsgStatus(BitwiseInputStream inStream) {

        // One byte split into a 2-bit and a 6-bit field, both read and not stored.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                inStream.read(2); // error class
                inStream.read(6); // status code

                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeMsgStatus: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Message center time stamp - read and ignored
	 */
    private static boolean decodeMsgCenterTimeStamp(BitwiseInputStream inStream) {

        // Needs 48 bits, six bytes read as an array and dropped.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 48) {

                lengthInBits -= 48;

                inStream.readByteArray(48);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);

            // Description:
            // Contains the date time stamp set by the Message Center
            // when a MT message is received and a MT message is
            // forwarded.
            //
            // Structure: Year (2 digits, cdma bcd, high bits first),
            // Month (2 digits), Day (2 digits), Hours (2 digits),
            // Minutes (2 digits), Seconds (2 digits)...
            //
            // Default: 0's
            //
            // Units: Digits
            //
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeMsgCenterTimeStamp: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Validity absolute - not implemented
	 */
    private static boolean decodeValidityAbs(BitwiseInputStream inStream) {

        // Same 48-bit length check as the time stamp; the six bytes are consumed without being
        // interpreted.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 48) {

                lengthInBits -= 48;
                inStream.readByteArray(48); // skip
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeValidityAbs: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Validity relative - not implemented
	 */
    private static boolean decodeValidityRel(BitwiseInputStream inStream) {

        // One byte consumed without interpretation; a zero-length body skips nothing and returns
        // false.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                inStream.read(8);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeValidityRel: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Deferred delivery absolute - not implemented
	 */
    private static boolean decodeDeferredDeliveryAbs(BitwiseInputStream inStream) {

        // Six bytes consumed without interpretation, as for the absolute validity period.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 48) {

                lengthInBits -= 48;

                inStream.readByteArray(48);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeDeferredDeliveryAbs: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Deferred delivery relative - not implemented
	 */
    private static boolean decodeDeferredDeliveryRel(BitwiseInputStream inStream) {

        // One byte consumed without interpretation.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                inStream.read(8);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeDeferredDeliveryRel: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Privacy indicator
	 */
    private static boolean decodePrivacyIndicator(BitwiseInputStream inStream) {

        // Needs one byte: a 2-bit value that is read and dropped, then 6 padding bits.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                inStream.read(2);
                inStream.skip(6);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodePrivacyIndicator: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Language indicator as field read from PDU
	 */
    private static boolean decodeLanguageIndicator(BitwiseInputStream inStream) {

        // One language byte, read and dropped.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                inStream.read(8);
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeLanguageIndicator: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Display mode
	 */
    private static boolean decodeDisplayMode(BitwiseInputStream inStream) {

        // Needs one byte: a 2-bit mode that is read and dropped, then 6 padding bits.
        try {
            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                inStream.read(2);
                inStream.skip(6);

                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeDisplayMode: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Priority indicator
	 */
    private static String decodePriorityIndicator(BitwiseInputStream inStream) {

        // Returns the top two bits of the first body byte as a decimal string, "0" to "3"; for
        // example, byte 0x80 gives "2". A zero-length body skips nothing and still returns "0",
        // indistinguishable from priority 0. Only an exception gives null.
        try {

            int lengthInBits;
            lengthInBits = inStream.read(8) * 8;
            int priority = 0;

            if (lengthInBits >= 8) {

                lengthInBits -= 8;
                priority = inStream.read(2);
                inStream.skip(6);
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return "" + priority;


        } catch (Exception e) {
            Log.e(TAG, "Exception in decodePriorityIndicator: " + e.getMessage() + ", returning null");
            return null;
        }
    }

    /*
	 * Delivery alert
	 */
    private static boolean decodeMsgDeliveryAlert(BitwiseInputStream inStream) {

        // Needs one byte: a 2-bit alert value that is read and dropped, then 6 padding bits.
        try {

            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 8) {
                lengthInBits -= 8;
                inStream.read(2);
                inStream.skip(6);

                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeMsgDeliveryAlert: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Message deposit index
	 */
    private static boolean decodeDepositIndex(BitwiseInputStream inStream) {

        // Needs 16 bits, two bytes read and dropped; a 1-byte body is skipped whole and returns
        // false.
        try {

            int lengthInBits;
            boolean decodeSuccess = false;
            lengthInBits = inStream.read(8) * 8;

            if (lengthInBits >= 16) {
                lengthInBits -= 16;
                inStream.read(8); // skip
                inStream.read(8); // skip
                decodeSuccess = true;
            }

            // skip any remaining bits
            inStream.skip(lengthInBits);
            return decodeSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeDepositIndex: " + e.getMessage() + ", returning false");
            return false;
        }
    }

    /*
	 * Decode the user data payload, apply character conversion
	 */
    private static String decodeUserDataPayload(byte[] data, int encodingType, int numFields) {

        // Decodes from offset, which lies past the header when _hasUserDataHeader is set. The
        // header bytes stay in the buffer, so decoders see the same indices as data and must step
        // over offset themselves. Example: with the flag set and a first byte of 5, offset is 1 +
        // 5 = 6, and Latin decoding with 20 fields yields the 14 characters after the header.
        try {

            // Determine the index to read from
            int offset = 0;

            // userData has numFields bytes, or two per field for UTF-16, and still contains the
            // header. When data is shorter, the tail stays zero.
            byte[] userData = new byte[encodingType == ENCODING_UNICODE_16 ? numFields * 2 : numFields];

            if (_hasUserDataHeader) {

                // Get the user data header
                int userDataHeaderLength = (data[offset++] & 0xFF);
                offset += userDataHeaderLength;

                // The header copy starts at index 1 and is not used further; only offset affects
                // what follows.
                byte[] userDataHeader = new byte[userDataHeaderLength];
                System.arraycopy(data, 1, userDataHeader, 0, userDataHeaderLength);

            }

            // Get the user data
            System.arraycopy(data, 0, userData, 0, userData.length < data.length ? userData.length : data.length);

            // Apply character decoding by type
            switch (encodingType) {
                // IA5 and 7-bit ASCII share StringUtils.decode7bitAscii, and octet data goes
                // through the same Latin-1 decoder as ENCODING_LATIN.
                case ENCODING_IA5:
                case ENCODING_7BIT_ASCII:
                    return StringUtils.decode7bitAscii(userData, offset, numFields);
                case ENCODING_UNICODE_16:
                    return decodeUtf16(userData, offset, numFields);
                case ENCODING_LATIN:
                    return decodeLatin(userData, offset, numFields);
                case ENCODING_GSM_7BIT_ALPHABET:
                    return decode7bitGsm(userData, offset, numFields);
                case ENCODING_OCTET:
                    return decodeLatin(userData, offset, numFields);
                case ENCODING_GSM_DCS:
                default:
                    return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeUserDataPayload: " + e.getMessage() + ", returning null");
            return null;
        }
    }

    /*
	 * Returns the decoded latin string
	 */
    private static String decodeLatin(byte[] data, int offset, int numFields) {

        // Treats numFields as the total byte count including the header, so the numFields - offset
        // bytes from offset are decoded as ISO-8859-1. An offset past numFields makes the length
        // negative, which String rejects with an exception caught below.
        try {
            return new String(data, offset, numFields - offset, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "java.io.UnsupportedEncodingException exception in decodeLatin: " + e.getMessage() + ", returning null");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeLatin: " + e.getMessage() + ", returning null");
            return null;
        }
    }

    /*
	 * Returns the decoded utf16 string
	 */
    private static String decodeUtf16(byte[] data, int offset, int numFields) {

        // Fields are 2-byte units. The header takes offset bytes, rounded up to an even count by
        // padding, and paddedOffset / 2 units come off numFields. Example: offset 5 gives
        // paddedOffset 6 and numFields - 3 characters read from byte 5, ending one byte before the
        // end of the numFields * 2 byte buffer; offset 6 ends exactly at its end.
        int padding = offset % 2;
        int paddedOffset = offset + padding;
        int characters = numFields - paddedOffset / 2;

        try {

            // "utf-16be" reads each byte pair with the high byte first.
            return new String(data, offset, characters * 2, "utf-16be");

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "java.io.UnsupportedEncodingException exception in decodeUtf16: " + e.getMessage() + ", returning null");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeUtf16: " + e.getMessage() + ", returning null");
            e.printStackTrace();
            return null;
        }
    }

    /*
	 * Return the decoded utf8 string
	 */
    private static String decodeUtf8(byte[] data, int offset, int numFields) {

        // Decodes numFields bytes from offset as UTF-8, so numFields counts bytes rather than
        // characters; any failure gives null.
        try {
            return new String(data, offset, numFields, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "java.io.UnsupportedEncodingException exception in decodeUtf8: " + e.getMessage() + ", returning null");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception in decodeUtf8: " + e.getMessage() + ", returning null");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Convert one byte of CDMA BCD into an integer ignoring any invalid values.	
     */
    public static int cdmaBcdByteToInt(byte b) {

        // Each nibble counts only when it is a decimal digit: the high nibble times ten plus the
        // low nibble. Examples: 0x47 gives 47, 0xA7 gives 7 because its high nibble is invalid,
        // and 0x4F gives 40. The masks keep the sign extension of negative bytes out of the
        // comparisons.
        int ret = 0;
        if ((b & 0xF0) <= 0x90)
            ret = ((b >> 4) & 0x0F) * 10;
        if ((b & 0x0F) <= 0x09)
            ret += (b & 0x0F);
        return ret;
    }

    /**
     * Decode a 7 bit GSM string and convert to Android String
     */
    private static String decode7bitGsm(byte[] data, int offset, int numFields) {

        // GSM 7 bit decoding is not implemented
        return null;
    }
}
