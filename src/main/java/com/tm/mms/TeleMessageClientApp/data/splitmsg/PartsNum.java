/*
 * Holds the part number and total count of one piece of a split message, the same two values as
 * free-form strings, and the beginning, separator and ending strings of the numbering pattern
 * around them. The constructor sets only the two int values. The string fields stay null until
 * their setters are called, and nothing here checks that the strings agree with the ints.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

public class PartsNum {

    private int _msgNum;
    private int _totalMsgNum;
    private String _originalMsgNum;
    private String _originalTotalMsgNum;

    private String _separateStr;
    /**
     * The ending part of the separation pattern. <br/>
     * As example, in the message "blabla (1/2)" the ending part is ")".
     */
    private String _endingStr;
    /**
     * The beginning part of the separation pattern. <br/>
     * As example, in the message "blabla (1/2)" the beginning part is "(".
     */
    private String _beginningStr;

    /**
     * Only the int fields are set here; every String field is null until set.
     */
    public PartsNum(int msgPart, int totalMsgs) {
        setMsgNum(msgPart);
        setTotalMsgNum(totalMsgs);
    }

    public void setMsgNum(int msgNum) {
        _msgNum = msgNum;
    }

    public int getMsgNum() {
        return _msgNum;
    }

    public void setTotalMsgNum(int totalMsgNum) {
        _totalMsgNum = totalMsgNum;
    }

    public int getTotalMsgNum() {
        return _totalMsgNum;
    }

    /**
     * Returns the same field as getTotalMsgNum; the two getters cannot differ.
     */
    public int getMainTotalMsgNum() {
        return _totalMsgNum;
    }

    /**
     * Returns the same field as getMsgNum.
     */
    public int getMainMsgNum() {
        return _msgNum;
    }

    public void setOriginalMsgNum(String originalMsgNum) {
        _originalMsgNum = originalMsgNum;
    }

    public String getOriginalMsgNum() {
        return _originalMsgNum;
    }

    public void setOriginalTotalMsgNum(String originalTotalMsgNum) {
        _originalTotalMsgNum = originalTotalMsgNum;
    }

    public String getOriginalTotalMsgNum() {
        return _originalTotalMsgNum;
    }

    public String getSeparateStr() {
        return _separateStr;
    }

    public void setSeparateStr(String separateStr) {
        _separateStr = separateStr;
    }

    public String getEndingStr() {
        return _endingStr;
    }

    public void setEndingStr(String endingStr) {
        _endingStr = endingStr;
    }

    public String getBeginningStr() {
        return _beginningStr;
    }

    public void setBeginningStr(String beginningStr) {
        _beginningStr = beginningStr;
    }
}
