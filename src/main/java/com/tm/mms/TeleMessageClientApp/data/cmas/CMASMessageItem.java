/*
 * Wraps an existing MessageItem as an alert item. The constructor copies the base item and fetches
 * its CMASObject from storage by the item's message id. The alert getters forward to that record,
 * and getMessageDetails renders the alert fields as labelled lines.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.Context;

import com.tm.logger.Log;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

public class CMASMessageItem extends MessageItem {

	private static final String TAG = "CMASMessageItem";

	/**
	 * Caches the output of getMessageDetails. Null means it has not been built yet.
	 */
	private String _messageDetails = null;
	/**
	 * Fetched once in the constructor by the wrapped item's message id, and every alert getter
	 * below reads from it.
	 */
	private CMASObject _cmasObj;

	public CMASMessageItem(MessageItem mi, Context context) {
		super(mi);

		_cmasObj = CMASManager.getCMASObjByMsgId(mi.getMessageId(),context);

		Log.d(TAG, "CMASMessageItem - new message item");
	}

	@Override
	public String getMessageDetails() {

		// Built once, using the application context rather than the constructor's, as seven
		// "label: value" lines that each end in a newline. Later calls return the same string even
		// if the record's fields change.
		if(_messageDetails == null){	
			Context context = TeleMessageAppBase.getTeleMessageAppContext();

			StringBuffer sb = new StringBuffer();		
			sb.append(context.getString(R.string.cmas_meesage_id)).append(": ").append(getCmasMessageId()).append("\n");		
			sb.append(context.getString(R.string.cmas_cmae_category)).append(": ").append(getServiceCategory()).append("\n");
			sb.append(context.getString(R.string.cmas_service_category)).append(": ").append(getClassName()).append("\n");
			sb.append(context.getString(R.string.cmas_response_type)).append(": ").append(getResponseType()).append("\n");
			sb.append(context.getString(R.string.cmas_severity)).append(": ").append(getSeverity()).append("\n");
			sb.append(context.getString(R.string.cmas_urgency)).append(": ").append(getUrgency()).append("\n");
			sb.append(context.getString(R.string.cmas_certinty)).append(": ").append(getCertinty()).append("\n");
			
			_messageDetails = sb.toString();
		}
		return _messageDetails;
	}

	public CMASObject getCMASObj()
	{	
		return _cmasObj;
	}

	public String getClassName() {
		return _cmasObj.getClassName();
	}

	public int getClassType() {
		return _cmasObj.getClassType();
	}

	public String getExpirationDate() {
		return _cmasObj.getExpirationDate();
	}

	public long getExpirationTS() {
		return _cmasObj.getExpirationTS();
	}

	public String getServiceCategory() {
		return _cmasObj.getServiceCategory();
	}

	public String getResponseType() {
		return _cmasObj.getResponseType();
	}

	public String getSeverity() {
		return _cmasObj.getSeverity();
	}

	public String getUrgency() {
		return _cmasObj.getUrgency();
	}

	public String getCertinty() {
		return _cmasObj.getCertinty();
	}
	
	public long getCmasMessageId()
	{
		return _cmasObj.getCmasMessageId();
	}
}
