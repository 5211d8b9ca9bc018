/*
 * Pairs a quick-text string with a numeric id in a serializable object whose toString returns the
 * text, so lists can show it directly.
 */
package com.tm.mms.TeleMessageClientApp.quicktext;

import java.io.Serializable;

public class QuickTextEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String _text;
	private Integer _id;

	/**
	 * The no-argument form gives placeholder text and id -1.
	 */
	public QuickTextEntry() {
		_text = "EMPTY";
		_id = -1;
	}

	public QuickTextEntry(String text, Integer id) {
		_text = text;
		_id = id;
	}

	public String getText()
	{
		return _text;
	}

	public Integer getID()
	{
		return _id;
	}

	@Override
	public String toString()
	{
		return _text;
	}
}
