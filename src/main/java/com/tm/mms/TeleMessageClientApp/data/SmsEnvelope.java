/*
 * A plain mutable holder: every field is public and unchecked, and bearerData holds the raw bearer
 * data bytes.
 */
package com.tm.mms.TeleMessageClientApp.data;

/**
 * The fields of a CDMA SMS transport envelope, as read from a PDU by SMSPduDataManager.
 */
public class SmsEnvelope {
    public int messageType;
    public int teleService;
    public int serviceCategory;
    public int bearerReply;
    public byte replySeqNo;
    public byte errorClass;
    public byte causeCode;
    public byte[] bearerData;
}
