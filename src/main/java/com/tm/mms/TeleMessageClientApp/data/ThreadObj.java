/*
 * Holds one conversation's stored settings: its ids, phone number, sound, lock, block, hide and
 * notification flags, and a mute code together with the time muting started. Mute changes go
 * through updateMutedDate, which sets the code and the start time together. isMutedNow compares
 * that time with the current time to decide whether the window for the code has run out.
 */
package com.tm.mms.TeleMessageClientApp.data;

import org.threeten.bp.LocalDateTime;

/**
 * ThreadObj is a class that contains all of the data of the thread in the application. 
 * 
 *
 */
public class ThreadObj {

	private long _threadId;
	private long _nativeThreadId;
	private String mPhoneNumber;
	private long mhide, _id, mLocked, mMute, mBlock;
	private String mSound;
	private LocalDateTime mLastMutedDate;
	private Boolean mShowNotification;


    /**
     * The hide flag is not taken from the caller and always starts at 0.
     */
    public ThreadObj(long _threadId, long _nativeThreadId, long mLocked, String sound, long mute, String phoneNumber, long idFromDB,
					 long mBlock, LocalDateTime mLastMutedDate, Boolean showNotification) {
    	this._threadId = _threadId;
    	this._nativeThreadId = _nativeThreadId;
    	this.mLocked = mLocked;
    	this.mSound = sound;
    	this.mMute = mute;
    	this.mPhoneNumber = phoneNumber;
    	this.mhide = 0;
    	this._id = idFromDB;
		this.mBlock = mBlock;
		this.mLastMutedDate = mLastMutedDate;
		this.mShowNotification = showNotification;
    }

	public long getThreadId() {
		return _threadId;
	}

	public long getNativeThreadId() {
		return _nativeThreadId;
	}

	public long getLocked() {
		return mLocked;
	}

	/**
	 * A null sound falls back to the system default notification sound URI.
	 */
	public String getSound() {
		if (mSound == null)
			return "content://settings/system/notification_sound";
		else
			return mSound;
	}

	public long getMute() {
		return mMute;
	}

	/**
	 * Private so that the mute code changes only through updateMutedDate, together with its start
	 * time.
	 */
	private void setMute(long mute) {
		this.mMute = mute;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public void set_threadId(long _threadId) {
		this._threadId = _threadId;
	}

	public void setNativeThreadId(long mId) {
		this._nativeThreadId = mId;
	}

	public void setmLocked(long mLocked) {
		this.mLocked = mLocked;
	}

	public void setmSound(String mSound) {
		this.mSound = mSound;
	}
	
	public long getHide() {
		return mhide;
	}

	public void setHide(long mhide) {
		this.mhide = mhide;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long idFromDB) {
		this._id = idFromDB;
	}

	public long getBlock() {
		return mBlock;
	}

	public void setBlock(long block) {
		this.mBlock = block;
	}

	public LocalDateTime getLastMutedDate() {
		return mLastMutedDate;
	}

	private void setLastMutedDate(LocalDateTime mLastMutedDate) {
		this.mLastMutedDate = mLastMutedDate;
	}

	public void updateMutedDate(long mute, LocalDateTime mutedDate){
		setMute(mute);
		setLastMutedDate(mutedDate);
	}

	/**
	 * Starts the mute window at the current local time.
	 */
	public void updateMutedDate(long mute){
		setMute(mute);
		setLastMutedDate(LocalDateTime.now());
	}

	public void setShowNotification(boolean show){
		mShowNotification = show;
	}

	public Boolean getShowNotification(){
		return mShowNotification;
	}

	// mute values: 0 = off, 1 = 8 hours, 2 = 1 week, 3 = 1 year
	public boolean isMutedNow(){
		// A missing start time counts as not muted for every non-zero code. For code 1 muted at
		// 10:00, at 18:00 now minus 8 hours is 10:00, which is not after the start, so it is still
		// muted; at 18:01 it is not. The same inclusive bound applies to one week and one year.
		if (this.mMute==0L){
			return false;
		}
		else if (this.mMute==1L)
		{
			return mLastMutedDate!=null && !(LocalDateTime.now().minusHours(8).isAfter(mLastMutedDate));
		}
		else if (this.mMute==2L)
		{
			return mLastMutedDate!=null && !(LocalDateTime.now().minusWeeks(1).isAfter(mLastMutedDate));
		}
		else if (this.mMute==3L)
		{
			return mLastMutedDate!=null && !(LocalDateTime.now().minusYears(1).isAfter(mLastMutedDate));
		}
		else
        {
            // Any code other than 0 through 3 makes this check fail with an exception instead of
            // returning a value.
            throw new IllegalStateException("not supported value" + mMute);
        }
	}
}
